/*
 * Settings screen over StarfieldScreen with three rows, each a label and a control: a music slider
 * with id 3, a sounds slider with id 2 and a toggle with id 4. A backdrop with id 1 sits behind
 * them. All report to onEvent, which takes the widget from the second argument and the value from
 * the first. Slider positions 0 to 10 map to volumes ten times larger. Sound changes reach
 * GameManager at once; music changes are heard at once but are committed only by the backdrop
 * event.
 */
package game;

import mojo.Font;
import mojo.Fonts;
import mojo.Image;
import mojo.Platform;
import mojo.Rect;
import mojo.ui.Container;
import mojo.ui.Layout;
import mojo.ui.Label;
import mojo.ui.Style;
import mojo.ui.Slider;
import mojo.ui.Toggle;
import mojo.ui.Scene;
import mojo.ui.Widget;
import mojo.util.Resources;

public final class MainMenuScreen extends StarfieldScreen {
  public static MainMenuScreen current;

  /**
   * Music volume picked on this screen; it is handed to the game when the screen is left.
   */
  private int savedVolume;

  public MainMenuScreen() {
    current = this;
  }

  @Override
  protected final Rect createViewport() {
    Rect viewport = new Rect();
    // Viewport shouldn't extend the full width of the screen.
    int viewportRelativeWidth = screenWidth * 85 / 100;
    // With a width of 480 the viewport is 408 wide starting at x 36; it starts 45 down and leaves
    // 40 at the bottom.
    viewport.set((screenWidth - viewportRelativeWidth) / 2, 45, viewportRelativeWidth, screenHeight - 40 - 45);
    return viewport;
  }

  @Override
  protected final void layoutOverlay(Container layout) {
    layout.setLayout(new Layout(6, 2));

    // The sliders start from the platform's current volumes, not from GameManager's fields.
    int musicVolume = Platform.getVolume(0);
    int soundVolume = Platform.getVolume(1);

    Image music = Resources.getImage(18);
    Image sound = Resources.getImage(19);
    Image vibrateOff = Resources.getImage(13);
    Image vibrateOn = Resources.getImage(12);

    Style sliderPadding = new Style();
    sliderPadding.paddingTop = 5;
    sliderPadding.paddingRight = 0;

    Layout sliderLayout = new Layout(0, 1);
    Style sliderModifiers = new Style();
    sliderModifiers.paddingLeft = 5;
    sliderModifiers.paddingRight = 5;

    Style textPadding = new Style();
    textPadding.setWidth(4, 2);
    textPadding.align = 1;

    Style barPadding = new Style();
    barPadding.setWidth(6, 2);
    barPadding.align = 1;

    Font font = Fonts.get(10);

    Container sliderRow = new Container();
    sliderRow.setLayout(sliderLayout);
    sliderRow.setStyle(sliderModifiers);

    Label musicLabel = new Label();
    musicLabel.setText(Platform.localize("Music"), font);
    musicLabel.setStyle(textPadding);
    sliderRow.add(musicLabel);

    Slider slider = new Slider();
    slider.setStyle(barPadding);
    slider.setId(3);
    slider.setThickness(0x08);
    slider.setMax(10);
    // Volume 0 to 100 becomes position 0 to 10; for example 75 gives 7, since integer division
    // drops the rest.
    slider.setValue(musicVolume / 10);
    slider.setImages(music, sound);
    slider.setListener(this);
    sliderRow.add(slider);
    layout.add((Widget) sliderRow);

    // The rows share sliderLayout and sliderModifiers, and both sliders share barPadding and the
    // two images.
    sliderRow = new Container();
    sliderRow.setLayout(sliderLayout);
    sliderRow.setStyle(sliderModifiers);

    Label soundLabel = new Label();
    soundLabel.setText(Platform.localize("Sounds"), font);
    soundLabel.setStyle(textPadding);
    sliderRow.add(soundLabel);

    slider = new Slider();
    slider.setStyle(barPadding);
    slider.setThickness(0x08);
    slider.setId(2);
    slider.setMax(10);
    slider.setValue(soundVolume / 10);
    slider.setImages(music, sound);
    slider.setListener(this);
    sliderRow.add(slider);
    layout.add((Widget) sliderRow);

    sliderRow = new Container();
    sliderRow.setLayout(sliderLayout);
    sliderRow.setStyle(sliderModifiers);

    Label tiltLabel = new Label();
    tiltLabel.setText(Platform.localize("Tilting"), font);
    tiltLabel.setStyle(textPadding);
    sliderRow.add(tiltLabel);

    Toggle tiltSwitch = new Toggle();
    tiltSwitch.setStyle(barPadding);
    tiltSwitch.setId(4);
    tiltSwitch.setChecked(GameManager.vibrationOn);
    tiltSwitch.setImages(vibrateOff, vibrateOn);
    tiltSwitch.setListener(this);
    sliderRow.add(tiltSwitch);

    layout.add((Widget) sliderRow);
  }

  @Override
  protected final void layoutScene(Scene layout, Container modifiers) {
    Widget backdrop = addBackdrop(modifiers);
    backdrop.setId(1);
    backdrop.setListener(this);
  }

  @Override
  protected final void onReady() {
    setStage(buildScene(0));
  }

  @Override
  public final void onIdle() {
    super.onIdle();
    // Each time the screen goes idle, the pending music value restarts from GameManager's,
    // dropping any choice not committed through the backdrop.
    savedVolume = GameManager.musicVolume;
  }

  @Override
  public final void onEvent(int eventCode, Object modifier, Object source) {
    Widget slider = (Widget) modifier;
    switch (slider.getId()) {
    case 1:
      // Only here does the slider's music choice reach GameManager, whose value saveSettings
      // stores.
      GameManager.musicVolume = savedVolume;
      ModeMenu.instance.updateMusic();
      enterScreen();
      break;
    case 2:
      // Position 7 sets sound volume 70, stored and applied at once.
      GameManager.sfxVolume = eventCode * 10;
      Platform.setVolume(1, GameManager.sfxVolume);
      break;

    case 3:
      // Audible at once through the platform while GameManager keeps the old value.
      savedVolume = eventCode * 10;
      Platform.setVolume(0, savedVolume);
      break;
    case 4:
      GameManager.vibrationOn = eventCode != 0;
      // tickSound plays registry entry 18 if at least 4 frames have passed since its last play.
      MenuFactory.tickSound(18);
      break;
    }
  }

}
