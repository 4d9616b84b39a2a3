/*
 * Top-level mode menu drawn over a starfield. Five text buttons and two image widgets carry ids
 * that select a game screen, a sub-screen or a share action. onReady must run first: it fetches
 * the help screen, creates the options screen, and constructs ScoreScreen2, MainMenu and
 * ScoreScreen so their static instances exist before later events. It then opens looping music.
 * Journey and survival use GameScreen entities 13 and 15, and a level is restarted only when none
 * is active.
 */
package game;

import mojo.Font;
import mojo.Fonts;
import mojo.AudioClip;
import mojo.Platform;
import mojo.Rect;
import mojo.TextBuffer;
import mojo.social.Sharer;
import mojo.ui.Container;
import mojo.ui.Scene;
import mojo.ui.Widget;
import mojo.util.MathUtil;
import mojo.util.Resources;
import mojo.util.Strings;

public final class ModeMenu extends StarfieldScreen
{
	static ModeMenu instance;
	private AudioClip music;
	private MainMenuScreen optionsScreen;
	private HelpScreen titleScreen;
	private Scene layout;
	private Sharer share;

	public ModeMenu()
	{
		super();
		ModeMenu.instance = this;
	}

	@Override
	public final void onEvent(int ev, Object source, Object data)
	{
		this.playSound();
		switch (((Widget) source).getId())
		{
			case 6:
				GameManager.instance.switchScreen(CarouselMenu.instance);
				break;
			case 5:
				GameManager.instance.switchScreen(this.titleScreen);
				break;
			case 3:
				this.optionsScreen.background = this;
				GameManager.instance.switchScreen(this.optionsScreen);
				break;
			case 4:
				ScoreScreen.instance.returnScreen = this;
				GameManager.instance.switchScreen(ScoreScreen.instance);
				break;
			case 1:
				GameScreen g = (GameScreen) EntityRegistry.getEntity(13);
				if (!g.levelActive)
				{
					g.restartLevel();
				}
				GameManager.instance.switchScreen(g);
				break;
			case 2:
				GameScreen g2 = (GameScreen) EntityRegistry.getEntity(15);
				if (!g2.levelActive)
				{
					g2.restartLevel();
				}
				GameManager.instance.switchScreen(g2);
				break;
			case 7:
				// The Sharer is created on first use and then reused.
				if (this.share == null)
					this.share = new Sharer();
				GameScreen g3 = (GameScreen) EntityRegistry.getEntity(13);
				// progress comes from the last level reached, or is 0 when resumeLevel is 0.
				int progress = (g3.resumeLevel > 0) ? g3.getProgress(g3.resumeLevel - 1) : 0;
				StringTable st1 = (StringTable) EntityRegistry.getEntity(150);
				StringTable st2 = (StringTable) EntityRegistry.getEntity(149);
				String caption = (Strings.replace(MathUtil.pick(st1.entries).toString(), "$1", "{*actor*}"));
				// This assumes progress runs from 0 to 100. With 5 entries and progress 50, index
				// is 4*50/100 = 2; progress 100 picks the last entry.
				final int index = (st2.entries.length - 1) * progress / 100;
				final String description = Strings.replace(st2.entries[index], "$1", String.valueOf(progress));
				final TextBuffer text = new TextBuffer();
				// The share payload is a JSON object with a caption, a description and one image
				// media item, built by plain string concatenation.
				text.append("{\"caption\":\"").append(caption).append("\"");
				text.append(",\"description\":\"").append(description).append("\"");
				text.append(",\"media\":[{\"type\":\"image\",\"src\":\"").append("http://icons.studio.example/icon_64.png").append("\"").append(",\"href\":\"").append("http://www.studio.example/game/").append("\"}]");
				text.append("}");
				String json = text.toString();
				this.share.share(json);
				break;
		}
	}

	@Override
	protected final void layoutOverlay(Container container)
	{
		Font acc = Fonts.get(8);
		container.add((Widget) MenuFactory.createButton(this, 1, Platform.localize("JOURNEY"), acc, -1, 0));
		container.add((Widget) MenuFactory.createButton(this, 2, Platform.localize("SURVIVAL"), acc, -1, 0));
		container.add((Widget) MenuFactory.createButton(this, 4, Platform.localize("HISCORE"), acc, -1, 0));
		container.add((Widget) MenuFactory.createButton(this, 3, Platform.localize("OPTIONS"), acc, -1, 0));
		container.add((Widget) MenuFactory.createButton(this, 5, Platform.localize("ABOUT"), acc, -1, 0));
	}

	@Override
	protected final void layoutScene(Scene scene, Container container)
	{
		final Widget ui = addLabel(container, null, Resources.getImage(1));
		ui.setId(7);
		ui.setListener(this);
		final Widget addButton = addButton(container, null, Resources.getImage(9));
		addButton.getStyle().margin = 0;
		addButton.setId(6);
		addButton.setListener(this);
	}

	@Override
	protected final Rect createViewport()
	{
		final Rect rect = new Rect();
		// The viewport is 70% of the screen width, centred, leaving 10 pixels above and 2 below.
		// For example, screenWidth 320 gives width 224 at x 48.
		final int width = screenWidth * 70 / 100;
		rect.set((screenWidth - width) / 2, 10, width, screenHeight - 2 - 10);
		return rect;
	}

	@Override
	protected final void onReady()
	{
		this.titleScreen = (HelpScreen) EntityRegistry.getEntity(0);
		this.titleScreen.background = this;
		this.optionsScreen = new MainMenuScreen();
		new ScoreScreen2();
		new MainMenu();
		new ScoreScreen();
		this.layout = this.buildScene(0);
		this.music = Platform.openAsset(0, Resources.getName(0));
		this.music.setVolume(100);
		this.music.setLooping(true);
		this.updateMusic();
		this.setStage(this.layout);
	}

	/**
	 * This does nothing until onReady has opened the music. After that it plays or stops the music
	 * according to the global musicVolume.
	 */
	public final void updateMusic()
	{
		if (this.music != null)
		{
			if (GameManager.musicVolume > 0)
				this.music.play();
			else
				this.music.stop();
		}
	}
}
