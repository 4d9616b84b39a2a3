/*
 * Launches ships from a script of five-value records: speed mode, interval, delay, chance and
 * WeightedSpawner index. While a record is current, step may launch a ship every few frames, and
 * after interval frames of GameScreen's counter it moves on. Launched ships carry this emitter as
 * a listener, so liveCount rises in spawnInto and falls on each ship's event 2. With the script
 * done, the emitter removes itself once no ship is left or a frame limit passes.
 */
package game;

import mojo.DataReader;
import mojo.FixedMath;
import mojo.util.MathUtil;

public final class ParticleEmitter extends Entity {
  private int delay;
  private int lastTick;
  private short[] data;
  private int index;
  int originTick;
  int liveCount;
  int totalCount;

  @Override
  public final void onEvent(int event, Object arg1, Object arg2) {
    if (event == 2) {
      ((Ship) arg1).removeListener(this);
      this.liveCount -= 1;
    }
  }

  public final void spawnInto(Ship target) {
    target.addListener(this);
    this.liveCount += 1;
  }

  @Override
  public final void load(DataReader arguments) {
    int count = arguments.readInt();
    this.data = new short[count * 5];
    arguments.readShorts(this.data, 0, this.data.length);
    int localInt = 0;
    for (int i = 0; i < count; i++) {
      localInt += this.data[(i * 5 + 1)];
    }
    this.totalCount = localInt;
  }

  @Override
  public final void step() {
    int count = this.data.length / 5;
    if (this.index >= count) {
      int elapsed = GameScreen.instance.frameCounter - this.lastTick;
      int sinceOrigin = GameScreen.instance.frameCounter - this.originTick;
      if ((this.liveCount <= 0) || (sinceOrigin > 100) || (elapsed > 1000)) {
        GameScreen.instance.removeSprite(this);
      }
    } else {
      int base = this.index * 5;
      int mode = this.data[base];
      int interval = this.data[(base + 1)];
      int delay = this.data[(base + 2)];
      int chance = this.data[(base + 3)];
      int spawnerIdx = this.data[(base + 4)];

      int elapsed = GameScreen.instance.frameCounter - this.lastTick;
      // The counter fires when it passes the record's delay and drops back by that delay; with
      // delay 4 and a start of 4 from onReset, it fires on steps 1, 5, 9 and so on.
      this.delay += 1;
      if (this.delay > delay) {
        this.delay -= delay;
        // At most 20 ships from this emitter are alive at once; past that, a due spawn is skipped,
        // not deferred.
        if ((this.liveCount < 20) && (MathUtil.chance(chance))) {
          WeightedSpawner spawner = (WeightedSpawner) EntityRegistry.getEntity(spawnerIdx);
          Ship newShip = (Ship) spawner.pickRandom();
          Blob scene = GameScreen.instance.scene;
          int originX = (MathUtil.random(-20, 20) << 16) + scene.posX;
          int originY = scene.posY;
          // Pick a random direction and start the ship just past the screen edge that way.
          int angle = MathUtil.random(0, 205887);
          int cosA = FixedMath.cos(angle);
          int sinA = FixedMath.sin(angle);
          int margin = newShip.radius * 2;
          int absCos = Math.abs(cosA);
          int absSin = Math.abs(sinA);
          int distance;
          if (absCos > absSin) {
            // The larger component of the ray decides the edge; for example, width 480, radius 10
            // and a ray straight right give a distance of 260 from the centre, so x 500, 20 past
            // the edge.
            distance = FixedMath.div(margin + GameScreen.screenWidth / 2 << 16, absCos);
          } else {
            distance = FixedMath.div(margin + GameScreen.screenHeight / 2 << 16, absSin);
          }
          int centerX = GameScreen.screenWidth / 2 << 16;
          int centerY = GameScreen.screenHeight / 2 << 16;
          int startX = centerX + FixedMath.mul(distance, cosA);
          int startY = centerY - FixedMath.mul(distance, sinA);
          int dx = originX - startX;
          int dy = originY - startY;
          int moveSpeed = mode << 16;
          // Mode 3 gives 3 << 16 split over 30, about 6553, aimed along the unit vector from the
          // start toward the origin.
          int veloc = MathUtil.divide(moveSpeed, 30);
          int length = FixedMath.length(dx, dy);
          newShip.spawn(this, startX, startY, FixedMath.mul(veloc, FixedMath.div(dx, length)), FixedMath.mul(veloc, FixedMath.div(dy, length)), 10000);
          GameScreen.instance.registerSprite(newShip);
          spawnInto(newShip);
          if (newShip.kind == 0) {
            GameScreen.instance.baddiesTotal += 1;
          }
        }
      }
      if (elapsed >= interval) {
        this.index += 1;
        this.lastTick = GameScreen.instance.frameCounter;
      }
    }
  }

  @Override
  public final void onReset() {
    super.onReset();
    this.lastTick = GameScreen.instance.frameCounter;
    this.index = 0;
    int base = this.index * 5;
    // Priming the counter with the first record's delay makes the first step fire; at least one
    // record must exist.
    this.delay = this.data[(base + 2)];
  }
}
