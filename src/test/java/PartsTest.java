/*
 * Tests the parts under the screens, driving each one directly or through a shown screen:
 * PageScreen scrolling and level choice, ScrollableBox scrolling, closing and painting,
 * ParticleSystem emitters, update and isqrt, TextBlock wrapping, TileMap redraws and Assets
 * loading. Private fields are read by reflection through get and num, and painted results are
 * checked by reading pixels back from offscreen Images. The BeforeClass method runs one frame
 * before any test uses Game's screens or Assets.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

// The parts under the screens: pages, the box over a panel, particles, text, tiles and resources.
public class PartsTest {
	private static final int UP = GameHarness.UP, DOWN = GameHarness.DOWN, FIRE = GameHarness.FIRE;

	@BeforeClass
	public static void start() {
		GameHarness.frames(1);
	}

	@Test
	public void aLongPageScrollsBy20Within0ToScrollMaxAndAPageThatFitsNever() {
		Menu.mode = 0;
		Navigator.show(2, Game.menuScreen);
		// scrollMax is the offset that puts the text's last line at the bottom of the clip, so max
		// plus contentHeight equals the text height plus one.
		int max = num(PageScreen.class, null, "scrollMax");
		assertTrue("the help page must overflow", max > 20);
		TextBlock text = (TextBlock) get(PageScreen.class, null, "contentText");
		assertEquals("at scrollMax the last line is at the bottom of the clip", 1 + text.height, max + num(PageScreen.class, null, "contentHeight"));
		// Alternating DOWN and digit 8 scrolls 20 pixels a press, clamped at max, and the loop
		// goes one press past max: with max 50, the offsets are 20, 40, 50 and 50, leaving k at 5.
		int k = 1;
		for (; 20 * (k - 2) < max; k++) {
			GameHarness.press(k % 2 == 0 ? DOWN : GameHarness.digit(8));
			assertEquals(Math.min(20 * k, max), num(PageScreen.class, null, "scrollOffset"));
		}
		// k presses of UP or digit 2 then step back 20 at a time and clamp at 0; with max 50 and k
		// 5, the offsets are 30, 10, 0, 0 and 0.
		for (int up = 1; up <= k; up++) {
			GameHarness.press(up % 2 == 0 ? UP : GameHarness.digit(2));
			assertEquals(Math.max(max - 20 * up, 0), num(PageScreen.class, null, "scrollOffset"));
		}
		GameHarness.press(DOWN);
		GameHarness.press(GameHarness.RIGHT_SOFT);
		assertSame("the right soft key leaves only page 7", Game.pageScreen, Navigator.current());
		// Page 1 opens at offset 0 even though page 2 was scrolled, and it fits its clip, so
		// scrollMax is 0 and DOWN leaves the offset where it is.
		Navigator.show(1, Game.menuScreen);
		assertEquals("a new page starts at the top", 0, num(PageScreen.class, null, "scrollOffset"));
		GameHarness.press(DOWN);
		assertEquals(0, num(PageScreen.class, null, "scrollMax"));
		assertEquals(0, num(PageScreen.class, null, "scrollOffset"));
	}

	@Test
	public void levelSelectionStaysWithin0AndTheUnlockedLevelAndConfirmPlaysTheChoice() {
		// An unlock count of -1 still allows level 0, because the index is clamped to 0 from below
		// as well as to the count from above.
		Game.unlockedLevel = -1;
		Navigator.show(7, Game.menuScreen);
		GameHarness.press(DOWN);
		assertEquals("-1 selects level 0 and nothing above", 0, num(PageScreen.class, null, "selectedIndex"));
		Game.unlockedLevel = 1;
		Game.progress.slot = 0;
		Menu.mode = 7;
		Navigator.show(7, Game.menuScreen);
		assertEquals(1, num(PageScreen.class, null, "selectedIndex"));
		// DOWN and digit 8 move down, and UP and digit 2 move up, each clamped to 0..1, so the
		// indexes run 1, 0, 0, 1, 1, 0.
		int[] keys = { DOWN, UP, UP, GameHarness.digit(8), GameHarness.digit(8), GameHarness.digit(2) };
		int[] index = { 1, 0, 0, 1, 1, 0 };
		for (int i = 0; i < keys.length; i++) {
			GameHarness.press(keys[i]);
			assertEquals(index[i], num(PageScreen.class, null, "selectedIndex"));
		}
		TextBlock label = (TextBlock) get(PageScreen.class, null, "contentText");
		// The label's first line is string 110 followed by the level number counted from 1.
		assertEquals("level 0 is shown as 1", Assets.getString(110) + " 1", ((String[]) get(TextBlock.class, label, "lines"))[0]);
		GameHarness.press(GameHarness.RIGHT_SOFT);
		assertSame(Game.menuScreen, Navigator.current());
		Navigator.show(7, Game.menuScreen);
		// On reopening, UP then DOWN lands on level 1; confirm must set both the progress slot and
		// levelIndex to 1, show the game, and leave Layout's selected row at -1.
		GameHarness.press(UP);
		GameHarness.press(DOWN);
		GameHarness.press(FIRE);
		assertEquals(1, Game.progress.slot);
		assertEquals(1, GameScreen.levelIndex);
		assertSame(Game.gameScreen, Navigator.current());
		assertEquals(-1, Layout.selectedRow);
	}

	@Test
	public void theBoxScrollsByOneLineWithin0ToMaxScrollAndNotAtAllWhenItFits() {
		// Proportional, plain, small: the font that TextBlock lines use, so one line height is one
		// scroll step.
		int line = Font.getFont(64, 0, 8).getHeight();
		TextBlock a = new TextBlock(Assets.getString(105), 150, 0), b = new TextBlock("b", 150, 2);
		ScrollableBox box = new ScrollableBox(new TextBlock[] { a, b }, 60, null, null);
		// The view loses the heights of both arrow icons (frameInfo column 3) plus 2, and items
		// are set 1 pixel apart, so maxScroll is a.height + 1 + b.height - (60 - arrows).
		int arrows = Assets.frameInfo[Icons.upArrow][3] + Assets.frameInfo[Icons.downArrow][3] + 2;
		int max = a.height + 1 + b.height - (60 - arrows);
		assertEquals("the last item's bottom is reachable", max, num(ScrollableBox.class, box, "maxScroll"));
		Navigator.show(box);
		int k = 1;
		// The same over-and-back trace as the page test, stepping by one line height instead of
		// 20.
		for (; line * (k - 2) < max; k++) {
			GameHarness.press(DOWN);
			assertEquals(Math.min(line * k, max), num(ScrollableBox.class, box, "scrollOffset"));
		}
		for (int up = 1; up <= k; up++) {
			GameHarness.press(UP);
			assertEquals(Math.max(max - line * up, 0), num(ScrollableBox.class, box, "scrollOffset"));
		}
		// Two items with the 1-pixel gap exactly fill a box of 2 * b.height + 1, so scrollDown
		// leaves the offset at 0.
		ScrollableBox fits = new ScrollableBox(new TextBlock[] { b, b }, 2 * b.height + 1, null, null);
		fits.scrollDown();
		assertEquals(0, num(ScrollableBox.class, fits, "scrollOffset"));
		ScrollableBox tall = new ScrollableBox(new TextBlock[] { a }, 1000, null, null);
		// A requested height of 1000 is cut to the screen height minus two rows and 4 pixels.
		assertEquals("a box taller than the screen is cut", Panel.screenHeight - 2 * ScrollableBox.getRowHeight() - 4, tall.viewHeight);
	}

	@Test
	public void keys5And7And15ReturnToTheHeaderWithTheScrollResetAndResetRepaintsIt() {
		TextBlock[] items = { new TextBlock(Assets.getString(105), 150, 0) };
		ScrollableBox box = new ScrollableBox(items, 60, Game.menuScreen, "OK");
		int[] keys = { GameHarness.LEFT_SOFT, FIRE, GameHarness.digit(5) };
		// Left soft, confirm and digit 5 each close a box that has a header, returning to the
		// header with the offset reset; the right soft key does not close it.
		for (int i = 0; i < keys.length; i++) {
			Navigator.show(box);
			GameHarness.press(DOWN);
			GameHarness.press(GameHarness.RIGHT_SOFT);
			assertSame(box, Navigator.current());
			assertTrue(num(ScrollableBox.class, box, "scrollOffset") > 0);
			GameHarness.press(keys[i]);
			assertSame(Game.menuScreen, Navigator.current());
			assertEquals(0, num(ScrollableBox.class, box, "scrollOffset"));
		}
		ScrollableBox alone = new ScrollableBox(items, 60, null, "OK");
		Navigator.show(alone);
		GameHarness.press(FIRE);
		assertSame("without a header confirm stays", alone, Navigator.current());
		// The header (the menu, black at 0,0) is painted by the first paint after a reset only.
		Image image = Image.createImage(Panel.screenWidth, Panel.screenHeight);
		Graphics g = image.getGraphics();
		box.reset();
		// Each pass floods the image red, so a 0 at (0, 0) means the header painted over it. Pass
		// 0 follows a reset and pass 1 does not, while pass 2 resets again, so the expected
		// colours are 0, red, 0.
		for (int i = 0; i < 3; i++) {
			g.setClip(0, 0, Panel.screenWidth, Panel.screenHeight);
			g.setColor(0xff0000);
			g.fillRect(0, 0, Panel.screenWidth, Panel.screenHeight);
			if (i == 2)
				box.reset();
			box.paint(g);
			assertEquals("paint " + i, i == 1 ? 0xff0000 : 0, pixel(image, 0, 0));
		}
	}

	@Test
	public void emittersFillOnlyFreeSlotsFromFixedPointStartsAndAimAsTold() {
		// Seeds the shared random source so the directed and ring emissions repeat from run to
		// run.
		GameHarness.set("random", new java.util.Random(1));
		short[] sin = (short[]) get(ParticleSystem.class, null, "sineTable");
		ParticleSystem ps = new ParticleSystem(6, 0, 0, 0, 0, 0, false);
		// Four particles spread evenly: particle i aims at 90 * i degrees, taking the sine table
		// entry for x and the entry 90 further on for y, times speed 5. Positions are fixed point
		// at 16384 a unit, so x 3 starts at 49152.
		ps.emitBurst(4, 3, -2, 5, 0, 100, 0);
		assertEquals(3, ps.lastIndex);
		for (int i = 0; i < 4; i++) {
			assertEquals(3 * 16384, ps.posX[i]);
			assertEquals(-2 * 16384, ps.posY[i]);
			assertEquals(100, ps.life[i]);
			assertEquals(5 * sin[90 * i], ps.velX[i]);
			assertEquals(5 * sin[(90 * i + 90) % 360], ps.velY[i]);
		}
		// A burst of 3 into six slots fills only the two that are free, making lastIndex 5; a
		// further burst adds nothing.
		ps.emitBurst(3, 0, 0, 5, 0, 100, 0);
		assertEquals(5, ps.lastIndex);
		ps.emitBurst(1, 0, 0, 5, 0, 100, 0);
		assertEquals(5, ps.lastIndex);
		// Runs for start angles 5 and 350, and 350 wraps through 0. 301 requests fill the 300
		// slots up to index 299. Each velocity must match an angle within 11 degrees of the start,
		// and across all the draws every one of the 23 angles must appear, so seen is a full
		// 23-bit mask.
		for (int start = 5; start < 360; start += 345) {
			ps = new ParticleSystem(300, 0, 0, 0, 0, 0, false);
			ps.emitDirected(301, 1, 2, 5, 0, start, 20, 100, 0);
			assertEquals(299, ps.lastIndex);
			int seen = 0;
			for (int i = 0; i < 300; i++) {
				int hit = 0;
				for (int d = -11; d <= 11; d++) {
					int angle = (start + d + 360) % 360;
					if (ps.velX[i] == 5 * sin[angle] && ps.velY[i] == 5 * sin[(angle + 90) % 360])
						hit |= 1 << d + 11;
				}
				assertTrue("angle within range of " + start, hit != 0);
				seen |= hit;
				assertEquals(16384, ps.posX[i]);
				assertEquals(2 * 16384, ps.posY[i]);
			}
			assertEquals("every angle of the range comes up", (1 << 23) - 1, seen);
		}
		ps = new ParticleSystem(6, 0, 0, 0, 0, 0, false);
		// From (10, 20), the target (13, 24) is dx 3, dy 4, length 5, so each velocity is speed
		// times sin[90] scaled by 3/5 and 4/5; (10, 25) aims straight down, and a target on the
		// start adds nothing, filling slots 0 to 3.
		ps.emitLine(2, 10, 20, 0, 0, 13, 24, 5, 0, 100, 0);
		ps.emitLine(2, 10, 20, 0, 0, 10, 25, 5, 0, 100, 0);
		ps.emitLine(2, 10, 20, 0, 0, 10, 20, 5, 0, 100, 0);
		assertEquals("dx 0 aims straight down; a start on the target emits nothing", 3, ps.lastIndex);
		// Three more particles toward (7, 16) fit only two slots, aimed at -3/5 and -4/5.
		ps.emitLine(3, 10, 20, 0, 0, 7, 16, 5, 0, 100, 0);
		assertEquals(5, ps.lastIndex);
		int[] aimX = { 3, 3, 0, 0, -3, -3 }, aimY = { 4, 4, 5, 5, -4, -4 };
		for (int i = 0; i < 6; i++) {
			assertEquals(10 * 16384, ps.posX[i]);
			assertEquals(20 * 16384, ps.posY[i]);
			assertEquals(5 * sin[90] * aimX[i] / 5, ps.velX[i]);
			assertEquals(5 * sin[90] * aimY[i] / 5, ps.velY[i]);
		}
		ps = new ParticleSystem(20, 0, 0, 0, 0, 0, false);
		// With 3 and 2 as the fourth and fifth arguments, every start must lie between 2 and 3
		// whole units from (50, 50).
		ps.emitLine(20, 50, 50, 3, 2, 0, 0, 5, 0, 100, 0);
		for (int i = 0; i <= ps.lastIndex; i++) {
			int dx = ps.posX[i] / 16384 - 50, dy = ps.posY[i] / 16384 - 50;
			assertTrue("start within the ring", dx * dx + dy * dy >= 4 && dx * dx + dy * dy <= 9);
		}
	}

	@Test
	public void updateMovesTheLastIntoADeadSlotAndUpdatesItInTheSamePass() {
		// In a 2 ms step, slots 0 and 3 use up their life. Slot 3 is the last and is dead itself,
		// so slot 2 moves into slot 0 and is updated there, while slot 1 stays: lastIndex becomes
		// 1. For slot 2, velX 16384 loses 8192 to drag over 2 ms and gains 2 * 100 of
		// acceleration, giving 8392.
		ParticleSystem ps = new ParticleSystem(4, 100, -50, 3, -1, 4096, false);
		put(ps, 0, 2, 0, 0, 0, 0);
		put(ps, 1, 50, 1000, 1000, 0, 0);
		put(ps, 2, 30, 5000, 7000, 16384, -16384);
		put(ps, 3, 1, 0, 0, 0, 0);
		ps.lastIndex = 3;
		ps.update(2);
		assertEquals(1, ps.lastIndex);
		// Drag takes 4096/16384 per ms, then acceleration, then position += (v + bias << 8) * ms >> 4.
		int[][] expected = { { 28, 6145, 5931, 8392, -8292 }, { 48, 1121, 955, 200, -100 } };
		for (int i = 0; i < 2; i++)
			assertArrayEquals(expected[i], new int[] { ps.life[i], ps.posX[i], ps.posY[i], ps.velX[i], ps.velY[i] });
		// Slot 1 is now the last, so its death moves nothing, and slot 0 ages another 2 to 26.
		ps.life[1] = 2;
		ps.update(2);
		assertEquals("the last one dies in place", 0, ps.lastIndex);
		assertEquals(26, ps.life[0]);
	}

	@Test
	public void isqrtIsTheFloorOfTheSquareRootOverTheWholeIntRange() {
		// Steps grow by n / 64 + 1, so every magnitude up to Integer.MAX_VALUE is covered; a long
		// n keeps the loop from overflowing.
		for (long n = 0; n <= Integer.MAX_VALUE; n += n / 64 + 1)
			assertEquals("isqrt " + n, (int) Math.sqrt(n), ParticleSystem.isqrt((int) n));
		// 46340 squared is the largest square below 2^31, so every perfect square in range must
		// come out exact, and one less must round down.
		for (int s = 1; s <= 46340; s++) {
			assertEquals(s, ParticleSystem.isqrt(s * s));
			assertEquals(s - 1, ParticleSystem.isqrt(s * s - 1));
		}
		assertEquals(46340, ParticleSystem.isqrt(Integer.MAX_VALUE));
	}

	@Test
	public void textWrapsGreedilyAtMaxWidthUnlessAWordIsWiderAndFlag2CentresEachLine() {
		Font font = Font.getFont(64, 0, 8);
		String word = "extraordinarilylongwordthatcannotfit";
		String text = "The quick brown fox jumps over the lazy dog " + word + " and so on a b";
		// Lines break at the width of "The quick brown". The over-long word gets a line of its
		// own, wider than the limit, and every break is forced, since adding the next word would
		// pass max.
		int max = font.stringWidth("The quick brown");
		TextBlock t = new TextBlock(text, max, 0);
		String[] lines = (String[]) get(TextBlock.class, t, "lines");
		int widest = 0;
		for (int i = 0; i < lines.length; i++) {
			int w = font.stringWidth(lines[i]);
			widest = Math.max(widest, w);
			assertTrue(lines[i], w <= max || lines[i].equals(word));
			if (i + 1 < lines.length)
				assertTrue("the next word did not fit", font.stringWidth(lines[i] + " " + lines[i + 1].split(" ")[0]) > max);
		}
		// Joining the lines with single spaces gives back the text, so wrapping drops only the
		// spaces at the breaks.
		assertEquals(text, String.join(" ", lines));
		assertEquals(font.stringWidth(word), t.width);
		assertEquals(widest, t.width);
		assertEquals(lines.length * font.getHeight(), t.height);
		// shift is half of the last line's spare width; with flag 2 set, that line's first lit
		// column must move right by exactly that much.
		int last = lines.length - 1, shift = t.width - font.stringWidth(lines[last]) >> 1;
		assertTrue(shift > 0);
		int left = leftmost(t, last);
		t.flags = 2;
		assertEquals(left + shift, leftmost(t, last));
	}

	@Test
	public void redrawTileShowsTheChangedCellAndACellOfMinus1OrOffTheMapIsBlack() {
		byte[] grid = new byte[6 * 5];
		// Six by five cells of 20 pixels in a 60 by 40 view. The camera value is the view's
		// centre, so (50, 40) puts the top-left at world (20, 20), and pixel (25, 5) falls in cell
		// (2, 1).
		TileMap map = new TileMap(60, 40, 20, 20, grid, null, 6, 5, false);
		Image out = Image.createImage(60, 40);
		Graphics g = out.getGraphics();
		map.moveTo(50, 40);
		map.paint(g, 50, 40, 0, 0);
		int tile = pixel(out, 25, 5);
		assertTrue(tile != 0);
		grid[1 * 6 + 2] = -1;
		// Marking the cell -1 and redrawing only that tile turns it black.
		map.redrawTile(50, 40, 2, 1);
		map.paint(g, 50, 40, 0, 0);
		assertEquals("cell (2, 1) is now black", 0, pixel(out, 25, 5));
		grid[2 * 6 + 4] = -1;
		// With the camera at (110, 40) the top-left is world (80, 20): pixel (5, 25) falls in cell
		// (4, 2), pixel (25, 5) in the untouched cell (5, 1), and pixel (45, 5) in column 6, past
		// the map's width.
		map.redrawTile(110, 40, 4, 2);
		map.paint(g, 110, 40, 0, 0);
		assertEquals("a new camera draws the view anew", 0, pixel(out, 5, 25));
		assertEquals(tile, pixel(out, 25, 5));
		assertEquals("off the map", 0, pixel(out, 45, 5));
	}

	@Test
	public void resourcesHoldEveryFrameAndStringTheCodeAsksForAndLoadById() throws Exception {
		// Every frame id from 101 to 356 must have a six-entry info row.
		for (int id = 101; id <= 356; id++) {
			assertNotNull("frame " + id, Assets.frameInfo[id]);
			assertEquals(6, Assets.frameInfo[id].length);
		}
		assertTrue(Assets.frameInfo[299][2] > 0 && Assets.frameInfo[326][2] > 0 && Assets.frameInfo[333][2] > 0);
		assertTrue(Assets.frameInfo[296][2] != 26);
		int[] ids = { 3, 6, 27, 30, 49, 55, 65, 112, 289, 290, 291, 292, 293, 294, 295 };
		// Checks the listed string ids and then ids 100 to 110; each must be non-blank and free of
		// carriage returns.
		for (int i = 0; i < ids.length + 11; i++) {
			int id = i < ids.length ? ids[i] : 100 + i - ids.length;
			String s = Assets.getString(id);
			assertTrue("string " + id, s != null && s.trim().length() > 0 && s.indexOf('\r') < 0);
		}
		// The bytes of /58.bin read straight from the classpath must match exactly what
		// Assets.load(58) holds, and unload must drop them.
		InputStream in = PartsTest.class.getResourceAsStream("/58.bin");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		for (int c; (c = in.read()) >= 0;)
			bytes.write(c);
		Assets.load(58);
		assertArrayEquals(bytes.toByteArray(), Assets.get(58));
		Assets.unload(58);
		assertNull(Assets.get(58));
		// Loading id 127, which has no resource, must throw a RuntimeException and leave nothing
		// stored.
		try {
			Assets.load(127);
			fail("a missing resource loads");
		} catch (RuntimeException e) {
			assertNull(Assets.get(127));
		}
	}

	/**
	 * Fills one particle slot; setting lastIndex is left to the caller.
	 */
	private static void put(ParticleSystem ps, int i, int life, int x, int y, int vx, int vy) {
		ps.life[i] = life;
		ps.posX[i] = x;
		ps.posY[i] = y;
		ps.velX[i] = vx;
		ps.velY[i] = vy;
	}

	// The first lit column of a line of t painted white on black.
	private static int leftmost(TextBlock t, int line) {
		Image image = Image.createImage(Panel.screenWidth, t.height);
		Graphics g = image.getGraphics();
		g.setColor(0);
		g.fillRect(0, 0, Panel.screenWidth, t.height);
		g.setColor(0xffffff);
		t.paint(g, 0, 0);
		int h = Font.getFont(64, 0, 8).getHeight();
		// Scans columns from the left within the line's band of rows, returning -1 when the line
		// paints nothing.
		for (int x = 0; x < Panel.screenWidth; x++)
			for (int y = line * h; y < line * h + h; y++)
				if (pixel(image, x, y) != 0)
					return x;
		return -1;
	}

	private static int pixel(Image image, int x, int y) {
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		// Drops alpha so the result compares with 0xRRGGBB colours.
		return rgb[0] & 0xffffff;
	}

	private static int num(Class<?> c, Object o, String name) {
		return ((Number) get(c, o, name)).intValue();
	}

	/**
	 * Reads a declared field of c on o, with null for a static field, and rethrows any reflection
	 * failure unchecked.
	 */
	private static Object get(Class<?> c, Object o, String name) {
		try {
			Field f = c.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
