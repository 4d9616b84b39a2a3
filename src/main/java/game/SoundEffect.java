/*
 * Sound read from data as a type byte and a name id. Type 0 is opened with first argument 0 and
 * loops; any other type is opened with 1 and plays once. The clip is opened on load and reopened
 * only if missing.
 */
package game;

import mojo.DataReader;
import mojo.Platform;
import mojo.AudioClip;
import mojo.util.Resources;

public final class SoundEffect extends Entity {
  private int lastPlayTick;
  private int soundId;
  private int soundType;
  private AudioClip player;

  private void ensurePlayer() {
    if (this.player == null) {
      String str = Resources.getName(this.soundId);
      if (this.soundType == 0) {
        this.player = Platform.openAsset(0, str);
        this.player.setLooping(true);
      } else {
        this.player = Platform.openAsset(1, str);
        this.player.setLooping(false);
      }
    }
  }

  @Override
  public final void load(DataReader arguments) {
    this.soundType = arguments.readByte();
    this.soundId = arguments.readInt();
    ensurePlayer();
  }

  public final void playIfDue() {
    ensurePlayer();
    // lastPlayTick starts at 0, so nothing plays before frame 4.
    if (GameManager.frameCount - this.lastPlayTick >= 4) {
      this.lastPlayTick = GameManager.frameCount;
      this.player.play();
    }
  }
}
