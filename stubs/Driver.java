/*
 * Stand-in for the device: does the host's part and no more. It builds the launcher Activity with
 * Robolectric, calls the GL view's renderer callbacks with the GL stand-in (30 frames a game second),
 * delivers a person's input from a small script (touches through the view's onTouchEvent, keys through
 * onKeyDown/onKeyUp, tilt through the registered sensor listeners, typing into a shown dialog), and
 * prints what a person would notice: screen changes, URLs and shares opened, dialogs, vibrations,
 * music started, files saved. Run: mvn -q test -Dtest=Driver -Dscript=stubs/start.txt
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.microedition.khronos.opengles.GL11;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class Driver {
  /** Everything printed, in order, so tests can look at it. */
  public final List<String> log = new ArrayList<>();
  public ActivityController<? extends Activity> controller;
  public Activity activity;
  public ScoreServer server;
  private GLSurfaceView view;
  private GLSurfaceView.Renderer renderer;
  private final GL11 gl = GlStandIn.create();
  private final List<ShadowMediaPlayer> players = new ArrayList<>();
  private final Map<ShadowMediaPlayer, Boolean> playing = new HashMap<>();
  private final Map<String, byte[]> files = new HashMap<>();
  private String screen = "";
  private Dialog dialog;
  private boolean vibrating, finished;
  private long downTime;

  @Test
  public void run() throws Exception {
    boot();
    for(String line : Files.readAllLines(new File(System.getProperty("script", "stubs/start.txt")).toPath())) run(line);
    if(server != null) server.stop();
  }

  /** Starts the app as the launcher does and hands the GL view its surface. */
  @SuppressWarnings("unchecked")
  public Driver boot() throws Exception {
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
    ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    controller = Robolectric.buildActivity((Class<? extends Activity>) Class.forName("mojo.ActivityHolder")).setup();
    activity = controller.get();
    // The device has an accelerometer; the app registers for it only while tilting is on.
    shadowOf((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
    view = find(activity.getWindow().getDecorView());
    renderer = (GLSurfaceView.Renderer) view;
    renderer.onSurfaceCreated(gl, null);
    renderer.onSurfaceChanged(gl, 480, 320);
    return this;
  }

  private static GLSurfaceView find(View v) {
    if(v instanceof GLSurfaceView) return (GLSurfaceView) v;
    if(v instanceof ViewGroup) {
      for(int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
        GLSurfaceView found = find(((ViewGroup) v).getChildAt(i));
        if(found != null) return found;
      }
    }
    return null;
  }

  /** Runs one script line. */
  public void run(String line) throws Exception {
    String[] w = line.trim().split("\\s+");
    if(w[0].isEmpty() || w[0].startsWith("#")) return;
    int[] n = new int[w.length];
    for(int i = 1; i < w.length; i++) n[i] = w[i].matches("-?\\d+") ? Integer.parseInt(w[i]) : 0;
    switch(w[0]) {
      case "frames": frames(n[1]); break;
      case "seconds": frames(n[1] * 30); break;
      case "until": until(w[1], w.length > 2 ? n[2] : 900); break;
      case "tap": touch(MotionEvent.ACTION_DOWN, n[1], n[2]); touch(MotionEvent.ACTION_UP, n[1], n[2]); break;
      case "press": touch(MotionEvent.ACTION_DOWN, n[1], n[2]); break;
      case "release": touch(MotionEvent.ACTION_UP, n[1], n[2]); break;
      case "drag":
        touch(MotionEvent.ACTION_DOWN, n[1], n[2]);
        for(int i = 1; i <= 6; i++) touch(MotionEvent.ACTION_MOVE, n[1] + (n[3] - n[1]) * i / 6, n[2] + (n[4] - n[2]) * i / 6);
        touch(MotionEvent.ACTION_UP, n[3], n[4]);
        break;
      case "key": key(w[1]); break;
      case "tilt": tilt(Float.parseFloat(w[1]), Float.parseFloat(w[2]), Float.parseFloat(w[3])); break;
      case "type": answer(line.trim().substring(5), true); break;
      case "cancel": answer(null, false); break;
      case "offline": shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null); break;
      case "server": startServer(); break;
      default: throw new IllegalArgumentException("unknown script line: " + line);
    }
  }

  /** Starts the score server stand-in on a free port of this machine and points the app at it. */
  public void startServer() throws Exception {
    server = new ScoreServer("127.0.0.1", 0);
    Class.forName("mojo.net.ScoreClient").getField("serverUrl").set(null, "http://127.0.0.1:" + server.port());
  }

  public void frames(int count) throws Exception {
    for(int i = 0; i < count; i++) frame();
  }

  /** Runs frames until the named screen shows; fails after max frames. */
  public void until(String name, int max) throws Exception {
    for(int i = 0; i < max && !name.equals(screen); i++) frame();
    if(!name.equals(screen)) throw new AssertionError("no " + name + " after " + max + " frames; screen is " + screen);
  }

  /** One game frame: 33 ms pass on the device's clock, then the GL thread draws. */
  public void frame() throws Exception {
    shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(33));
    // Work the game posts to a worker (the score client) comes back through the frame.
    renderer.onDrawFrame(gl);
    observe();
  }

  private void touch(int action, int x, int y) throws Exception {
    long now = SystemClock.uptimeMillis();
    if(action == MotionEvent.ACTION_DOWN) downTime = now;
    MotionEvent ev = MotionEvent.obtain(downTime, now, action, x, y, 0);
    view.onTouchEvent(ev);
    ev.recycle();
    frame();
  }

  private static final Map<String, Integer> KEYS = Map.of("MENU", KeyEvent.KEYCODE_MENU, "BACK", KeyEvent.KEYCODE_BACK,
      "LEFT", KeyEvent.KEYCODE_DPAD_LEFT, "RIGHT", KeyEvent.KEYCODE_DPAD_RIGHT, "UP", KeyEvent.KEYCODE_DPAD_UP,
      "DOWN", KeyEvent.KEYCODE_DPAD_DOWN, "SELECT", KeyEvent.KEYCODE_DPAD_CENTER);

  public void key(String name) throws Exception {
    int code = KEYS.get(name);
    view.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
    frame();
    view.onKeyUp(code, new KeyEvent(KeyEvent.ACTION_UP, code));
    frame();
  }

  /** Tilt in m/s^2 on the device's axes, delivered only to listeners the app registered. */
  public void tilt(float x, float y, float z) throws Exception {
    SensorManager sm = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
    Sensor accel = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accel).setValues(new float[] {x, y, z}).build());
    frame();
  }

  /** Types into the shown dialog's text field and presses OK (or presses Cancel). */
  private void answer(String text, boolean ok) throws Exception {
    Dialog d = ShadowDialog.getLatestDialog();
    if(d == null || !d.isShowing()) throw new AssertionError("no dialog is showing");
    List<View> all = new ArrayList<>();
    collect(d.getWindow().getDecorView(), all);
    for(View v : all) if(text != null && v instanceof EditText) ((EditText) v).setText(text);
    for(View v : all) {
      if(v instanceof Button && ((Button) v).getText().toString().equalsIgnoreCase(ok ? "OK" : "Cancel")) {
        v.performClick();
        break;
      }
    }
    frame();
  }

  private static void collect(View v, List<View> out) {
    out.add(v);
    if(v instanceof ViewGroup) for(int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
  }

  private void print(String what) {
    log.add(what);
    System.out.println(what);
  }

  /** The screen the game shows now, by class name; during a fade, the one fading in. */
  public String screen() {
    return screen;
  }

  private Object currentScreen() throws Exception {
    Class<?> manager = Class.forName("game.GameManager");
    Object game = field(manager, "instance").get(null);
    if(game == null) return null;
    Object current = field(manager, "currentScreen").get(game);
    if(current != null && current.getClass().getSimpleName().equals("Fader")) current = field(manager, "pendingScreen").get(game);
    return current;
  }

  private static Field field(Class<?> c, String name) throws Exception {
    Field f = c.getDeclaredField(name);
    f.setAccessible(true);
    return f;
  }

  private void observe() throws Exception {
    Object current = currentScreen();
    String name = current == null ? "" : current.getClass().getSimpleName();
    if(!name.equals(screen)) {
      screen = name;
      print("screen: " + name);
    }
    Intent started;
    while((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
      if(Intent.ACTION_CHOOSER.equals(started.getAction()) && Intent.ACTION_SEND.equals(((Intent) started.getParcelableExtra(Intent.EXTRA_INTENT)).getAction())) {
        Intent send = started.getParcelableExtra(Intent.EXTRA_INTENT);
        print("share: " + send.getStringExtra(Intent.EXTRA_SUBJECT) + " | " + send.getStringExtra(Intent.EXTRA_TEXT));
      } else {
        print("open: " + started.getAction() + " " + started.getData());
      }
    }
    Dialog d = ShadowDialog.getLatestDialog();
    if(d != null && d != dialog && d.isShowing()) {
      dialog = d;
      List<View> all = new ArrayList<>();
      collect(d.getWindow().getDecorView(), all);
      StringBuilder sb = new StringBuilder("dialog:");
      for(View v : all) if(v instanceof TextView && v.getVisibility() == View.VISIBLE) sb.append(" [").append(((TextView) v).getText()).append(']');
      print(sb.toString());
    }
    boolean nowVibrating = shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating();
    if(nowVibrating && !vibrating) print("vibrate");
    vibrating = nowVibrating;
    for(ShadowMediaPlayer p : players) {
      boolean on = p.isReallyPlaying();
      if(on && !Boolean.TRUE.equals(playing.get(p))) print("music started");
      playing.put(p, on);
    }
    File[] saved = activity.getFilesDir().listFiles();
    if(saved != null) {
      for(File f : saved) {
        byte[] data = Files.readAllBytes(f.toPath());
        if(!Arrays.equals(data, files.put(f.getName(), data))) print("saved: file " + f.getName() + " (" + data.length + " bytes)");
      }
    }
    if(activity.isFinishing() && !finished) {
      finished = true;
      print("activity finishing");
      controller.pause().stop().destroy();
    }
  }
}
