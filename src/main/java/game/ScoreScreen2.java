/*
 * Statistics screen over the starfield backdrop. onReady prepares the fonts and styles, and
 * layoutOverlay reads the game's counters and lays them out as label-value rows. Lifetime totals
 * are shown with the current session's counts added, and the last rows depend on the game mode.
 * Tapping the backdrop switches to the background screen.
 */
package game;

import mojo.Font;
import mojo.Fonts;
import mojo.Numbers;
import mojo.Platform;
import mojo.Rect;
import mojo.TextBuffer;
import mojo.ui.Container;
import mojo.ui.Label;
import mojo.ui.Layout;
import mojo.ui.Scene;
import mojo.ui.Separator;
import mojo.ui.Style;
import mojo.ui.Widget;

public final class ScoreScreen2 extends StarfieldScreen
{
    /**
     * Set by the constructor to the most recently created screen.
     */
    public static ScoreScreen2 instance;
    private Font titleFont;
    private Style titleStyle;
    private Style labelStyle;
    private Style valueStyle;

    public ScoreScreen2()
    {
        instance = this;
    }

    /**
     * Row holding two labels in titleFont, styled by labelStyle and valueStyle.
     */
    private void addRow(Container container, String label, String value)
    {
        Container row = new Container();
        row.setStyle(this.titleStyle);
        addLabelValue(row, label, this.titleFont, this.labelStyle);
        addLabelValue(row, value, this.titleFont, this.valueStyle);
        container.add((Widget) row);
    }

    private static void addLabelValue(Container container, String text, Font font, Style style)
    {
        Label label = new Label();
        label.setStyle(style);
        label.setText(text, font);
        container.add(label);
    }

    @Override
    public final void onEvent(int eventType, Object source, Object data)
    {
        Widget button = (Widget) source;
        int eventId = button.getId();
        if (eventId == 1)
        {
            // Plays a sound before switching to the screen kept in background.
            playSound();
            GameManager.instance.switchScreen(this.background);
        }
    }

    @Override
    protected final void layoutOverlay(Container container)
    {
        container.setLayout(new Layout(0, 2));

        GameScreen gm = GameScreen.instance;
        int seconds = gm.playSeconds;
        // Playtime split into whole hours wrapped at 24 and minutes; hours show only when nonzero,
        // so 3725 seconds gives "1h 2m".
        int hours = seconds / 3600 % 24;
        int minutes = seconds / 60 % 60;

        TextBuffer playtimeText = new TextBuffer();
        if (hours > 0)
        {
            Numbers.append(playtimeText, hours);
            playtimeText.append("h ");
        }
        Numbers.append(playtimeText, minutes);
        playtimeText.append("m");

        // The current score counts even if it has not been stored as the high score yet.
        int bestScore = Math.max(gm.score, gm.highScore);
        addRow(container, Platform.localize("BEST SCORE EVER"), String.valueOf(bestScore));
        addRow(container, Platform.localize("PLAYTIME"), playtimeText.toString());

        Separator line2 = new Separator();
        line2.setColor(-1);
        container.add(line2);
        addRow(container, Platform.localize("CURRENT SCORE"), String.valueOf(gm.score));
        // Stored lifetime totals plus this session's counters.
        addRow(container, Platform.localize("BADDIES SMASHED"), String.valueOf(gm.lifetimeKills + gm.baddiesKilled));
        addRow(container, Platform.localize("GREEN PIECES EATEN"), String.valueOf(gm.lifetimeHappiness + gm.happiness));

        // Mode 1 adds a crash total and mode 0 shows journey progress and losses; other modes stop
        // after the shared rows.
        if (gm.gameMode == 1)
        {
            String label = Platform.localize("CRASHES");
            int persistent = gm.lifetimeCrashes;
            addRow(container, label, String.valueOf(gm.crashes + persistent));
        }
        else if (gm.gameMode == 0)
        {
            int progress = 0;
            // Progress is that of the level before resumeLevel, and 0 when resumeLevel is 0.
            if (gm.resumeLevel > 0)
            {
                progress = gm.getProgress(gm.resumeLevel - 1);
            }
            addRow(container, Platform.localize("JOURNEY TRAVELLED"), progress + "%");
            addRow(container, Platform.localize("BUKA LOST"), String.valueOf(gm.rewardsEarned));
        }
    }

    @Override
    protected final void layoutScene(Scene container, Container panel)
    {
        Widget panelBg = this.addBackdrop(panel);
        panelBg.setId(1);
        panelBg.setListener(this);
    }

    @Override
    public final void onIdle()
    {
        super.onIdle();
        // The scene is rebuilt each time onIdle runs, so the figures follow the game's counters.
        this.setStage(this.buildScene(0));
    }

    @Override
    protected final Rect createViewport()
    {
        Rect viewport = new Rect();
        int width = screenWidth * 90 / 100;
        // A width of 480 gives a panel 432 wide at x 24, with a 16-pixel top margin and 50 pixels
        // at the bottom.
        viewport.set((screenWidth - width) / 2, 16, width, screenHeight - 16 - 50);
        return viewport;
    }

    @Override
    protected final void onReady()
    {
        // addRow reads these fonts and styles, so they must exist before layoutOverlay runs.
        this.titleFont = Fonts.get(11);

        this.labelStyle = new Style();
        this.labelStyle.align = 1;
        this.labelStyle.paddingTop = 3;

        this.valueStyle = new Style();
        this.valueStyle.align = 2;
        this.valueStyle.paddingTop = 3;

        this.titleStyle = new Style();
        this.titleStyle.spacing = 5;
        this.titleStyle.align = 5;
        this.titleStyle.paddingTop = 3;
        this.titleStyle.paddingBottom = 3;
    }
}
