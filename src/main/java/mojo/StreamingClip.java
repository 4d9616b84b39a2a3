package mojo;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

/**
 * A clip played by a MediaPlayer, for music and loops. Its volume follows the music group.
 */
public final class StreamingClip extends AudioClip {

  /** The clip started last; a change of the music volume and the activity's pause reach it. */
  static StreamingClip current;

  private MediaPlayer player;
  private boolean paused;

  StreamingClip(AssetFileDescriptor afd) {
    player = new MediaPlayer();
    try {
      player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
      player.prepare();
    } catch(Exception e) {
      // A clip that cannot be played stays silent rather than stopping the game.
      player.release();
      player = null;
    }
    close(afd);
    // The disposer holds the player, not the clip, so the clip can be collected.
    if(player != null) Platform.register(this, player::release);
  }

  /** Does nothing while the clip plays, because the menu asks again after each volume change. */
  @Override
  public void play() {
    if(player == null || player.isPlaying()) return;
    refresh();
    player.start();
    current = this;
  }

  /** Pauses and rewinds, so the clip can play again from the start. */
  @Override
  public void stop() {
    if(current == this) current = null;
    if(player == null) return;
    if(player.isPlaying()) player.pause();
    player.seekTo(0);
  }

  @Override
  public void setLooping(boolean looping) {
    if(player != null) player.setLooping(looping);
  }

  @Override
  void refresh() {
    if(player == null) return;
    float level = Platform.sizeLimit0 * volume / 10000f;
    player.setVolume(level, level);
  }

  void pause() {
    paused = player.isPlaying();
    if(paused) player.pause();
  }

  void resume() {
    if(paused) player.start();
    paused = false;
  }
}
