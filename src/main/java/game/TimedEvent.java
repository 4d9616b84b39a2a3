/*
 * Runs one ParticleEmitter as a timed stage. After reset it waits spawnDelay steps, then registers
 * the emitter with GameScreen and listens to it. It waits for the emitter's event 2, waits
 * spawnDelay again, and then reports finished. The data holds spawnDelay, the strings shown
 * through showMenuItems on reset, the endsChapter flag and the emitter's registry index.
 */
package game;

import mojo.DataReader;
import mojo.Platform;

public final class TimedEvent extends Entity {
  private String[] sounds;
  private ParticleEmitter emitter;
  private int spawnDelay;
  boolean endsChapter;
  private int activeChildren;
  private int age;
  private int phase;
  private int nextPhase;
  private int phaseEnd;

  @Override
  public final void onEvent(int event, Object arg1, Object arg2) {
    if (event == 2) {
      this.activeChildren -= 1;
    }
  }

  @Override
  public final void load(DataReader arguments) {
    spawnDelay = arguments.readInt();
    sounds = resolveStrings(arguments.readArray());
    endsChapter = arguments.readBoolean();
    emitter = (ParticleEmitter) EntityRegistry.getEntity(arguments.readInt());
  }

  public final int getCount() {
    return emitter.totalCount;
  }

  @Override
  public final void step() {
    this.age += 1;
    switch (phase) {
      case 0:
        // With spawnDelay 3, age reaches 4 on the fourth step and the phase changes; that phase's
        // work runs on the next step.
        if (this.age > this.phaseEnd) {
          this.phase = this.nextPhase;
        }
        break;
      case 2:
        if (this.activeChildren == 0) {
          this.phase = 0;
          this.nextPhase = 3;
          this.phaseEnd = (this.age + this.spawnDelay);
        }
        break;
      case 1:
        GameScreen.instance.registerSprite(emitter);
        emitter.removeListener(this);
        emitter.addListener(this);
        this.activeChildren += 1;
        this.phase = 2;
        break;
    }
  }

  public final boolean isFinished() {
    return this.phase == 3;
  }

  @Override
  public final void onReset() {
    this.activeChildren = 0;
    this.age = 0;
    this.phase = 0;
    this.nextPhase = 1;
    this.phaseEnd = this.spawnDelay;
    if (this.sounds.length > 0) {
      GameScreen.instance.showMenuItems(this.sounds);
    }
    Platform.collectGarbage();
  }

  public final void stopIfActive() {
    if (this.emitter.isActive()) {
      GameScreen.instance.removeSprite(this.emitter);
    }
  }
}
