package game;

import static game.JourneyTest.at;
import static game.Fields.get;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import stubs.Driver;

/** The rules journey play rests on: spawning at the edges, crashes and eating, the lost blob's checkpoint, progress, the ending. */
@RunWith(RobolectricTestRunner.class)
public class JourneyRulesTest {
  static Ship put(GameScreen g, int entry, int dy) {
    Ship s = (Ship) EntityRegistry.getEntity(entry).resolve();
    s.spawn(new ParticleEmitter(), g.scene.posX, g.scene.posY + (dy << 16), 0, 0, 0);
    g.registerSprite(s);
    return s;
  }

  @Test
  public void journeyRules() throws Exception {
    ((java.util.Random) get(null, mojo.util.MathUtil.class, "generator")).setSeed(7);
    Driver d = JourneyTest.start();
    d.run("tap 240 100");
    d.run("until GameScreen 100");
    GameScreen g = (GameScreen) EntityRegistry.getEntity(13);
    Blob blob = g.scene;
    for(int i = 0; i < 300 && at(g, "menuState") == 0; i++) d.frame();
    d.run("tap 420 40");
    // A baddie that reaches the blob is a crash: it is gone, the blob cracks and is pushed away from it.
    Ship baddie = put(g, 7, -50);
    d.frame();
    assertEquals(0, baddie.active);
    assertEquals(1, g.crashes);
    assertEquals(1 << 16, get(blob, Blob.class, "combo"));
    assertTrue((Integer) get(blob, Blob.class, "velY") > 0);
    // A green piece is eaten: happiness, 25 points and one crack healed while cracked, 50 when whole.
    put(g, 82, 0).setCollision(4, 0);
    d.frame();
    assertEquals(1, g.happiness);
    assertEquals(25, g.score);
    assertEquals(0, get(blob, Blob.class, "combo"));
    put(g, 82, 0).setCollision(4, 0);
    d.frame();
    assertEquals(75, g.score);
    // A destroyed ship throws its green piece in any direction.
    boolean left = false, right = false;
    for(int i = 0; i < 12; i++) {
      Ship thrower = put(g, 11, -80);
      thrower.think(false, true);
      mojo.util.HandleList pool = (mojo.util.HandleList) get(g, GameScreen.class, "spritePool");
      Entity[] all = new Entity[pool.size()];
      pool.copyTo(all, 0, all.length);
      for(Entity e : all) {
        if(e instanceof Ship && get(e, Ship.class, "stage") == get(thrower, Ship.class, "stage")) {
          int velX = (Integer) get(e, Ship.class, "velX");
          left |= velX < 0;
          right |= velX > 0;
          g.removeSprite(e);
        }
      }
    }
    assertTrue(left && right);
    // Points count at once; only a blast's multi-kill bonus shows a popup.
    g.addScore(10, 0, 100, 100);
    assertEquals(0, at(g, "activeSlotMask"));
    g.addScore(10, 30, 100, 100);
    assertEquals(1, at(g, "activeSlotMask"));
    assertEquals(125, g.score);
    // A scared ship far from a hunter is still pushed away from it.
    Ship far = put(g, 7, -200);
    far.steerToward(blob.posX, blob.posY);
    assertTrue((Integer) get(far, Ship.class, "velY") < 0);
    g.removeSprite(far);
    // The emitter sends ships from two radii past a screen edge, 3 px a frame at the blob, and counts the baddies.
    List<Ship> ships = new ArrayList<>();
    for(int i = 0; i < 40; i++) {
      d.frame();
      for(int k = 0; k < at(g, "activeSpriteCount"); k++) {
        Entity e = ((Entity[]) get(g, GameScreen.class, "sprites"))[k];
        if(!(e instanceof Ship) || e.active == 0 || ((Ship) e).kind != 0 || (Integer) get(e, Ship.class, "timer") != -10000) continue;
        Ship s = (Ship) e;
        ships.add(s);
        int vx = (Integer) get(s, Ship.class, "velX"), vy = (Integer) get(s, Ship.class, "velY");
        int x = s.posX >> 16, y = s.posY >> 16, r = 2 * s.radius;
        assertTrue(Math.abs(x + r) <= 1 || Math.abs(x - 480 - r) <= 1 || Math.abs(y + r) <= 1 || Math.abs(y - 320 - r) <= 1);
        assertEquals(3 << 16, mojo.FixedMath.length(vx, vy), 700);
        // The aim is at most 20 px beside the blob.
        long bx = (blob.posX >> 16) - x, by = (blob.posY >> 16) - y;
        assertTrue(Math.abs(bx * vy - by * vx) / mojo.FixedMath.length(vx, vy) <= 21);
      }
    }
    assertEquals(4, ships.size());
    assertEquals(4, g.baddiesTotal);
    // A crash at five cracks loses the blob: the reward creature rises, then play goes back to the checkpoint.
    g.score = 500;
    Field combo = Blob.class.getDeclaredField("combo");
    combo.setAccessible(true);
    combo.setInt(blob, 4 << 16);
    put(g, 7, -50);
    for(int i = 0; i < 1500 && at(g, "state") != 7; i++) d.frame();
    assertEquals(1, g.rewardsEarned);
    boolean creatureSpoke = false;
    for(int i = 0; i < 1500 && at(g, "state") != 2; i++) {
      if(at(g, "menuState") == 2) {
        Object callback = get(g, GameScreen.class, "menuCallback");
        if(callback instanceof Launcher) {
          // The creature stops in the lower half, and its lines are drawn within the frame.
          int y = ((Launcher) callback).transform.f >> 16, lines = y + at(g, "menuY");
          int half = ((mojo.FontRenderer) get(g, GameScreen.class, "menuSprite")).getHeight() / 2;
          assertTrue(y > 160 && lines - half >= 0 && lines + half <= 320);
          creatureSpoke = true;
        }
        d.run("tap 420 40");
      }
      else d.frame();
    }
    assertTrue(creatureSpoke);
    assertEquals(0, g.score);
    assertEquals(-1, at(g, "levelIndex"));
    for(int i = 0; i < 300 && at(g, "state") != 4; i++) d.frame();
    assertEquals(0, at(g, "levelIndex"));
    assertTrue(at(g, "menuState") != 0);
    // Progress is the share of the level lengths up to and including a level.
    assertEquals("34 66 100", g.getProgress(0) + " " + g.getProgress(1) + " " + g.getProgress(2));
    // Past the last level (jumped to while level 0 still says its intro line, so no ships come) come the ending lines, the finish object, THE END and the mode menu.
    Field level = GameScreen.class.getDeclaredField("levelIndex");
    level.setAccessible(true);
    level.setInt(g, 2);
    Method advance = GameScreen.class.getDeclaredMethod("advanceLevel");
    advance.setAccessible(true);
    advance.invoke(g);
    assertEquals(9, at(g, "state"));
    boolean theEnd = false;
    for(int i = 0; i < 1500 && g.levelActive; i++) {
      if(at(g, "menuState") == 2 || at(g, "messageState") == 1) d.run("tap 420 40");
      else d.frame();
      theEnd |= at(g, "sequenceStep") == 6 && at(g, "messageState") != 0;
    }
    assertTrue(theEnd);
    d.run("until ModeMenu 60");
  }
}
