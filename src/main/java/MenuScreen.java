/*
 * Paints the main menu over black and moves the highlight on key presses; confirming sets
 * Menu.mode and opens the screen paired with the highlighted row.
 */
import javax.microedition.lcdui.Graphics;

// The main menu, the first screen.
public final class MenuScreen extends Panel {
	// Per entry: the page mode and the screen it opens.
	private static final byte[] modes = { 7, 1, 0 };
	private static final byte[] screens = { 7, 0, 2 };

	public final void reset() {
		Menu.open = true;
	}

	public final void paint(Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		Menu.paint(g);
	}

	public final void keyPressed(int keyCode) {
		switch (keyCode) {
		// Panel codes: the up key or digit 2 moves up, the down key or digit 8 moves down, and the
		// left soft key, fire or digit 5 confirms.
		case 1:
		case 12:
			if (Layout.selectedRow > 0)
				Layout.selectedRow--;
			return;
		case 2:
		case 18:
			// The highlight stops at the first and last rows instead of wrapping.
			if (Layout.selectedRow < Menu.entries.length - 1)
				Layout.selectedRow++;
			return;
		case 5:
		case 7:
		case 15:
			// A page's confirm leaves no entry chosen.
			if (Layout.selectedRow < 0)
				return;
			Menu.mode = modes[Layout.selectedRow];
			// The story's last page leads on to the level selection.
			if (Layout.selectedRow == 1)
				Game.pendingScreen = 7;
			Navigator.show(screens[Layout.selectedRow], this);
		}
	}
}
