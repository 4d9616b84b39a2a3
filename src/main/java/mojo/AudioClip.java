package mojo;

import android.content.res.AssetFileDescriptor;

/**
 * A sound opened by Platform.openAsset. Its own volume (0..100) is scaled by its group's volume:
 * Platform.sizeLimit0 for streaming clips, sizeLimit1 for buffered ones.
 */
public abstract class AudioClip {

  int volume = 100;

  public abstract void play();

  public abstract void stop();

  public abstract void setLooping(boolean looping);

  public void setVolume(int volume) {
    this.volume = volume;
    refresh();
  }

  /** Applies the group volume times the clip volume again. */
  abstract void refresh();

  /** The player and the pool keep their own copy of the descriptor, so ours can go. */
  static void close(AssetFileDescriptor afd) {
    try {
      afd.close();
    } catch(Exception e) {
    }
  }
}
