/*
 * Base class for screens, with empty input and drawing hooks. It stores two soft-key labels and a
 * depth, and copies each to Navigator.display only while this panel is Navigator.active.
 */
import javax.microedition.lcdui.Graphics;

public class Panel {

	public static int screenWidth = 240;
	public static int screenHeight = 320;
	public String[] items = new String[2];
	public int depth = 1;

	public final void setItem(String label, int i) {
		// Without a display, the label is not even stored.
		if (Navigator.display == null) return;
		items[i] = label;
		if (this == Navigator.active)
			Navigator.display.setItem(label, i);
	}

	public final void setDepth(int i) {
		if (Navigator.display == null) return;
		depth = i;
		if (this == Navigator.active)
			Navigator.display.level = i;
	}

	public void tick(int i) {}
	public void paint(Graphics g) {}
	public void keyPressed(int keyCode) {}
	public void handleChar(int cursorX, int cursorY, char key) {}
	public void keyReleased(int keyCode) {}
	public void reset() {}
}
