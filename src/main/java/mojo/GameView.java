package mojo;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.view.KeyEvent;
import android.view.MotionEvent;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The GL view, its renderer and the game's controller. The renderer thread is the game thread:
 * input arrives on the UI thread and is handed over with Platform.postRunnable, which the next
 * frame runs before its tick.
 */
public final class GameView extends GLSurfaceView implements GLSurfaceView.Renderer, SensorEventListener {

  private static final int TICK_MILLIS = 33;

  /** The frame's short side is at most this, so big screens scale the game up instead of showing more. */
  private static final int FRAME_SHORT_SIDE = 480;

  /** False while a dialog covers the game: no ticks and no input then. */
  static volatile boolean active = true;

  static GameView controller;
  static Game game;

  static int viewWidth;
  static int viewHeight;
  static int frameWidth;
  static int frameHeight;

  private boolean initialized;
  private boolean started;
  private long lastTick;

  GameView(Context context) {
    super(context);
    controller = this;
    setPreserveEGLContextOnPause(true);
    setRenderer(this);
    setFocusable(true);
    setFocusableInTouchMode(true);
    requestFocus();
    // Flag 3 (the screen may sleep) starts cleared.
    setKeepScreenOn(true);
  }

  /** Leaves the app. The activity saves in onPause on its way out. */
  void flush() {
    ActivityHolder.activity.runOnUiThread(() -> ActivityHolder.activity.finish());
  }

  void onFlagSet(int flag) {
    if(flag == 2) listenToTilt(true);
    if(flag == 3) post(() -> setKeepScreenOn(false));
  }

  void onFlagCleared(int flag) {
    if(flag == 2) listenToTilt(false);
    if(flag == 3) post(() -> setKeepScreenOn(true));
  }

  void listenToTilt(boolean on) {
    SensorManager sensors = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
    if(on) {
      sensors.registerListener(this, sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
    } else {
      sensors.unregisterListener(this);
    }
  }

  /** Saves between two frames. A game that has not started has nothing to save yet. */
  void save() {
    synchronized(this) {
      if(started) game.onExit();
    }
  }

  @Override
  public void onSurfaceCreated(GL10 gl, EGLConfig config) {
    if(!initialized) {
      initialized = true;
      Platform.init(gl);
    } else {
      // The context was lost with every texture in it, and nothing reloads them.
      flush();
    }
  }

  @Override
  public void onSurfaceChanged(GL10 gl, int width, int height) {
    viewWidth = width;
    viewHeight = height;
    int shortSide = Math.min(width, height);
    int frameShortSide = Math.min(shortSide, FRAME_SHORT_SIDE);
    frameWidth = width * frameShortSide / shortSide;
    frameHeight = height * frameShortSide / shortSide;
    Platform.getGlContext().setViewport(width, height, frameWidth, frameHeight);
  }

  @Override
  public void onDrawFrame(GL10 gl) {
    synchronized(this) {
      if(!started) {
        started = true;
        game.start();
        lastTick = Platform.getUptimeMillis() - TICK_MILLIS;
      }
      Platform.runPending();
      Platform.processReferences();
      long now = Platform.getUptimeMillis();
      if(active && now - lastTick >= TICK_MILLIS) {
        // Steps of 33 ms keep the rate through uneven frames; after a stall it starts again from now.
        lastTick = now - lastTick < 2 * TICK_MILLIS ? lastTick + TICK_MILLIS : now;
        game.tick();
      }
      // The buffer's content after a swap is undefined, and the menus blend onto it.
      Platform.getGlContext().clear(0);
      game.onPaint();
    }
  }

  /** Only the first pointer counts. Positions are scaled from view to frame coordinates. */
  @Override
  public boolean onTouchEvent(MotionEvent event) {
    if(!active) return true;
    final int x = (int) (event.getX() * frameWidth / viewWidth);
    final int y = (int) (event.getY() * frameHeight / viewHeight);
    switch(event.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
        Platform.postRunnable(() -> game.onPointerPressed(x, y));
        break;

      case MotionEvent.ACTION_MOVE:
        Platform.postRunnable(() -> game.onPointerDragged(x, y));
        break;

      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL:
        Platform.postRunnable(() -> game.onPointerReleased(x, y));
        break;
    }
    return true;
  }

  @Override
  public boolean onTrackballEvent(MotionEvent event) {
    if(active && event.getAction() == MotionEvent.ACTION_MOVE) {
      final int dx = (int) (event.getX() * 65536);
      final int dy = (int) (event.getY() * 65536);
      Platform.postRunnable(() -> game.onPointerMoved(dx, dy));
    }
    return true;
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    final int key = mapKey(keyCode);
    if(key == 0) return super.onKeyDown(keyCode, event);
    if(active && event.getRepeatCount() == 0) Platform.postRunnable(() -> game.onKey(key));
    return true;
  }

  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {
    final int key = mapKey(keyCode);
    if(key == 0) return super.onKeyUp(keyCode, event);
    if(active) Platform.postRunnable(() -> game.onKeyReleased(key));
    return true;
  }

  /** Engine key codes; 0 leaves the key to Android, the volume keys for example. */
  private static int mapKey(int keyCode) {
    switch(keyCode) {
      case KeyEvent.KEYCODE_DPAD_CENTER:
      case KeyEvent.KEYCODE_ENTER:
        return 14;
      case KeyEvent.KEYCODE_DPAD_LEFT: return 17;
      case KeyEvent.KEYCODE_DPAD_RIGHT: return 18;
      case KeyEvent.KEYCODE_MENU: return 19;
      case KeyEvent.KEYCODE_BACK: return 20;
    }
    return 0;
  }

  /** Raw device axes; Blob.tilt turns them to the landscape screen itself. */
  @Override
  public void onSensorChanged(SensorEvent event) {
    if(!active) return;
    final int x = (int) (event.values[0] * 65536 / SensorManager.GRAVITY_EARTH);
    final int y = (int) (event.values[1] * 65536 / SensorManager.GRAVITY_EARTH);
    final int z = (int) (event.values[2] * 65536 / SensorManager.GRAVITY_EARTH);
    Platform.postRunnable(() -> game.setTilt(x, y, z));
  }

  @Override
  public void onAccuracyChanged(Sensor sensor, int accuracy) {
  }
}
