/*
 * Plays small stages of a test map through GameHarness and checks GameScreen's rules by reading
 * and writing its fields: path search, sight and range, unit turns, combat, items, fire spread,
 * objects, death, saving and level exits. Each test begins with play, which reseeds the random
 * numbers and loads map 90 with one stage in both level slots. Tests therefore depend on their
 * order only through the save data, which the saving test restores. Frame counts are game time at
 * 40 ms each.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Random;

import org.junit.Test;

// The rules inside GameScreen that the jobs rest on, played on the test map 90 (20 x 12) with the
// stages 91 (combat), 92 (fields), 93 (objects), 94 (items), 95 (death), 96 (exit) and 97 (walk
// orders, bonus exit and start point).
public class GameRulesTest {
	@Test
	public void pathSearchGoesAroundWallsNeverCutsACornerAndKeepsTheFirst15Cells() {
		play(0, 91);
		// route counts cells including the start, so 9 cells means a detour around the wall.
		assertEquals("around the wall at x 3", 9, route(1, 2, 5, 2));
		// Three cells from start to goal by way of (2,5); the second stored y shows which side the
		// path went.
		assertEquals("(3,4) is a wall: by (2,5), not across the corner", 3, route(2, 4, 3, 5));
		assertEquals(5, path("unitPathY")[1]);
		// The route is 20 cells long, but the stored path keeps 15 and stops short of the goal,
		// which makes route negative; pathLength still reports all 20.
		assertEquals("a 20-cell route keeps 15 cells", -15, route(0, 0, 19, 0));
		assertEquals(20, GameScreen.pathLength());
		// The cells kept are the first ones from the start, not the last.
		for (int k = 0; k < 15; k++)
			assertEquals("the first ones", k, path("unitPathX")[k]);
		assertTrue("around the fields, never over one", route(8, 8, 14, 8) > 7);
		// Only the start cell is stored, and it is not the goal.
		assertEquals("a wall goal leaves the start cell alone", -1, route(1, 2, 3, 3));
	}

	@Test
	public void sightTablesTurnWithTheFacingAndLinesStopAtWallsAndRange() {
		play(0, 91);
		// Offsets from a viewer facing down (4), right (2) and down-right (3).
		assertEquals(1, see(0, 4, 4, true));
		assertEquals(0, see(4, 0, 4, true));
		assertEquals(1, see(4, 0, 2, true));
		assertEquals(0, see(0, 4, 2, true));
		assertEquals(1, see(3, 4, 3, true));
		assertEquals(-1, see(-3, -3, 3, true));
		assertEquals("up-right sees ahead", 1, see(3, -3, 1, true));
		assertEquals("not up-left", -1, see(-3, -3, 1, true));
		assertEquals("down-left sees ahead", 1, see(-3, 3, 5, true));
		assertEquals("not down-right", -1, see(3, 3, 5, true));
		assertEquals("up-left sees ahead", 1, see(-3, -3, 7, true));
		assertEquals("units see 2 cells behind", 1, see(0, -2, 4, true));
		assertEquals("the player does not", -1, see(0, -2, 4, false));
		// pathDistance scores the longer axis plus 40% of the shorter, rounded down: 4 + 1.6 gives
		// 5 at (4,9), and 4 + 0.8 gives 4 at (4,7).
		assertEquals("4 + 40% of 3", 5, distance(0, 5, 4, 8));
		assertEquals("4 + 40% of 2", 4, distance(0, 5, 4, 7));
		assertEquals("4 + 40% of 3", 5, distance(0, 5, 3, 9));
		assertEquals("4 + 40% of 4", 5, distance(0, 5, 4, 9));
		// A straight line of 5 is refused although the diagonals above also score 5, so range is
		// not judged on the score alone.
		assertEquals("5 across is out of range", -1, distance(0, 5, 5, 5));
		assertEquals("wall at (3,3)", -1, distance(1, 3, 5, 3));
		// Only the end cell is tested as a wall, so the two directions of one line give different
		// answers.
		assertEquals("a wall start does not block", 4, distance(3, 4, 3, 8));
		assertEquals("a wall end does", -1, distance(3, 8, 3, 4));
	}

	@Test
	public void everyUnitTakesItsTurnWhateverTheUnitsBeforeItDo() {
		play(0, 91);
		byte[] state = bytes("unitState"), mode = bytes("unitMode"), x = bytes("unitX"), y = bytes("unitY"), facing = bytes("unitFacing");
		int[] timer = (int[]) get("unitTimer");
		// Unit 0 flinches while units 1 and 2 end their spawn-in.
		mode[0] = 1;
		((boolean[]) get("unitFlinching"))[0] = true;
		// A flinch with a long timer must not hold back the units after it in the same frame.
		timer[0] = 10000;
		state[1] = state[2] = 5;
		// 10 ms left, so one 40 ms frame finishes the spawn-in for both.
		timer[1] = timer[2] = 10;
		GameHarness.frames(1);
		assertArrayEquals("both are up", new byte[] { 1, 1 }, Arrays.copyOfRange(state, 1, 3));
		state[2] = 0;
		// The player at (11,4) is 3 cells behind unit 0 and 3 ahead of unit 1, both facing right.
		x[0] = 14;
		// At 3 cells behind, the player is outside unit 0's sight, which reaches only 2 behind,
		// while unit 1 sees him 3 ahead.
		x[1] = 8;
		y[0] = y[1] = 4;
		facing[0] = facing[1] = 2;
		mode[0] = mode[1] = 0;
		GameHarness.set("needsSightCheck", true);
		GameHarness.frames(1);
		assertArrayEquals("only unit 1 sees him", new byte[] { 0, 1 }, Arrays.copyOf(mode, 2));
		// While item 5 runs, every chasing unit drops back to patrol.
		mode[0] = 1;
		// Unit 0 was set back to chasing first, so its drop to 0 comes from the item.
		GameHarness.set("activeItemType", (byte) 5);
		GameHarness.set("needsSightCheck", true);
		GameHarness.frames(1);
		GameHarness.set("activeItemType", (byte) 99);
		assertArrayEquals(new byte[] { 0, 0 }, Arrays.copyOf(mode, 2));
	}

	@Test
	public void autoAttackHitsAndKillsOrMissesOntoAFreeCellThatIgnites() {
		play(0, 91);
		byte[] state = bytes("unitState");
		byte[][] stats = (byte[][]) get("unitStatsCopy");
		// Unit 0 stands on the player's cell, unit 1 four cells below among 24 fields.
		GameHarness.press(GameHarness.FIRE);
		// The assert allows a loss of 1 to 3 from a health of 12.
		assertTrue("the unit on the player's cell is always hit", stats[0][2] >= 12 - 3 && stats[0][2] < 12);
		// Up to 200 frames for the shots to take unit 0 from state 1 to 2.
		for (int i = 0; i < 200 && state[0] == 1; i++)
			GameHarness.frames(1);
		assertEquals("killUnit lays it down", 2, state[0]);
		// Shoots at unit 1 until a shot leaves its health as it was.
		for (int i = 0, health = 0; i < 500 && (GameHarness.num("weaponCooldown") != 500 || stats[1][2] != health); i++) {
			health = stats[1][2];
			GameHarness.frames(1);
		}
		int x = GameHarness.num("targetTileX"), y = GameHarness.num("targetTileY");
		// A miss lands within 2 cells of the target but never on it.
		assertTrue("near the target at (11,8)", Math.abs(x - 11) <= 2 && Math.abs(y - 8) <= 2 && (x != 11 || y != 8));
		assertEquals("the field there burns", 2, bytes("fieldStates")[field(x, y)]);
	}

	@Test
	public void itemsHealSpawnAndRunTheirTimeAndTheMapGrants112OnceOnLevel0() {
		// Item 7, the map, is chosen at the start.
		play(1, 94);
		byte[] counts = bytes("itemCounts");
		use();
		assertEquals(7, GameHarness.num("activeItemType"));
		assertEquals("the map is not used up", 1, counts[7]);
		// The centre of map cell (0,0) on the minimap, which draws the 20 x 12 map centred on the
		// screen, each cell tileSize across.
		int tile = GameHarness.num("tileSize"), x = (GameScreen.screenWidth2 - 20 * tile >> 1) + tile / 2, y = (GameScreen.screenHeight2 - 12 * tile >> 1) + tile / 2;
		assertEquals("the minimap's floor at (0,0)", 0x34565c, GameHarness.pixel(x, y));
		assertEquals("and no floor on the wall below it", 0x0c1a1c, GameHarness.pixel(x, y + tile));
		use();
		assertEquals("0 closes it", 99, GameHarness.num("activeItemType"));
		assertEquals("no 112 on level 1", 0, GameScreen.messageCount);
		play(0, 94);
		use();
		GameHarness.frames(1);
		assertTrue("112 is shown", Navigator.current() instanceof ScrollableBox);
		GameHarness.press(GameHarness.FIRE);
		use(); // closes the map
		use(); // and opens it again
		GameHarness.frames(1);
		assertSame("but once", Game.gameScreen, Navigator.current());
		use();
		counts = bytes("itemCounts");
		Arrays.fill(counts, (byte) 5);
		GameHarness.press(GameHarness.POUND); // the medkit
		// Each row gives the start health, the health after, and the medkits left from 5: a use
		// adds up to 30, capped at 100, and at full health none is spent.
		int[][] heal = { { 50, 80, 4 }, { 90, 100, 3 }, { 99, 100, 2 }, { 100, 100, 2 } };
		for (int[] h : heal) {
			GameScreen.health = (byte) h[0];
			use();
			assertEquals("medkit from " + h[0], h[1], GameScreen.health);
			assertEquals(h[2], counts[0]);
		}
		// Pound steps on from the medkit to item 1, spent on a type 12 object in slot 0; item 2
		// then gives type 14 in slot 1.
		spawns(1, 0, 12);
		spawns(2, 1, 14);
		GameHarness.press(GameHarness.POUND);
		GameHarness.press(GameHarness.POUND);
		// Three more steps reach item 5.
		GameHarness.press(GameHarness.POUND);
		GameHarness.press(GameHarness.FIRE); // auto attack on
		use(); // item 5
		assertEquals(4, counts[5]);
		assertFalse("item 5 ends auto attack", (Boolean) get("autoAttack"));
		// 250 frames of 40 ms make its 10 s, so it is still running after 249.
		GameHarness.frames(249);
		assertEquals(5, GameHarness.num("activeItemType"));
		GameHarness.frames(1);
		assertEquals("after 10 s", 99, GameHarness.num("activeItemType"));
		spawns(6, 2, 13);
	}

	@Test
	public void fireSpreadsOneRingPer400MsPastNoWallBurnsOutAndCyclingFieldsComeBack() {
		play(0, 92);
		byte[] states = bytes("fieldStates");
		int[] timers = (int[]) get("fieldTimers");
		int f0 = field(17, 3), f1 = field(17, 4), f2 = field(17, 5), cycling = field(18, 11);
		GameHarness.press(GameHarness.FIRE); // auto attack marks the nearest field, F0 below
		GameHarness.press(GameHarness.FIRE); // and the fire key lights it
		assertEquals("the marked field is lit", 2, states[f0]);
		assertEquals(4, states[f1]);
		// Fields one ring out wait 400 ms and two rings out 800 ms, less the 40 ms frame already
		// run.
		assertEquals("one ring out waits 400 ms", 400 - 40, timers[f1]);
		assertEquals(800 - 40, timers[f2]);
		// Each field has eight neighbour flags, and the two zeros are the wall and the blocking
		// tile.
		assertArrayEquals("not the wall left nor the blocking tile right", new byte[] { 1, 1, 1, 0, 0, 1, 1, 1 }, ((byte[][]) get("fieldNeighbors"))[f0]);
		assertEquals(54, bytes("tileGrid")[3 * 20 + 17]);
		// The tile reads 54 while burning and 63 once burnt, 11 frames later.
		assertEquals(11, framesWhile(states, f0, 2));
		assertEquals("the burnt tile", 63, bytes("tileGrid")[3 * 20 + 17]);
		assertEquals(1, states[f0]);
		byte[] neighbors = ((byte[][]) get("fieldNeighbors"))[f0];
		// State 1 lasts 135 frames in all: these 100 and the 35 counted next.
		GameHarness.frames(100);
		assertArrayEquals("all burn on until its last 8 ticks", new byte[] { 1, 1, 1, 0, 0, 1, 1, 1 }, neighbors);
		assertEquals(35, framesWhile(states, f0, 1));
		assertEquals(3, states[f0]);
		assertTrue("then some die down", Arrays.toString(neighbors).contains("3"));
		GameHarness.call("igniteField", (byte) 19, (byte) 3, 0);
		assertArrayEquals("a field on the right edge marks the cells on the map alone", new byte[] { 1, 1, 0, 0, 0, 1, 1, 0 },
				((byte[][]) get("fieldNeighbors"))[field(19, 3)]);
		// Waits out state 4, so the ignite below finds the field in state 0.
		framesWhile(states, cycling, 4);
		// Fire does not take on a kind 2 field: it stays active for its 45 ticks.
		GameHarness.call("igniteField", (byte) 18, (byte) 11, 0);
		// 135 frames at 40 ms make 45 ticks of 120 ms.
		assertEquals(135, framesWhile(states, cycling, 0));
		assertEquals(4, states[cycling]);
		assertTrue("then sleeps 5 to 10 s", timers[cycling] >= -10000 && timers[cycling] <= -5000);
	}

	@Test
	public void objectsFireOnTheirNthTriggerRunTheirListsUntilTheirChargesRunOut() {
		// Objects 0 (type 0), 4 and 5 (pickups) and 6 (spawner) lie on the player's cell: the first
		// active one fires each frame.
		play(0, 93);
		byte[] state = bytes("unitState"), charges = bytes("objectCharges"), grid = bytes("tileGrid");
		boolean[] active = (boolean[]) get("objectActive"), enabled = (boolean[]) get("objectEnabled");
		GameHarness.frames(1);
		assertEquals("a timer of 2 waits for the second trigger", 0, state[0]);
		// Row 11, column 3 of the 20-wide grid, where the door is still shut.
		assertEquals(7, grid[11 * 20 + 3]);
		GameHarness.frames(1);
		assertEquals("wake list", 1, state[0]);
		assertEquals("idle list", 0, state[1]);
		assertTrue("enable list", enabled[1]);
		assertFalse("disable list", enabled[2]);
		assertEquals("the activate list opens the door", 87, grid[11 * 20 + 3]);
		assertEquals(88, grid[11 * 20 + 4]);
		GameHarness.frames(1);
		assertEquals("and shuts it", 7, grid[11 * 20 + 3]);
		assertEquals(15, grid[11 * 20 + 4]);
		assertFalse("2 charges are spent", active[0]);
		GameHarness.frames(1);
		// With ammo at 100 the pickup is not spent and keeps its one charge.
		assertTrue("full ammo refunds the charge", active[4] && charges[4] == 1 && GameScreen.ammo == 100);
		GameScreen.ammo = 50;
		GameHarness.frames(1);
		// From 50 the pickup adds 15 to 25 and is then used up.
		assertTrue(GameScreen.ammo >= 65 && GameScreen.ammo <= 75 && !active[4]);
		GameHarness.frames(1);
		assertEquals("the medkit pickup", 1, bytes("itemCounts")[0]);
		byte[] spawner = ((byte[][]) get("objectData"))[6];
		GameHarness.press(GameHarness.FIRE); // auto attack shoots what it spawns on the player's cell
		// Unit 2 is the spawned one: this waits out states 0, 5 and 1 while auto attack fires on
		// it.
		framesWhile(state, 2, 0);
		assertEquals("its spawn counts as one of its live units", 1, spawner[1]);
		framesWhile(state, 2, 5);
		framesWhile(state, 2, 1);
		assertEquals("shot dead", 3, state[2]);
		assertEquals(0, spawner[1]);
	}

	@Test
	public void deathPosesFor1500MsThenFadesToTheGameOverPage() {
		play(0, 95);
		GameScreen.health = 1;
		// Standing on the hazard at (0,11) burns.
		for (int i = 0; i < 30 && !dying(); i++)
			GameHarness.frames(1);
		assertTrue("the burn kills", dying());
		assertTrue(Game.progress.levelActive);
		// The pose lasts 38 more frames, 1520 ms, which is the first frame past 1500 ms.
		GameHarness.frames(37);
		assertTrue(dying());
		GameHarness.frames(1);
		assertFalse(dying());
		assertFalse("the burn is reset", (Boolean) get("burning"));
		// Then the fade begins: screenState 5 with page 1 to follow, and the level is no longer
		// marked as played.
		assertEquals(5, GameScreen.screenState);
		assertEquals(1, GameScreen.nextScreenId);
		assertFalse(Game.progress.levelActive);
		// 58 frames later the page screen shows page 1.
		GameHarness.frames(58);
		assertSame(Game.pageScreen, Navigator.current());
		assertEquals(1, PageScreen.screenId);
	}

	@Test
	public void finishingALevelSavesTheLayoutAndUnlocksOnlyFromTheHighestLevel() {
		play(0, 96);
		// Restored afterwards, so later tests start from the new-game save.
		byte[] saved = Game.saveData.clone();
		try {
			Game.unlockedLevel = 0;
			// 0 level, 1 unlocked level, 2 health, 3 ammo (both refilled), 4 to 11 items owned, 12 to
			// 19 item counts, 20 to 23 weapons: a value of its own in every byte.
			byte[] want = new byte[24];
			// Finishing level 0 saves both the next level and the unlocked level as 1.
			want[0] = want[1] = 1;
			want[2] = want[3] = 100;
			for (int i = 4; i < 24; i++)
				want[i] = (byte) (i + 6);
			System.arraycopy(want, 4, bytes("itemOwned"), 0, 8);
			System.arraycopy(want, 12, bytes("itemCounts"), 0, 8);
			System.arraycopy(want, 20, bytes("weaponUnlocked"), 0, 4);
			// The save does not keep 7: it refills health to 100.
			GameScreen.health = 7;
			finish(7, 1);
			assertArrayEquals(want, Game.saveData);
			play(0, 96);
			assertArrayEquals("read back", Arrays.copyOfRange(want, 12, 20), bytes("itemCounts"));
			assertArrayEquals(Arrays.copyOfRange(want, 20, 24), bytes("weaponUnlocked"));
			// Still 1 after finishing level 0 a second time.
			finish(7, 1); // level 0 again: nothing more unlocked
			play(1, 96); // the last level
			// The last level ends on page 5 and unlocks 2.
			finish(5, 2);
			assertEquals(3, Menu.mode);
		} finally {
			Game.saveData = saved;
			Game.unlockedLevel = 0;
		}
	}

	@Test
	public void walkOrdersBonusExitsStartPointsAndTheCountdown() {
		play(0, 97);
		GameHarness.frames(1);
		// The last cell of unit 0's path lies on the walk order's target row, 9.
		assertEquals("the walk order routes unit 0", 9, path("unitPathY")[bytes("unitPathLength")[0] - 1]);
		for (int i = 0; i < 300 && bytes("unitY")[0] != 9; i++)
			GameHarness.frames(1);
		assertEquals("and it walks there", 15, bytes("unitX")[0]);
		// Right is held while the frames run the exit, here the bonus one: page 7 shows and
		// nothing is unlocked.
		Navigator.display.keyPressed(GameHarness.RIGHT);
		finish(7, 0);
		Navigator.display.keyReleased(GameHarness.RIGHT);
		assertEquals("a bonus exit unlocks nothing", 1, Game.progress.lastLevel);
		play(1, 97);
		GameScreen.bonusLevelActive = false;
		// Entering level 1 after level 0 puts the player on level 0's start point, (12,11).
		assertEquals("from level 0 it starts on the start point for level 0", 12, GameHarness.num("playerX"));
		assertEquals(11, GameHarness.num("playerY"));
		GameHarness.call("spawnObject", (byte) 16, (byte) 5, (byte) 9, (byte) 0);
		// From 998 s, 24 frames (960 ms) leave the player alive and 26 frames (1040 ms) do not.
		GameHarness.set("secondsElapsed", 998);
		GameHarness.frames(24);
		assertFalse(dying());
		GameHarness.frames(2);
		assertTrue("the countdown ran out", dying());
	}

	// Plays the stage on level 0 or 1 of two levels of map 90, as the level selection's confirm
	// does, with the random numbers seeded and nothing left of an earlier test's player.
	private static void play(int level, int stage) {
		// A fresh seed for every test, so results do not depend on which tests ran before.
		GameHarness.set("random", new Random(1));
		Game.mapIds = new short[] { 90, 90 };
		Game.stageIds = new short[] { (short) stage, (short) stage };
		Game.progress.slot = (byte) level;
		Navigator.show(18, Navigator.active);
		GameHarness.call("resetPlayerState");
		GameScreen.messageCount = 0;
	}

	// Finds unit 0's route from (x, y) to (gx, gy) and checks it: king steps over open cells that
	// never cut a blocked corner. Returns its length, negative when it does not end at the goal.
	private static int route(int x, int y, int gx, int gy) {
		bytes("unitX")[0] = (byte) x;
		bytes("unitY")[0] = (byte) y;
		// computePath runs first, and buildPath then fills unit 0's path arrays that the checks
		// read.
		GameScreen.computePath(0, (byte) gx, (byte) gy);
		GameHarness.call("buildPath", 0, (byte) gx, (byte) gy);
		byte[] px = path("unitPathX"), py = path("unitPathY");
		int n = bytes("unitPathLength")[0];
		assertTrue(px[0] == x && py[0] == y);
		for (int k = 1; k < n; k++) {
			int dx = px[k] - px[k - 1], dy = py[k] - py[k - 1];
			// Each step is a king step onto an open cell whose two side cells are also open, so no
			// blocked corner is cut.
			assertTrue("step " + k, Math.abs(dx) <= 1 && Math.abs(dy) <= 1 && dx * dx + dy * dy > 0 && !blocked(px[k], py[k]) && !blocked(px[k], py[k - 1])
					&& !blocked(px[k - 1], py[k]));
		}
		// The length is positive when the path ends on the goal and negative otherwise.
		return px[n - 1] == gx && py[n - 1] == gy ? n : -n;
	}

	private static byte[] path(String name) {
		return ((byte[][]) get(name))[0];
	}

	private static boolean blocked(int x, int y) {
		return (Boolean) GameHarness.call("isBlocked", x, y, false);
	}

	// What a viewer at (5,5) facing f makes of the cell (5 + dx, 5 + dy).
	private static int see(int dx, int dy, int f, boolean skipFacing) {
		return ((Number) GameHarness.call("computeVisibility", (byte) 5, (byte) 5, (byte) (5 + dx), (byte) (5 + dy), (byte) f, skipFacing)).intValue();
	}

	private static int distance(int ax, int ay, int bx, int by) {
		return ((Number) GameHarness.call("pathDistance", (byte) ax, (byte) ay, (byte) bx, (byte) by)).intValue();
	}

	/**
	 * Returns -1 when no field lies on (x, y).
	 */
	private static int field(int x, int y) {
		byte[] fx = bytes("fieldX"), fy = bytes("fieldY");
		for (int i = 0; i < fx.length; i++)
			if (fx[i] == x && fy[i] == y)
				return i;
		return -1;
	}

	// Runs frames while values[i] is v, up to 400; returns how many.
	private static int framesWhile(byte[] values, int i, int v) {
		int n = 0;
		// The 400-frame cap turns a value that never changes into a failed count instead of a hung
		// test.
		for (; n < 400 && values[i] == v; n++)
			GameHarness.frames(1);
		return n;
	}

	// Uses the chosen item with the 0 key.
	private static void use() {
		GameHarness.press(GameHarness.digit(0));
	}

	// The next item is spent on an object of that type in the slot.
	private static void spawns(int item, int slot, int type) {
		// Pound selects the next item.
		GameHarness.press(GameHarness.POUND);
		use();
		assertEquals(4, bytes("itemCounts")[item]);
		assertEquals(type, bytes("objectType")[slot]);
		assertTrue(((boolean[]) get("objectActive"))[slot]);
	}

	// Waits for the exit to show its page, then checks the page and the unlocked level.
	private static void finish(int page, int unlocked) {
		// Up to 60 frames for the game screen to give way to a page.
		for (int i = 0; i < 60 && Navigator.current() == Game.gameScreen; i++)
			GameHarness.frames(1);
		assertEquals(page, PageScreen.screenId);
		assertEquals(unlocked, Game.unlockedLevel);
	}

	private static boolean dying() {
		return (Boolean) get("dying");
	}

	private static byte[] bytes(String name) {
		return (byte[]) get(name);
	}

	private static Object get(String name) {
		return GameHarness.get(name);
	}
}
