// Screen geometry of the pages and the main menu's state.
public final class Layout {
	public static int panelX = 0;
	public static int panelTop = 0;
	public static int panelWidth = Panel.screenWidth;
	public static int panelHeight = Panel.screenHeight;
	/**
	 * Worked out once when the class loads; later changes to panelTop or panelHeight leave it as
	 * it was.
	 */
	public static int panelCenterY = panelTop + (panelHeight >> 1);
	// The highlighted main menu entry, -1 for none.
	public static int selectedRow = 0;
	public static int pressHold;
}
