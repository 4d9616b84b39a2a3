package game;

import static game.Fields.get;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import stubs.Driver;

/** SURVIVAL: the levels run on until the blob is lost, however long that takes, then the results, the pending best and save slot 2. */
@RunWith(RobolectricTestRunner.class)
public class SurvivalTest {
  static int state(GameScreen g) throws Exception {
    return (Integer) get(g, GameScreen.class, "state");
  }

  static void frameInPlay(Driver d, GameScreen g) throws Exception {
    d.frame();
    // No chapter menu (5) or drop-out (3) comes between survival levels.
    assertEquals(4, state(g));
  }

  @Test
  public void runEndsInResultsThenModeMenuAndKeepsTheBest() throws Exception {
    // The same ships every run.
    ((java.util.Random) get(null, mojo.util.MathUtil.class, "generator")).setSeed(7);
    Driver d = new Driver().boot();
    d.run("until ModeMenu 600");
    d.run("offline");
    d.run("frames 40");
    d.run("tap 240 132");
    d.run("until GameScreen 100");
    GameScreen g = (GameScreen) EntityRegistry.getEntity(15);
    assertEquals(1, g.gameMode);
    d.run("seconds 5");
    d.run("tap 100 100");
    // An unbroken blob plays on through the levels and two minutes into the last, far longer than
    // the levels once lasted: a survival run ends only when the blob breaks.
    Field mask = Blob.class.getDeclaredField("hitMask");
    mask.setAccessible(true);
    mask.setInt(g.scene, 0);
    for(int i = 0; i < 3000 && (Integer) get(g, GameScreen.class, "levelIndex") < 2; i++) frameInPlay(d, g);
    assertEquals(2, get(g, GameScreen.class, "levelIndex"));
    for(int i = 0; i < 3600; i++) frameInPlay(d, g);
    mask.setInt(g.scene, -1);
    for(int i = 0; i < 9000 && (Integer) get(g.scene, Blob.class, "state") != 3; i++) frameInPlay(d, g);
    // The blob breaks and flies off; these counters then make the results.
    g.score = 1000;
    g.hits = 3;
    g.shotsFired = 2;
    g.happiness = 4;
    g.baddiesKilled = 12;
    g.baddiesTotal = 16;
    // Ships that leave the screen still score while the blob flies off.
    int before = 0;
    for(int i = 0; i < 600 && state(g) == 4; i++) {
      before = g.score;
      d.frame();
    }
    d.run("frames 150");
    String[] left = (String[]) get(g, GameScreen.class, "bannerLeftTexts");
    String[] right = (String[]) get(g, GameScreen.class, "bannerRightTexts");
    StringBuilder banner = new StringBuilder();
    for(int i = 0; i < (Integer) get(g, GameScreen.class, "bannerCount"); i++) banner.append(left[i] == null ? "" : left[i] + " ").append(right[i]).append('|');
    // Ships may still come while the blob flies off, so the baddie total is read from the banner.
    int total = Integer.parseInt(right[0].substring(3));
    int bonus = Math.max(0, 12 - total / 2) * 10;
    assertEquals("Baddies 12/" + total + "|" + (bonus > 0 ? "+" + bonus + "|" : "") + "Accuracy 150%|+50|Happiness 4|+20|Total Score "
        + (before + 70 + bonus) + "|", banner.toString());
    d.run("tap 240 160");
    d.run("until ModeMenu 200");
    assertFalse(g.levelActive);
    int[] best = (int[]) get(null, ScoreScreen.class, "bestScores");
    assertEquals(g.score, best[0]);
    // Leaving saves slot 2, and the next start reads the pending best back from it.
    d.run("key BACK");
    assertTrue(d.log.contains("activity finishing"));
    best[0] = 0;
    ScoreScreen.loadScores();
    assertEquals(g.score, best[0]);
  }
}
