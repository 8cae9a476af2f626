/*
 * Draws the main menu entries as rows from their string ids and highlights the row that
 * Layout.selectedRow names; nothing is drawn while the menu is closed.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// The main menu's shared state.
public final class Menu {
	// String ids of the entries: Play, Story, Help.
	public static final short[] entries = { 100, 101, 102 };
	// What confirming a page does, see PageScreen.keyPressed.
	public static int mode;
	public static boolean open;

	public static void paint(Graphics g) {
		if (!open)
			return;
		Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		// The text sits 3 px below each row's top, so with a 16 px font the rows stand 22 px
		// apart.
		int rowHeight = font.getHeight() + 6;
		int top = Layout.panelTop + 20;
		// Resets a clip that a panel may have left narrower.
		g.setClip(0, 0, Panel.screenWidth, Panel.screenHeight);
		g.setFont(font);
		for (int i = 0; i < entries.length; i++) {
			int y = top + i * rowHeight;
			if (i == Layout.selectedRow) {
				g.setColor(0x800000);
				g.fillRect(Layout.panelX + 40, y, Layout.panelWidth - 80, rowHeight);
			}
			g.setColor(0xffffff);
			g.drawString(Assets.getString(entries[i]), Layout.panelX + (Layout.panelWidth >> 1), y + 3, Graphics.TOP | Graphics.HCENTER);
		}
	}
}
