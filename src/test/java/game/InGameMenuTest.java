package game;

import static game.Fields.get;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import mojo.ui.Container;
import mojo.ui.Label;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import stubs.Driver;

/** The in-game menu over a survival run: NEW GAME and its confirm screen, OPTIONS, STATS, the backdrop, QUIT. */
@RunWith(RobolectricTestRunner.class)
public class InGameMenuTest {
  static int at(GameScreen g, String name) throws Exception {
    return (Integer) get(g, GameScreen.class, name);
  }

  static void go(Driver d, String tap, String screen) throws Exception {
    d.run(tap);
    d.run("until " + screen + " 60");
    d.run("frames 40");
  }

  /** The stats rows as label=value, read from the screen's overlay. */
  static String rows() throws Exception {
    ScoreScreen2.instance.onIdle();
    Object overlay = ((java.util.List<?>) get(get(ScoreScreen2.instance, StarfieldScreen.class, "stage"), Container.class, "children")).get(0);
    StringBuilder sb = new StringBuilder();
    for(Object row : (java.util.List<?>) get(overlay, Container.class, "children")) {
      if(!(row instanceof Container)) continue;
      java.util.List<?> cells = (java.util.List<?>) get(row, Container.class, "children");
      sb.append(get(cells.get(0), Label.class, "text")).append('=').append(get(cells.get(1), Label.class, "text")).append('|');
    }
    return sb.toString();
  }

  @Test
  public void menuOverPlay() throws Exception {
    ((java.util.Random) get(null, mojo.util.MathUtil.class, "generator")).setSeed(7);
    Driver d = new Driver().boot();
    d.run("until ModeMenu 600");
    d.run("frames 40");
    go(d, "tap 240 132", "GameScreen");
    GameScreen g = (GameScreen) EntityRegistry.getEntity(15);
    Field mask = Blob.class.getDeclaredField("hitMask");
    mask.setAccessible(true);
    // The blob is not lost while the menu is tried.
    mask.setInt(g.scene, 0);
    d.run("seconds 4");
    d.run("tap 100 100");
    d.run("seconds 2");
    assertEquals(4, at(g, "state"));
    go(d, "key MENU", "MainMenu");
    // NEW GAME during a level asks first; the left button goes back with the level kept.
    go(d, "tap 240 108", "OptionsMenu");
    int frame = g.frameCounter, level = at(g, "levelIndex");
    go(d, "tap 36 296", "MainMenu");
    assertEquals(level, at(g, "levelIndex"));
    assertEquals(frame, g.frameCounter);
    go(d, "tap 240 108", "OptionsMenu");
    go(d, "tap 444 296", "GameScreen");
    assertEquals(-1, at(g, "levelIndex"));
    assertEquals(2, at(g, "state"));
    d.run("seconds 4");
    d.run("tap 100 100");
    d.run("seconds 2");
    // A double tap on the blob opens the menu too.
    String blob = "tap " + (g.scene.posX >> 16) + " " + (g.scene.posY >> 16);
    d.run(blob);
    go(d, blob, "MainMenu");
    go(d, "tap 240 140", "MainMenuScreen");
    go(d, "tap 36 296", "MainMenu");
    go(d, "tap 240 172", "ScoreScreen2");
    assertEquals("BEST SCORE EVER=0|PLAYTIME=0m|CURRENT SCORE=0|BADDIES SMASHED=" + g.baddiesKilled
        + "|GREEN PIECES EATEN=0|CRASHES=" + g.crashes + "|", rows());
    g.playSeconds = 90000 + 3725;
    g.score = 5;
    g.highScore = 70;
    g.lifetimeKills = 3;
    g.baddiesKilled = 4;
    g.lifetimeHappiness = 5;
    g.happiness = 6;
    g.lifetimeCrashes = 7;
    g.crashes = 2;
    assertEquals("BEST SCORE EVER=70|PLAYTIME=2h 2m|CURRENT SCORE=5|BADDIES SMASHED=7|GREEN PIECES EATEN=11|CRASHES=9|", rows());
    // A journey shows how far it got (from the level before resumeLevel) and the creatures lost.
    GameScreen journey = (GameScreen) EntityRegistry.getEntity(13);
    GameScreen.instance = journey;
    journey.resumeLevel = 2;
    journey.rewardsEarned = 3;
    assertTrue(rows().endsWith("|JOURNEY TRAVELLED=" + journey.getProgress(1) + "%|BUKA LOST=3|"));
    GameScreen.instance = g;
    go(d, "tap 36 296", "MainMenu");
    // The backdrop resumes the game where it was.
    frame = g.frameCounter;
    go(d, "tap 36 296", "GameScreen");
    assertEquals(4, at(g, "state"));
    assertTrue(g.frameCounter > frame);
    // QUIT keeps the level, and SURVIVAL resumes it.
    go(d, "key MENU", "MainMenu");
    level = at(g, "levelIndex");
    go(d, "tap 240 204", "ModeMenu");
    assertTrue(g.levelActive);
    go(d, "tap 240 132", "GameScreen");
    assertEquals(level, at(g, "levelIndex"));
    assertEquals(4, at(g, "state"));
    // With no level active, NEW GAME restarts at once.
    go(d, "key MENU", "MainMenu");
    g.levelActive = false;
    go(d, "tap 240 108", "GameScreen");
    assertFalse(d.log.subList(d.log.lastIndexOf("screen: MainMenu"), d.log.size()).contains("screen: OptionsMenu"));
    assertEquals(2, at(g, "state"));
  }
}
