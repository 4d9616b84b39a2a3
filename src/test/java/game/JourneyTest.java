package game;

import static game.Fields.get;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import stubs.Driver;

/** JOURNEY from the mode menu through a chapter break: intro, tilt, blasts, results banner, save, restore at the next start. */
@RunWith(RobolectricTestRunner.class)
public class JourneyTest {
  static int at(GameScreen g, String name) throws Exception {
    return (Integer) get(g, GameScreen.class, name);
  }

  static Driver start() throws Exception {
    Driver d = new Driver().boot();
    d.run("until ModeMenu 600");
    d.run("frames 40");
    return d;
  }

  /** Holds a touch where a ship on screen will be, long enough for a blast; false when none is there. */
  static boolean blast(Driver d, GameScreen g) throws Exception {
    for(int i = 0; i < at(g, "activeSpriteCount"); i++) {
      Entity e = ((Entity[]) get(g, GameScreen.class, "sprites"))[i];
      if(!(e instanceof Ship) || e.packedPos != 8 || (Integer) get(e, Ship.class, "timer") != 100) continue;
      Ship s = (Ship) e;
      int x = (s.posX + 13 * (Integer) get(s, Ship.class, "velX")) >> 16, y = (s.posY + 13 * (Integer) get(s, Ship.class, "velY")) >> 16;
      if(x < 0 || y < 0 || x > 480 || y > 320) continue;
      d.run("press " + x + " " + y);
      d.run("frames 10");
      d.run("release " + x + " " + y);
      return true;
    }
    return false;
  }

  @Test
  public void levelEndsInResultsAndIsSaved() throws Exception {
    ((java.util.Random) get(null, mojo.util.MathUtil.class, "generator")).setSeed(7);
    Driver d = start();
    // Tilting is on, so the game listens to the accelerometer.
    GameManager.vibrationOn = true;
    d.run("tap 240 100");
    d.run("until GameScreen 100");
    GameScreen g = (GameScreen) EntityRegistry.getEntity(13);
    assertEquals(0, g.gameMode);
    d.run("frames 30");
    // The blob spins in from below, then the first level says its intro line.
    assertTrue(g.scene.posY > 320 << 16);
    for(int i = 0; i < 300 && at(g, "menuState") == 0; i++) d.frame();
    assertEquals(0, at(g, "levelIndex"));
    d.run("tap 420 40");
    int x = g.scene.posX;
    d.run("tilt 0 5 8");
    d.run("frames 5");
    assertTrue(g.scene.posX < x);
    // The chapter's crashes must not break the blob, so the level is seen to end.
    Field mask = Blob.class.getDeclaredField("hitMask");
    mask.setAccessible(true);
    mask.setInt(g.scene, 0);
    for(int i = 0; i < 5000 && at(g, "state") != 3; i++) {
      if(at(g, "menuState") != 0) d.run("tap 420 40");
      else if(g.hits > 0 || !blast(d, g)) d.frame();
    }
    assertTrue(g.hits > 0 && g.score > 0);
    assertTrue(g.crashes > 0);
    assertEquals(1, at(g, "levelIndex"));
    // These counters make the results of the chapter that just ended.
    g.score = 1000;
    g.hits = 3;
    g.shotsFired = 2;
    g.baddiesKilled = 12;
    g.baddiesTotal = 16;
    g.crashes = 1;
    g.happiness = 2;
    int eaten = g.lifetimeHappiness;
    for(int i = 0; i < 300 && at(g, "fadeState") != 1; i++) d.frame();
    // The chapter's green pieces roll into the lifetime count once.
    assertEquals(eaten + 2, g.lifetimeHappiness + g.happiness);
    String[] left = (String[]) get(g, GameScreen.class, "bannerLeftTexts");
    String[] right = (String[]) get(g, GameScreen.class, "bannerRightTexts");
    StringBuilder banner = new StringBuilder();
    for(int i = 0; i < at(g, "bannerCount"); i++) banner.append(left[i] == null ? "" : left[i] + " ").append(right[i]).append('|');
    assertEquals("Baddies 12/16|+40|Accuracy 150%|+50|Crashes 1|+250|New Score 1340|Game Progress 66%|", banner.toString());
    assertTrue(d.log.contains("saved: file 0 (63 bytes)"));
    d.run("tap 240 160");
    d.run("frames 60");
    assertEquals(2, at(g, "state"));
    // The next start restores the checkpoint, and JOURNEY goes on from the next level.
    d.run("key BACK");
    d = start();
    GameScreen next = (GameScreen) EntityRegistry.getEntity(13);
    assertTrue(next != g && next.levelActive);
    assertEquals(1340, next.score);
    d.run("tap 240 100");
    d.run("until GameScreen 100");
    for(int i = 0; i < 300 && at(next, "state") != 4; i++) d.frame();
    assertEquals(2, at(next, "levelIndex"));
  }
}
