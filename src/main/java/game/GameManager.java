/*
 * Owns the active screen and passes key, pointer, tilt, tick and paint calls to it. Screen changes
 * run through the Fader: switchScreen makes the fader current and starts it on the old screen. On
 * event 4, onEvent hides that screen and starts the fader on the new one; on the next event 4 it
 * makes the new screen current and shows it. Settings and GameScreen state go to storage slot 0,
 * and the two volumes alone to slot 1.
 */
package game;

import mojo.GlContext;
import mojo.Game;
import mojo.Platform;
import mojo.util.DataBuffer;
import mojo.util.MathUtil;

public final class GameManager extends Game {
  private static boolean loaded;
  static int musicVolume;
  static int sfxVolume;
  static boolean vibrationOn;

  private static DataBuffer saveFile;

  private Fader menuCtrl;
  private Listener prevScreen;
  private Listener currentScreen;
  private Listener pendingScreen;

  private int targetX;
  private int targetY;
  private int targetZ;
  private int smoothX;
  private int smoothY;
  private int smoothZ;

  static GameManager instance;
  static int frameCount;

  @Override
  public final void onKey(int keyCode) {
    // Key code 20 is consumed here and never reaches the screen.
    if (keyCode == 20) {
      Platform.flush();
    } else {
      this.currentScreen.onKey(keyCode);
    }
  }

  @Override
  public final void onKeyReleased(int keyCode) {
    this.currentScreen.onKeyReleased(keyCode);
  }

  @Override
  public final void onPointerPressed(int x, int y) {
    this.currentScreen.onPointerPressed(x, y);
  }

  @Override
  public final void onPointerDragged(int x, int y) {
    this.currentScreen.onPointerDragged(x, y);
  }

  @Override
  public final void onPointerReleased(int x, int y) {
    this.currentScreen.onPointerReleased(x, y);
  }

  @Override
  public final void onPointerMoved(int x, int y) {
    this.currentScreen.onPointerMoved(x, y);
  }

  @Override
  public final void setTilt(int x, int y, int z) {
    this.targetX = x;
    this.targetY = y;
    this.targetZ = z;
  }

  @Override
  public final void onEvent(int event, Object arg1, Object arg2) {
    if (event == 4) {
      Listener target = this.menuCtrl.target;
      if (target == this.prevScreen) {
        target.onHidden();
        if (this.pendingScreen != null) {
          this.pendingScreen.onIdle();
          this.menuCtrl.paused = true;
          this.menuCtrl.start(this.pendingScreen, 255, 0, 13);
        } else {
          this.currentScreen = null;
        }
      } else {
        this.currentScreen = target;
        if (this.currentScreen != null) {
          this.currentScreen.onShown();
        }
      }
    }
  }

  public final void switchScreen(Listener screen) {
    if (this.currentScreen != screen) {
      this.prevScreen = this.currentScreen;
      this.pendingScreen = screen;
      // Until the fader reports back, every input, tick and paint goes to the fader rather than to
      // either screen.
      this.currentScreen = this.menuCtrl;
      // With no screen to leave, the fade-out is skipped and the new screen is prepared and faded
      // in directly.
      if (this.prevScreen != null) {
        this.prevScreen.onHide();
        this.menuCtrl.paused = true;
        this.menuCtrl.start(this.prevScreen, 0, 255, 13);
      } else {
        this.pendingScreen.onIdle();
        this.menuCtrl.paused = true;
        this.menuCtrl.start(this.pendingScreen, 255, 0, 13);
      }
    }
  }

  @Override
  public final void onExit() {
    saveSettings();
    // Slot 1 always gets the two volumes as single bytes; values 0 to 100 fit in a signed byte, so
    // start reads them back unchanged.
    Platform.saveBytes(1, new byte[]{(byte) musicVolume, (byte) sfxVolume});
    // Like slot 0, slot 2 is not written before loadSettings has read it.
    if (loaded) {
      ScoreScreen.saveScores();
    }
  }

  @Override
  public final void start() {
    instance = this;

    musicVolume = 100;
    sfxVolume = 100;
    // Slot 1 is read before assets load, so LoadingScreen's music check sees the saved volume;
    // loadSettings later replaces it when slot 0 is valid.
    byte[] data = Platform.loadBytes(1);
    if (data != null) {
      musicVolume = data[0];
      sfxVolume = data[1];
      Platform.setVolume(0, musicVolume);
      Platform.setVolume(1, sfxVolume);
    }

    this.menuCtrl = new Fader();
    this.menuCtrl.addListener(this);

    this.currentScreen = new LoadingScreen();
    this.currentScreen.onIdle();

    GlContext.current.setBlendFunc(1, 771);
  }

  static void loadSettings() {
    loaded = true;

    ScoreScreen.loadScores();

    musicVolume = 100;
    sfxVolume = 100;
    vibrationOn = false;

    byte[] data = Platform.loadBytes(0);
    if (data != null) {
      DataBuffer buffer = new DataBuffer();
      buffer.wrap(data, 0, data.length);
      // Only a record starting with format byte 1 is read; any other first byte leaves the
      // defaults above in place and skips the GameScreen state.
      if (buffer.readByte() == 1) {
        musicVolume = buffer.readInt();
        sfxVolume = buffer.readInt();
        vibrationOn = buffer.readBoolean();
        Platform.setVolume(0, musicVolume);
        Platform.setVolume(1, sfxVolume);
        ((GameScreen) EntityRegistry.getEntity(13)).loadState(buffer);
      }
    }
  }

  static void saveSettings() {
    if (loaded) {
      if (saveFile == null) {
        saveFile = new DataBuffer(256);
      }
      DataBuffer buffer = saveFile;
      buffer.reset();
      // The fields must stay in the order loadSettings reads them: format byte, music, sound,
      // flag, then GameScreen state.
      buffer.writeByte(1);
      buffer.writeInt(musicVolume);
      buffer.writeInt(sfxVolume);
      buffer.writeBoolean(vibrationOn);
      ((GameScreen) EntityRegistry.getEntity(13)).saveState(buffer);
      Platform.saveBytes(0, buffer.toByteArray());
    }
  }

  @Override
  public final void tick() {
    // Each axis follows its raw reading through MathUtil.lerp with 10 and 100, and the screen gets
    // raw minus smoothed, so a held tilt fades toward zero while a sudden change passes through.
    this.smoothX = MathUtil.lerp(this.smoothX, this.targetX, 10, 100);
    this.smoothY = MathUtil.lerp(this.smoothY, this.targetY, 10, 100);
    this.smoothZ = MathUtil.lerp(this.smoothZ, this.targetZ, 10, 100);
    int dx = this.targetX - this.smoothX;
    int dy = this.targetY - this.smoothY;
    int dz = this.targetZ - this.smoothZ;
    this.currentScreen.onTilt(dx, dy, dz);
    this.currentScreen.step();
    // SoundEffect compares against this counter to space out replays.
    frameCount++;
  }

  @Override
  public final void onPaint() {
    this.currentScreen.onActivate();
  }
}
