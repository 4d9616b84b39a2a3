/*
 * Builds a four-button menu over a starfield and routes the widget ids to other screens, mostly
 * through GameManager.switchScreen. The constructor publishes the menu as MainMenu.instance.
 * onReady must run before any event arrives, because it fetches OptionsMenu entity 146, subscribes
 * to it and builds the stage.
 */
package game;

import mojo.Font;
import mojo.Fonts;
import mojo.Platform;
import mojo.ui.Container;
import mojo.ui.Scene;
import mojo.ui.Widget;

public final class MainMenu extends StarfieldScreen
{
	private OptionsMenu scoreFeed;
	static MainMenu instance;

	public MainMenu()
	{
		super();
		MainMenu.instance = this;
	}

	@Override
	public final void onEvent(int ev, Object source, Object data)
	{
		GameScreen g = GameScreen.instance;
		// Events from the OptionsMenu are checked first. Only event 1 has an effect, restarting
		// the level, and the menu then stays on its current screen.
		if (source == this.scoreFeed)
		{
			if (ev == 1)
				g.restartLevel();
		}
		else
		{
			this.playSound();
			// Any other source is cast to Widget. Id 1 is the backdrop that layoutScene adds.
			switch (((Widget) source).getId())
			{
				case 1:
					GameManager.instance.switchScreen(g);
					break;
				case 2:
					// When a level is in progress, starting a new game goes through the
					// OptionsMenu first. Otherwise the level restarts and play begins at once.
					if (g.levelActive)
					{
						this.scoreFeed.setOptions(this, g);
						GameManager.instance.switchScreen(this.scoreFeed);
					}
					else
					{
						g.restartLevel();
						GameManager.instance.switchScreen(g);
					}
					break;
				case 3:
					MainMenuScreen.current.background = this;
					GameManager.instance.switchScreen(MainMenuScreen.current);
					break;
				case 4:
					ScoreScreen2.instance.background = this;
					GameManager.instance.switchScreen(ScoreScreen2.instance);
					break;
				case 5:
					GameManager.instance.switchScreen(ModeMenu.instance);
					break;
			}
		}
	}

	@Override
	protected final void layoutOverlay(Container container)
	{
		Font accent = Fonts.get(8);
		container.add((Widget) MenuFactory.createButton(this, 2, Platform.localize("NEW GAME"), accent, -1, 0));
		container.add((Widget) MenuFactory.createButton(this, 3, Platform.localize("OPTIONS"), accent, -1, 0));
		container.add((Widget) MenuFactory.createButton(this, 4, Platform.localize("STATS"), accent, -1, 0));
		container.add((Widget) MenuFactory.createButton(this, 5, Platform.localize("QUIT"), accent, -1, 0));
	}

	@Override
	protected final void layoutScene(Scene scene, Container container)
	{
		Widget ui = addBackdrop(container);
		ui.setId(1);
		ui.setListener(this);
	}

	@Override
	protected final void onReady()
	{
		this.scoreFeed = (OptionsMenu) EntityRegistry.getEntity(146);
		this.scoreFeed.addListener(this);
		this.setStage(this.buildScene(0));
	}
}
