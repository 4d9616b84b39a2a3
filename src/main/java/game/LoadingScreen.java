/*
 * Splash sequence run by step as a state machine. State 2 shows image 22 for two seconds, playing
 * the asset named by resource 1 if music is on. State 1 plays a ten-step fade and then runs its
 * next state within the same step. State 3 swaps in image 23 and fades back, and state 4 loads all
 * assets and settings in one step. State 5 waits out four seconds, then builds ModeMenu and
 * switches to it, leaving state 0 doing nothing.
 */
package game;

import mojo.DataReader;
import mojo.Font;
import mojo.Image;
import mojo.Platform;
import mojo.Renderer;
import mojo.AudioClip;
import mojo.SpriteSheet;
import mojo.TextureAtlas;
import mojo.util.MathUtil;
import mojo.util.Resources;

public final class LoadingScreen extends Listener {
  private int timer;
  private int state;
  private int fadeFrom;
  private int fadeTo;
  private int fadeStep = 1;
  private int fadeSpeed;
  private int nextState;
  private int lastTick;
  private Image background;
  private AudioClip sound;
  private int phase;

  private void startFade(int from, int to, int paramInt3, int next) {
    state = 1;
    fadeFrom = from;
    fadeTo = to;
    fadeStep = 0;
    fadeSpeed = 10;
    nextState = next;
  }

  private void loadImage(int resourceId) {
    String str = Resources.getName(resourceId);
    if (background != null) {
      background.release();
    }
    background = Platform.loadTexture(str);
  }

  @Override
  public final void onHidden() {
    if (sound != null) {
      sound.stop();
    }
    background.release();
  }

  @Override
  public final void onIdle() {
    state = 2;
    loadImage(22);
    if (GameManager.musicVolume > 0) {
      sound = Platform.openAsset(0, Resources.getName(1));
      sound.play();
    }

    lastTick = (int) Platform.getUptimeMillis();
  }

  @Override
  public final void onActivate() {
    Renderer renderer = Platform.getRenderer();

    if ((background != null) && (!background.isReleased())) {
      renderer.setColor(-1);
      background.draw(0, 0, 0);
    }

    if (state == 1) {
      int width = Platform.getFrameWidth();
      int height = Platform.getFrameHeight();
      int alpha = MathUtil.lerp(fadeFrom, fadeTo, fadeStep, fadeSpeed);
      // The alpha from MathUtil.lerp goes into the top byte, the other bytes stay zero, and the
      // fill covers the whole frame.
      renderer.setColor(alpha << 24);
      renderer.fillRect(0, 0, width, height);
    }
  }

  @Override
  public final void step() {
    int elapsed = (int) Platform.getUptimeMillis() - lastTick;
    int id;
    switch (state) {
      case 2:
        if (elapsed > 2000) {
          startFade(0, 255, 10, 3);
        }
        break;
      case 3:
        int next;
        phase += 1;
        // Phase becomes 1 on the first pass, so this loads image 23 and heads to state 4.
        id = phase + 22;
        if (phase > 0) {
          next = 4;
          id = 23;
        } else {
          next = 2;
        }
        loadImage(id);
        startFade(255, 0, 10, next);
        // startFade zeroed fadeStep; bumping it here makes the fade-in end after ten steps rather
        // than eleven.
        fadeStep += 1;
        // The four-second wait in state 5 counts from here, so it includes the fade and the
        // loading step.
        lastTick = (int) Platform.getUptimeMillis();
        break;
      case 4:
        // The registry constructor must run before EntityRegistry.loadAll, which relies on the
        // instance it stores.
        new EntityRegistry();
        DataReader game;
        DataReader atlases = Platform.readAsset("atlases");
        TextureAtlas.load(atlases);
        atlases.close();
        TextureAtlas.finishLoading();
        Font.loadAll("fonts");
        SpriteSheet.loadAll("sprites");
        game = Platform.readAsset("game");
        EntityRegistry.loadAll(game);
        game.close();
        GameManager.loadSettings();
        GameManager.loadSettings();
        state = 5;
        break;
      case 5:
        if (elapsed > 4000) {
          state = 0;
          new ModeMenu();
          GameManager.instance.switchScreen(ModeMenu.instance);
        }
        break;
      case 1:
        fadeStep += 1;
        if (fadeStep > fadeSpeed) {
          state = nextState;
          step();
        }
        break;
    }
    timer += 1;
  }
}
