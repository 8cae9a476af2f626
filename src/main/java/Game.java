/*
 * Sets up a new game's save data and the three screens on the first startApp, shows the main menu
 * and starts the Navigator loop; later code reaches everything through these static fields.
 * showMessage puts a text string, after the queued speaker's name, in a scrollable box.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// The MIDlet: builds the screens on its first start and holds the state the levels share.
public final class Game extends MIDlet {
	// Map and stage resource ids, one of each per level.
	public static short[] mapIds = { 56, 57 };
	public static short[] stageIds = { 58, 59 };
	public static byte difficulty = 0;
	// Laid out as GameScreen.saveState writes it.
	public static byte[] saveData;
	public static GameScreen gameScreen;
	public static PageScreen pageScreen;
	public static MenuScreen menuScreen;
	public static byte pendingScreen;
	public static byte unlockedLevel;
	public static Progress progress;

	protected void startApp() {
		// startApp runs again after a pause, and an existing display marks the setup as done.
		if (Navigator.display != null)
			return;
		// A new game: full health and ammo, the map (item 7) once, and the first weapon.
		saveData = new byte[24];
		saveData[2] = 100;
		saveData[3] = 100;
		saveData[4 + 7] = 1;
		saveData[12 + 7] = 1;
		saveData[20] = 1;
		progress = new Progress();
		// The display has to exist before any screen is shown, since Navigator.show writes its
		// labels.
		Navigator.display = new Navigator();
		Navigator.display.setFullScreenMode(true);
		Display.getDisplay(this).setCurrent(Navigator.display);
		gameScreen = new GameScreen();
		pageScreen = new PageScreen();
		menuScreen = new MenuScreen();
		Navigator.show(menuScreen);
		// Started last, so the loop's first frame finds a panel to tick.
		new Thread(Navigator.display).start();
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}

	public static void showMessage(int id, String[] message) {
		message[0] = Assets.getString(id);
		TextBlock text = new TextBlock(message[0], Panel.screenWidth - 40, 0);
		TextBlock[] lines = { text };
		// The speaker's name comes first while a speaker is queued.
		if (GameScreen.speakerCount > 0)
			lines = new TextBlock[] { new TextBlock(Assets.getString(GameScreen.speakers[0]), Panel.screenWidth - 40, 0), text };
		// message[0] hands the text back to the caller. The box is an eighth of the screen tall,
		// 40 px on a 320 px screen.
		Navigator.show(new ScrollableBox(lines, Panel.screenHeight >> 3, gameScreen, Assets.getString(3)));
	}
}
