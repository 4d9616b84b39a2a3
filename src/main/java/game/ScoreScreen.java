/*
 * Online leaderboard screen. It logs in through ScoreClient, makes sure the player has a profile,
 * submits any pending best score, then fetches and lists the top entries. refresh picks the next
 * request from the current state, and onEvent passes each client reply back into refresh, so
 * login, profile, submit and fetch run as one chain. screenState records which step is pending,
 * and widget clicks are ignored while it is nonzero. The pending best score lives in a static
 * one-slot array that is saved to storage slot 2.
 */
package game;

import mojo.Font;
import mojo.Fonts;
import mojo.Matrix;
import mojo.Numbers;
import mojo.Platform;
import mojo.Rect;
import mojo.TextBuffer;
import mojo.TextInput;
import mojo.FontRenderer;
import mojo.net.ScoreClient;
import mojo.net.ScoreEntry;
import mojo.net.UserRecord;
import mojo.ui.Container;
import mojo.ui.Label;
import mojo.ui.Layout;
import mojo.ui.Scene;
import mojo.ui.Separator;
import mojo.ui.Style;
import mojo.ui.Widget;
import mojo.util.DataBuffer;
import mojo.util.Resources;

public final class ScoreScreen extends StarfieldScreen
{
	public static ScoreScreen instance;
	// scores already accepted by the server
	private static int[] lastScores;
	// best local scores still waiting to be submitted
	private static int[] bestScores;
	private static DataBuffer buffer;
	private static Matrix matrix2;
	/**
	 * The screen that the backdrop button switches to. ModeMenu sets it before opening this
	 * screen.
	 */
	Listener returnScreen;
	/**
	 * The values are 0 idle, 1 logging in, 2 submitting, 3 fetching, 4 updating the profile and 5
	 * name editor open.
	 */
	private int screenState;
	private int selectedIndex;
	private TextInput nameEditor;
	/**
	 * Scene 1, shown when offline or after a failure on the login scene. It has no Profile button.
	 */
	private Scene previousState;
	/**
	 * An empty scene shown while the request chain is starting.
	 */
	private Scene loginState;
	/**
	 * The profile copy sent by updateUser. It is copied into playerRecord only when event 10
	 * confirms the update.
	 */
	private UserRecord nameInput;
	private UserRecord playerRecord;
	/**
	 * setStatus sets playerName as the status text drawn in onActivate and nameChanged as the
	 * spinner flag.
	 */
	private String playerName;
	private boolean nameChanged;
	private Style titleStyle;
	private Style subStyle;
	private Style bodyStyle;
	private FontRenderer font;
	private ScoreEntry[] rankEntries;
	/**
	 * The values are 1, 2 or 3 for the DAILY, WEEKLY or ALL TIME tab, so the default of 2 selects
	 * WEEKLY.
	 */
	private int filter;
	private ScoreClient client;

	public ScoreScreen()
	{
		super();
		this.nameInput = new UserRecord();
		ScoreScreen.instance = this;
		this.selectedIndex = 0;
		this.filter = 2;
		this.client = new ScoreClient("YOUR_APP_ID");
		// Every reply from the client arrives in onEvent with the client as the source.
		this.client.setListener(this);
	}

	private Label addRow(Container row, int n, String text, Font acc, int n3, Style c)
	{
		Label f = ScoreScreen.createRow(row, text, acc, n3, c);
		// A clickable variant of createRow whose id routes clicks through onEvent.
		f.setAlignment(48);
		f.setId(n);
		f.setClickable(true);
		f.setListener(this);
		return f;
	}

	private static Label createRow(Container row, String text, Font acc, int n3, Style c)
	{
		Label f = new Label();
		f.setStyle(c);
		f.setText(text, acc);
		f.setColor(n3);
		row.add(f);
		return f;
	}

	private void setStatus(String text, boolean b2)
	{
		this.playerName = text;
		this.nameChanged = b2;
		if (this.playerName != null)
		{
			if (this.font == null)
			{
				// The renderer is created the first time non-null text arrives. Any later non-null
				// playerName therefore has a renderer for onActivate to draw with.
				this.font = Fonts.get(6).newRenderer();
			}
			this.font.setText(this.playerName, 0);
		}
	}

	private void initStar(int n)
	{
		// A tab click refetches only when it actually changes the filter.
		if (this.filter != n)
		{
			this.filter = n;
			MenuFactory.tickSoundHome();
			this.refresh();
		}
	}

	public static void saveScores()
	{
		// The layout is one leading byte of 0 followed by bestScores[0], and loadScores reads it
		// back in the same order.
		ScoreScreen.buffer.reset();
		ScoreScreen.buffer.writeByte(0);
		ScoreScreen.buffer.writeInts(ScoreScreen.bestScores, 0, 1);
		Platform.saveBytes(2, ScoreScreen.buffer.toByteArray());
	}

	public static void loadScores()
	{
		byte[] array = Platform.loadBytes(2);
		// With no saved data, bestScores keeps its current values.
		if (array != null)
		{
			DataBuffer f = new DataBuffer();
			f.wrap(array, 0, array.length);
			f.readByte();
			f.readInts(ScoreScreen.bestScores, 0, 1);
		}
	}

	private void refresh()
	{
		// Login comes first. Next, a record with no device model opens the name editor. Then a
		// pending score is submitted if there is one, and otherwise 10 entries are fetched for the
		// current filter.
		if (!this.client.isLoggedIn())
		{
			this.screenState = 1;
			this.setStatus(Platform.localize("Connecting"), true);
			this.client.login();
		}
		else if (this.playerRecord.deviceModel == null)
		{
			this.nameEditor = Platform.createTextInput(Platform.localize("Edit Name"), this.playerName, this.playerRecord.name, 0, 20);
			this.screenState = 5;
			this.setStatus(null, false);
		}
		else
		{
			int i = ScoreScreen.bestScores[this.selectedIndex];
			// A pending score is submitted before any fetch. Its success, event 4, clears it, and
			// refresh then moves on to the fetch.
			if (i > 0)
			{
				this.screenState = 2;
				this.setStatus(Platform.localize("Connecting"), true);
				this.client.submitScore(this.selectedIndex, i);
			}
			else
			{
				this.screenState = 3;
				this.setStatus(Platform.localize("Connecting"), true);
				this.client.fetchScores(this.filter, this.selectedIndex, 10);
			}
		}
	}

	public final void onScore(int n, int score)
	{
		this.selectedIndex = 0;
		// A score is queued only when it beats the last accepted score and the current pending
		// one. Both arrays are used only at index 0.
		if (score > ScoreScreen.lastScores[0])
		{
			ScoreScreen.bestScores[0] = Math.max(ScoreScreen.bestScores[0], score);
		}
	}

	@Override
	public final void onEvent(int n, Object o, Object o2)
	{
		if (o == this.client)
		{
			switch (n)
			{
				// Codes 1, 3, 5 and 7 are handled the same way. On the login scene the screen
				// falls back to previousState with no text; elsewhere it shows the failure text.
				// In both cases the screen becomes idle.
				case 1:
				case 3:
				case 5:
				case 7:
					if (this.stage == this.loginState)
					{
						this.setStage(this.previousState);
						this.setStatus(null, false);
					}
					else
					{
						this.setStatus(Platform.localize("Connection failed"), false);
					}
					this.screenState = 0;
					break;
				case 2:
					// The login reply carries the player's UserRecord, and refresh continues the
					// chain from there.
					this.playerRecord = (UserRecord) o2;
					this.refresh();
					break;
				case 4:
					// The submitted score moves to lastScores, so onScore needs a higher score
					// before it queues another.
					int i = ScoreScreen.bestScores[this.selectedIndex];
					ScoreScreen.lastScores[this.selectedIndex] = i;
					ScoreScreen.bestScores[this.selectedIndex] = 0;
					this.refresh();
					break;
				case 6:
					this.rankEntries = (ScoreEntry[]) o2;
					this.setStage(this.buildScene(0));
					this.screenState = 0;
					this.setStatus(null, false);
					break;
				case 10:
					this.playerRecord.copyFrom(this.nameInput);
					this.refresh();
					break;
				case 9:
					// A taken name reopens the editor with the warning, prefilled with the
					// rejected name.
					this.nameEditor = Platform.createTextInput(Platform.localize("Edit Name"), Platform.localize("Username has already been taken"), this.nameInput.name, 0, 20);
					this.screenState = 5;
					this.setStatus(null, false);
					break;
			}
		}
		else if (this.screenState == 0)
		{
			// Clicks are handled only while idle, so they cannot start a second request during the
			// chain.
			switch (((Widget) o).getId())
			{
				case 1:
					MenuFactory.tickSoundHome();
					GameManager.instance.switchScreen(this.returnScreen);
					break;
				case 2:
					this.nameEditor = Platform.createTextInput(Platform.localize("Edit Name"), null, this.playerRecord.name, 0, 20);
					this.screenState = 5;
					break;
				case 6:
					// Acts only when selectedIndex is not already 0.
					if (this.selectedIndex != 0)
					{
						this.selectedIndex = 0;
						MenuFactory.tickSoundHome();
						this.refresh();
					}
					break;
				case 3:
					this.initStar(1);
					break;
				case 4:
					this.initStar(2);
					break;
				case 5:
					this.initStar(3);
					break;
			}
		}
	}

	@Override
	protected final void layoutOverlay(Container row)
	{
		row.setLayout((new Layout(2, 2)));
		// When no entries have arrived, only the failure text is laid out. This is also what
		// previousState shows.
		if (this.rankEntries == null)
		{
			Font acc = Fonts.get(7);
			ScoreScreen.createRow(row, Platform.localize("Connection failed"), acc, -1, this.titleStyle);
		}
		else
		{
			Font acc = Fonts.get(7);
			Container header = new Container();
			Layout spacer = new Layout(10, 1);
			Container modeRow = new Container();
			modeRow.setLayout(spacer);
			modeRow.setStyle(Style.of(1, 5));
			// The active choice is drawn in -1 and the others in -4473925.
			this.addRow(modeRow, 6, Platform.localize("SURVIVAL"), acc, (this.selectedIndex == 0) ? -1 : -4473925, Style.standard);
			header.add((Widget) modeRow);
			Container filterRow = new Container();
			filterRow.setLayout(spacer);
			filterRow.setStyle(Style.of(2, 5));
			this.addRow(filterRow, 3, Platform.localize("DAILY"), acc, (this.filter != 1) ? -4473925 : -1, Style.standard);
			this.addRow(filterRow, 4, Platform.localize("WEEKLY"), acc, (this.filter != 2) ? -4473925 : -1, Style.standard);
			this.addRow(filterRow, 5, Platform.localize("ALL TIME"), acc, (this.filter != 3) ? -4473925 : -1, Style.standard);
			header.add((Widget) filterRow);
			Style style = new Style();
			style.padding = 5;
			style.align = 5;
			style.minWidth = 0;
			style.minHeight = acc.getHeight() + 14;
			header.setStyle(style);
			row.add((Widget) header);
			for (int i = 0; i < this.rankEntries.length; ++i)
			{
				ScoreEntry record = this.rankEntries[i];
				// the player's own entry is highlighted
				int color = (!record.name.equals(this.playerRecord.name)) ? -1 : -16711936;
				final Font font2 = Fonts.get(5);
				final Layout cellH = new Layout(4, 1);
				final Style rowStyle = new Style();
				rowStyle.padding = 5;
				rowStyle.align = 5;
				rowStyle.setWidth(100, 1);
				rowStyle.setHeight(18, 0);
				final Layout detailLayout = new Layout(6, 1);
				final Style cellStyle = new Style();
				cellStyle.setWidth(8, 2);
				cellStyle.align = 5;
				final Style auto = new Style();
				auto.align = 1;
				final Style numStyle = new Style();
				numStyle.setWidth(1, 2);
				numStyle.align = 0;
				final Container verticalGroup = new Container();
				verticalGroup.setLayout(cellH);
				verticalGroup.setStyle(rowStyle);
				// Ranks are stored zero-based and shown one-based.
				createRow(verticalGroup, String.valueOf(record.rank + 1), font2, color, numStyle);
				final Container details = new Container();
				details.setLayout(detailLayout);
				details.setStyle(cellStyle);
				createRow(details, record.name, font2, color, auto);
				final int age = record.age;
				// age is treated as seconds. For example, 90061 prints "1d 1h ago". Minutes appear
				// only when the hour part is 0, so 86430 prints "1d 0m ago".
				final int minutes = age / 60 % 60;
				final int hours = age / 3600 % 24;
				final int days = age / 86400;
				final TextBuffer text = new TextBuffer();
				if (days > 0)
				{
					Numbers.append(text, days);
					text.append("d ");
				}
				if (hours > 0)
				{
					Numbers.append(text, hours);
					text.append("h ");
				}
				else
				{
					Numbers.append(text, minutes);
					text.append("m ");
				}
				text.append("ago");
				createRow(details, text.toString(), font2, -3159102, auto);
				verticalGroup.add((Widget) details);
				createRow(verticalGroup, String.valueOf(record.score), font2, color, numStyle);
				row.add((Widget) verticalGroup);
				final Separator separator = new Separator();
				separator.setColor(-2139062144);
				row.add(separator);
			}
		}
	}

	@Override
	protected final void layoutScene(Scene scene, Container row)
	{
		final Widget addBackdrop = addBackdrop(row);
		addBackdrop.setId(1);
		addBackdrop.setListener(this);
		// Only scene 0, rebuilt each time entries arrive, gets the Profile button.
		if (scene.getId() == 0)
		{
			final Widget addButton = addButton(row, Platform.localize("Profile"), null);
			addButton.setId(2);
			addButton.setListener(this);
		}
	}

	@Override
	public final void onHidden()
	{
		super.onHidden();
	}

	@Override
	public final void onIdle()
	{
		super.onIdle();
		// Offline, the screen shows previousState and goes idle. Online, it shows the empty login
		// scene and starts the request chain.
		if (!Platform.isOnline())
		{
			this.setStage(this.previousState);
			this.screenState = 0;
		}
		else
		{
			this.setStage(this.loginState);
			this.refresh();
		}
	}

	@Override
	protected final Rect createViewport()
	{
		final Rect rect = new Rect();
		final int width = screenWidth * 85 / 100;
		// The viewport is 85% of the width, centred, with 10 pixels above and 40 below. For
		// example, screenWidth 320 gives width 272 at x 24.
		rect.set((screenWidth - width) / 2, 10, width, screenHeight - 40 - 10);
		return rect;
	}

	@Override
	protected final void onReady()
	{
		(this.subStyle = new Style()).align = 1;
		this.subStyle.spacing = 3;
		(this.bodyStyle = new Style()).align = 2;
		this.bodyStyle.spacing = 3;
		(this.titleStyle = new Style()).padding = 5;
		this.titleStyle.align = 5;
		this.titleStyle.spacing = 5;
		this.titleStyle.margin = 5;
		this.loginState = new Scene();
		// previousState is built once here, while scene 0 is rebuilt in onEvent on every fetch.
		this.previousState = this.buildScene(1);
	}

	@Override
	public final void onActivate()
	{
		super.onActivate();
		if (this.nameChanged)
		{
			// spinner turns one of 12 steps every 3 frames
			final int frame = this.frameCount / 3 % 12;
			ScoreScreen.matrix2.setIdentity();
			// The step index sets the rotation, so the spinner advances only every third frame.
			ScoreScreen.matrix2.setRotation(frame * 205887 / 6);
			Resources.getImage(11).draw(12, 12, 48, ScoreScreen.matrix2);
		}
		if (this.playerName != null)
		{
			this.font.draw(24, 12, 33);
		}
	}

	@Override
	public final void step()
	{
		super.step();
		// The text input is polled each step until the platform editor closes.
		if (this.screenState == 5 && !this.nameEditor.isActive())
		{
			boolean unchanged = this.nameEditor.isCancelled();
			final String name = this.nameEditor.getText();
			// A cancelled edit, blank text or the current name all count as unchanged.
			unchanged |= (name == null || name.trim().length() == 0 || this.playerRecord.name.equals(name));
			// Away from the login scene, an unchanged name just returns to idle. On the login
			// scene even an unchanged name is sent, so a first-time profile still gets its device
			// fields filled.
			if (this.stage != this.loginState && unchanged)
			{
				this.screenState = 0;
				this.setStatus(null, false);
			}
			else
			{
				this.nameInput.copyFrom(this.playerRecord);
				if (!unchanged)
				{
					this.nameInput.name = name;
				}
				// Filling deviceModel is what lets refresh move past the editor on the next pass.
				if (this.nameInput.deviceModel == null)
				{
					this.nameInput.deviceModel = Platform.getDeviceModel();
				}
				if (this.nameInput.osVersion == null)
				{
					this.nameInput.osVersion = Platform.getOsVersion();
				}
				if (this.nameInput.language == null)
				{
					this.nameInput.language = Platform.getLanguage();
				}
				this.screenState = 4;
				this.setStatus(Platform.localize("Connecting"), true);
				this.client.updateUser(this.nameInput);
			}
		}
	}

	static
	{
		// The arrays have one slot each, matching index 0 and the single int that saveScores
		// writes.
		ScoreScreen.lastScores = new int[1];
		ScoreScreen.bestScores = new int[1];
		ScoreScreen.buffer = new DataBuffer(20);
		ScoreScreen.matrix2 = new Matrix();
	}
}
