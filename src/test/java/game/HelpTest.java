/*
 * Boots the game, taps from the mode menu into the help screen and checks how the first help line
 * ends. It then taps a line with no link and the credits line, checks that only the credits link
 * is opened, and goes back. Last, it builds a help screen from hand-written state bytes and reads
 * the link each overlay label carries.
 */
package game;

import static game.Fields.get;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import mojo.DataReader;
import mojo.ui.Container;
import mojo.ui.Widget;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import stubs.Driver;

@RunWith(RobolectricTestRunner.class)
public class HelpTest {
  @Test
  public void aboutShowsHelpOpensLinksAndGoesBack() throws Exception {
    Driver d = new Driver().boot();
    d.run("until ModeMenu 600");
    d.run("frames 30");
    d.run("tap 240 228");
    d.run("until HelpScreen 60");
    d.run("frames 30");
    // Entity 0 is taken to be the help screen here, and the cast throws if it is not.
    HelpScreen help = (HelpScreen) EntityRegistry.getEntity(0);
    assertTrue(((String[]) get(help, HelpScreen.class, "helpLines"))[0].endsWith(" 2.15-237"));
    d.run("tap 240 100"); // a line without a link
    d.run("tap 240 234"); // the credits line
    // Only log lines starting with "open:" are kept, so a list of exactly one shows the tap on the
    // line without a link opened nothing.
    assertEquals(Arrays.asList("open: android.intent.action.VIEW http://example.com/credits"),
        d.log.stream().filter(l -> l.startsWith("open:")).toList());
    d.run("tap 36 296");
    d.run("until ModeMenu 60");

    // Link extraction: up to the first blank or break; blank lines make no label; https is no link.
    String[] lines = {"http://d.example/w", "Go to http://a.example/x now", "", "See http://b.example/y|next",
        "Secure https://c.example/z"};
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    // The state is the line count, then for each line a byte 2 and the text written by writeUTF,
    // in the order readState reads them back.
    out.writeInt(lines.length);
    for(String line : lines) {
      out.writeByte(2);
      out.writeUTF(line);
    }
    HelpScreen screen = new HelpScreen();
    screen.readState(new DataReader(bytes.toByteArray(), 0, bytes.size()));
    // The scene's first child is the overlay container, and its children are the labels.
    List<?> overlay = (List<?>) get(((List<?>) get(screen.buildScene(0), Container.class, "children")).get(0), Container.class, "children");
    List<String> links = new ArrayList<>();
    for(Object label : overlay) links.add(((Widget) label).getLink());
    // Five lines give four labels because the blank line makes none, so the null comes from the
    // https line.
    assertEquals(Arrays.asList("http://d.example/w", "http://a.example/x", "http://b.example/y", null), links);
  }
}
