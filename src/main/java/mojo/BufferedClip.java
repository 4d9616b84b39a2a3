package mojo;

import android.content.res.AssetFileDescriptor;
import android.media.SoundPool;

/**
 * A short sound effect kept in memory by one shared SoundPool. Its volume follows the sound
 * group and is read each time it plays.
 */
public final class BufferedClip extends AudioClip {

  private static SoundPool pool;

  private final int sound;
  private int stream;
  private boolean looping;

  BufferedClip(AssetFileDescriptor afd) {
    if(pool == null) pool = new SoundPool.Builder().setMaxStreams(8).build();
    // The id is not checked: a sound that failed to load only plays silently.
    sound = pool.load(afd, 1);
    close(afd);
  }

  @Override
  public void play() {
    float level = Platform.sizeLimit1 * volume / 10000f;
    stream = pool.play(sound, level, level, 1, looping ? -1 : 0, 1f);
  }

  @Override
  public void stop() {
    pool.stop(stream);
  }

  @Override
  public void setLooping(boolean looping) {
    this.looping = looping;
  }

  @Override
  void refresh() {
    float level = Platform.sizeLimit1 * volume / 10000f;
    pool.setVolume(stream, level, level);
  }
}
