package game;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import stubs.Driver;

/** The share image opens Android's chooser for an ACTION_SEND with the caption and the description. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {
  @Test
  public void shareImageOpensTheChooser() throws Exception {
    Driver d = new Driver().boot();
    d.run("until ModeMenu 600");
    d.frames(40);
    // A journey with all three levels done, as a saved game restores it.
    ((GameScreen) EntityRegistry.getEntity(13)).resumeLevel = 3;
    d.run("tap 36 296");
    // The driver prints a chooser only for an ACTION_SEND: subject | text.
    String share = "share: Share caption: A player (plays a blob game|shares a blob score)\\. \\| "
        + "Share description, finished: journey 100% done\\.\nhttp://www\\.studio\\.example/game/";
    assertTrue(d.log.toString(), d.log.stream().anyMatch(line -> line.matches(share)));
    // The chooser pauses the game; once it closes the game goes on.
    d.controller.pause().resume();
    d.run("tap 240 196");
    d.run("until MainMenuScreen 60");
  }
}
