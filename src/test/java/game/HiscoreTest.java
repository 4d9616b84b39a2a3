package game;

import static game.Fields.get;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import mojo.TextInput;
import mojo.net.ScoreClient;
import mojo.ui.Container;
import mojo.ui.Label;
import mojo.ui.Widget;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import stubs.Driver;

/** HISCORE against the score server stand-in: login, name editor, pending score, tables, rename, failures. */
@RunWith(RobolectricTestRunner.class)
public class HiscoreTest {
  // Label colours: the player's own row is green, other rows white, ages grey.
  private static final String OWN = " -16711936|", OTHER = " -1|", AGE = " -3159102|";
  private final Driver d = new Driver();

  private static Object screen(String name) throws Exception {
    return get(ScoreScreen.instance, ScoreScreen.class, name);
  }

  /** Runs frames, giving the client's worker threads time, until the screen waits for the player. */
  private void idle() throws Exception {
    for(int i = 0; i < 500; i++) {
      d.frame();
      int state = (int) screen("screenState");
      if(state == 0 || state == 5 && ((TextInput) screen("nameEditor")).isActive()) return;
      Thread.sleep(10);
    }
    fail("the score screen stays busy");
  }

  private void open() throws Exception {
    d.run("tap 240 164");
    d.run("until ScoreScreen 60");
    d.frames(30);
    idle();
  }

  private void back() throws Exception {
    d.run("tap 36 296");
    d.run("until ModeMenu 60");
    d.frames(30);
  }

  /** The shown labels as "text colour|". */
  private static void labels(Widget w, StringBuilder out) throws Exception {
    if(w instanceof Label) out.append(get(w, Label.class, "text")).append(' ').append(get(w, Label.class, "color")).append('|');
    if(w instanceof Container) for(Object c : (List<?>) get(w, Container.class, "children")) labels((Widget) c, out);
  }

  private String table() throws Exception {
    StringBuilder out = new StringBuilder();
    labels(ScoreScreen.instance.stage, out);
    return out.toString();
  }

  private void tap(String at) throws Exception {
    d.run("tap " + at);
    idle();
  }

  @Test
  public void hiscore() throws Exception {
    d.boot().run("until ModeMenu 600");
    d.frames(40);
    Method address = ScoreClient.class.getDeclaredMethod("address");
    address.setAccessible(true);
    assertEquals("the manifest's score_server_url", "http://127.0.0.1:8765", address.invoke(null));

    // A server that does not answer the login: the offline scene, and the backdrop returns.
    d.run("server");
    d.server.stop();
    open();
    assertSame(screen("previousState"), ScoreScreen.instance.stage);
    back();

    d.run("server");
    int port = d.server.port();
    ScoreServerTest.call(port, "other", "/login", "");
    ScoreServerTest.call(port, "other", "/user", "&name=Bob");
    ScoreServerTest.submit(port, "other", 900);
    ScoreScreen.instance.onScore(0, 500);
    open();
    d.run("type Alice");
    idle();
    assertTrue(table(), table().contains("1" + OTHER + "Bob" + OTHER + "0m ago" + AGE + "900" + OTHER
        + "2" + OWN + "Alice" + OWN + "0m ago" + AGE + "500" + OWN));

    // Only a score above the accepted 500 waits, the best of them.
    ScoreScreen.instance.onScore(0, 400);
    assertEquals(0, ((int[]) get(null, ScoreScreen.class, "bestScores"))[0]);
    ScoreScreen.instance.onScore(0, 700);
    ScoreScreen.instance.onScore(0, 600);
    // Two days on, DAILY submits the 700 and shows it alone; ALL TIME has Bob's older 900 too.
    d.server.clockOffset = 2 * 86400000L;
    tap("268 31");
    assertTrue(table(), table().contains("1" + OWN + "Alice" + OWN + "0m ago" + AGE + "700" + OWN));
    assertFalse(table().contains("Bob"));
    tap("400 31");
    assertTrue(table(), table().contains("1" + OTHER + "Bob" + OTHER + "2d 0m ago" + AGE + "900" + OTHER + "2" + OWN));

    // Profile: a name Bob holds is refused and the editor reopens.
    d.log.clear();
    tap("458 309");
    d.run("type bob");
    idle();
    assertEquals(List.of("dialog: [Edit Name] [Alice] [OK] [Cancel]",
        "dialog: [Edit Name] [Username has already been taken] [bob] [OK] [Cancel]"), dialogs());
    d.run("cancel");
    idle();

    d.server.stop();
    tap("329 31");
    assertEquals("Connection failed", screen("playerName"));

    // Offline no request is made: the offline scene, and the backdrop returns.
    back();
    d.run("offline");
    open();
    assertSame(screen("previousState"), ScoreScreen.instance.stage);
    back();
  }

  private List<String> dialogs() {
    List<String> out = new ArrayList<>();
    for(String line : d.log) if(line.startsWith("dialog:")) out.add(line);
    return out;
  }
}
