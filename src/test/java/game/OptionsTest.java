package game;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import mojo.Platform;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import stubs.Driver;

@RunWith(RobolectricTestRunner.class)
public class OptionsTest {
  private static Object field(Object owner, String name) throws Exception {
    Field f = owner.getClass().getDeclaredField(name);
    f.setAccessible(true);
    return f.get(owner);
  }

  private static MediaPlayer menuMusic() throws Exception {
    return (MediaPlayer) field(field(ModeMenu.instance, "music"), "player");
  }

  private static void open(Driver d, String screen) throws Exception {
    d.run("until " + screen + " 600");
    d.run("frames 30");
  }

  @Test
  public void optionsSetVolumesAndTiltFromBothMenusAndAreSaved() throws Exception {
    Driver d = new Driver().boot();
    open(d, "ModeMenu");
    d.run("tap 240 196");
    open(d, "MainMenuScreen");
    // Music slider (id 3, top row) past its left end: the playing music goes quiet at once.
    d.run("drag 430 59 190 59");
    assertEquals(0f, shadowOf(menuMusic()).getLeftVolume(), 0f);
    // Sound slider (id 2) to its middle: the effect volume follows at once.
    d.run("drag 200 89 319 89");
    assertEquals(50, Platform.getVolume(1));
    d.run("tap 210 123");
    assertTrue(GameManager.vibrationOn);
    // The backdrop hands music 0 to the game, which stops it.
    d.run("tap 36 296");
    open(d, "ModeMenu");
    assertFalse(menuMusic().isPlaying());

    // In play, tilt control turns the accelerometer on.
    d.run("tap 240 100");
    open(d, "GameScreen");
    SensorManager sensors = (SensorManager) d.activity.getSystemService(Context.SENSOR_SERVICE);
    assertFalse(shadowOf(sensors).getListeners().isEmpty());

    // The in-game menu opens the same screen and gets it back; music above 0 plays again.
    d.run("key MENU");
    open(d, "MainMenu");
    d.run("tap 240 140");
    open(d, "MainMenuScreen");
    d.run("drag 200 59 460 59");
    d.run("tap 36 296");
    open(d, "MainMenu");
    assertTrue(menuMusic().isPlaying());

    // Leaving the app saves the choices for the next start.
    d.run("key BACK");
    assertArrayEquals(new byte[] {100, 50}, Platform.loadBytes(1));
    ByteBuffer settings = ByteBuffer.wrap(Platform.loadBytes(0));
    assertEquals(1, settings.get());
    assertEquals(100, settings.getInt());
    assertEquals(50, settings.getInt());
    assertEquals(1, settings.get());
  }
}
