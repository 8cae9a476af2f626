import static org.junit.Assert.*;

import java.util.concurrent.Callable;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// One test a job, each played through the MIDlet as a player would, from the shipped levels.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest {
	/**
	 * Short aliases for GameHarness key codes; number keys come from GameHarness.digit(n).
	 */
	private static final int UP = GameHarness.UP, DOWN = GameHarness.DOWN, LEFT = GameHarness.LEFT, RIGHT = GameHarness.RIGHT, FIRE = GameHarness.FIRE;

	@Test
	public void job01StartShowsTheMainMenuWhoseEntriesOpenTheirPages() {
		// job01 runs first, so one frame after start-up the main menu must already be current.
		GameHarness.frames(1);
		assertTrue(Navigator.current() instanceof MenuScreen);
		// Confirm on the first entry opens page 7, which the intro check below names as the level
		// selection.
		GameHarness.press(FIRE);
		assertEquals(7, PageScreen.screenId);
		// The right soft key goes back, then DOWN and confirm open the second entry, page 0, the
		// intro.
		GameHarness.press(GameHarness.RIGHT_SOFT);
		GameHarness.press(DOWN);
		GameHarness.press(FIRE);
		assertEquals(0, PageScreen.screenId);
		GameHarness.press(FIRE);
		assertEquals("the intro leads to the level selection", 7, PageScreen.screenId);
		// After returning from a page, the first confirm is expected to choose nothing, so the
		// menu stays current.
		GameHarness.press(GameHarness.RIGHT_SOFT);
		GameHarness.press(FIRE);
		assertTrue("no entry is chosen after a page", Navigator.current() instanceof MenuScreen);
		// From there, three steps down reach the entry that opens page 2, the help page that job02
		// scrolls.
		for (int i = 0; i < 3; i++)
			GameHarness.press(DOWN);
		GameHarness.press(FIRE);
		assertEquals(2, PageScreen.screenId);
	}

	@Test
	public void job02APageScrollsItsLongTextAndConfirmGoesOnAsTheModeSays() throws Exception {
		// Mode 0 decides where leaving page 2 goes; here the left soft key must return to the menu
		// the page was shown over.
		Menu.mode = 0;
		Navigator.show(2, Game.menuScreen);
		GameHarness.press(DOWN);
		// One DOWN scrolls the page by 20 pixels, and UP brings it back to 0.
		assertEquals(20, page("scrollOffset"));
		GameHarness.press(UP);
		assertEquals(0, page("scrollOffset"));
		GameHarness.press(GameHarness.LEFT_SOFT);
		assertSame(Game.menuScreen, Navigator.current());
	}

	@Test
	public void job03TheLevelSelectionMovesUpToTheUnlockedLevelAndPlaysTheChosenOne() {
		// With level 1 unlocked, the selection opens on level 1, so DOWN stays there and two UPs
		// stop at level 0.
		Game.unlockedLevel = 1;
		Menu.mode = 7;
		Navigator.show(7, Game.menuScreen);
		GameHarness.press(DOWN);
		GameHarness.press(UP);
		GameHarness.press(UP);
		GameHarness.press(FIRE);
		assertSame(Game.gameScreen, Navigator.current());
		assertEquals(0, GameHarness.num("levelIndex"));
		// Restores the shared unlock count, so later tests start with only level 0 unlocked.
		Game.unlockedLevel = 0;
	}

	@Test
	public void job04ThePlayerWalksWallsStopHimTheCameraFollowsAndTheHudIsDrawn() {
		// The player starts at column 2, as job11 shows, and holding RIGHT walks him to column 7;
		// camera entry 0 must grow with him.
		GameHarness.play(0);
		int camera = GameHarness.num("cameraPos", 0);
		holdUntil(RIGHT, 100, () -> GameHarness.num("playerX") == 7);
		assertTrue("the camera follows", GameHarness.num("cameraPos", 0) > camera);
		// The condition never holds, so UP is held for all 200 frames, far longer than the walk to
		// the wall needs.
		holdUntil(UP, 200, () -> false);
		assertEquals("the wall above row 8 stops him", 8, GameHarness.num("playerY"));
		// Digit 9 is the down-right diagonal, so one move takes playerY from 8 to 9.
		GameHarness.hold(GameHarness.digit(9), 20);
		assertEquals("diagonal moves go right and down", 9, GameHarness.num("playerY"));
		// After these frames the HUD has been redrawn, so its dirty flag is clear and a pixel of
		// the ammo bar shows the bar's colour.
		assertFalse(GameScreen.hudDirty);
		assertEquals("the ammo bar's line", 0x5c564c, GameHarness.pixel(40, 293));
	}

	@Test
	public void job05AutoAttackKillsAUnitWhileTheChosenWeaponSpendsAmmo() {
		GameHarness.play(0);
		// Cell (5, 13) facing 4 puts unit 0 within reach, as job07 also relies on.
		placePlayer(5, 13, 4);
		// Unlocking weapon 1 lets STAR select it; FIRE then chooses that weapon while the auto
		// attack runs.
		GameScreen.weaponUnlocked[1] = 1;
		GameHarness.press(GameHarness.STAR);
		assertEquals(1, GameScreen.selectedWeapon);
		GameHarness.press(FIRE);
		// Key code 0 holds no key. Frames run until unit 0 leaves state 1, and state 2 is then
		// expected.
		holdUntil(0, 200, () -> GameHarness.num("unitState", 0) != 1);
		assertEquals("the infantry is dead", 2, GameHarness.num("unitState", 0));
		assertTrue(GameScreen.ammo < 100);
	}

	@Test
	public void job06ItemsAreChosenWithPoundAndUsedWithZero() {
		GameHarness.play(0);
		// With one medkit and health 50, POUND and then digit 0 use the medkit, adding 30 health
		// and spending it.
		GameScreen.itemCounts[0] = 1;
		GameScreen.health = 50;
		GameHarness.press(GameHarness.POUND);
		GameHarness.press(GameHarness.digit(0));
		assertEquals("the medkit heals", 80, GameScreen.health);
		assertEquals(0, GameScreen.itemCounts[0]);
		// One frame later the emptied slot hands the selection to item 7, the map.
		GameHarness.frames(1);
		assertEquals("an empty item passes to the map", 7, GameHarness.num("selectedItem"));
		// Using the map makes it the active item, and the top-left pixel takes the map's colour.
		GameHarness.press(GameHarness.digit(0));
		assertEquals("the map shows", 7, GameHarness.num("activeItemType"));
		assertEquals(0x0c1a1c, GameHarness.pixel(1, 1));
	}

	@Test
	public void job07UnitsPatrolChaseAlongTheirPathAttackAndSpawnersMakeUnits() {
		GameHarness.play(0);
		// With no key held, frames run until unit 0 has a path, that is, until its patrol is under
		// way.
		holdUntil(0, 200, () -> GameHarness.num("unitPathLength", 0) > 0);
		placePlayer(5, 13, 4);
		// Once the player stands in reach, unit 0 must switch to mode 1, the chase.
		holdUntil(0, 100, () -> GameHarness.num("unitMode", 0) == 1);
		// Health is reset to 100, so any drop proves that the unit attacked.
		GameScreen.health = 100;
		holdUntil(0, 100, () -> GameScreen.health < 100);
		assertTrue("attacked", GameScreen.health < 100);
		// Enabling object 3 of level 1 by hand, with the player at (2, 19), lets it spawn; after
		// 200 frames, unit slot 5 must be a live unit of kind 4.
		GameHarness.play(1);
		((boolean[]) GameHarness.get("objectEnabled"))[3] = true;
		placePlayer(2, 19, 2);
		GameHarness.frames(200);
		assertEquals("the vent made a kind 4 unit", 4, GameHarness.num("unitKind", 5));
		assertEquals(1, GameHarness.num("unitState", 5));
	}

	@Test
	public void job08FieldsIgniteSpreadBurnAndCycle() {
		GameHarness.play(0);
		placePlayer(6, 14, 2);
		// Sets fire to cell (7, 13), one diagonal step from the player at (6, 14), so the flames
		// can reach him.
		GameHarness.call("igniteField", (byte) 7, (byte) 13, 0);
		GameHarness.frames(40);
		// The grid is row-major, indexed y * mapWidth + x; after 40 frames the crate's cell and
		// the drum's cell at (8, 14) must hold their burnt tiles.
		byte[] grid = (byte[]) GameHarness.get("tileGrid");
		int width = GameHarness.num("mapWidth");
		assertEquals("the crate burnt", 63, grid[13 * width + 7]);
		assertEquals("the fire spread to the drum", 84, grid[14 * width + 8]);
		assertTrue("the player burns", GameHarness.num("health") < 100);
		GameHarness.play(1);
		boolean active = false;
		// In level 1 the kind 2 field at (20, 5) is polled once a frame for up to 300 frames, and
		// state 0 marks it awake.
		for (int i = 0; i < 300 && !active; i++) {
			GameHarness.frames(1);
			active = GameHarness.num("fieldStates", field(20, 5)) == 0;
		}
		assertTrue("the kind 2 field wakes", active);
	}

	@Test
	public void job09StageObjectsActAsThePlayerReachesThem() {
		GameHarness.play(0);
		// Walking right triggers two message boxes in turn; closeBoxes confirms through each chain
		// before the walk goes on.
		holdUntil(RIGHT, 200, () -> Navigator.current() instanceof ScrollableBox);
		closeBoxes();
		holdUntil(RIGHT, 200, () -> Navigator.current() instanceof ScrollableBox);
		closeBoxes();
		assertEquals("the rifle", 1, GameScreen.weaponUnlocked[1]);
		// The walk stops once activeItemType is 7, and by then the medkit must have been picked
		// up.
		holdUntil(RIGHT, 300, () -> GameHarness.num("activeItemType") == 7);
		assertEquals("the medkit picked up", 1, GameScreen.itemCounts[0]);
		byte[] grid = (byte[]) GameHarness.get("tileGrid");
		assertEquals("the switch opened the door", 87, grid[5 * GameHarness.num("mapWidth") + 18]);
		GameHarness.press(FIRE);
		// Holding UP reaches the exit, which leaves the game screen for the level selection.
		holdUntil(UP, 300, () -> Navigator.current() != Game.gameScreen);
		assertEquals("the exit leads to the level selection", 7, PageScreen.screenId);
	}

	@Test
	public void job10AMessageBoxScrollsAndClosesBackToTheLevel() throws Exception {
		GameHarness.play(0);
		holdUntil(RIGHT, 200, () -> Navigator.current() instanceof ScrollableBox);
		// lines and scrollOffset are private to ScrollableBox, so they are read by reflection.
		Panel box = Navigator.current();
		assertEquals("the speaker and the text", 2, ((Object[]) boxField(box, "lines")).length);
		GameHarness.press(DOWN);
		assertTrue(((Integer) boxField(box, "scrollOffset")) > 0);
		// Confirm replaces the box with a new one for the second line, and the next confirm
		// returns to the game screen.
		GameHarness.press(FIRE);
		assertTrue("the second line", Navigator.current() instanceof ScrollableBox && Navigator.current() != box);
		GameHarness.press(FIRE);
		assertSame(Game.gameScreen, Navigator.current());
	}

	@Test
	public void job11TheLeftSoftKeyPausesAndTheBoxResumes() {
		GameHarness.play(0);
		// While the pause box is current, held keys don't move the player, who stays at his start
		// column of 2.
		GameHarness.press(GameHarness.LEFT_SOFT);
		assertTrue(Navigator.current() instanceof ScrollableBox);
		GameHarness.hold(RIGHT, 10);
		assertEquals("paused", 2, GameHarness.num("playerX"));
		GameHarness.press(FIRE);
		GameHarness.hold(RIGHT, 40);
		assertTrue("resumed", GameHarness.num("playerX") > 2);
	}

	@Test
	public void job12DeathShowsGameOverWhoseConfirmPlaysTheLevelAgain() {
		GameHarness.play(0);
		// With health at 1 and the player burning, he dies within the frames, and the wait ends as
		// the game screen is left.
		GameScreen.health = 1;
		GameHarness.set("burning", true);
		holdUntil(0, 200, () -> Navigator.current() != Game.gameScreen);
		// Page 1 is game over; its confirm restarts the level with health back to 100.
		assertEquals(1, PageScreen.screenId);
		GameHarness.press(FIRE);
		assertSame(Game.gameScreen, Navigator.current());
		assertEquals(100, GameScreen.health);
	}

	@Test
	public void job13FinishingLevelsUnlocksTheNextAndTheLastEndsTheGame() {
		GameHarness.play(0);
		// From (18, 3), holding UP reaches the exit of level 0.
		placePlayer(18, 3, 0);
		holdUntil(UP, 200, () -> Navigator.current() != Game.gameScreen);
		// Finishing level 0 raises unlockedLevel to 1, stores the new count in saveData[1] and
		// shows the level selection.
		assertEquals(1, Game.unlockedLevel);
		assertEquals(1, Game.saveData[1]);
		assertEquals(7, PageScreen.screenId);
		GameHarness.press(FIRE);
		assertEquals("the selection starts on the new level", 1, GameHarness.num("levelIndex"));
		// Level 1 is the last: its exit shows page 5, whose confirm returns to the main menu.
		placePlayer(21, 2, 0);
		holdUntil(UP, 200, () -> Navigator.current() != Game.gameScreen);
		assertEquals(5, PageScreen.screenId);
		GameHarness.press(FIRE);
		assertSame(Game.menuScreen, Navigator.current());
	}

	@Test
	public void job14KeySequences() {
		GameHarness.play(0);
		GameScreen.health = 10;
		// Digit sequences act as codes: 667825 restores full health, 4867 gives 50 of item 3 and
		// weapon 3, and 25663 unlocks one more level a few frames later, taking job13's count of 1
		// to 2.
		keys(6, 6, 7, 8, 2, 5);
		assertEquals(100, GameScreen.health);
		keys(4, 8, 6, 7);
		assertEquals(50, GameScreen.itemCounts[3]);
		assertEquals(1, GameScreen.weaponUnlocked[3]);
		keys(2, 5, 6, 6, 3);
		GameHarness.frames(30);
		assertEquals("the next level is unlocked", 2, Game.unlockedLevel);
	}

	private static void keys(int... digits) {
		for (int d : digits)
			GameHarness.press(GameHarness.digit(d));
	}

	/**
	 * Confirms until no ScrollableBox is current; the extra frame lets the next box, or the game
	 * screen, take over.
	 */
	private static void closeBoxes() {
		while (Navigator.current() instanceof ScrollableBox) {
			GameHarness.press(FIRE);
			GameHarness.frames(1);
		}
	}

	// Holds a key (0 for none) until the condition holds or the frames run out.
	private static void holdUntil(int keyCode, int maxFrames, Callable<Boolean> done) {
		try {
			// The key stays down across every frame and is released afterwards, even when the
			// condition holds at once.
			if (keyCode != 0)
				Navigator.display.keyPressed(keyCode);
			for (int i = 0; i < maxFrames && !done.call(); i++)
				GameHarness.frames(1);
			if (keyCode != 0)
				Navigator.display.keyReleased(keyCode);
		} catch (Exception e) {
			// Callable.call throws a checked Exception, so a failure is rethrown unchecked and
			// fails the test.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Moves the player without walking. The cell becomes its pixel centre, at 20 pixels a tile
	 * plus 10, and the fixed-point fields shift that left by 16, since + binds before <<; x 5
	 * gives a centre of 110 and a fixed-point value of 110 << 16.
	 */
	private static void placePlayer(int x, int y, int facing) {
		GameHarness.set("playerX", (byte) x);
		GameHarness.set("playerY", (byte) y);
		GameHarness.set("playerCenterX", x * 20 + 10);
		GameHarness.set("playerCenterY", y * 20 + 10);
		GameHarness.set("playerPixelX", x * 20 + 10 << 16);
		GameHarness.set("playerPixelY", y * 20 + 10 << 16);
		GameHarness.set("playerFacing", (byte) facing);
		GameHarness.set("needsSightCheck", true);
	}

	/**
	 * A linear search with no bound of its own, so the field at (x, y) must exist.
	 */
	private static int field(int x, int y) {
		for (int i = 0;; i++)
			if (GameHarness.num("fieldX", i) == x && GameHarness.num("fieldY", i) == y)
				return i;
	}

	/**
	 * Page state is static, so the field is read with a null receiver.
	 */
	private static int page(String name) throws Exception {
		java.lang.reflect.Field f = PageScreen.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.getInt(null);
	}

	/**
	 * Reads a private field of the given box instance.
	 */
	private static Object boxField(Panel box, String name) throws Exception {
		java.lang.reflect.Field f = ScrollableBox.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(box);
	}
}
