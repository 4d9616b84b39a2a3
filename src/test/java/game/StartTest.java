package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import mojo.GlContext;
import mojo.Platform;
import mojo.util.DataBuffer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import stubs.Driver;

/**
 * Start with saved data (slot 2 in the preferences), Home during loading, the mode menu after the
 * splash images, BACK leaves and saves.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
  @Test
  public void startRestoresAndBackSaves() throws Exception {
    // Slot 0: version 1, music 40, sfx 30, tilt on, then GameScreen: resumeLevel 2 and 13 ints, the six
    // level counters 0 as a level end saves them (loading clears them).
    DataBuffer settings = new DataBuffer();
    settings.writeByte(1);
    settings.writeInts(new int[] {40, 30}, 0, 2);
    settings.writeBoolean(true);
    settings.writeByte(2);
    settings.writeInts(new int[] {1001, 0, 0, 0, 0, 0, 0, 8008, 9009, 10010, 11011, 12012, 13013}, 0, 13);
    byte[] slot0 = settings.toByteArray(), slot2 = {0, 0, 0, 1, (byte) 244};
    // Written before the first frame starts the game; slot 2 as older data kept in the preferences.
    Driver d = new Driver().boot();
    File dir = d.activity.getFilesDir();
    Files.write(new File(dir, "0").toPath(), slot0);
    Files.write(new File(dir, "1").toPath(), new byte[] {70, 60});
    d.activity.getPreferences(Context.MODE_PRIVATE).edit().putString("2", Base64.encodeToString(slot2, Base64.DEFAULT)).commit();
    d.frame();
    // start() takes the volumes from slot 1 before the loading music.
    assertEquals(70, Platform.getVolume(0));
    assertEquals(60, Platform.getVolume(1));
    int frames = 1;
    for(; !d.screen().equals("ModeMenu") && frames < 300; frames++) {
      // Home and back during the first splash: nothing is restored yet, so nothing may be overwritten.
      if(frames == 30) d.controller.pause().resume();
      d.frame();
    }
    // Splash 2 s, fade out and in (21 ticks), then 4 s from the second image.
    assertTrue("ModeMenu after " + frames + " frames", frames >= 190 && frames <= 200);
    d.run("seconds 1");
    int menu = d.log.indexOf("screen: ModeMenu");
    assertTrue(d.log.subList(0, menu).contains("music started"));
    assertTrue(d.log.subList(menu, d.log.size()).contains("music started"));
    // Only the menu music plays now, and it loops.
    @SuppressWarnings("unchecked")
    List<ShadowMediaPlayer> players = (List<ShadowMediaPlayer>) field(Driver.class, "players").get(d);
    assertEquals(1, players.stream().filter(ShadowMediaPlayer::isReallyPlaying).count());
    Object clip = field(Class.forName("mojo.StreamingClip"), "current").get(null);
    assertTrue(((MediaPlayer) field(clip.getClass(), "player").get(clip)).isLooping());
    // Each frame starts with one clear of the colour buffer, before the menu blends its stars onto it.
    GlContext context = Platform.getGlContext();
    Object gl = field(GlContext.class, "gl").get(context);
    List<String> calls = new ArrayList<>();
    Object recorder = Proxy.newProxyInstance(GL11.class.getClassLoader(), new Class<?>[] {GL10.class, GL11.class}, (proxy, method, args) -> {
      calls.add(method.getName());
      return method.invoke(gl, args);
    });
    field(GlContext.class, "gl").set(context, recorder);
    field(GlContext.class, "gl11").set(context, recorder);
    d.frame();
    field(GlContext.class, "gl").set(context, gl);
    field(GlContext.class, "gl11").set(context, gl);
    assertEquals(1, calls.stream().filter("glClear"::equals).count());
    assertEquals("glClear", calls.stream().filter(name -> name.equals("glClear") || name.startsWith("glDraw")).findFirst().get());

    // Restored from slots 0 and 2.
    assertEquals(40, Platform.getVolume(0));
    assertEquals(30, GameManager.sfxVolume);
    assertTrue(GameManager.vibrationOn);
    GameScreen journey = (GameScreen) EntityRegistry.getEntity(13);
    assertEquals(2, journey.resumeLevel);
    assertEquals(13013, journey.highScore);
    assertEquals(500, ((int[]) field(ScoreScreen.class, "bestScores").get(null))[0]);

    // The volume keys are not mapped, so they are left to Android.
    View view = ((ViewGroup) d.activity.findViewById(android.R.id.content)).getChildAt(0);
    assertFalse(view.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));

    for(String slot : new String[] {"0", "1", "2"}) new File(dir, slot).delete();
    d.run("key BACK");
    assertTrue(d.log.contains("activity finishing"));
    // Saved again in the layout it was read in.
    assertArrayEquals(slot0, Files.readAllBytes(new File(dir, "0").toPath()));
    assertArrayEquals(new byte[] {40, 30}, Files.readAllBytes(new File(dir, "1").toPath()));
    assertArrayEquals(slot2, Files.readAllBytes(new File(dir, "2").toPath()));
  }

  private static Field field(Class<?> c, String name) throws Exception {
    Field f = c.getDeclaredField(name);
    f.setAccessible(true);
    return f;
  }
}
