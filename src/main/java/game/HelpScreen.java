/*
 * Shows localized help text over the starfield backdrop. readState loads a style index and a
 * string per line, and layoutOverlay turns each non-blank line into a wrapped label; any line
 * containing an "http:" address becomes clickable. Tapping the backdrop runs enterScreen, and
 * tapping a link label opens its address through the platform.
 */
package game;

import mojo.DataReader;
import mojo.Font;
import mojo.Fonts;
import mojo.Platform;
import mojo.Rect;
import mojo.ui.Container;
import mojo.ui.Label;
import mojo.ui.Layout;
import mojo.ui.Scene;
import mojo.ui.Style;
import mojo.ui.Widget;
import mojo.util.Strings;

public final class HelpScreen extends StarfieldScreen
{
    /**
     * Appended to the first help line by readState.
     */
    private static String versionTag = " 2.15-237";
    /**
     * Per-line index, 0 to 2, into the font, colour and style tables of layoutOverlay.
     */
    private byte[] helpIcons;
    private String[] helpLines;

    @Override
    public final void onEvent(int eventType, Object source, Object data)
    {
        Widget button = (Widget) source;
        int eventId = button.getId();
        if (eventId == 1)
        {
            this.enterScreen();
        }
        else if (eventId == 2)
        {
            String url = button.getLink();
            MenuFactory.tickSoundHome();
            Platform.openUrl(url);
        }
    }

    @Override
    protected final void layoutOverlay(Container container)
    {
        int textWidth = container.getBounds().width;
        container.setLayout(new Layout(0, 2));

        // Three parallel tables indexed by a line's helpIcons value, which must therefore be 0 to
        // 2.
        Font[] fonts = new Font[3];
        int[] colors = new int[3];
        Style[] styles = new Style[3];

        Style style;

        style = new Style();
        style.align = 1;
        style.paddingTop = 3;
        style.paddingBottom = 3;
        styles[0] = style;
        style = new Style();
        style.align = 1;
        style.paddingTop = 5;
        style.paddingBottom = 5;
        styles[1] = style;
        style = new Style();
        style.align = 1;
        style.paddingTop = 5;
        style.paddingBottom = 5;
        styles[2] = style;

        fonts[0] = Fonts.get(1);
        fonts[1] = Fonts.get(2);
        fonts[2] = Fonts.get(2);
        colors[0] = -2236963;
        colors[1] = -32768;
        colors[2] = -1;

        for (int i = 0; i < this.helpLines.length; i++)
        {
            String line = this.helpLines[i];
            if (!Strings.isBlank(line))
            {
                // The | character marks a forced break; it is replaced before wrapping so wrapText
                // sees the breaks.
                line = line.replace('|', '\n');
                byte icon = this.helpIcons[i];
                Font font = fonts[icon];
                String wrapped = font.wrapText(textWidth, line);
                Label label = new Label();
                label.setStyle(styles[icon]);
                label.setText(wrapped, font);
                label.setColor(colors[icon]);
                container.add(label);
                // a line containing a link becomes clickable
                int linkStart = line.indexOf("http:");
                String link;
                if (linkStart == -1)
                {
                    link = null;
                }
                else
                {
                    int length = line.length();
                    int end = linkStart + 5;
                    // The address ends at the first space or control character (code 32 or below),
                    // or at the end of the line.
                    while (end < length && line.charAt(end) > 32)
                    {
                        end++;
                    }
                    link = line.substring(linkStart, end);
                }
                if (link != null)
                {
                    // Id 2 routes the click to the link branch of onEvent.
                    label.setId(2);
                    label.setLink(link);
                    label.setClickable(true);
                    label.setListener(this);
                }
            }
        }
    }

    @Override
    protected final void layoutScene(Scene stage, Container overlay)
    {
        Widget panel = this.addBackdrop(overlay);
        panel.setId(1);
        panel.setListener(this);
    }

    @Override
    public final void readState(DataReader reader)
    {
        // Line count first, then a style byte and a string per line; the count must be at least
        // one because the first line gets the tag.
        int count = reader.readInt();
        this.helpIcons = new byte[count];
        this.helpLines = new String[count];

        for (int i = 0; i < count; i++)
        {
            this.helpIcons[i] = (byte) reader.readByte();
            this.helpLines[i] = Platform.localize(reader.readString());
        }

        this.helpLines[0] = this.helpLines[0] + versionTag;
    }

    @Override
    protected final Rect createViewport()
    {
        Rect viewport = new Rect();
        // 90% of the screen width, centred, from 4 pixels down to 40 above the bottom; a width of
        // 480 gives x 24 and width 432.
        int width = screenWidth * 90 / 100;
        viewport.set((screenWidth - width) / 2, 4, width, screenHeight - 40 - 4);
        return viewport;
    }

    @Override
    protected final void onReady()
    {
        this.setStage(this.buildScene(0));
    }
}
