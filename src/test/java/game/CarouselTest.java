package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import stubs.Driver;

@RunWith(RobolectricTestRunner.class)
public class CarouselTest {
  private Driver d;

  /** Runs one script line, lets the carousel settle and says at which entry it rests (16.16). */
  private int after(String line) throws Exception {
    d.run(line);
    d.run("frames 20");
    Field f = CarouselMenu.class.getDeclaredField("scrollPos");
    f.setAccessible(true);
    return f.getInt(CarouselMenu.instance);
  }

  @Test
  public void carouselBrowsesOpensAndGoesBack() throws Exception {
    d = new Driver().boot();
    d.run("until ModeMenu 600");
    d.run("frames 30");
    d.run("tap 448 300");
    d.run("until CarouselMenu 60");
    d.run("frames 30");
    assertEquals(1 << 16, after("key RIGHT"));
    assertEquals(1 << 16, after("key RIGHT")); // the last entry
    d.run("tap 448 300");
    assertTrue(d.log.contains("open: android.intent.action.VIEW http://example.org/entry-two"));
    assertEquals(0, after("drag 100 150 400 150")); // 1.5 entries back, clamped
    assertEquals(0, after("key LEFT")); // the first entry
    assertEquals(0, after("drag 200 150 120 150")); // 0.4 entry snaps back
    assertEquals(1 << 16, after("drag 200 150 80 150")); // 0.6 entry snaps on
    assertEquals(1 << 16, after("drag 400 150 0 150")); // 2 entries on, clamped
    d.run("key MENU");
    d.run("until ModeMenu 60");
    d.run("frames 30");
    d.run("tap 448 300");
    d.run("until CarouselMenu 60");
    d.run("frames 30");
    d.run("tap 36 296");
    d.run("until ModeMenu 60");
    d.run("frames 30");
    // Leaving frees the entry textures and forgets them; the next visit loads them again.
    for(Object model : (Object[]) Fields.get(CarouselMenu.instance, CarouselMenu.class, "models")) assertNull(model);
  }
}
