package mojo;

import android.app.Activity;
import android.os.Bundle;
import android.os.Process;
import android.view.Window;
import android.view.WindowManager;

/**
 * The launcher activity. It holds the one game view, and its static field gives the engine the
 * context it needs for files, preferences, dialogs and intents.
 */
public final class ActivityHolder extends Activity {

  public static Activity activity;

  @Override
  protected void onCreate(Bundle state) {
    super.onCreate(state);
    activity = this;
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    setContentView(new GameView(this));
  }

  @Override
  protected void onPause() {
    super.onPause();
    GameView view = GameView.controller;
    view.save();
    view.listenToTilt(false);
    if(StreamingClip.current != null) StreamingClip.current.pause();
    view.onPause();
  }

  @Override
  protected void onResume() {
    super.onResume();
    GameView view = GameView.controller;
    view.onResume();
    if(Platform.isFlagSet(2)) view.listenToTilt(true);
    if(StreamingClip.current != null) StreamingClip.current.resume();
  }

  /**
   * Engine and game keep GL objects in static fields, which a new activity in the same process
   * could not use, so leaving ends the process.
   */
  @Override
  protected void onDestroy() {
    super.onDestroy();
    if(isFinishing()) Process.killProcess(Process.myPid());
  }
}
