/*
 * Keeps an off-screen image of the map cells around a camera point and blits it. The image is
 * redrawn whole only when the camera moves, and one cell at a time when a tile changes. Cells come
 * from a row-major base grid with an optional second layer on top, cut from one tile sheet.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The level's tiles as seen around the camera, kept drawn in an image of the view's size.
public final class TileMap {
	private final int viewWidth;
	private final int viewHeight;
	private final int tileWidth;
	private final int tileHeight;
	private final byte[] grid;
	private final byte[] overlay;
	private final int mapWidth;
	private final int mapHeight;
	private final boolean hasOverlay;
	private final Image view;
	private final Image tiles;
	// Map pixel shown at the view's top left corner.
	private int left;
	private int top;

	public TileMap(int viewWidth, int viewHeight, int tileWidth, int tileHeight, byte[] grid, byte[] overlay, int mapWidth, int mapHeight, boolean hasOverlay) {
		this.viewWidth = viewWidth;
		this.viewHeight = viewHeight;
		this.tileWidth = tileWidth;
		this.tileHeight = tileHeight;
		this.grid = grid;
		this.overlay = overlay;
		this.mapWidth = mapWidth;
		this.mapHeight = mapHeight;
		this.hasOverlay = hasOverlay;
		view = Image.createImage(viewWidth, viewHeight);
		tiles = Assets.loadImage("/tiles.png");
	}

	// Draws the whole view around the camera centre (x, y).
	public final void moveTo(int x, int y) {
		// A 176 px view centred on x 100 starts at left 12 and, with 16 px tiles, draws columns 0
		// to 11.
		left = x - (viewWidth >> 1);
		top = y - (viewHeight >> 1);
		Graphics g = view.getGraphics();
		for (int cy = top / tileHeight; cy <= (top + viewHeight - 1) / tileHeight; cy++)
			for (int cx = left / tileWidth; cx <= (left + viewWidth - 1) / tileWidth; cx++)
				drawCell(g, cx, cy);
	}

	public final void scroll(int oldX, int oldY, int x, int y) {
		// A still camera costs nothing, while a move of even one pixel redraws every cell.
		if (oldX != x || oldY != y)
			moveTo(x, y);
	}

	// Shows the cell (x, y) again after its tile changed.
	// A view drawn for another camera is drawn anew by the next paint.
	public final void redrawTile(int cameraX, int cameraY, int x, int y) {
		if (shows(cameraX, cameraY))
			drawCell(view.getGraphics(), x, y);
	}

	public final void paint(Graphics g, int cameraX, int cameraY, int x, int y) {
		// A camera that moved since the last draw redraws the whole view here.
		if (!shows(cameraX, cameraY))
			moveTo(cameraX, cameraY);
		g.drawImage(view, x, y, Graphics.TOP | Graphics.LEFT);
	}

	private boolean shows(int cameraX, int cameraY) {
		return cameraX - (viewWidth >> 1) == left && cameraY - (viewHeight >> 1) == top;
	}

	private void drawCell(Graphics g, int cx, int cy) {
		int px = cx * tileWidth - left;
		int py = cy * tileHeight - top;
		// The clip keeps the cell from spilling onto its neighbours, and the black fill clears the
		// old tile; it is all that cells off the map show.
		g.setClip(px, py, tileWidth, tileHeight);
		g.setColor(0);
		g.fillRect(px, py, tileWidth, tileHeight);
		if (cx < 0 || cy < 0 || cx >= mapWidth || cy >= mapHeight)
			return;
		drawTile(g, grid[cy * mapWidth + cx], px, py);
		if (hasOverlay)
			drawTile(g, overlay[cy * mapWidth + cx], px, py);
	}

	private void drawTile(Graphics g, byte tile, int px, int py) {
		// Negative ids draw nothing, and as bytes these include stored values above 127, so the
		// black or the base tile shows through.
		if (tile < 0)
			return;
		// Tiles are numbered row by row across the sheet: with 5 columns, tile 13 is column 3 of
		// row 2.
		int columns = tiles.getWidth() / tileWidth;
		g.drawRegion(tiles, tile % columns * tileWidth, tile / columns * tileHeight, tileWidth, tileHeight, 0, px, py, Graphics.TOP | Graphics.LEFT);
	}
}
