package mojo;

/**
 * The game as GameView drives it. Input arrives on the game thread, handed over through
 * Platform.postRunnable, so a handler never races a tick or a paint.
 */
public abstract class Game implements EventListener {

  /** Runs once, on the first frame, after Platform.init has set up assets and preferences. */
  public abstract void start();

  /** One step of 33 ms, 30 a second while the game view is active. */
  public abstract void tick();

  public abstract void onPaint();

  /** Saves as the activity pauses: on the UI thread, between two frames. */
  public abstract void onExit();

  public abstract void onKey(int key);

  public abstract void onKeyReleased(int key);

  /** Pointer positions are in frame coordinates. */
  public abstract void onPointerPressed(int x, int y);

  public abstract void onPointerDragged(int x, int y);

  public abstract void onPointerReleased(int x, int y);

  /** Trackball motion in 16.16 fixed point. */
  public abstract void onPointerMoved(int dx, int dy);

  /** Accelerometer axes of the device in 16.16 fixed point, where 1.0 is one g. */
  public abstract void setTilt(int x, int y, int z);
}
