/*
 * Owns the single canvas, with one active panel, an off-screen buffer and a loop thread that ticks
 * and paints that panel about every 40 ms. Key events are turned into small panel codes and handed
 * to the active panel. Screen changes go through show, either with a panel or with an id, and the
 * id form also records the opener so goBack can return to it. frame and the key handlers share the
 * canvas lock, so panel state is never changed from two threads at once.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The canvas: shows one panel at a time, runs the game loop and passes keys on.
public final class Navigator extends Canvas implements Runnable {
	public static Navigator display;
	public static Panel active;
	// The panel that asked for the current screen, for goBack.
	private static Panel opener;
	public int level;
	private final String[] labels = new String[2];
	// Panels draw only what changed, so every frame goes into the same image.
	private final Image buffer = Image.createImage(Panel.screenWidth, Panel.screenHeight);

	/**
	 * Copies the panel's soft key labels and depth, then calls reset; the game screen is resumed
	 * each time it is shown again.
	 */
	public static void show(Panel p) {
		active = p;
		display.labels[0] = p.items[0];
		display.labels[1] = p.items[1];
		display.level = p.depth;
		p.reset();
		if (p == Game.gameScreen)
			Game.gameScreen.resume();
	}

	public static void show(int id, Panel from) {
		// Recorded first, so goBack returns to from even when the id forwards elsewhere; id 17
		// passes the same opener on to Game.pendingScreen.
		opener = from;
		if (id <= 7) {
			Game.pageScreen.showScreen(id);
			show(Game.pageScreen);
		} else if (id == 11) {
			// Flag 2 centres string 103, and the box is exactly as tall as the text.
			TextBlock[] lines = { new TextBlock(Assets.getString(103), Panel.screenWidth - 40, 2) };
			show(new ScrollableBox(lines, lines[0].height, Game.gameScreen, Assets.getString(3)));
		} else if (id == 15 || id == 16)
			show(Game.menuScreen);
		else if (id == 17)
			show(Game.pendingScreen, from);
		else if (id == 18) {
			// Starts the chosen slot's level in a fixed order: map, stage, level, then view. Only
			// after that is the level marked as being played and the game screen shown.
			byte slot = Game.progress.slot;
			GameScreen.loadMap(slot);
			GameScreen.loadStage(slot);
			GameScreen.startLevel(slot);
			GameScreen.initView();
			Game.progress.levelActive = true;
			show(Game.gameScreen);
		} else if (id == 19) {
			Menu.mode = 3;
			show(5, from);
		}
	}

	public static Panel current() {
		return active;
	}

	public static void goBack() {
		show(opener);
	}

	public final void setItem(String label, int i) {
		labels[i] = label;
	}

	public void run() {
		long last = System.currentTimeMillis();
		while (true) {
			long now = System.currentTimeMillis();
			// Passes real elapsed time, so a slow frame makes a bigger step instead of slowing the
			// game.
			frame((int) (now - last));
			last = now;
			repaint();
			try {
				// At most about 25 frames a second; an interrupt ends the loop.
				Thread.sleep(40);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	// One step of the loop: the active panel moves on by elapsed ms and is painted.
	public final synchronized void frame(int elapsed) {
		// Tick runs before paint so the picture shows the new state, and the labels go on last,
		// over whatever the panel drew.
		active.tick(elapsed);
		Graphics g = buffer.getGraphics();
		active.paint(g);
		g.setClip(0, 0, Panel.screenWidth, Panel.screenHeight);
		g.setColor(0xffffff);
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		if (labels[0] != null)
			g.drawString(labels[0], 2, Panel.screenHeight - 1, Graphics.BOTTOM | Graphics.LEFT);
		if (labels[1] != null)
			g.drawString(labels[1], Panel.screenWidth - 2, Panel.screenHeight - 1, Graphics.BOTTOM | Graphics.RIGHT);
	}

	protected void paint(Graphics g) {
		g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Synchronized with frame, so a key never arrives while a panel is ticking or painting.
	 */
	protected synchronized void keyPressed(int keyCode) {
		int key = toPanelKey(keyCode);
		if (key != 0)
			active.keyPressed(key);
	}

	protected synchronized void keyReleased(int keyCode) {
		int key = toPanelKey(keyCode);
		if (key != 0)
			active.keyReleased(key);
	}

	// Panel codes: 1 up, 2 down, 3 left, 4 right, 5 and 6 the soft keys, 7 fire, 10 to 19 the
	// digits, 20 star, 21 pound; 0 for a key the panels do not use.
	private int toPanelKey(int keyCode) {
		// Digits, star and pound are tested before getGameAction, so a phone that maps digits to
		// directions still reports them as digits; KEY_NUM5 gives 15.
		if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9)
			return keyCode - KEY_NUM0 + 10;
		if (keyCode == KEY_STAR)
			return 20;
		if (keyCode == KEY_POUND)
			return 21;
		// -6 and -7 are the soft key codes many phones send.
		if (keyCode == -6)
			return 5;
		if (keyCode == -7)
			return 6;
		switch (getGameAction(keyCode)) {
		case UP:
			return 1;
		case DOWN:
			return 2;
		case LEFT:
			return 3;
		case RIGHT:
			return 4;
		case FIRE:
			return 7;
		}
		return 0;
	}
}
