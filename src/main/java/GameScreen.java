/*
 * Runs one level of a top-down tile game: it loads a map and a stage from assets into parallel
 * static arrays for tiles, units, objects and burnable fields, advances them on every tick, and
 * paints the map, sprites and HUD. tick clamps the elapsed time, then calls, in order, message
 * popping, the countdown, the player update, enemy movement, sight checks, the player's
 * auto-attack, enemy attacks, objects, fields and particle effects. Positions are kept both as
 * 20-pixel tile cells and as 16.16 fixed-point pixel centres. Nearly all state is static and
 * shared, so loadMap, loadStage, startLevel and initView must all run before tick or paint.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class GameScreen extends Panel {
	/**
	 * The HUD strip is as tall as frame 296, and the play area (screenWidth2 by screenHeight2) is
	 * the screen minus that strip.
	 */
	public static final int hudHeight = Assets.frameInfo[296][3];
	public static final int screenWidth2 = screenWidth;
	public static final int screenHeight2 = screenHeight - hudHeight;
	public static final int halfScreenWidth = screenWidth2 >> 1;
	public static final int halfScreenHeight = screenHeight2 >> 1;
	/**
	 * The right HUD frame is drawn at hudRightX, and both bars span from hudBarLeft to this x.
	 */
	private static final int hudRightX = 0 + screenWidth2 - Assets.frameInfo[297][2];
	private static final int hudBarLeft = Assets.frameInfo[296][2] + 0;
	private static final int hudSegmentWidth = Assets.frameInfo[299][2];
	private static final int hudTopY = GameScreen.screenHeight2 + Assets.frameInfo[318][3] + 0;
	private static final int hudBottomY = GameScreen.hudTopY + Assets.frameInfo[299][3] + 1;
	/**
	 * Segment frames tile across the bar, with one extra to cover a partial segment. Example: a
	 * 100-pixel bar with 30-pixel segments gives 1 + 3 = 4.
	 */
	private static final int hudSegmentCount = 1 + (GameScreen.hudRightX - GameScreen.hudBarLeft) / GameScreen.hudSegmentWidth;
	/**
	 * The four weapon tables are indexed by selectedWeapon 0..3: cooldown in ms, maximum damage
	 * (the minimum is half of it), base accuracy in percent, and ammo spent per shot.
	 */
	private static final int[] weaponCooldowns = new int[] { 500, 500, 250, 800 };
	private static final byte[] weaponDamageRanges = new byte[] { 3, 12, 4, 15 };
	private static final byte[] weaponAccuracies = new byte[] { 100, 100, 120, 100 };
	private static final byte[] weaponAmmoCosts = new byte[] { 0, 2, 1, 20 };
	/**
	 * Durations in ms, indexed by item type. An entry of 0 means the item is not timed.
	 */
	private static final int[] itemDurations = new int[] { 0, 0, 0, 5000, 6000, 10000, 0, 10000 };
	/**
	 * The sight tables are 9x9 grids stored row by row, where 1 marks a visible offset.
	 * computeVisibility rotates the offset to the viewer's facing and centres it at (4,3) in this
	 * table or (6,2) in the diagonal one.
	 */
	private static final byte[] straightSightTable = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 0, 0, 0, 0, 1, 1, 1, 1, 1, 0, 0, 0,
			0, 1, 1, 1, 1, 1, 0, 0, 0, 0, 1, 1, 1, 1, 1, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 0, 0, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	private static final byte[] diagonalSightTable = new byte[] { 0, 0, 0, 0, 0, 1, 1, 1, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 0, 0, 1, 1, 1, 1, 1, 1, 1, 0, 0, 1, 1, 1, 1, 1, 1, 1, 0, 0,
			1, 1, 1, 1, 1, 1, 0, 0, 0, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	/**
	 * Each stat row has six bytes: [0] behaviour class switched on by updateEnemies and
	 * updateAttacks, [1] speed (doubled in moveUnit), [2] health, [3] accuracy (doubled in
	 * hitChance), [4] damage per hit, and [5] attack cooldown in 100 ms units.
	 */
	private static final byte[] bossUnitStats = new byte[] { 3, 69, 4, 30, 3, 5 };
	private static final byte[] infantryUnitStats = new byte[] { 0, 32, 25, 100, 4, 5 };
	private static final byte[] rangedUnitStats = new byte[] { 0, 30, 15, 90, 4, 10 };
	private static final byte[] spawnerUnitStats = new byte[] { 4, 20, 50, 0, 0, 10 };
	private static final byte[] meleeUnitStats = new byte[] { 3, 80, 12, 50, 6, 5 };
	private static final byte[] hiveUnitStats = new byte[] { 1, 0, 1, 0, 0, 10 };
	// indexed by unit kind
	private static final byte[][] unitStats = new byte[][] { infantryUnitStats, rangedUnitStats, spawnerUnitStats, meleeUnitStats, bossUnitStats, hiveUnitStats };
	/**
	 * Flinch time in ms per unit kind. updateAutoAttack applies it only to kinds 0, 1 and 3.
	 */
	private static final int[] flinchDurations = new int[] { 500, 500, 0, 250, 0, 0 };
	/**
	 * Set by pause and goToNextScreen. While it is set, tick and paint do nothing.
	 */
	private static boolean screenClosing;
	/**
	 * Movement bit mask: 1 up, 2 down, 4 left, 8 right. keyPressed sets bits and keyReleased
	 * clears them.
	 */
	public static int moveFlags = 0;
	public static Panel currentScreen;
	public static boolean screenActive;
	public static byte levelIndex = -1;
	/**
	 * A value of -1 means no change is pending. 99 saves and advances through saveState, 1 is the
	 * death fade drawn as top and bottom bars, and any other id is passed on as
	 * Game.pendingScreen.
	 */
	public static byte nextScreenId = -1;
	public static boolean levelCompleted;
	public static byte previousLevel;
	public static boolean bonusLevelActive;
	/**
	 * Maps a tile code to a type 0..5. isBlocked stops walking on types 1, 4 and 5, lines of sight
	 * and projectiles stop at type 1, and checkHazard reacts to types 2 and 3.
	 */
	private static byte[] tileTypes;
	private static TileMap mapView;
	private static byte[] tileGrid;
	private static byte[] overlayGrid;
	private static boolean hasOverlay;
	private static byte mapWidth;
	private static byte mapHeight;
	/**
	 * Pixel size of one map cell on the minimap, set in initLevel.
	 */
	private static int tileSize;
	public static boolean timeLimitActive = false;
	/**
	 * Milliseconds counted within the current second of the countdown.
	 */
	private static int frameAccumulator;
	private static int secondsElapsed;
	private static boolean shieldActive = false;
	private static boolean bonusAwarded = false;
	/**
	 * Player position is kept three ways: centre pixels (int), the same centre in 16.16 fixed
	 * point, and the tile cell.
	 */
	private static int playerCenterX;
	private static int playerCenterY;
	private static int playerPixelX;
	private static int playerPixelY;
	private static byte playerX;
	private static byte playerY;
	/**
	 * Directions run clockwise from 0 (up): 2 right, 4 down, 6 left, with odd values for
	 * diagonals. The player only ever gets the four even values.
	 */
	private static byte playerFacing;
	public static byte health;
	public static byte ammo;
	private static byte selectedItem;
	/**
	 * A value of 99 means no timed item is running. Items 3, 4, 5 and 7 set it while their
	 * itemTimer runs.
	 */
	private static byte activeItemType;
	public static byte[] itemOwned;
	public static byte[] itemCounts;
	private static boolean autoAttack;
	public static byte[] weaponUnlocked;
	public static byte selectedWeapon;
	/**
	 * A value of 99 means no target. updateAutoAttack clears both fields every tick and fills them
	 * only while autoAttack is on.
	 */
	private static byte targetUnit;
	private static byte targetField;
	/**
	 * Object indices that blink on the minimap. A value of -1 marks an empty slot.
	 */
	private static byte[] flashingObjects;
	private static boolean flashing;
	private static int flashTimer;
	private static byte flashTick;
	private static int weaponCooldown;
	private static boolean moving;
	private static boolean burning;
	private static int alertTimer;
	/**
	 * Cycles 0..3 every 130 ms. It drives the player's walk frame, weapon flashes and the minimap
	 * pulse.
	 */
	private static byte rotationFrame;
	private static int cycleTimer;
	private static int burnTimer;
	private static byte burnFrame;
	/**
	 * Counts down while the player is off hazard tiles and is reloaded to 400 or 500 ms by hazard
	 * drain and enemy hits.
	 */
	private static int shotDelay;
	private static int itemTimer;
	private static boolean itemTimerExpired;
	/**
	 * The stage's own units plus 20 spare slots for spawned units. Being a byte, the stage count
	 * must stay below 108.
	 */
	private static byte unitCount;
	/**
	 * The last known player cell that chasing units path toward.
	 */
	private static byte lastTargetX;
	private static byte lastTargetY;
	/**
	 * Output of resolveUnitPosition, which returns its result through these fields.
	 */
	private static int resultX;
	private static int resultY;
	private static int[] unitCenterX;
	private static int[] unitCenterY;
	private static int[] unitPixelX;
	private static int[] unitPixelY;
	private static byte[] unitX;
	private static byte[] unitY;
	private static byte[][] unitStatsCopy;
	private static byte[] unitKind;
	/**
	 * Unit state: 1 is active and updated; 5 counts down unitTimer and then becomes 1; 4 and 6 are
	 * pickups collected by walking near them; 2 and 3 are set on death.
	 */
	private static byte[] unitState;
	private static byte[] unitLinkedObject;
	/**
	 * Unit mode 0 wanders inside its box and mode 1 chases lastTargetX/Y. unitSubState (0
	 * following a path, 1 idle) applies to wandering, and unitPhase (1 re-plan, 0 follow) applies
	 * to chasing.
	 */
	private static byte[] unitMode;
	private static byte[] unitSubState;
	private static byte[] unitPhase;
	private static boolean[] unitAttacking;
	private static byte[] unitFacing;
	private static byte[] unitSpawnCount;
	private static byte[] unitSpawner;
	private static boolean[] unitFromObject;
	private static int[] unitTimer;
	private static int[] unitCooldown;
	private static int[] unitAlertTimer;
	private static boolean[] unitMoving;
	private static boolean[] unitDamaged;
	/**
	 * A value of 99 means none. Item 3 sets it to 3 on nearby units, which halves their speed and
	 * damage.
	 */
	private static byte[] unitAlertLevel;
	private static boolean[] unitIdle;
	private static boolean[] unitFlinching;
	private static byte[] unitSight;
	/**
	 * Up to 16 waypoints per unit, filled by buildPath and walked by unitPathIndex.
	 */
	private static byte[][] unitPathX;
	private static byte[][] unitPathY;
	private static int[] unitPathIndex;
	private static byte[] unitPathLength;
	/**
	 * Wander box: random wander goals fall in min .. min + range on each axis.
	 */
	private static byte[] unitMinX;
	private static byte[] unitMinY;
	private static byte[] unitRangeX;
	private static byte[] unitRangeY;
	private static int[] unitAnimTimer;
	private static byte[] unitFrame;
	private static int[] unitDamageTimer;
	private static byte[] unitDamageFrame;
	/**
	 * Weighted line distance from pathDistance. A value of -1 means the player is out of range or
	 * behind a wall.
	 */
	private static byte[] unitDistance;
	private static int sightRange;
	public static int fadeSize = 0;
	private static int fadeTimer = 0;
	/**
	 * Screen state: 0 playing, 5 fading out, 4 fade finished (tick then calls goToNextScreen), 1
	 * handed off to another screen.
	 */
	public static byte screenState;
	public static boolean hudDirty;
	/**
	 * FIFO queue of message ids shown one per tick by popMessage. speakers is a parallel queue of
	 * speaker frame ids.
	 */
	public static int[] messages = new int[12];
	public static int messageCount;
	public static int[] speakers;
	public static int speakerCount;
	public static int[] speakerIds;
	public static boolean messagePending;
	private static Random random;
	/**
	 * [0] and [1] hold the camera's centre in world pixels; [2] and [3] hold the previous centre
	 * for scrolling.
	 */
	private static int[] cameraPos = new int[] { 0, 0, 0, 0 };
	private static boolean fireRequested;
	private static boolean nextWeaponRequested;
	private static boolean nextItemRequested;
	private static boolean itemLock;
	private static boolean inputLocked;
	public static boolean useItemRequested;
	private static byte targetTileX;
	private static byte targetTileY;
	private static boolean unitsFrozen;
	private static boolean needsSightCheck;
	private static byte[] keyComboA;
	private static byte keyComboAIndex;
	private static byte[] keyComboB;
	private static byte keyComboBIndex;
	private static byte[] keyComboC;
	private static byte keyComboCIndex;
	/**
	 * The map's field count plus one spare slot at the end, which addFieldMarker reuses.
	 */
	private static byte fieldCount;
	private static byte[] fieldX;
	private static byte[] fieldY;
	/**
	 * Eight neighbour slots per field: 1 lets fire spread and draw there, and 3 is set late in a
	 * burn to stop that slot.
	 */
	private static byte[][] fieldNeighbors;
	private static byte[] fieldKinds;
	/**
	 * For kinds other than 2 and 5: 0 idle, 4 delayed ignition, 2 igniting, 1 burning, 3 burnt
	 * out. For kinds 2 and 5: 0 active and 4 resting on a negative timer.
	 */
	private static byte[] fieldStates;
	private static int[] fieldTimers;
	private static byte[] fieldCounters;
	private static final short[] burntTiles = new short[] { 63, 84, -1, -1, 85 };
	/**
	 * A* buffers with one entry per map cell. pathState is 0 unseen, 2 open, 1 closed, and
	 * pathHeap is a 1-based binary heap of cell indices.
	 */
	private static short[] pathCost;
	private static byte[] pathHeuristic;
	private static short[] pathParent;
	private static short[] pathHeap;
	private static byte[] pathState;
	private static short pathEnd;
	private static int pathExpanded;
	private static int pathHeapSize;
	/**
	 * Decor runs parsed by loadMap and drawn by drawDecor above the map.
	 */
	private static int decorCount;
	private static byte[] decorX;
	private static byte[] decorY;
	private static byte[] decorEndX;
	private static byte[] decorEndY;
	private static short[] decorTile;
	private static ParticleSystem explosionPool;
	private static ParticleSystem shotPool;
	private static ParticleSystem blastPool;
	private static ParticleSystem trailPool;
	private static ParticleSystem debrisPool;
	private static int explosionTimer;
	/**
	 * Cycles through the 20 spare unit slots, so a new spawn overwrites the oldest spawned unit.
	 */
	private static short nextUnitSlot;
	private static short nextObjectSlot;
	private boolean exitRequested = false;
	/**
	 * HUD icon frame for each selectedItem.
	 */
	private static final short[] itemIcons = new short[] { 304, 325, 323, 303, 307, 306, 324, 305 };
	private static boolean dying;
	private static int respawnTimer;
	private static byte specialSpawnCount;
	private static boolean specialSpawned;
	private static int objectSlots;
	private static byte[] objectVariants;
	private static boolean[] objectActive;
	private static boolean[] objectEnabled;
	private static boolean[] objectToggled;
	private static byte[] objectType;
	private static byte[] objectCharges;
	private static byte[] objectTriggers;
	private static byte[] objectX;
	private static byte[] objectY;
	private static int[] objectPixelX;
	private static int[] objectPixelY;
	private static byte[] objectWidth;
	private static byte[] objectHeight;
	/**
	 * For types 0 and 6, six counts: messages, units to wake, units to idle, objects to enable,
	 * objects to disable, objects to activate.
	 */
	private static byte[][] objectDataCounts;
	private static byte[][] objectData;
	private static int[] objectTicks;
	private static int animationTick;
	private static byte animationFrame;
	/**
	 * Tile pairs with the off tile at an even index and the on tile at the next odd index.
	 * activateObject type 4 moves one step within a pair.
	 */
	private static final short[] toggleTileIds = new short[] { 7, 87, 15, 88, 61, 91, 23, 92, 24, 90, 56, 89 };
	/**
	 * A ring of 20 animated effect slots. An effectX of -1 marks a free slot.
	 */
	private static int[] effectX = new int[20];
	private static int[] effectY = new int[20];
	private static byte[] effectType = new byte[20];
	private static short[] effectDuration = new short[20];
	private static short[] effectDelay = new short[20];
	private static short[] effectElapsed = new short[20];
	private static byte[] effectLoops = new byte[20];
	private static short effectWriteIndex;

	public GameScreen() {
		speakers = new int[12];
		// Speaker frame ids looked up by queueSpeaker. Slot 6 is the alternate voice in two-voice
		// message runs.
		speakerIds = new int[] { 295, 292, 291, 294, 289, 290, 293 };
		if (halfScreenWidth < halfScreenHeight) {
			// sightRange is 70% of the smaller half-dimension, in 20-pixel tiles, and never
			// below 2. Example: 100 pixels gives 3.
			sightRange = (halfScreenWidth << 16) * 70 / 100 / 20 >> 16;
		} else {
			sightRange = (halfScreenHeight << 16) * 70 / 100 / 20 >> 16;
		}
		if (sightRange < 2)
			sightRange = 2;
		random = new Random(System.currentTimeMillis());
	}

	/**
	 * Drops the tile map and particle pools so the garbage collector can reclaim them. initView
	 * must rebuild them before the next paint.
	 */
	public static final void releaseSprites() {
		mapView = null;
		shotPool = null;
		explosionPool = null;
		blastPool = null;
		trailPool = null;
		debrisPool = null;
		System.gc();
	}

	/**
	 * Reads asset 55 as six groups, each a count followed by that many tile codes, where the group
	 * index becomes the tile type. It then reads the map resource: width, height, field count, one
	 * byte per cell (-1 empty), an overlay flag with an optional overlay grid, and decor records.
	 */
	public static final void loadMap(int mapIndex) {
		int dataPos = 0;
		Assets.load(55);
		byte[] typeTable = Assets.get(55);
		tileTypes = new byte[128];
		for (byte typeId = 0; typeId < 6; typeId++) {
			int typeCount = toUnsigned(typeTable[dataPos++]);
			for (int k = 0; k < typeCount; k++) {
				int tileCode = toUnsigned(typeTable[dataPos++]);
				tileTypes[tileCode] = typeId;
			}
		}
		Assets.unload(55);
		System.gc();
		int mapPos = 0;
		short mapResource = Game.mapIds[mapIndex];
		Assets.load(mapResource);
		byte[] mapData = Assets.get(mapResource);
		mapPos++;
		mapWidth = mapData[0];
		mapPos++;
		mapHeight = mapData[1];
		tileGrid = new byte[mapWidth * mapHeight];
		mapPos++;
		fieldCount = mapData[2];
		// One extra field slot is reserved at the end for addFieldMarker, so the stored count
		// excludes it.
		fieldCount++;
		fieldCounters = new byte[fieldCount];
		fieldTimers = new int[fieldCount];
		fieldStates = new byte[fieldCount];
		fieldNeighbors = new byte[fieldCount][8];
		fieldKinds = new byte[fieldCount];
		fieldX = new byte[fieldCount];
		fieldY = new byte[fieldCount];
		for (int i = 0; i < tileGrid.length; i++)
			tileGrid[i] = -1;
		int fieldIndex = 0;
		for (int cell = 0; cell < tileGrid.length; cell++) {
			byte tile = mapData[mapPos++];
			// Each type-4 tile becomes the next field, in row-major order. Codes 54, 83 and 86
			// give kinds 0, 1 and 4; 46 and 53 give kinds 2 and 5, which start resting for 1 to 10
			// s; any other code keeps kind 0.
			if (fieldCount > 0 && tile != -1 && tileTypes[tile] == 4) {
				fieldTimers[fieldIndex] = 0;
				fieldStates[fieldIndex] = 0;
				if (tile == 54) {
					fieldKinds[fieldIndex] = 0;
				} else if (tile == 83) {
					fieldKinds[fieldIndex] = 1;
				} else if (tile == 86) {
					fieldKinds[fieldIndex] = 4;
				} else if (tile == 53 || tile == 46) {
					if (tile == 46)
						fieldKinds[fieldIndex] = 2;
					else
						fieldKinds[fieldIndex] = 5;
					fieldTimers[fieldIndex] = -randomRange(1000, 10000);
					fieldStates[fieldIndex] = 4;
				}
				fieldX[fieldIndex] = (byte) (cell % mapWidth);
				fieldY[fieldIndex] = (byte) (cell / mapWidth);
				fieldCounters[fieldIndex] = 0;
				fieldIndex++;
			}
			if (tile != -1)
				tileGrid[cell] = tile;
		}
		// This runs after the scan, so tiles 46 parsed as fields are treated as type 3 from then
		// on: walkable, and hazardous while their field is active.
		tileTypes[46] = 3;
		hasOverlay = mapData[mapPos++] == 1;
		if (hasOverlay) {
			overlayGrid = new byte[mapWidth * mapHeight];
			for (int cell = 0; cell < overlayGrid.length; cell++) {
				overlayGrid[cell] = -1;
				byte overlayTile;
				if ((overlayTile = mapData[mapPos++]) != -1)
					overlayGrid[cell] = overlayTile;
			}
		}
		// Each decor record is x, y, endX, endY, a style byte and a variant. A run is horizontal
		// when x differs from endX, and a variant with no match leaves decorTile at 0.
		decorCount = mapData[mapPos++];
		decorX = new byte[decorCount];
		decorY = new byte[decorCount];
		decorEndX = new byte[decorCount];
		decorEndY = new byte[decorCount];
		decorTile = new short[decorCount];
		for (int d = 0; d < decorCount; d++) {
			decorX[d] = mapData[mapPos++];
			decorY[d] = mapData[mapPos++];
			decorEndX[d] = mapData[mapPos++];
			decorEndY[d] = mapData[mapPos++];
			if (mapData[mapPos++] == 0) {
				switch (mapData[mapPos++]) {
				case 0:
					decorTile[d] = 103;
					break;
				case 1:
					if (decorX[d] != decorEndX[d])
						decorTile[d] = 102;
					else
						decorTile[d] = 101;
					break;
				case 2:
					if (decorX[d] != decorEndX[d])
						decorTile[d] = 108;
					break;
				case 3:
					decorTile[d] = 109;
					break;
				}
			} else {
				switch (mapData[mapPos++]) {
				case 1:
					if (decorX[d] != decorEndX[d])
						decorTile[d] = 106;
					else
						decorTile[d] = 104;
					break;
				case 2:
					if (decorX[d] != decorEndX[d])
						decorTile[d] = 110;
					break;
				}
			}
		}
		Assets.unload(mapResource);
		System.gc();
	}

	/**
	 * The stage layout is player x and y, a unit count, nine bytes per unit, an object count, then
	 * for each object eight header bytes and a payload that depends on its type. Twenty spare
	 * slots are added to both units and objects for runtime spawns.
	 */
	public static final void loadStage(int stageIndex) {
		levelIndex = (byte) stageIndex;
		int pos = 0;
		short stageResource = Game.stageIds[stageIndex];
		Assets.load(stageResource);
		byte[] stageBytes = Assets.get(stageResource);
		pos++;
		playerX = stageBytes[0];
		pos++;
		playerY = stageBytes[1];
		pos++;
		unitCount = stageBytes[2];
		unitCount += 20;
		// Spawning starts at the first spare slot and wraps inside the spare range.
		nextUnitSlot = (short) (unitCount - 20);
		unitX = new byte[unitCount];
		unitY = new byte[unitCount];
		unitCenterX = new int[unitCount];
		unitCenterY = new int[unitCount];
		unitPixelX = new int[unitCount];
		unitPixelY = new int[unitCount];
		unitFacing = new byte[unitCount];
		unitSpawnCount = new byte[unitCount];
		unitSpawner = new byte[unitCount];
		unitFromObject = new boolean[unitCount];
		unitPathIndex = new int[unitCount];
		unitStatsCopy = new byte[unitCount][6];
		unitKind = new byte[unitCount];
		unitState = new byte[unitCount];
		unitLinkedObject = new byte[unitCount];
		unitAttacking = new boolean[unitCount];
		unitMode = new byte[unitCount];
		unitSubState = new byte[unitCount];
		unitPhase = new byte[unitCount];
		unitTimer = new int[unitCount];
		unitCooldown = new int[unitCount];
		unitAlertTimer = new int[unitCount];
		unitSight = new byte[unitCount];
		unitMoving = new boolean[unitCount];
		unitFlinching = new boolean[unitCount];
		unitIdle = new boolean[unitCount];
		unitDamaged = new boolean[unitCount];
		unitAlertLevel = new byte[unitCount];
		unitPathX = new byte[unitCount][16];
		unitPathY = new byte[unitCount][16];
		unitPathLength = new byte[unitCount];
		unitDistance = new byte[unitCount];
		unitAnimTimer = new int[unitCount];
		unitFrame = new byte[unitCount];
		unitDamageTimer = new int[unitCount];
		unitDamageFrame = new byte[unitCount];
		unitMinX = new byte[unitCount];
		unitMinY = new byte[unitCount];
		unitRangeX = new byte[unitCount];
		unitRangeY = new byte[unitCount];
		for (int i = 0; i < unitCount - 20; i++) {
			unitX[i] = stageBytes[pos++];
			unitY[i] = stageBytes[pos++];
			unitKind[i] = stageBytes[pos++];
			unitState[i] = stageBytes[pos++];
			unitLinkedObject[i] = stageBytes[pos++];
			unitMinX[i] = stageBytes[pos++];
			unitMinY[i] = stageBytes[pos++];
			unitRangeX[i] = stageBytes[pos++];
			unitRangeY[i] = stageBytes[pos++];
		}
		objectSlots = stageBytes[pos++];
		// flashingObjects is sized by the stage's own object count, before the 20 spare object slots
		// are added.
		flashingObjects = new byte[objectSlots];
		objectSlots += 20;
		nextObjectSlot = (short) (objectSlots - 20);
		objectVariants = new byte[objectSlots];
		objectActive = new boolean[objectSlots];
		objectEnabled = new boolean[objectSlots];
		objectToggled = new boolean[objectSlots];
		objectType = new byte[objectSlots];
		objectCharges = new byte[objectSlots];
		objectTriggers = new byte[objectSlots];
		objectX = new byte[objectSlots];
		objectY = new byte[objectSlots];
		objectPixelX = new int[objectSlots];
		objectPixelY = new int[objectSlots];
		objectWidth = new byte[objectSlots];
		objectHeight = new byte[objectSlots];
		objectData = new byte[objectSlots][];
		objectDataCounts = new byte[objectSlots][];
		objectTicks = new int[objectSlots];
		for (int i = 0; i < objectSlots - 20; i++) {
			objectX[i] = stageBytes[pos++];
			objectY[i] = stageBytes[pos++];
			objectWidth[i] = stageBytes[pos++];
			objectHeight[i] = stageBytes[pos++];
			objectActive[i] = true;
			objectToggled[i] = false;
			objectCharges[i] = stageBytes[pos++];
			objectTriggers[i] = stageBytes[pos++];
			objectEnabled[i] = stageBytes[pos++] == 1;
			objectType[i] = stageBytes[pos++];
			byte count = 0;
			// Type 0 payload: six counts, then a speaker byte only when there are messages
			// (otherwise data[0] is -1, which queueSpeaker ignores), then the listed bytes in
			// count order.
			switch (objectType[i]) {
			case 0: {
				objectDataCounts[i] = new byte[6];
				for (int j = 0; j < objectDataCounts[i].length; j++) {
					objectDataCounts[i][j] = stageBytes[pos++];
					count += objectDataCounts[i][j];
				}
				objectData[i] = new byte[1 + count];
				byte[] data = objectData[i];
				if (objectDataCounts[i][0] > 0)
					data[0] = stageBytes[pos++];
				else
					data[0] = -1;
				byte dst = 1;
				for (int j = 0; j < objectDataCounts[i].length; j++) {
					byte copies = objectDataCounts[i][j];
					while (copies != 0) {
						data[dst] = stageBytes[pos++];
						copies--;
						dst++;
					}
				}
				objectData[i] = data;
				break;
			}
			// Type 1 keeps its unit list from index 2 and the goal cell at indices 0 and 1, though
			// the file stores the list first.
			case 1: {
				byte len = stageBytes[pos++];
				objectData[i] = new byte[2 + len];
				for (int j = 2; j < len + 2; j++)
					objectData[i][j] = stageBytes[pos++];
				objectData[i][0] = stageBytes[pos++];
				objectData[i][1] = stageBytes[pos++];
				break;
			}
			case 2:
				objectData[i] = new byte[1];
				objectData[i][0] = stageBytes[pos++];
				break;
			case 3:
				objectData[i] = new byte[1];
				objectData[i][0] = stageBytes[pos++];
				break;
			// A disabled type 4 object is activated once during loading, so its tiles start
			// toggled. mapView is null at this point, and activateObject checks for that.
			case 4:
				if (!objectEnabled[i])
					activateObject(i, -1);
				break;
			case 6: {
				// The type 6 variant is stored +7: 7 to 13 add to item counts 0 to 6, and 14 gives
				// ammo. Its first count stays 0, so it has no message section and activateObject
				// reads its lists from index 0.
				objectVariants[i] = (byte) (stageBytes[pos++] + 7);
				objectDataCounts[i] = new byte[6];
				for (int j = 1; j < objectDataCounts[i].length; j++) {
					objectDataCounts[i][j] = stageBytes[pos++];
					count += objectDataCounts[i][j];
				}
				objectData[i] = new byte[count];
				byte[] data = objectData[i];
				byte dst = 0;
				for (int j = 0; j < objectDataCounts[i].length; j++) {
					byte copies = objectDataCounts[i][j];
					while (copies != 0) {
						data[dst] = stageBytes[pos++];
						copies--;
						dst++;
					}
				}
				break;
			}
			case 7: {
				byte len = stageBytes[pos++];
				objectData[i] = new byte[len];
				for (int j = 0; j < len; j++)
					objectData[i][j] = stageBytes[pos++];
				break;
			}
			case 8: {
				byte len = stageBytes[pos++];
				objectData[i] = new byte[1 + len];
				// Type 8: the variant byte is the queue slot for its messages. Message ids go from
				// index 1; index 0 is not written.
				objectVariants[i] = stageBytes[pos++];
				for (int j = 1; j < len + 1; j++)
					objectData[i][j] = stageBytes[pos++];
				break;
			}
			// The byte names a level. When the player arrives in bonus mode from that level, they
			// start on this object instead.
			case 9:
				if (previousLevel == stageBytes[pos++] && bonusLevelActive) {
					playerX = objectX[i];
					playerY = objectY[i];
				}
				break;
			// Type 11 data: [0] kind of unit to spawn, [1] live count (raised on spawn and lowered
			// by killUnit), [2] spawn interval in seconds.
			case 11:
				objectData[i] = new byte[3];
				objectData[i][0] = stageBytes[pos++];
				objectData[i][1] = 0;
				objectData[i][2] = stageBytes[pos++];
				break;
			}
		}
		Assets.unload(stageResource);
		System.gc();
	}

	/**
	 * Fills the slot at nextUnitSlot from the kind's base stats. The unit starts in state 5 with a
	 * 600 ms timer, so debris is drawn at its cell before it becomes active. Its wander box is the
	 * 6x6 area from 3 cells up-left of its start.
	 */
	private static void spawnUnit(byte unitKindValue, byte startX, byte startY, byte distance, byte facing, boolean fromObject, int spawner) {
		unitX[nextUnitSlot] = startX;
		unitY[nextUnitSlot] = startY;
		unitCenterX[nextUnitSlot] = unitX[nextUnitSlot] * 20 + (20 >> 1);
		unitCenterY[nextUnitSlot] = unitY[nextUnitSlot] * 20 + (20 >> 1);
		unitPixelX[nextUnitSlot] = unitCenterX[nextUnitSlot] << 16;
		unitPixelY[nextUnitSlot] = unitCenterY[nextUnitSlot] << 16;
		unitKind[nextUnitSlot] = unitKindValue;
		unitDistance[nextUnitSlot] = distance;
		unitFromObject[nextUnitSlot] = fromObject;
		unitSpawner[nextUnitSlot] = (byte) spawner;
		System.arraycopy(unitStats[unitKind[nextUnitSlot]], 0, unitStatsCopy[nextUnitSlot], 0, 6);
		// Example: on difficulty 0 in levels 0 and 1, base health 25 becomes 12.
		if (Game.difficulty == 0 && levelIndex < 2)
			unitStatsCopy[nextUnitSlot][2] >>= 1;
		unitMinX[nextUnitSlot] = (byte) (startX - 3);
		unitMinY[nextUnitSlot] = (byte) (startY - 3);
		unitRangeX[nextUnitSlot] = 6;
		unitRangeY[nextUnitSlot] = 6;
		unitTimer[nextUnitSlot] = 0;
		unitFacing[nextUnitSlot] = facing;
		unitIdle[nextUnitSlot] = true;
		unitMoving[nextUnitSlot] = false;
		unitSubState[nextUnitSlot] = 0;
		unitPhase[nextUnitSlot] = 1;
		unitMode[nextUnitSlot] = 0;
		unitAlertLevel[nextUnitSlot] = 99;
		unitLinkedObject[nextUnitSlot] = -1;
		unitState[nextUnitSlot] = 5;
		unitTimer[nextUnitSlot] = 600;
		// Sets the shared chase target to the player's current cell.
		lastTargetX = playerX;
		lastTargetY = playerY;
		nextUnitSlot++;
		if (nextUnitSlot >= unitCount)
			nextUnitSlot = (short) (unitCount - 20);
	}

	/**
	 * Places a runtime object at nextObjectSlot, starting at the player's position raised by half
	 * the height of frame 160 (a shift of 15 is half of 16.16). Types 12 and 13 are then lowered
	 * back to the player's centre. data is the facing for types 13 to 15.
	 */
	private static void spawnObject(byte type, byte x, byte y, byte data) {
		objectType[nextObjectSlot] = type;
		objectX[nextObjectSlot] = x;
		objectY[nextObjectSlot] = y;
		objectPixelX[nextObjectSlot] = playerPixelX;
		objectPixelY[nextObjectSlot] = playerPixelY - (Assets.frameInfo[160][5] << 15);
		objectActive[nextObjectSlot] = true;
		objectToggled[nextObjectSlot] = false;
		objectEnabled[nextObjectSlot] = true;
		objectWidth[nextObjectSlot] = 1;
		objectHeight[nextObjectSlot] = 1;
		objectCharges[nextObjectSlot] = 1;
		switch (type) {
		case 12:
			objectPixelY[nextObjectSlot] += Assets.frameInfo[160][5] << 15;
			break;
		case 13:
			objectPixelY[nextObjectSlot] += Assets.frameInfo[160][5] << 15;
			objectData[nextObjectSlot] = new byte[3];
			objectData[nextObjectSlot][0] = data;
			objectData[nextObjectSlot][1] = 99;
			objectData[nextObjectSlot][2] = 10;
			break;
		case 14:
			objectData[nextObjectSlot] = new byte[1];
			objectData[nextObjectSlot][0] = data;
			break;
		case 15:
			objectData[nextObjectSlot] = new byte[1];
			objectData[nextObjectSlot][0] = data;
			// A charge count of -1 is never decremented by activateObject, so types 15 and 16 are
			// not switched off by use.
			objectCharges[nextObjectSlot] = -1;
			break;
		case 16:
			objectCharges[nextObjectSlot] = -1;
			timeLimitActive = true;
			Sound.stop();
			Sound.play(32, -1);
			break;
		}
		nextObjectSlot++;
		if (nextObjectSlot >= objectSlots)
			nextObjectSlot = (short) (objectSlots - 20);
	}

	/**
	 * Writes a kind 3 field into the spare last field slot, overwriting any earlier marker.
	 * burntTiles[3] is -1, so burning it leaves the map tile unchanged.
	 */
	private static void addFieldMarker(byte x, byte y) {
		fieldX[fieldCount - 1] = x;
		fieldY[fieldCount - 1] = y;
		fieldStates[fieldCount - 1] = 0;
		fieldTimers[fieldCount - 1] = 0;
		fieldCounters[fieldCount - 1] = 0;
		fieldKinds[fieldCount - 1] = 3;
	}

	/**
	 * Allocates search buffers sized to the map; the heap gets two extra entries because it is
	 * 1-based. It then resets per-level flags and loads player stats from Game.saveData (2 health,
	 * 3 ammo, 4..11 owned, 12..19 counts, 20..23 weapons), the same layout saveState writes.
	 */
	private static void initLevel() {
		int size = mapWidth * mapHeight;
		pathCost = new short[size];
		pathHeuristic = new byte[size];
		pathParent = new short[size];
		pathHeap = new short[size + 2];
		pathState = new byte[size];
		hudDirty = true;
		fireRequested = false;
		timeLimitActive = false;
		secondsElapsed = 0;
		frameAccumulator = 0;
		autoAttack = false;
		nextWeaponRequested = false;
		nextItemRequested = false;
		useItemRequested = false;
		unitsFrozen = false;
		needsSightCheck = true;
		selectedItem = 3;
		targetUnit = 99;
		targetField = 99;
		flashing = false;
		for (byte i = 0; i < flashingObjects.length; i++)
			flashingObjects[i] = -1;
		weaponCooldown = 0;
		// Divides the smaller play-area side by the larger map side in fixed point. Example: a
		// 40x30 map on a 240x200 area gives 200/40 = 5 pixels per cell.
		tileSize = mapWidth > mapHeight ? screenWidth2 > screenHeight2 ? (screenHeight2 << 16) / mapWidth >> 16 : (screenWidth2 << 16) / mapWidth >> 16
				: screenWidth2 > screenHeight2 ? (screenHeight2 << 16) / mapHeight >> 16 : (screenWidth2 << 16) / mapHeight >> 16;
		keyComboAIndex = 0;
		keyComboCIndex = 0;
		keyComboBIndex = 0;
		keyComboA = new byte[] { 12, 15, 16, 16, 13 };
		keyComboC = new byte[] { 14, 18, 16, 17 };
		keyComboB = new byte[] { 16, 16, 17, 18, 12, 15 };
		playerCenterX = playerX * 20 + (20 >> 1);
		playerCenterY = playerY * 20 + (20 >> 1);
		playerPixelX = playerCenterX << 16;
		playerPixelY = playerCenterY << 16;
		playerFacing = 4;
		moving = false;
		burning = false;
		targetUnit = 99;
		targetField = 99;
		health = Game.saveData[2];
		ammo = Game.saveData[3];
		itemOwned = new byte[8];
		itemCounts = new byte[8];
		for (int i = 0; i < 8; i++) {
			itemOwned[i] = Game.saveData[4 + i];
			itemCounts[i] = Game.saveData[12 + i];
		}
		weaponUnlocked = new byte[4];
		for (int i = 0; i < 4; i++)
			weaponUnlocked[i] = Game.saveData[20 + i];
		specialSpawnCount = 0;
		specialSpawned = false;
		// This overrides the value of 3 set above, so a level starts with item 7 selected.
		selectedItem = 7;
		currentScreen = Game.gameScreen;
		for (int i = 0; i < unitCount - 20; i++) {
			// Negative timers stagger each unit's first wander decision by up to 1.5 s.
			unitTimer[i] = -randomRange(0, 1500);
			unitCenterX[i] = unitX[i] * 20 + (20 >> 1);
			unitCenterY[i] = unitY[i] * 20 + (20 >> 1);
			unitPixelX[i] = unitCenterX[i] << 16;
			unitPixelY[i] = unitCenterY[i] << 16;
			unitFacing[i] = 4;
			unitIdle[i] = true;
			unitMoving[i] = false;
			System.arraycopy(unitStats[unitKind[i]], 0, unitStatsCopy[i], 0, 6);
			// Unlike spawnUnit, this halving applies on every difficulty.
			if (levelIndex < 2)
				unitStatsCopy[i][2] >>= 1;
			unitSpawnCount[i] = -1;
			unitSpawner[i] = -1;
			unitFromObject[i] = false;
			unitSubState[i] = 0;
			unitPhase[i] = 0;
			unitMode[i] = 0;
			unitDistance[i] = -1;
			unitAlertLevel[i] = 99;
		}
	}

	/**
	 * Marks the screen active so the next paint clears the whole screen and forces a HUD redraw.
	 */
	public final void reset() {
		moveFlags = 0;
		screenActive = true;
		currentScreen = this;
	}

	/**
	 * Shows the head of the queue through Game.showMessage, then shifts both queues down one slot.
	 * When the queue is empty and the level is done while this screen is on top, it clears
	 * messagePending so tick can request the exit.
	 */
	public static final void popMessage() {
		if (messageCount > 0) {
			messagePending = true;
			String[] message = new String[1];
			Game.showMessage(messages[0], message);
			messageCount--;
			for (int i = 0; i < messages.length - 1; i++)
				messages[i] = messages[i + 1];
			if (speakerCount > 0) {
				speakerCount--;
				for (int i = 0; i < speakers.length - 1; i++)
					speakers[i] = speakers[i + 1];
			}
		} else if (levelCompleted && Navigator.current() instanceof GameScreen)
			messagePending = false;
	}

	private static void queueSpeaker(int speakerSlot) {
		if (speakerSlot == -1)
			return;
		// A full queue drops the entry. speakerSlot indexes speakerIds, so it must be 0..6.
		if (speakerCount < speakers.length) {
			speakers[speakerCount] = speakerIds[speakerSlot];
			speakerCount++;
		}
	}

	private static boolean queueMessage(int messageId) {
		if (messageCount < messages.length) {
			// The duplicate scan covers the first eleven slots, including stale ones past
			// messageCount, so an id still lingering there is refused too.
			for (int i = 0; i < messages.length - 1; i++)
				if (messages[i] == messageId)
					return false;
			// Some ids have side effects when queued: 30 turns the shield on, and 49, 55 and 65
			// unlock and select weapons 1, 2 and 3. Id 55 also starts a fade to screen 3.
			if (messageId == 30)
				shieldActive = true;
			else if (messageId == 49) {
				weaponUnlocked[1] = 1;
				selectedWeapon = 1;
			} else if (messageId == 55) {
				weaponUnlocked[2] = 1;
				selectedWeapon = 2;
			} else if (messageId == 65) {
				weaponUnlocked[3] = 1;
				selectedWeapon = 3;
			}
			if (messageId == 55) {
				nextScreenId = 3;
				screenState = 5;
			}
			messages[messageCount] = messageId;
			messageCount++;
			return true;
		}
		return false;
	}

	private void updateEffects(int elapsed) {
		explosionPool.update(elapsed);
		shotPool.update(elapsed);
		blastPool.update(elapsed);
		trailPool.update(elapsed);
		debrisPool.update(elapsed);
	}

	/**
	 * Every step of more than 25 ms grows the fade bars by 6 pixels. Example: on a 240-pixel-wide
	 * screen, a side fade ends once the size passes 140, after 24 steps.
	 */
	private void updateFade(int elapsed) {
		fadeTimer += elapsed;
		if (fadeTimer > 25) {
			fadeTimer = 0;
			fadeSize += 6;
			if (nextScreenId == 1) {
				if (fadeSize > screenHeight + 20)
					screenState = 4;
			} else if (fadeSize > (screenWidth >> 1) + 20)
				screenState = 4;
		}
	}

	private static void updatePlayer(int elapsed) {
		if (dying) {
			respawnTimer -= elapsed;
			if (respawnTimer <= 0)
				handleDeath();
			return;
		}
		unitsFrozen = false;
		byte previousFacing = playerFacing;
		// While burning, burnFrame rises every 100 ms and every third frame costs 1 health. After
		// 54 frames the fire ends, having cost 18 health; movement key presses add 4 frames and
		// shorten it.
		if (burning) {
			burnTimer += elapsed;
			if (burnTimer > 100) {
				burnTimer = 0;
				burnFrame++;
				if (burnFrame % 3 == 0) {
					health--;
					hudDirty = true;
					if (health <= 0)
						handleDeath();
				}
				if (burnFrame >= 54) {
					burning = false;
					burnFrame = 0;
				}
			}
		}
		// cycleTimer loops within an animation period: 312 ms for item 3, 187 ms for item 4, 312
		// ms for item 5 and 10 s for item 7.
		if (activeItemType != 99) {
			cycleTimer += elapsed;
			switch (activeItemType) {
			case 3:
				if (cycleTimer > itemDurations[activeItemType] >> 4)
					cycleTimer = 0;
				break;
			case 4:
			case 5:
				if (cycleTimer > itemDurations[activeItemType] >> 5)
					cycleTimer = 0;
				break;
			case 7:
				if (cycleTimer >= itemDurations[activeItemType])
					cycleTimer = 0;
				break;
			}
		}
		if (flashing) {
			flashTimer += elapsed;
			if (flashTimer > 250) {
				flashTimer = 0;
				flashTick++;
				if (flashTick >= 16) {
					flashTick = 0;
					flashing = false;
				}
			}
		}
		if (itemTimer > 0) {
			itemTimer -= elapsed;
			if (itemTimer <= 0)
				itemTimerExpired = true;
		}
		// When an item expires, its type is cleared and every unit loses any alert level it gave.
		if (itemTimerExpired) {
			itemTimerExpired = false;
			itemTimer = 0;
			activeItemType = 99;
			for (int i = 0; i < unitCount; i++)
				unitAlertLevel[i] = 99;
		}
		// Firing needs a target, and targets are chosen only while autoAttack is on. With no
		// target, or with a unit target and a weapon other than 3, the press only toggles
		// autoAttack; a field target, or weapon 3 with a unit target, fires.
		if (fireRequested) {
			fireRequested = false;
			if (targetField == 99 && targetUnit == 99)
				autoAttack = !autoAttack;
			else if (targetField == 99 && (selectedWeapon != 3 || targetUnit == 99)) {
				if (targetUnit != 99)
					autoAttack = !autoAttack;
			} else {
				// The shot goes out even while a cooldown runs; only an idle cooldown is
				// restarted.
				if (weaponCooldown == 0)
					weaponCooldown = weaponCooldowns[selectedWeapon];
				ammo -= weaponAmmoCosts[selectedWeapon];
				// Weapon 0 costs nothing, so only the other weapons can run dry and fall back to
				// it.
				if (selectedWeapon != 0 && ammo <= 0) {
					ammo = 0;
					selectedWeapon = 0;
				}
				if (targetField != 99)
					igniteField(fieldX[targetField], fieldY[targetField], 0);
				else
					spawnObject((byte) 15, playerX, playerY, playerFacing);
			}
			hudDirty = true;
		} else if (nextWeaponRequested) {
			nextWeaponRequested = false;
			if (ammo > 0) {
				hudDirty = true;
				selectedWeapon++;
				if (selectedWeapon == 4)
					selectedWeapon = 0;
				byte tries = 0;
				do {
					if (weaponUnlocked[selectedWeapon] != 0)
						break;
					selectedWeapon++;
					if (selectedWeapon == 4)
						selectedWeapon = 0;
				} while (++tries != 4);
			}
		} else if (!inputLocked) {
			if (nextItemRequested) {
				nextItemRequested = false;
				hudDirty = true;
				selectedItem++;
				if (selectedItem == 8)
					selectedItem = 0;
				byte tries = 0;
				do {
					// An item can be selected if it is owned or has at least one in stock, and at
					// most eight slots are tried.
					if (itemOwned[selectedItem] != 0 || itemCounts[selectedItem] >= 1)
						break;
					selectedItem++;
					if (selectedItem == 8)
						selectedItem = 0;
				} while (++tries != 8);
			} else if (!itemLock && useItemRequested) {
				useItemRequested = false;
				if (itemCounts[selectedItem] > 0) {
					boolean used = false;
					switch (selectedItem) {
					case 0:
						// Health rises by 30, capped at 100, and a byte overflow counts as full.
						// Example: 99 + 30 wraps negative, which is below 1, so health becomes
						// 100.
						if (health < 100) {
							health += 30;
							if (health < 1 || health > 100)
								health = 100;
							hudDirty = true;
							used = true;
						}
						// Item 0 always ends the shield, even when health was already full.
						if (shieldActive)
							shieldActive = false;
						break;
					case 1:
						spawnObject((byte) 12, playerX, playerY, playerFacing);
						used = true;
						break;
					case 2:
						spawnObject((byte) 14, playerX, playerY, playerFacing);
						used = true;
						break;
					case 3:
					case 4:
					case 5:
						activeItemType = selectedItem;
						itemTimer = itemDurations[selectedItem];
						if (selectedItem == 5)
							autoAttack = false;
						used = true;
						hudDirty = true;
						break;
					case 6:
						spawnObject((byte) 13, playerX, playerY, playerFacing);
						used = true;
						break;
					case 7:
						// Item 7 is not consumed and cannot restart while its timer runs. Its
						// first use on level 0 also queues message 112, once.
						if (itemTimer <= 0) {
							if (levelIndex == 0 && !bonusAwarded) {
								bonusAwarded = true;
								queueMessage(112);
							}
							activeItemType = selectedItem;
							itemTimer = itemDurations[selectedItem];
							hudDirty = true;
							moveFlags = 0;
						}
						break;
					}
					// Emptying the current item's stock queues a switch to the next usable item.
					if (used) {
						itemCounts[selectedItem]--;
						if (itemCounts[selectedItem] < 1)
							nextItemRequested = true;
					}
				}
				cycleTimer = 0;
				hudDirty = true;
			}
		}
		alertTimer += elapsed;
		if (alertTimer > 130) {
			alertTimer = 0;
			rotationFrame++;
			if (rotationFrame >= 4)
				rotationFrame = 0;
		}
		// Standing still still checks the hazard under the player every tick.
		if (moveFlags == 0) {
			moving = false;
			checkHazard(playerX, playerY, (short) -1, elapsed);
			return;
		}
		moving = true;
		int oldPixelX = playerPixelX;
		int oldPixelY = playerPixelY;
		int newPixelX = oldPixelX;
		int newPixelY = oldPixelY;
		int speed = 150;
		int directions = 0;
		if ((moveFlags & 4) != 0)
			directions++;
		if ((moveFlags & 8) != 0)
			directions++;
		if ((moveFlags & 1) != 0)
			directions++;
		if ((moveFlags & 2) != 0)
			directions++;
		// slower diagonal movement
		if (directions > 1)
			speed = 106;
		// The step is a 16.16 pixel distance. Example: 20 ms at speed 150 gives 320 * 150 = 48000,
		// about 0.73 px, or roughly 37 px per second. The 18 px cap limits jumps after long
		// frames.
		int step = (elapsed << 4) * speed;
		if (step >= 18 << 16)
			step = 18 << 16;
		if ((moveFlags & 4) != 0)
			newPixelX -= step;
		else if ((moveFlags & 8) != 0)
			newPixelX += step;
		if ((moveFlags & 1) != 0)
			newPixelY -= step;
		else if ((moveFlags & 2) != 0)
			newPixelY += step;
		// Divides the fixed-point coordinate by 20 before shifting to get the tile cell.
		byte newCellX = (byte) (newPixelX / 20 >> 16);
		byte newCellY = (byte) (newPixelY / 20 >> 16);
		if (oldPixelX < newPixelX)
			playerFacing = 2;
		else if (oldPixelX > newPixelX)
			playerFacing = 6;
		else if (oldPixelY < newPixelY)
			playerFacing = 4;
		else if (oldPixelY > newPixelY)
			playerFacing = 0;
		// Probes 5 px to each side of the centre, so the player cannot slide half into a blocked
		// tile; only the row at the new y is tested.
		byte leftCell = (byte) ((newPixelX - (5 << 16)) / 20 >> 16);
		byte rightCell = (byte) ((newPixelX + (5 << 16)) / 20 >> 16);
		if (!isBlocked(leftCell, newCellY, false) && !isBlocked(rightCell, newCellY, false)) {
			// Entering a type 7, 8 or 10 object's cell triggers it and cancels this step.
			if (triggerObjectAt(leftCell, rightCell, newCellY))
				return;
			checkHazard(newCellX, newCellY, (short) -1, elapsed);
			// Sight is rechecked only when the player's cell or facing changes.
			if (playerX != newCellX || playerY != newCellY || previousFacing != playerFacing)
				needsSightCheck = true;
			playerPixelX = newPixelX;
			playerPixelY = newPixelY;
			playerCenterX = playerPixelX >> 16;
			playerCenterY = playerPixelY >> 16;
			playerX = newCellX;
			playerY = newCellY;
			// Collects pickup units in state 4 or 6 whose centre is within 20 px on both axes.
			if (unitCount > 0)
				for (byte u = 0; u < unitCount; u++)
					if ((unitState[u] == 4 || unitState[u] == 6) && playerCenterX >= unitCenterX[u] - 20 && playerCenterX <= unitCenterX[u] + 20
							&& playerCenterY >= unitCenterY[u] - 20 && playerCenterY <= unitCenterY[u] + 20) {
						// A state 6 pickup activates object 3, makes object 2 blink and opens the
						// 10 s map view.
						if (unitState[u] == 6) {
							activateObject(3, -1);
							unitState[u] = 0;
							flashingObjects[0] = 2;
							flashing = true;
							activeItemType = 7;
							itemTimer = itemDurations[7];
							hudDirty = true;
							moveFlags = 0;
						} else if (ammo < 100) {
							// Ammo gain is 15 to 25, halved on difficulty 1, and capped at 100.
							// With full ammo the pickup is left in place.
							byte gain = (byte) randomRange(15, 25);
							if (Game.difficulty == 1)
								gain >>= 1;
							if (ammo + gain > 100)
								ammo = 100;
							else
								ammo += gain;
							if (unitKind[u] == 0)
								unitState[u] = 3;
							else
								unitState[u] = 0;
							hudDirty = true;
						}
					}
			// The tile map scrolls only when the clamped camera actually moved.
			if (updateViewport())
				mapView.scroll(cameraPos[2], cameraPos[3], cameraPos[0], cameraPos[1]);
			return;
		}
		// A blocked move still lets the player trigger objects it bumps into.
		triggerObjectAt(leftCell, rightCell, newCellY);
	}

	private static void checkHazard(byte cellX, byte cellY, short unitIndex, int elapsed) {
		byte tileType = getTileType(cellX, cellY);
		// Without the shield, the player and units react only to tile types 2 and 3. While
		// shieldActive, the player always reaches the drain branch below, even on other tiles.
		if (tileType != 2 && tileType != 3 && (unitIndex != -1 || !shieldActive)) {
			if (shotDelay > 0)
				shotDelay -= elapsed;
			return;
		}
		boolean found = false;
		// Type 3 tiles hurt only while a kind 2 or 5 field at that cell is active (state 0). Type
		// 2 always hurts.
		if (tileType == 3) {
			for (int i = 0; i < fieldCount; i++)
				if ((fieldKinds[i] == 5 || fieldKinds[i] == 2) && fieldStates[i] == 0 && cellX == fieldX[i] && cellY == fieldY[i]) {
					found = true;
					break;
				}
		} else
			found = true;
		// Shield drain: one health every 400 ms unless item 4 is active, and the shield ends once
		// health drops below 90. While it lasts, the player does not catch fire.
		if (unitIndex == -1 && shieldActive) {
			shotDelay -= elapsed;
			if (shotDelay <= 0) {
				shotDelay = 400;
				if (activeItemType != 4) {
					health--;
					if (shieldActive && health < 90)
						shieldActive = false;
					spawnExplosion(playerPixelX, playerPixelY, 1, 3, 2, 2, 200, 1);
					if (health <= 0)
						handleDeath();
					hudDirty = true;
				}
			}
			found = false;
		}
		// A hurt player starts burning if not already; a hurt unit starts damage over time in
		// updateEnemies.
		if (found)
			if (unitIndex == -1 && !burning) {
				burning = true;
				burnTimer = 0;
				burnFrame = 0;
			} else if (unitIndex != -1)
				unitDamaged[unitIndex] = true;
	}

	private static byte getTileType(byte x, byte y) {
		// There is no bounds check, so callers must pass cells on the map.
		return tileTypes[tileGrid[y * mapWidth + x]];
	}

	/**
	 * Advances each unit by state: in state 1 it wanders (mode 0) or chases (mode 1), then takes
	 * any damage over time; in state 5 it counts down to becoming active.
	 */
	private static void updateEnemies(int elapsed) {
		for (int i = 0; i < unitCount; i++) {
			if (unitState[i] == 1) {
				if (unitMode[i] == 0) {
					if (unitSubState[i] == 0) {
						unitMoving[i] = true;
						unitAnimTimer[i] += elapsed;
						if (unitAnimTimer[i] > 100) {
							unitAnimTimer[i] = 0;
							unitFrame[i]++;
							if (unitFrame[i] >= 4)
								unitFrame[i] = 0;
						}
						// Classes 0, 3 and 4 follow their path; class 1 stays put.
						switch (unitStatsCopy[i][0]) {
						case 0:
						case 3:
						case 4: {
							// When the path is used up, the unit switches to idle and waits for a
							// new wander goal.
							if (unitPathLength[i] == unitPathIndex[i]) {
								unitSubState[i] = 1;
								break;
							}
							byte nextX = unitPathX[i][unitPathIndex[i]];
							byte nextY = unitPathY[i][unitPathIndex[i]];
							// Reaching a waypoint only advances the index; movement toward the
							// next one starts on the following tick.
							if (unitX[i] == nextX && unitY[i] == nextY) {
								unitPathIndex[i]++;
								break;
							}
							unitFacing[i] = directionBetween(unitX[i], unitY[i], nextX, nextY);
							moveUnit(i, elapsed);
							break;
						}
						case 1:
							unitMoving[i] = false;
							break;
						}
					} else if (unitSubState[i] == 1) {
						unitMoving[i] = false;
						unitTimer[i] += elapsed;
						// After more than 1.5 s idle, plus a random extra wait, the unit picks a
						// random type 0 cell in its wander box other than its own. The loop
						// retries until one qualifies, so the box must contain such a cell.
						if (unitTimer[i] > 1500) {
							unitTimer[i] = -randomRange(0, 1500);
							byte wanderX = (byte) (unitMinX[i] + randomRange(0, unitRangeX[i]));
							byte wanderY = (byte) (unitMinY[i] + randomRange(0, unitRangeY[i]));
							boolean found = false;
							while (!found) {
								if (wanderX >= 0 && wanderY >= 0 && wanderX < mapWidth && wanderY < mapHeight && getTileType(wanderX, wanderY) == 0
										&& (unitX[i] != wanderX || unitY[i] != wanderY)) {
									found = true;
									continue;
								}
								wanderX = (byte) (unitMinX[i] + randomRange(0, unitRangeX[i]));
								wanderY = (byte) (unitMinY[i] + randomRange(0, unitRangeY[i]));
							}
							computePath(i, wanderX, wanderY);
							buildPath(i, wanderX, wanderY);
							unitSubState[i] = 0;
						}
					}
				} else if (unitMode[i] == 1) {
					// Phase 1: while the player is in sight, the unit plans a path to the last
					// seen cell. Out of sight, it waits 1.5 s and then returns to wandering after
					// a longer random pause.
					if (unitPhase[i] == 1) {
						if (unitDistance[i] != -1) {
							if (unitX[i] == lastTargetX && unitY[i] == lastTargetY)
								continue;
							computePath(i, lastTargetX, lastTargetY);
							buildPath(i, lastTargetX, lastTargetY);
							unitPhase[i] = 0;
							continue;
						}
						unitMoving[i] = false;
						unitTimer[i] += elapsed;
						if (unitTimer[i] > 1500) {
							unitTimer[i] = -randomRange(0, 3000);
							unitSubState[i] = 1;
							unitMode[i] = 0;
						}
						continue;
					}
					if (unitPhase[i] == 0) {
						// A flinching unit stands still until its flinch timer runs out.
						if (unitFlinching[i]) {
							unitTimer[i] -= elapsed;
							if (unitTimer[i] <= 0)
								unitFlinching[i] = false;
							continue;
						}
						unitMoving[i] = true;
						unitAnimTimer[i] += elapsed;
						if (unitAnimTimer[i] > 100) {
							unitAnimTimer[i] = 0;
							unitFrame[i]++;
							if (unitFrame[i] >= 4)
								unitFrame[i] = 0;
						}
						switch (unitStatsCopy[i][0]) {
						case 0:
						case 3:
						case 4: {
							// Attack range in tiles: 2 for class 0, 1 for class 3 and 4 for class
							// 4. Inside it the unit stops and attacks, and class 4 never walks.
							int range = 2;
							if (unitStatsCopy[i][0] == 4)
								range = 4;
							else if (unitStatsCopy[i][0] == 3)
								range = 1;
							if (unitDistance[i] != -1) {
								if (unitDistance[i] <= range) {
									unitMoving[i] = false;
									unitAttacking[i] = true;
									break;
								}
								unitAttacking[i] = false;
							}
							if (unitStatsCopy[i][0] != 4) {
								byte nextX = unitPathX[i][unitPathIndex[i]];
								byte nextY = unitPathY[i][unitPathIndex[i]];
								if (unitX[i] == nextX && unitY[i] == nextY) {
									unitPathIndex[i]++;
									// Running off the end of the path sends the unit back to phase
									// 1 to re-plan.
									if (unitPathIndex[i] >= unitPathLength[i]) {
										unitPhase[i] = 1;
										break;
									}
									moveUnit(i, elapsed);
									break;
								}
								unitFacing[i] = directionBetween(unitX[i], unitY[i], nextX, nextY);
								moveUnit(i, elapsed);
							}
							break;
						}
						// Class 1 only turns toward the player and attacks within sightRange;
						// otherwise it drops back to mode 0.
						case 1:
							unitMoving[i] = false;
							unitFacing[i] = directionBetween(unitX[i], unitY[i], playerX, playerY);
							if (unitDistance[i] > -1 && unitDistance[i] <= sightRange) {
								unitAttacking[i] = true;
								break;
							}
							unitMode[i] = 0;
							break;
						}
					}
				}
				// Damage over time works like the player's burning: 1 health every 300 ms over 54
				// frames. killUnit clears unitDamaged, so a dead unit is not killed again.
				if (unitDamaged[i]) {
					unitDamageTimer[i] += elapsed;
					if (unitDamageTimer[i] > 100) {
						unitDamageTimer[i] = 0;
						unitDamageFrame[i]++;
						if (unitDamageFrame[i] % 3 == 0)
							unitStatsCopy[i][2]--;
						if (unitStatsCopy[i][2] <= 0)
							killUnit(i);
						if (unitDamageFrame[i] >= 54) {
							unitDamaged[i] = false;
							unitDamageFrame[i] = 0;
						}
					}
				}
			} else if (unitState[i] == 5) {
				// A spawning unit emits debris every 100 ms until its timer ends. The emission
				// timer is shared by all spawning units.
				unitAnimTimer[i] += elapsed;
				unitTimer[i] -= elapsed;
				if (unitTimer[i] <= 0) {
					unitState[i] = 1;
					unitTimer[i] = -randomRange(0, 1500);
					continue;
				}
				explosionTimer += elapsed;
				if (explosionTimer > 100) {
					explosionTimer = 0;
					debrisPool.emitLine(10, unitCenterX[i], unitCenterY[i], 10, 5, unitCenterX[i], unitCenterY[i], 10, 15, 500, 100);
				}
			}
		}
	}

	/**
	 * Returns the direction code (clockwise from 0 = up) of the step from one cell toward another,
	 * using only the signs of the differences.
	 */
	private static byte directionBetween(byte fromX, byte fromY, byte toX, byte toY) {
		if (toX > fromX) {
			if (toY > fromY)
				return 3;
			if (toY < fromY)
				return 1;
			return 2;
		}
		if (toX < fromX) {
			if (toY > fromY)
				return 5;
			if (toY < fromY)
				return 7;
			return 6;
		}
		if (toY < fromY)
			return 0;
		return 4;
	}

	private static void moveUnit(int unitIndex, int elapsed) {
		// Speed is the stat doubled. Example: stat 32 gives 64, so 20 ms moves 320 * 64 = 20480,
		// about 0.31 px.
		int speedBase = unitStatsCopy[unitIndex][1] << 1;
		if (unitAlertLevel[unitIndex] == 3)
			switch (unitKind[unitIndex]) {
			case 2:
				unitAlertLevel[unitIndex] = 99;
				break;
			default:
				if (unitAlertLevel[unitIndex] == 3)
					speedBase >>= 1;
				else
					unitAlertLevel[unitIndex] = 99;
				break;
			}
		// Kind 1 moves only on animation frames 2 and 3, so it advances about half the time.
		if (unitKind[unitIndex] == 1 && unitFrame[unitIndex] < 2)
			return;
		int pixelX = unitPixelX[unitIndex];
		int pixelY = unitPixelY[unitIndex];
		int targetPixelX = pixelX;
		int targetPixelY = pixelY;
		if (speedBase > 0) {
			int stepSize = (elapsed << 4) * speedBase;
			// The 19 px cap also keeps stepSize * 1000 below the int limit in the diagonal
			// scaling.
			if (stepSize >= 19 << 16)
				stepSize = 19 << 16;
			switch (unitFacing[unitIndex]) {
			case 0:
				targetPixelY -= stepSize;
				break;
			case 1:
				// Diagonal steps are scaled by 1000/1414 so diagonal speed matches straight speed.
				targetPixelX += stepSize * 1000 / 1414;
				targetPixelY -= stepSize * 1000 / 1414;
				break;
			case 2:
				targetPixelX += stepSize;
				break;
			case 3:
				targetPixelX += stepSize * 1000 / 1414;
				targetPixelY += stepSize * 1000 / 1414;
				break;
			case 4:
				targetPixelY += stepSize;
				break;
			case 5:
				targetPixelX -= stepSize * 1000 / 1414;
				targetPixelY += stepSize * 1000 / 1414;
				break;
			case 6:
				targetPixelX -= stepSize;
				break;
			case 7:
				targetPixelX -= stepSize * 1000 / 1414;
				targetPixelY -= stepSize * 1000 / 1414;
				break;
			}
		}
		byte cellX = (byte) (targetPixelX / 20 >> 16);
		byte cellY = (byte) (targetPixelY / 20 >> 16);
		if (unitX[unitIndex] != cellX || unitY[unitIndex] != cellY)
			needsSightCheck = true;
		// The hazard check uses the intended cell, before collision pushback.
		checkHazard(cellX, cellY, (short) unitIndex, elapsed);
		resolveUnitPosition(cellX, cellY, targetPixelX, targetPixelY);
		unitPixelX[unitIndex] = resultX;
		unitPixelY[unitIndex] = resultY;
		unitCenterX[unitIndex] = unitPixelX[unitIndex] >> 16;
		unitCenterY[unitIndex] = unitPixelY[unitIndex] >> 16;
		unitX[unitIndex] = (byte) (unitCenterX[unitIndex] / 20);
		unitY[unitIndex] = (byte) (unitCenterY[unitIndex] / 20);
	}

	// pushes a position out of blocked neighbour tiles; result in resultX/resultY
	private static void resolveUnitPosition(byte cellX, byte cellY, int pixelX, int pixelY) {
		// Starts from the unpushed position and copies the pushed coordinates out only when some
		// blocked neighbour clamped them.
		boolean pushed = false;
		// The 10 px margin is half a tile, so the centre stays at least half a tile from a blocked
		// neighbour's edge. Diagonal neighbours clamp only when both axes overlap.
		int margin = 10 << 16;
		resultX = pixelX;
		resultY = pixelY;
		for (int d = 0; d < 8; d++) {
			int dx;
			int dy;
			if (d == 0) {
				dx = 0;
				dy = -1;
			} else if (d == 1) {
				dx = 1;
				dy = 0;
			} else if (d == 2) {
				dx = 0;
				dy = 1;
			} else if (d == 3) {
				dx = -1;
				dy = 0;
			} else if (d == 4) {
				dx = 1;
				dy = 1;
			} else if (d == 5) {
				dx = -1;
				dy = 1;
			} else if (d == 6) {
				dx = -1;
				dy = -1;
			} else {
				dx = 1;
				dy = -1;
			}
			byte nx = (byte) (cellX + dx);
			byte ny = (byte) (cellY + dy);
			if (isBlocked(nx, ny, false))
				if (dx == 0 && dy == -1) {
					if (pixelY < (ny * 20 + 20 << 16) + margin) {
						pixelY = (ny * 20 + 20 << 16) + margin;
						pushed = true;
					}
				} else if (dx == 1 && dy == 0) {
					if (pixelX > (nx * 20 << 16) - margin) {
						pixelX = (nx * 20 << 16) - margin;
						pushed = true;
					}
				} else if (dx == 0 && dy == 1) {
					if (pixelY > (ny * 20 << 16) - margin) {
						pixelY = (ny * 20 << 16) - margin;
						pushed = true;
					}
				} else if (dx == -1 && dy == 0) {
					if (pixelX < (nx * 20 + 20 << 16) + margin) {
						pixelX = (nx * 20 + 20 << 16) + margin;
						pushed = true;
					}
				} else if (dx == 1 && dy == 1) {
					if (pixelX > (nx * 20 << 16) - margin && pixelY > (ny * 20 << 16) - margin) {
						pixelX = (nx * 20 << 16) - margin;
						pixelY = (ny * 20 << 16) - margin;
						pushed = true;
					}
				} else if (dx == -1 && dy == 1) {
					if (pixelX < (nx * 20 + 20 << 16) + margin && pixelY > (ny * 20 << 16) - margin) {
						pixelX = (nx * 20 + 20 << 16) + margin;
						pixelY = (ny * 20 << 16) - margin;
						pushed = true;
					}
				} else if (dx == -1 && dy == -1) {
					if (pixelX < (nx * 20 + 20 << 16) + margin && pixelY < (ny * 20 + 20 << 16) + margin) {
						pixelX = (nx * 20 + 20 << 16) + margin;
						pixelY = (ny * 20 + 20 << 16) + margin;
						pushed = true;
					}
				} else if (dx == 1 && dy == -1 && pixelX > (nx * 20 << 16) - margin && pixelY < (ny * 20 + 20 << 16) + margin) {
					pixelX = (nx * 20 << 16) - margin;
					pixelY = (ny * 20 + 20 << 16) + margin;
					pushed = true;
				}
		}
		if (pushed) {
			resultX = pixelX;
			resultY = pixelY;
		}
	}

	private static void updateTargets(int elapsed) {
		// Full sight checks run only after someone changed cell or facing. Other ticks just
		// refresh the chase target for units that already see the player.
		if (needsSightCheck) {
			needsSightCheck = false;
			for (int i = 0; i < unitCount; i++)
				if (unitState[i] == 1) {
					// While item 5 runs, no unit can see the player, and chasing units fall back
					// to wandering.
					if (activeItemType != 5) {
						byte dist;
						if (unitX[i] == playerX && unitY[i] == playerY)
							dist = 0;
						else {
							unitSight[i] = 0;
							dist = pathDistance(unitX[i], unitY[i], playerX, playerY);
						}
						// Within range and with a clear line, the distance is kept; the facing
						// test is skipped, so only the sight table shape decides visibility.
						// Seeing the player starts a chase toward the player's cell.
						if (dist <= sightRange && dist != -1) {
							unitDistance[i] = dist;
							byte visible = computeVisibility(unitX[i], unitY[i], playerX, playerY, unitFacing[i], true);
							if (visible < 1)
								continue;
							unitSight[i] = visible;
							if (unitSight[i] == 1) {
								// The alert icon timer starts only for a unit that was wandering
								// and had no running alert.
								if (unitAlertTimer[i] < 0 && unitMode[i] == 0)
									unitAlertTimer[i] = 1000;
								unitMode[i] = 1;
								unitPhase[i] = 1;
								lastTargetX = playerX;
								lastTargetY = playerY;
							}
						} else
							unitDistance[i] = -1;
					} else if (unitMode[i] == 1) {
						unitAttacking[i] = false;
						unitMode[i] = 0;
						continue;
					}
				}
			return;
		}
		for (int i = 0; i < unitCount; i++)
			if (unitSight[i] == 1) {
				lastTargetX = playerX;
				lastTargetY = playerY;
			}
	}

	private static byte computeVisibility(byte ax, byte ay, byte bx, byte by, byte facing, boolean skipFacing) {
		// When not skipped, targets on the wrong side of the viewer are rejected first.
		if (!skipFacing && ((facing == 4 && by <= ay) || (playerFacing == 0 && by >= ay) || (playerFacing == 6 && bx >= ax) || (playerFacing == 2 && bx <= ax)
				|| (playerFacing == 1 && (bx < ax || by > ay)) || (playerFacing == 7 && (bx > ax || by > ay)) || (playerFacing == 3 && (bx < ax || by < ay))
				|| (playerFacing == 5 && (bx > ax || by < ay))))
			return -1;
		byte[] table;
		int centerX;
		int centerY;
		// Even facings use the straight table and odd ones the diagonal table.
		if (facing % 2 == 0) {
			table = straightSightTable;
			centerX = 4;
			centerY = 3;
		} else {
			table = diagonalSightTable;
			centerX = 6;
			centerY = 2;
		}
		int dx;
		int dy;
		// Each case rotates the offset so that forward in the facing direction becomes increasing
		// table rows. Example: facing 4, target 3 cells below gives dx 0, dy 3, cell (4,6), which
		// is 1 (visible); 3 cells above lands in row 0, which is 0.
		switch (facing) {
		case 0:
			dx = ax - bx;
			dy = ay - by;
			break;
		case 1:
			dx = ax - bx;
			dy = ay - by;
			break;
		case 2:
			dx = by - ay;
			dy = bx - ax;
			break;
		case 3:
			dx = ax - bx;
			dy = by - ay;
			break;
		case 4:
			dx = bx - ax;
			dy = by - ay;
			break;
		case 5:
			dx = bx - ax;
			dy = by - ay;
			break;
		case 6:
			dx = ay - by;
			dy = ax - bx;
			break;
		default:
			dx = bx - ax;
			dy = ay - by;
			break;
		}
		int tableX = dx + centerX;
		int tableY = dy + centerY;
		if (tableX < 0 || tableX >= 9 || tableY < 0 || tableY >= 9)
			return -1;
		return table[tableY * 9 + tableX];
	}

	// Bresenham line check; returns a weighted distance or -1 when a wall blocks the line
	private static byte pathDistance(byte ax, byte ay, byte bx, byte by) {
		byte dx = (byte) Math.abs(ax - bx);
		byte dy = (byte) Math.abs(ay - by);
		// Both axes must be within sightRange. Only wall tiles (type 1) block the walked line,
		// including the end cell but not the start.
		if (dx <= sightRange && dy <= sightRange) {
			// Walks a Bresenham line from the first cell toward the second, stepping along the
			// longer axis.
			int stepY = by - ay;
			int stepX = bx - ax;
			int signY;
			if (stepY < 0) {
				stepY = -stepY;
				signY = -1;
			} else
				signY = 1;
			int signX;
			if (stepX < 0) {
				stepX = -stepX;
				signX = -1;
			} else
				signX = 1;
			int doubleY = stepY << 1;
			int doubleX = stepX << 1;
			if (doubleX > doubleY) {
				int err = doubleY - (doubleX >> 1);
				while (ax != bx) {
					if (err >= 0) {
						ay += signY;
						err -= doubleX;
					}
					ax += signX;
					err += doubleY;
					if (getTileType(ax, ay) == 1)
						return -1;
				}
				// The result is the longer axis plus 40% of the shorter, in integer math. Example:
				// dx 5, dy 3 gives 5 + 120/100 = 6.
				return (byte) (dx + dy * 40 / 100);
			}
			int err = doubleX - (doubleY >> 1);
			while (ay != by) {
				if (err >= 0) {
					ax += signX;
					err -= doubleY;
				}
				ay += signY;
				err += doubleX;
				if (getTileType(ax, ay) == 1)
					return -1;
			}
			return (byte) (dy + dx * 40 / 100);
		}
		return -1;
	}

	public static final boolean updateViewport() {
		// Keeps the previous centre in [2] and [3] for scrolling, then clamps the new centre so
		// the view never leaves the map. Example: a 240 px view with the player at x 50 gives a
		// centre x of 120.
		cameraPos[2] = cameraPos[0];
		cameraPos[3] = cameraPos[1];
		if (playerCenterX <= screenWidth2 >> 1)
			cameraPos[0] = screenWidth2 >> 1;
		else if (playerCenterX >= mapWidth * 20 - (screenWidth2 >> 1))
			cameraPos[0] = mapWidth * 20 - (screenWidth2 >> 1);
		else
			cameraPos[0] = playerCenterX;
		if (playerCenterY <= screenHeight2 >> 1)
			cameraPos[1] = screenHeight2 >> 1;
		else if (playerCenterY >= mapHeight * 20 - (screenHeight2 >> 1))
			cameraPos[1] = mapHeight * 20 - (screenHeight2 >> 1);
		else
			cameraPos[1] = playerCenterY;
		if (cameraPos[0] == cameraPos[2] && cameraPos[1] == cameraPos[3])
			return false;
		return true;
	}

	public final void keyPressed(int key) {
		// Three key sequences are tracked separately. A wrong key resets that sequence to 0
		// without counting the key as a new first key.
		if (key == keyComboA[keyComboAIndex]) {
			keyComboAIndex++;
			if (keyComboAIndex == keyComboA.length) {
				keyComboAIndex = 0;
				// Finishing sequence A marks the level done and fades out to save progress and
				// advance. Sequence B restores health and ammo, and sequence C grants every item
				// and weapon.
				previousLevel = levelIndex;
				levelIndex++;
				screenState = 5;
				nextScreenId = 99;
				return;
			}
		} else
			keyComboAIndex = 0;
		if (key == keyComboB[keyComboBIndex]) {
			keyComboBIndex++;
			if (keyComboBIndex == keyComboB.length) {
				keyComboBIndex = 0;
				health = 100;
				ammo = 100;
				hudDirty = true;
			}
		} else
			keyComboBIndex = 0;
		if (key == keyComboC[keyComboCIndex]) {
			keyComboCIndex++;
			if (keyComboCIndex == keyComboC.length) {
				keyComboCIndex = 0;
				for (byte i = 0; i < 8; i++) {
					itemOwned[i] = 1;
					itemCounts[i] = 50;
				}
				weaponUnlocked = new byte[4];
				for (byte i = 0; i < 4; i++)
					weaponUnlocked[i] = 1;
				hudDirty = true;
			}
		} else
			keyComboCIndex = 0;
		// While the map view (item 7) runs, key 5 pauses and opens screen 11, and keys 10, 15 and
		// 7 end the view. All other keys are ignored.
		if (activeItemType == 7) {
			if (key == 5) {
				moveFlags = 0;
				pause();
				Navigator.show(11, this);
				return;
			}
			if (key == 10 || key == 15 || key == 7) {
				itemTimer = 0;
				itemTimerExpired = true;
			}
			return;
		}
		// Keys 11, 13, 17 and 19 set two direction bits at once for diagonals. While burning, each
		// movement press adds 4 burn frames, which shortens the fire.
		switch (key) {
		case 1:
		case 12:
			moveFlags |= 1;
			if (burning) {
				burnFrame += 4;
				return;
			}
			break;
		case 2:
		case 18:
			moveFlags |= 2;
			if (burning) {
				burnFrame += 4;
				return;
			}
			break;
		case 3:
		case 14:
			moveFlags |= 4;
			if (burning) {
				burnFrame += 4;
				return;
			}
			break;
		case 4:
		case 16:
			moveFlags |= 8;
			if (burning) {
				burnFrame += 4;
				return;
			}
			break;
		// Pausing here only sets a flag; tick then opens screen 11.
		case 5:
			moveFlags = 0;
			pause();
			exitRequested = true;
			return;
		case 6:
			return;
		case 7:
		case 15:
			fireRequested = true;
			return;
		case 10:
			useItemRequested = true;
			break;
		case 11:
			moveFlags |= 5;
			if (burning) {
				burnFrame += 4;
				return;
			}
			break;
		case 13:
			moveFlags |= 9;
			if (burning) {
				burnFrame += 4;
				return;
			}
			break;
		case 17:
			moveFlags |= 6;
			if (burning) {
				burnFrame += 4;
				return;
			}
			break;
		case 19:
			moveFlags |= 10;
			if (burning) {
				burnFrame += 4;
				return;
			}
			break;
		case 20:
			nextWeaponRequested = true;
			return;
		case 21:
			nextItemRequested = true;
			return;
		}
	}

	public final void keyReleased(int key) {
		switch (key) {
		case 1:
		case 12:
			moveFlags &= ~1;
			break;
		case 2:
		case 18:
			moveFlags &= ~2;
			break;
		case 3:
		case 14:
			moveFlags &= ~4;
			break;
		case 4:
		case 16:
			moveFlags &= ~8;
			break;
		case 6:
			break;
		case 7:
			break;
		case 10:
			useItemRequested = false;
			break;
		case 11:
			moveFlags &= ~5;
			break;
		case 13:
			moveFlags &= ~9;
			break;
		case 17:
			moveFlags &= ~6;
			break;
		case 19:
			moveFlags &= ~10;
			break;
		case 20:
			nextWeaponRequested = false;
			break;
		case 21:
			nextItemRequested = false;
			break;
		}
	}

	private void updateAutoAttack(int elapsed) {
		// The weapon cooldown never goes below 0, and 0 means ready.
		weaponCooldown -= elapsed;
		if (weaponCooldown <= 0)
			weaponCooldown = 0;
		targetField = 99;
		targetUnit = 99;
		if (autoAttack) {
			byte bestDist = 10;
			// Unit targeting: a unit on the player's own cell wins at once. Otherwise the nearest
			// unit that is visible (facing included), not hidden by a cover object, and under
			// distance 10 is chosen. Item 5 allows units without a recorded distance.
			for (byte u = 0; u < unitCount; u++)
				if ((unitDistance[u] != -1 || activeItemType == 5) && unitState[u] == 1) {
					if (playerX == unitX[u] && playerY == unitY[u]) {
						targetUnit = u;
						break;
					}
					if (isClearTile(unitX[u], unitY[u]) && computeVisibility(playerX, playerY, unitX[u], unitY[u], playerFacing, false) == 1
							&& unitDistance[u] < bestDist) {
						bestDist = unitDistance[u];
						targetUnit = u;
					}
				}
			// Fields are targeted only outside item 5, and only idle fields that are not kind 2 or
			// 5.
			if (activeItemType != 5 && autoAttack) {
				byte bestFieldDist = 10;
				for (byte f = 0; f < fieldCount; f++)
					if (fieldKinds[f] != 5 && fieldKinds[f] != 2 && isClearTile(fieldX[f], fieldY[f]) && fieldStates[f] == 0) {
						byte visible = computeVisibility(playerX, playerY, fieldX[f], fieldY[f], playerFacing, false);
						byte fieldDist = pathDistance(playerX, playerY, fieldX[f], fieldY[f]);
						if (fieldDist <= sightRange && fieldDist != -1 && visible == 1
								&& fieldDist < bestFieldDist) {
							bestFieldDist = fieldDist;
							targetField = f;
						}
					}
			}
			// Auto-fire covers weapons 0 to 2 only; weapon 3 fires through fireRequested.
			if (targetUnit != 99 && selectedWeapon != 3 && weaponCooldown == 0 && autoAttack) {
				ammo -= weaponAmmoCosts[selectedWeapon];
				if (selectedWeapon != 0) {
					hudDirty = true;
					// When ammo runs out, the weapon switches to 0 and this shot is skipped.
					if (ammo <= 0) {
						ammo = 0;
						selectedWeapon = 0;
						return;
					}
				}
				// Firing ends item 5 at once.
				if (activeItemType == 5) {
					activeItemType = 99;
					itemTimer = 0;
					cycleTimer = 0;
				}
				weaponCooldown = weaponCooldowns[selectedWeapon];
				// Hit when a roll from 0 to 100 is at most accuracy minus 18 per distance unit.
				// Example: weapon 0 at distance 3 needs a roll of 46 or less, 47 in 101. A unit on
				// the same cell is always hit.
				boolean hit = randomRange(0, 100) <= weaponAccuracies[selectedWeapon] - unitDistance[targetUnit] * 18;
				if (playerX == unitX[targetUnit] && playerY == unitY[targetUnit])
					hit = true;
				if (hit) {
					// Damage is random from half the maximum to the maximum. Example: weapon 1
					// deals 6 to 12.
					byte damage = (byte) randomRange(weaponDamageRanges[selectedWeapon] >> 1, weaponDamageRanges[selectedWeapon]);
					unitStatsCopy[targetUnit][2] -= damage;
					switch (unitKind[targetUnit]) {
					case 0:
					case 1:
					case 3:
						unitFlinching[targetUnit] = true;
						unitTimer[targetUnit] = flinchDurations[unitKind[targetUnit]];
						unitMoving[targetUnit] = false;
						unitAttacking[targetUnit] = false;
						break;
					}
					if (unitKind[targetUnit] == 0) {
						spawnExplosion(unitPixelX[targetUnit], unitPixelY[targetUnit], 1, 3, 5, 5, 200, 3);
						addSparkSpray(unitCenterX[targetUnit], unitCenterY[targetUnit], playerFacing, damage);
					} else {
						spawnExplosion(unitPixelX[targetUnit], unitPixelY[targetUnit], 1, 3, 5, 5, 200, 2);
						addHitSpray(unitCenterX[targetUnit], unitCenterY[targetUnit], playerFacing, damage, false);
					}
					targetTileX = unitX[targetUnit];
					targetTileY = unitY[targetUnit];
					if (unitStatsCopy[targetUnit][2] <= 0) {
						killUnit(targetUnit);
						return;
					}
				} else {
					// a miss lands on a random free tile near the target
					boolean placed = false;
					// One offset is -2..2 and the other 0..2, applied to x and y in random order.
					// The cell must not be the player's cell, out of the map, a type 1 tile, or a
					// cell held by another active unit, and the loop retries until it finds one.
					while (!placed) {
						targetTileX = unitX[targetUnit];
						targetTileY = unitY[targetUnit];
						byte stepX = (byte) randomRange(-2, 2);
						byte stepY = (byte) randomRange(0, 2);
						if (stepX + stepY == 0)
							stepX = 1;
						if (randomRange(0, 2) == 1) {
							targetTileX += stepX;
							targetTileY += stepY;
						} else {
							targetTileX += stepY;
							targetTileY += stepX;
						}
						placed = true;
						if (playerX == targetTileX && playerY == targetTileY || isBlocked(targetTileX, targetTileY, true)) {
							placed = false;
							continue;
						}
						for (int k = 0; k < unitCount; k++)
							if (unitState[k] == 1 && k != targetUnit && unitX[k] == targetTileX && unitY[k] == targetTileY)
								placed = false;
					}
					// The miss effect is shown only with a clear line from the player, but a field
					// at the cell is ignited either way.
					if (pathDistance(playerX, playerY, targetTileX, targetTileY) != -1)
						spawnExplosion(targetTileX * 20 << 16, targetTileY * 20 << 16, 1, 3, 5, 8, 200, 3);
					igniteField(targetTileX, targetTileY, 0);
				}
				// A shot turns its target toward the player and, if it was not chasing, starts a
				// chase with the alert icon.
				lastTargetX = playerX;
				lastTargetY = playerY;
				unitFacing[targetUnit] = directionBetween(unitX[targetUnit], unitY[targetUnit], lastTargetX, lastTargetY);
				if (unitMode[targetUnit] != 1) {
					unitAlertTimer[targetUnit] = 1000;
					unitMode[targetUnit] = 1;
					unitPhase[targetUnit] = 1;
				}
				needsSightCheck = true;
			}
		}
	}

	/**
	 * Ignites every idle, non-periodic field at x,y and spreads recursively into neighbours. A
	 * field is changed before the recursion and only idle fields match, so each field ignites once
	 * and the recursion ends.
	 */
	private static void igniteField(byte x, byte y, int radius) {
		for (int i = 0; i < fieldCount; i++) {
			if (fieldStates[i] == 0 && fieldKinds[i] != 5 && fieldKinds[i] != 2 && fieldX[i] == x && fieldY[i] == y) {
				addFieldEffect(fieldX[i] * 20 + (20 >> 1), fieldY[i] * 20 + (20 >> 1));
				// The first field ignites at once (state 2). Fields reached by spreading wait 400
				// ms per ring. Example: ring 1 waits 400 ms and ring 2 waits 800 ms.
				if (radius > 0) {
					fieldStates[i] = 4;
					fieldTimers[i] = radius * 100 * 4;
				} else
					fieldStates[i] = 2;
				int neighborIndex = 0;
				byte[] neighbors = fieldNeighbors[i];
				// Neighbour slots run row by row, skipping the centre: 0 to 2 above, 3 left, 4
				// right, 5 to 7 below. A slot is marked 1 when its cell is on the map and is
				// neither a wall (type 1) nor type 5.
				for (int dy = -1; dy < 2; dy++)
					for (int dx = -1; dx < 2; dx++)
						if (dx != 0 || dy != 0) {
							byte nx = (byte) (fieldX[i] + dx);
							byte ny = (byte) (fieldY[i] + dy);
							byte tileType;
							if (nx >= 0 && ny >= 0 && nx < mapWidth && ny < mapHeight && (tileType = getTileType(nx, ny)) != 1 && tileType != 5) {
								neighbors[neighborIndex] = 1;
								igniteField(nx, ny, radius + 1);
								for (int u = 0; u < unitCount; u++)
									if (unitState[u] == 1 && unitX[u] == nx && unitY[u] == ny)
										unitDamaged[u] = true;
							}
							neighborIndex++;
						}
				fieldNeighbors[i] = neighbors;
			}
		}
	}

	private void updateAttacks(int elapsed) {
		for (int i = 0; i < unitCount; i++) {
			// Item 3 gives alert level 3 to kinds 1, 3 and 4 within 3 tiles, which halves their
			// speed and damage.
			if (activeItemType != 99 && activeItemType == 3 && unitDistance[i] != -1 && unitDistance[i] <= 3)
				switch (unitKind[i]) {
				case 1:
				case 3:
				case 4:
					unitAlertLevel[i] = activeItemType;
					break;
				}
			// Units that are not chasing, not in sight or not active stop attacking and lose their
			// alert icon.
			if (unitMode[i] == 0 || unitDistance[i] == -1 || unitState[i] != 1) {
				unitAttacking[i] = false;
				unitAlertTimer[i] = -1;
				continue;
			}
			if (unitAlertTimer[i] > 0)
				unitAlertTimer[i] -= elapsed;
			unitCooldown[i] -= elapsed;
			if (unitCooldown[i] <= 0)
				unitCooldown[i] = 0;
			// Facing follows the axis with the larger difference. Equal differences pick the
			// diagonal facing.
			if (unitSight[i] == 1)
				if (Math.abs(playerY - unitY[i]) > Math.abs(playerX - unitX[i])) {
					if (playerY - unitY[i] > 0)
						unitFacing[i] = 4;
					else
						unitFacing[i] = 0;
				} else if (Math.abs(playerX - unitX[i]) > Math.abs(playerY - unitY[i])) {
					if (playerX - unitX[i] > 0)
						unitFacing[i] = 2;
					else
						unitFacing[i] = 6;
				} else if (playerX - unitX[i] > 0 && playerY - unitY[i] > 0)
					unitFacing[i] = 3;
				else if (playerX - unitX[i] > 0 && playerY - unitY[i] < 0)
					unitFacing[i] = 1;
				else if (playerX - unitX[i] < 0 && playerY - unitY[i] < 0)
					unitFacing[i] = 7;
				else
					unitFacing[i] = 5;
			lastTargetX = playerX;
			lastTargetY = playerY;
			// Attacks repeat every stat [5] * 100 ms. Example: stat 5 attacks every 500 ms.
			if (unitCooldown[i] == 0) {
				unitCooldown[i] = unitStatsCopy[i][5] * 100;
				int bonus = 0;
				// Class 3 hits with chance 100 only when the player is adjacent (distance 1).
				// Classes 1 and 4 spawn instead, leaving a chance of 0, which still hits when the
				// roll is exactly 0. All other classes use hitChance.
				switch (unitStatsCopy[i][0]) {
				case 1:
					// Class 1 units of kind 5 spawn kind 4, up to 8 alive. Class 4 units of kind 2
					// spawn kind 0 (5%), 3 (15%) or 4 (80%), up to 5 alive. unitSpawnCount counts them
					// and killUnit lowers it.
					if (unitKind[i] == 5 && unitSpawnCount[i] < 8) {
						spawnUnit((byte) 4, unitX[i], unitY[i], unitDistance[i], directionBetween(unitX[i], unitY[i], playerX, playerY), false, i);
						unitSpawnCount[i]++;
					}
					break;
				case 3:
					if (unitDistance[i] == 1)
						bonus = 100;
					break;
				case 4:
					if (unitKind[i] == 2 && unitSpawnCount[i] < 5) {
						int roll = randomRange(1, 100);
						int kind;
						if (roll <= 5)
							kind = 0;
						else if (roll <= 20)
							kind = 3;
						else
							kind = 4;
						spawnUnit((byte) kind, unitX[i], unitY[i], unitDistance[i], directionBetween(unitX[i], unitY[i], playerX, playerY), false, i);
						unitSpawnCount[i]++;
					}
					break;
				default:
					bonus = hitChance(i);
					break;
				}
				// A moving player halves the chance of being hit.
				if (moving)
					bonus >>= 1;
				if (randomRange(0, 100) <= bonus) {
					shotDelay = 500;
					byte damage = unitStatsCopy[i][4];
					// Alert level 3 halves the damage and item 4 halves it again. Example: damage
					// 6 becomes 3, then 1.
					switch (unitAlertLevel[i]) {
					case 3:
						damage >>= 1;
						break;
					}
					if (activeItemType == 4)
						damage >>= 1;
					addHitSpray(playerCenterX, playerCenterY, playerFacing, damage, true);
					spawnExplosion(playerPixelX, playerPixelY, 1, 3, 2, 2, 200, 1);
					health -= damage;
					if (health <= 0)
						handleDeath();
					hudDirty = true;
				}
			}
		}
	}

	private void updateFieldStates(int elapsed) {
		for (int i = 0; i < fieldCount; i++) {
			if (fieldKinds[i] != 5 && fieldKinds[i] != 2) {
				if (fieldStates[i] != 0 && fieldStates[i] != 3) {
					// Delayed fields count down to ignition. Any other non-idle state counts time
					// up.
					if (fieldStates[i] == 4) {
						fieldTimers[i] -= elapsed;
						if (fieldTimers[i] <= 0)
							fieldStates[i] = 2;
					} else
						fieldTimers[i] += elapsed;
					// Ignition takes four 100 ms frames, then swaps in the burnt tile and starts
					// burning (state 1).
					if (fieldStates[i] == 2) {
						if (fieldTimers[i] > 100) {
							fieldTimers[i] = 0;
							fieldCounters[i]++;
							if (fieldCounters[i] >= 4) {
								fieldCounters[i] = 0;
								// burntTiles is indexed by field kind, and a -1 entry keeps
								// the current tile.
								if (burntTiles[fieldKinds[i]] > -1) {
									tileGrid[fieldY[i] * mapWidth + fieldX[i]] = (byte) burntTiles[fieldKinds[i]];
									mapView.redrawTile(cameraPos[0], cameraPos[1], fieldX[i], fieldY[i]);
								}
								fieldStates[i] = 1;
							}
						}
					} else if (fieldStates[i] == 1) {
						byte[] neighbors = fieldNeighbors[i];
						byte neighborIndex = 0;
						for (int dy = -1; dy < 2; dy++)
							for (int dx = -1; dx < 2; dx++) {
								// Type 10 and 11 objects anywhere in the 3x3 area are disabled,
								// whatever the neighbour slots hold.
								for (int j = 0; j < objectSlots - 20; j++)
									if (objectEnabled[j] && objectActive[j] && (objectType[j] == 10 || objectType[j] == 11) && objectX[j] == fieldX[i] + dx
											&& objectY[j] == fieldY[i] + dy)
										objectEnabled[j] = false;
								// The centre cell and neighbour slots still marked 1 set the
								// player burning and start damage over time on active units.
								if ((dx == 0 && dy == 0) || ((dx != 0 || dy != 0) && neighbors[neighborIndex] == 1)) {
									if (!burning && playerX == fieldX[i] + dx && playerY == fieldY[i] + dy) {
										burning = true;
										burnTimer = 0;
										burnFrame = 0;
									}
									for (int u = 0; u < unitCount; u++)
										if (unitState[u] == 1 && !unitDamaged[u] && unitX[u] == fieldX[i] + dx && unitY[u] == fieldY[i] + dy) {
											unitDamaged[u] = true;
											unitDamageTimer[u] = 0;
										}
								}
								if (dx != 0 || dy != 0)
									neighborIndex++;
							}
						// A burn lasts 45 steps of 100 ms, about 4.5 s. After step 37 one random
						// neighbour slot is stopped each step, and after step 43 effect type 4 is
						// emitted.
						if (fieldTimers[i] > 100) {
							fieldTimers[i] = 0;
							fieldCounters[i]++;
							if (fieldCounters[i] > 43)
								spawnExplosion(fieldX[i] * 20 + 10 << 16, fieldY[i] * 20 + 20 - 3 << 16, 1, 1, 3, 6, 1500, 4);
							if (fieldCounters[i] > 45 - 8)
								fieldNeighbors[i][randomRange(0, 7)] = 3;
							if (fieldCounters[i] >= 45) {
								fieldCounters[i] = 0;
								fieldStates[i] = 3;
							}
						}
					}
				}
			} else if (fieldStates[i] == 0) {
				// Periodic kinds 2 and 5 stay active for 45 steps (4.5 s), with kind 2 emitting an
				// effect every 14 steps, and then rest for 5 to 10 s.
				fieldTimers[i] += elapsed;
				if (fieldTimers[i] > 100) {
					fieldTimers[i] = 0;
					fieldCounters[i]++;
					if (fieldKinds[i] == 2 && fieldCounters[i] % 14 == 0)
						spawnExplosion(fieldX[i] * 20 + 10 << 16, fieldY[i] * 20 + 10 << 16, 1, 3, 5, 8, 1500, 4);
					if (fieldCounters[i] >= 45) {
						fieldCounters[i] = 0;
						fieldTimers[i] = -randomRange(5000, 10000);
						fieldStates[i] = 4;
					}
				}
			} else if (fieldStates[i] == 4) {
				fieldTimers[i] += elapsed;
				if (fieldTimers[i] >= 0) {
					fieldCounters[i] = 0;
					fieldTimers[i] = 0;
					fieldStates[i] = 0;
				}
			}
		}
	}

	private int hitChance(int unitIndex) {
		// Hit chance is double the accuracy stat minus 18 per distance unit. Example: stat 90 at
		// distance 5 gives 180 - 90 = 90.
		return (unitStatsCopy[unitIndex][3] << 1) - unitDistance[unitIndex] * 18;
	}

	public final void tick(int elapsed) {
		// A finished fade moves on, a pending exit opens screen 11, and a paused screen does
		// nothing. Any state other than 0 only advances a running fade.
		if (screenState == 4) {
			goToNextScreen();
			return;
		}
		if (exitRequested) {
			Navigator.show(11, this);
			exitRequested = false;
			return;
		}
		if (screenClosing)
			return;
		if (screenState != 0) {
			if (screenState != 1 && screenState != 4)
				updateFade(elapsed);
			return;
		}
		// Clamping elapsed to 1..250 ms keeps a long pause from throwing units and projectiles far
		// in one step.
		if (elapsed < 1)
			elapsed = 1;
		if (elapsed > 250)
			elapsed = 250;
		// During the map view only messages and the player advance, so units, objects and fields
		// stay still.
		if (activeItemType == 7) {
			popMessage();
			updatePlayer(elapsed);
			return;
		}
		popMessage();
		if (timeLimitActive)
			updateCountdown(elapsed);
		updatePlayer(elapsed);
		if (unitCount > 0) {
			updateEnemies(elapsed);
			updateTargets(elapsed);
			updateAutoAttack(elapsed);
			updateAttacks(elapsed);
		}
		updateObjects(elapsed);
		updateFieldStates(elapsed);
		updateEffects(elapsed);
		updateEffectSlots(elapsed);
		// The exit is requested once the level is done and all messages are shown, or at any time
		// in a bonus level.
		if ((levelCompleted && !messagePending) || bonusLevelActive)
			nextScreenId = 99;
	}

	private void updateCountdown(int elapsed) {
		frameAccumulator += elapsed;
		// The countdown allows 999 seconds, and running out kills the player.
		if (frameAccumulator >= 1000) {
			frameAccumulator = 0;
			secondsElapsed++;
			if (secondsElapsed >= 999) {
				timeLimitActive = false;
				handleDeath();
			}
		}
	}

	private void goToNextScreen() {
		if (nextScreenId != -1) {
			screenClosing = true;
			// Id 99 saves and advances through saveState. Any other id goes to Game.pendingScreen
			// through screen 17.
			if (nextScreenId == 99) {
				saveState();
				return;
			}
			screenState = 1;
			Game.pendingScreen = nextScreenId;
			Navigator.show(17, this);
		}
	}

	public final void paint(Graphics graphics) {
		if (screenClosing)
			return;
		// A finished fade shows black, and a running fade draws only its bars.
		if (screenState == 4) {
			graphics.setColor(0);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			return;
		}
		if (screenState == 5) {
			drawFade(graphics);
			return;
		}
		// The first paint after reset clears the whole screen, and the HUD is redrawn with it.
		if (screenActive && (Navigator.current() instanceof ScrollableBox || Navigator.current() instanceof GameScreen)) {
			screenActive = false;
			graphics.setColor(0);
			graphics.setClip(0, 0, screenWidth, screenHeight);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			hudDirty = true;
		}
		graphics.setClip(0, 0, screenWidth2, screenHeight2);
		// The map view replaces the play area. Otherwise the layers are drawn back to front: map,
		// back effects, pickups, objects, fields, units, player, particles, front effects, decor
		// and timer.
		if (activeItemType == 7)
			drawMinimap(graphics);
		else {
			mapView.paint(graphics, cameraPos[0], cameraPos[1], 0, 0);
			drawEffectSlots(false, graphics);
			drawPickups(graphics);
			drawObjects(graphics);
			drawFieldEffects(graphics);
			drawUnitsAndTargets(graphics);
			drawPlayer(graphics);
			drawEffects(graphics);
			drawEffectSlots(true, graphics);
			if (decorCount > 0)
				drawDecor(graphics);
			if (timeLimitActive)
				drawTimer(graphics);
			graphics.setColor(0);
			graphics.drawLine(0, 0, 0 + screenWidth2 - 1, 0);
			graphics.drawLine(0, screenHeight2 - 1, 0 + screenWidth2 - 1, screenHeight2 - 1);
		}
		graphics.setColor(0xffffff);
		graphics.setClip(0, 0, screenWidth2, GameScreen.screenHeight2 + GameScreen.hudHeight);
		// The HUD is redrawn only when something marked it dirty.
		if (hudDirty)
			drawHud(graphics);
		graphics.setClip(0, 0, screenWidth, screenHeight);
		if (Navigator.current() instanceof GameScreen)
			drawCursor(graphics);
	}

	private void drawTimer(Graphics graphics) {
		graphics.setColor(0xff0000);
		// The red border shows during the first half of each second, so it blinks once a second.
		// The box shows the seconds left.
		if (frameAccumulator < 500)
			graphics.drawRect(0, 0, GameScreen.screenWidth2 - 1, GameScreen.screenHeight2 - 1);
		graphics.setColor(0);
		graphics.fillRect(5, 2, 20, 10);
		graphics.setColor(0xff0000);
		graphics.drawRect(5, 2, 20, 10);
		drawNumber(15, 5, 999 - secondsElapsed, graphics);
	}

	private void drawFade(Graphics graphics) {
		graphics.setColor(0);
		if (screenState == 4)
			graphics.fillRect(0, 0, screenWidth, screenHeight);
		else if (nextScreenId == 1) {
			// The death fade closes from the top and bottom; other fades close from the sides.
			graphics.fillRect(0, 0, screenWidth, fadeSize);
			graphics.fillRect(0, screenHeight - fadeSize, screenWidth, screenHeight);
		} else {
			graphics.fillRect(0, 0, fadeSize, screenHeight);
			graphics.fillRect(screenWidth - fadeSize, 0, fadeSize, screenHeight);
		}
	}

	private static void drawEffects(Graphics graphics) {
		for (int i = 0; i <= explosionPool.lastIndex; i++) {
			// Particle coordinates are shifted right 14 bits to pixels, then moved to screen space
			// by subtracting the camera centre and adding half the view.
			int px = (explosionPool.posX[i] >> 14) - cameraPos[0] + (screenWidth2 >> 1) + 0;
			int py = (explosionPool.posY[i] >> 14) - cameraPos[1] + (screenHeight2 >> 1) + 0;
			graphics.setColor(0x770000);
			graphics.drawLine(px, py, px, py);
		}
		for (int i = 0; i <= shotPool.lastIndex; i++) {
			int px = (shotPool.posX[i] >> 14) - cameraPos[0] + (screenWidth2 >> 1) + 0;
			int py = (shotPool.posY[i] >> 14) - cameraPos[1] + (screenHeight2 >> 1) + 0;
			graphics.setColor(0xffcc00);
			graphics.drawLine(px, py, px, py);
		}
		for (int i = 0; i <= blastPool.lastIndex; i++) {
			int px = (blastPool.posX[i] >> 14) - cameraPos[0] + (screenWidth2 >> 1) + 0;
			int py = (blastPool.posY[i] >> 14) - cameraPos[1] + (screenHeight2 >> 1) + 0;
			graphics.setColor(0xffcc00);
			graphics.drawLine(px, py, px, py);
		}
		for (int i = 0; i <= trailPool.lastIndex; i++) {
			int px = (trailPool.posX[i] >> 14) - cameraPos[0] + (screenWidth2 >> 1) + 0;
			int py = (trailPool.posY[i] >> 14) - cameraPos[1] + (screenHeight2 >> 1) + 0;
			graphics.setColor(0x0099ff);
			graphics.drawLine(px, py, px, py);
		}
		for (int i = 0; i <= debrisPool.lastIndex; i++) {
			int px = (debrisPool.posX[i] >> 14) - cameraPos[0] + (screenWidth2 >> 1) + 0;
			int py = (debrisPool.posY[i] >> 14) - cameraPos[1] + (screenHeight2 >> 1) + 0;
			// Debris fades from white toward black as its life runs down, out of 700.
			int shade = 255 * debrisPool.life[i] / 700;
			graphics.setColor(shade, shade, shade);
			graphics.drawLine(px, py, px, py);
		}
	}

	private void drawDecor(Graphics graphics) {
		graphics.setColor(0);
		for (int i = 0; i < decorCount; i++) {
			int shift;
			// Decor codes above 103 use a factor of 2 and the rest a factor of 4. Positions and
			// the camera are multiplied by the same factor, so these runs scroll 2 or 4 times
			// faster than the map.
			if (decorTile[i] > 103)
				shift = 1;
			else
				shift = 2;
			int offsetX = (cameraPos[0] << shift) - (screenWidth2 >> 1) + 0;
			int offsetY = (cameraPos[1] << shift) - (screenHeight2 >> 1) + 0;
			if (decorX[i] - decorEndX[i] != 0)
				for (int k = 0; k < decorEndX[i] - decorX[i] << shift; k++) {
					int px = (decorX[i] << shift) * 20 + k * 20 + (20 >> 1) + 0 - offsetX;
					int py = (decorY[i] << shift) * 20 + (20 >> 1) + 0 - offsetY;
					if (isWithinView(px, py, 20)) {
						if (shift == 1)
							Assets.drawFrame(px, py, decorTile[i] + 1, graphics);
						Assets.drawFrame(px, py, decorTile[i], graphics);
					}
				}
			else
				for (int k = 0; k < decorEndY[i] - decorY[i] << shift; k++) {
					int px = (decorX[i] << shift) * 20 + (20 >> 1) + 0 - offsetX;
					int py = (decorY[i] << shift) * 20 + k * 20 + (20 >> 1) + 0 - offsetY;
					if (isWithinView(px, py, 20)) {
						if (shift == 1 && decorTile[i] == 110 || decorTile[i] == 104)
							Assets.drawFrame(px, py, decorTile[i] + 1, graphics);
						Assets.drawFrame(px, py, decorTile[i], graphics);
					}
				}
		}
	}

	private static void drawFieldEffects(Graphics graphics) {
		for (int i = 0; i < fieldCount; i++)
			if (fieldKinds[i] != 5 && fieldKinds[i] != 2) {
				switch (fieldStates[i]) {
				case 0:
				case 1:
				case 2:
					int baseX = fieldX[i] * 20 - cameraPos[0] + (screenWidth2 >> 1) + 0;
					int baseY = fieldY[i] * 20 - cameraPos[1] + (screenHeight2 >> 1) + 0;
					// An idle field shows red brackets only while it is the current target.
					if (fieldStates[i] == 0) {
						if (targetField == i) {
							graphics.setColor(0xff0000);
							drawCornerBrackets(baseX + (20 >> 1), baseY + (20 >> 1), 20, 20, graphics);
						}
						break;
					}
					int neighborIndex = 0;
					byte[] neighbors = fieldNeighbors[i];
					for (int dy = -1; dy < 2; dy++)
						for (int dx = -1; dx < 2; dx++) {
							int tile = -1;
							int tx = 0;
							int ty = 0;
							if ((dx == 0 && dy == 0) || ((dx != 0 || dy != 0) && neighbors[neighborIndex] == 1)) {
								tx = baseX + (dx * 20 + (20 >> 1));
								ty = baseY + (dy * 20 + (20 >> 1));
								// Igniting fields draw frames 120 onward by step, and burning
								// fields cycle three frames.
								if (fieldStates[i] == 2) {
									tile = 120 + fieldCounters[i];
									// Corner slots 0, 2, 5 and 7 are pulled 10 px toward the
									// centre and 5 px vertically inward.
									if (neighborIndex == 0 || neighborIndex == 5) {
										tx += 10;
										ty += neighborIndex == 0 ? 5 : -5;
									} else if (neighborIndex == 2 || neighborIndex == 7) {
										tx -= 10;
										ty += neighborIndex == 2 ? 5 : -5;
									}
								} else
									tile = 124 + fieldCounters[i] % 3;
							}
							if (tile > -1 && isWithinView(tx, ty, 10) && isClearTile((byte) (fieldX[i] + dx), (byte) (fieldY[i] + dy)))
								Assets.drawFrame(tx, ty, tile, graphics);
							if (dx != 0 || dy != 0)
								neighborIndex++;
						}
					fieldNeighbors[i] = neighbors;
				}
			} else if (fieldStates[i] == 0) {
				// Periodic kinds 2 and 5 are drawn only while active, 5 px above the cell centre.
				int px = fieldX[i] * 20 + (20 >> 1) - cameraPos[0] + (screenWidth2 >> 1) + 0;
				int py = fieldY[i] * 20 + (20 >> 1) - cameraPos[1] + (screenHeight2 >> 1) + 0;
				if (isWithinView(px, py, 10) && isClearTile(fieldX[i], fieldY[i]))
					Assets.drawFrame(px, py - 5, 124 + fieldCounters[i] % 3, graphics);
			}
	}

	private void drawCursor(Graphics graphics) {
		if (Navigator.current() == this)
			Assets.drawFrame(2, screenHeight - 2 - Assets.frameInfo[113][3], 113, graphics);
	}

	private static void drawHud(Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(0, GameScreen.hudTopY, screenWidth2, GameScreen.hudHeight);
		int barWidth = GameScreen.hudRightX - GameScreen.hudBarLeft;
		// healthUnits equals the bar width, because the shift pair cancels.
		int healthUnits = (1 << 16) * barWidth >> 16;
		// The fill is health percent of the bar width in fixed point. Example: a 100 px bar at
		// health 45 gives 44 px, and a living player always gets at least 1 px.
		int healthWidth = (health << 16) / 100 * healthUnits >> 16;
		if (health > 0 && healthWidth <= 0)
			healthWidth = 1;
		int ammoUnits = (1 << 16) * barWidth >> 16;
		int ammoWidth = (ammo << 16) / 100 * ammoUnits >> 16;
		// Each pass tiles background frames across the bar row.
		for (int i = 0; i < GameScreen.hudSegmentCount; i++) {
			Assets.drawFrame(GameScreen.hudBarLeft + GameScreen.hudSegmentWidth * i, 0 + GameScreen.screenHeight2 + GameScreen.hudHeight - Assets.frameInfo[302][3], 302, graphics);
			Assets.drawFrame(GameScreen.hudBarLeft + GameScreen.hudSegmentWidth * i, 0 + GameScreen.screenHeight2, 318, graphics);
			Assets.drawFrame(GameScreen.hudBarLeft + GameScreen.hudSegmentWidth * i, GameScreen.hudTopY, 298, graphics);
			Assets.drawFrame(GameScreen.hudBarLeft + GameScreen.hudSegmentWidth * i, GameScreen.hudBottomY, 298, graphics);
		}
		if (autoAttack) {
			graphics.setColor(0xff0000);
			graphics.drawLine(GameScreen.hudBarLeft, GameScreen.screenHeight2 + GameScreen.hudHeight - 6, GameScreen.hudBarLeft + healthUnits,
					GameScreen.screenHeight2 + GameScreen.hudHeight - 6);
			graphics.setColor(0x800000);
			graphics.drawLine(GameScreen.hudBarLeft, GameScreen.screenHeight2 + GameScreen.hudHeight - 5, GameScreen.hudBarLeft + healthUnits,
					GameScreen.screenHeight2 + GameScreen.hudHeight - 5);
		}
		// Each bar is drawn as a background tiled under one clip, then the fill tiled under a clip
		// as wide as the value.
		graphics.setClip(GameScreen.hudBarLeft, GameScreen.hudTopY, healthUnits, 20);
		for (int i = 0; i < healthUnits / GameScreen.hudSegmentWidth + 1; i++)
			Assets.drawFrame(GameScreen.hudBarLeft + GameScreen.hudSegmentWidth * i, GameScreen.hudTopY, 299, graphics);
		graphics.setClip(GameScreen.hudBarLeft, GameScreen.hudTopY, healthWidth, 20);
		for (int i = 0; i < healthWidth / GameScreen.hudSegmentWidth + 1; i++)
			Assets.drawFrame(GameScreen.hudBarLeft + GameScreen.hudSegmentWidth * i, GameScreen.hudTopY, 300, graphics);
		graphics.setClip(GameScreen.hudBarLeft, GameScreen.hudBottomY, ammoUnits, 20);
		for (int i = 0; i < ammoUnits / GameScreen.hudSegmentWidth + 1; i++)
			Assets.drawFrame(GameScreen.hudBarLeft + GameScreen.hudSegmentWidth * i, GameScreen.hudBottomY, 299, graphics);
		graphics.setClip(GameScreen.hudBarLeft, GameScreen.hudBottomY, ammoWidth, 20);
		for (int i = 0; i < ammoWidth / GameScreen.hudSegmentWidth + 1; i++)
			Assets.drawFrame(GameScreen.hudBarLeft + GameScreen.hudSegmentWidth * i, GameScreen.hudBottomY - 1, 301, graphics);
		graphics.setClip(GameScreen.hudBarLeft, GameScreen.hudBottomY - 2, ammoUnits, 1);
		graphics.setColor(0x5c564c);
		graphics.fillRect(GameScreen.hudBarLeft, GameScreen.hudBottomY - 2, ammoUnits, 1);
		graphics.setClip(0, GameScreen.screenHeight2 + 0, GameScreen.screenWidth2 + 0, 0 + GameScreen.screenHeight2 + GameScreen.hudHeight);
		Assets.drawFrame(0, GameScreen.screenHeight2 + 0, 296, graphics);
		Assets.drawFrame(GameScreen.hudRightX, GameScreen.screenHeight2 + 0, 297, graphics);
		int weaponIcon = 319;
		if (selectedWeapon == 2)
			weaponIcon = 320;
		else if (selectedWeapon == 1)
			weaponIcon = 321;
		else if (selectedWeapon == 3)
			weaponIcon = 322;
		Assets.drawFrame(0, GameScreen.screenHeight2 + 0, weaponIcon, graphics);
		int markerX = GameScreen.hudBarLeft - 20;
		// The red weapon marker grows 2 px taller and moves 2 px up for each higher weapon index.
		int markerY = 0 + GameScreen.screenHeight2 + GameScreen.hudHeight - 10 - (selectedWeapon << 1);
		graphics.setColor(0xaa0000);
		graphics.fillRect(markerX, markerY, 2, 2 + 2 * selectedWeapon);
		Assets.drawFrame(0 + GameScreen.screenWidth2, 0 + GameScreen.screenHeight2, itemIcons[selectedItem], graphics);
		// The count is skipped for item 7 and when hudBarLeft is 26.
		if (selectedItem != 7 && GameScreen.hudBarLeft != 26)
			drawNumber(0 + GameScreen.screenWidth2 - 16, 0 + GameScreen.screenHeight2 + GameScreen.hudHeight - 20, itemCounts[selectedItem], graphics);
		GameScreen.hudDirty = false;
	}

	private static void drawMinimap(Graphics graphics) {
		graphics.setColor(0x0c1a1c);
		graphics.fillRect(0, 0, screenWidth2, GameScreen.screenHeight2);
		byte col = 0;
		byte row = 0;
		// The whole map is scaled to tileSize per cell and centred in the play area.
		int originX = 0 + (screenWidth2 - mapWidth * tileSize >> 1);
		int originY = 0 + (screenHeight2 - mapHeight * tileSize >> 1);
		int rowY = originY;
		for (int cell = 0; cell < tileGrid.length; cell++) {
			int cellX = tileSize * (cell % mapWidth) + originX;
			boolean visibleFlag = true;
			if (cellX > screenWidth2 + originX || rowY > GameScreen.screenHeight2 + originY)
				visibleFlag = false;
			if (visibleFlag) {
				// Codes 83 and 54 get their own colours, types 0 and 3 a shared one, and all other
				// cells stay background.
				if (tileGrid[cell] == 83) {
					graphics.setColor(0xa2364f);
					graphics.fillRect(cellX, rowY, tileSize, tileSize);
				} else if (tileGrid[cell] == 54) {
					graphics.setColor(0xb22222);
					graphics.fillRect(cellX, rowY, tileSize, tileSize);
				} else if (tileTypes[tileGrid[cell]] == 0 || tileTypes[tileGrid[cell]] == 3) {
					graphics.setColor(0x34565c);
					graphics.fillRect(cellX, rowY, tileSize, tileSize);
				}
			}
			col++;
			if (col == mapWidth) {
				col = 0;
				rowY = ++row * tileSize + originY;
			}
		}
		graphics.setColor(0xffffff);
		int selectedCell = playerY * mapWidth + playerX;
		int pX = originX + tileSize * (selectedCell % mapWidth);
		int pY = originY + tileSize * (selectedCell / mapWidth);
		// The player's circle grows and shrinks with rotationFrame, and active units get red
		// circles.
		graphics.drawArc(pX - rotationFrame, pY - rotationFrame, tileSize + (rotationFrame << 1), tileSize + (rotationFrame << 1), 0, 360);
		graphics.setColor(0xff0000);
		for (int i = 0; i < unitCount; i++)
			if (unitState[i] == 1) {
				int cell = unitY[i] * mapWidth + unitX[i];
				graphics.drawArc(originX + tileSize * (cell % mapWidth), originY + tileSize * (cell / mapWidth), tileSize, tileSize, 0, 360);
			}
		for (int i = 0; i < objectSlots - 20; i++) {
			int cell = objectY[i] * mapWidth + objectX[i];
			int cellPX = originX + tileSize * (cell % mapWidth);
			int cellPY = originY + tileSize * (cell / mapWidth);
			switch (objectType[i]) {
			case 0:
				// Type 0 objects count as shown unless they are one of the listed level and index
				// pairs.
				int show = 1;
				if (levelIndex == 11 || levelIndex == 6 || levelIndex == 7 || levelIndex == 8)
					if (levelIndex == 11 && i == 2)
						show = 0;
					else if (levelIndex == 6 && (objectType[2] == 5 && i > 6 && i < 15 || objectType[2] == 0 && i > 2 && i < 11))
						show = 0;
					else if (levelIndex == 7 && i == 15)
						show = 0;
					else if (levelIndex == 8 && i > 5 && i < 14)
						show = 0;
				// Inactive type 0 objects are always counted as shown.
				if (!objectActive[i])
					show = 1;
				if (show != 0)
					break;
			// A type 0 object whose show value stayed 0 falls through and is drawn like type 2.
			case 2:
				if (objectEnabled[i]) {
					show = 1;
					// Objects listed in flashingObjects disappear on even flash ticks, so they
					// blink.
					if (flashing && flashTick % 2 == 0)
						for (byte s = 0; s < flashingObjects.length; s++)
							if (flashingObjects[s] == i)
								show = 0;
					if (show != 0) {
						graphics.setColor(0x008000);
						graphics.drawRect(cellPX - rotationFrame % 2, cellPY - rotationFrame % 2, tileSize * objectWidth[i] + (rotationFrame % 2 << 1),
								tileSize * objectHeight[i] + (rotationFrame % 2 << 1));
					}
				}
				break;
			case 4:
				show = 1;
				if (flashing && flashTick % 2 == 0)
					for (byte s = 0; s < flashingObjects.length; s++)
						if (flashingObjects[s] == i)
							show = 0;
				if (show != 0) {
					graphics.setColor(objectToggled[i] ? 0xf0f8ff : 0x696969);
					graphics.drawRect(cellPX, cellPY, tileSize * objectWidth[i], tileSize * objectHeight[i]);
				}
				break;
			case 6:
				if (objectActive[i]) {
					graphics.setColor(0x00bfff);
					graphics.drawArc(cellPX + 1, cellPY + 1, tileSize - 2, tileSize - 2, 0, 360);
				}
				break;
			case 7:
				if (!objectEnabled[i] && objectTriggers[i] == 0)
					break;
				graphics.setColor(objectActive[i] ? 0xba0819 : 0x0f9a0e);
				graphics.drawRect(cellPX, cellPY, tileSize, tileSize);
				break;
			case 8:
				if (objectEnabled[i]) {
					graphics.setColor(0xffff00);
					graphics.drawArc(cellPX, cellPY, tileSize, tileSize, 0, 360);
				}
				break;
			}
		}
		// Enabled type 5 objects are painted over afterwards in the background colour, hiding
		// whatever lies under them.
		for (int i = 0; i < objectSlots - 20; i++)
			if (objectType[i] == 5 && objectEnabled[i]) {
				int cell = objectY[i] * mapWidth + objectX[i];
				int cellPX = originX + tileSize * (cell % mapWidth);
				int cellPY = originY + tileSize * (cell / mapWidth);
				graphics.setColor(0x0c1a1c);
				graphics.fillRect(cellPX, cellPY, tileSize * objectWidth[i], tileSize * objectHeight[i]);
			}
		// This runs only while activeItemType is 7, so the divisor is 10000 and the line sweeps
		// the view once every 10 s.
		int markerY = (screenHeight2 << 16) / itemDurations[activeItemType] * cycleTimer >> 16;
		short tickWidth = Assets.frameInfo[326][2];
		for (byte k = 0; k < screenWidth2 / tickWidth + 1; k++)
			Assets.drawFrame(0 + k * tickWidth, markerY, 326, graphics);
	}

	private static void drawPickups(Graphics graphics) {
		for (int i = 0; i < unitCount; i++) {
			int px = unitCenterX[i] - cameraPos[0] + (screenWidth2 >> 1) + 0;
			int py = unitCenterY[i] - cameraPos[1] + (screenHeight2 >> 1) + 0;
			// Only states 4, 6 and 3 are drawn here, and state 4 gets pulsing brackets.
			if ((unitState[i] == 4 || unitState[i] == 6 || unitState[i] == 3) && isWithinView(px, py, 15) && isClearTile(unitX[i], unitY[i]))
				if (unitState[i] == 4) {
					graphics.setColor(0xffffff);
					int size = 10 + (animationFrame % 2 << 1);
					drawCornerBrackets(px, py, size, size, graphics);
					Assets.drawFrame(px, py, 131, graphics);
				} else if (unitState[i] == 6)
					Assets.drawFrame(px, py, 146, graphics);
				else if (unitState[i] == 3)
					Assets.drawFrame(px, py, 139, graphics);
		}
	}

	private static void drawUnitsAndTargets(Graphics graphics) {
		// Kind 4 units are drawn in a first pass so every other unit appears on top. In the second
		// pass they get only the overlays, since the kind switch has no case for them.
		for (int i = 0; i < unitCount; i++)
			if (unitKind[i] == 4 && unitState[i] == 1) {
				int px = unitCenterX[i] - cameraPos[0] + (screenWidth2 >> 1) + 0;
				int py = unitCenterY[i] - cameraPos[1] + (screenHeight2 >> 1) + 0;
				if (isWithinView(px, py, 15) && isClearTile(unitX[i], unitY[i])) {
					int frameOffset = 0;
					if (unitMoving[i])
						frameOffset = unitFrame[i] % 2;
					// Facing folds to four sprite rows: 0 up, 1 to 3 right, 4 down, 5 to 7 left.
					switch (unitFacing[i] < 1 ? 0 : unitFacing[i] < 4 ? 1 : unitFacing[i] > 4 ? 3 : 2) {
					case 0:
						Assets.drawFrame(px, py, 220 + frameOffset, graphics);
						break;
					case 1:
						Assets.drawFrame(px, py, 214 + frameOffset, graphics);
						break;
					case 2:
						Assets.drawFrame(px, py, 218 + frameOffset, graphics);
						break;
					case 3:
						Assets.drawFrame(px, py, 216 + frameOffset, graphics);
						break;
					}
				}
			}
		for (int i = 0; i < unitCount; i++) {
			int px = unitCenterX[i] - cameraPos[0] + (screenWidth2 >> 1) + 0;
			int py = unitCenterY[i] - cameraPos[1] + (screenHeight2 >> 1) + 0;
			if (isWithinView(px, py, 15) && isClearTile(unitX[i], unitY[i])) {
				switch (unitState[i]) {
				case 1:
					int dirIndex = unitFacing[i] < 1 ? 0 : unitFacing[i] < 4 ? 1 : unitFacing[i] > 4 ? 3 : 2;
					switch (unitKind[i]) {
					case 0:
						byte frame;
						if (!unitMoving[i])
							frame = 0;
						else
							frame = unitFrame[i];
						switch (dirIndex) {
						case 0:
							if (frame % 2 == 0) {
								Assets.drawFrame(px, py, 264, graphics);
								Assets.drawFrame(px, py, 266, graphics);
							}
							Assets.drawFrame(px, py, 263, graphics);
							Assets.drawFrame(px, py, 258, graphics);
							if (unitAttacking[i] && unitFrame[i] != 0) {
								Assets.drawFrame(px, py, 279 + unitFrame[i] % 2, graphics);
								Assets.drawFrame(px, py, 269 + unitFrame[i] % 2, graphics);
							}
							break;
						case 1:
							if (frame % 2 == 0) {
								Assets.drawFrame(px, py, 265, graphics);
								Assets.drawFrame(px, py, 262, graphics);
							}
							Assets.drawFrame(px, py, 261, graphics);
							Assets.drawFrame(px, py, 259, graphics);
							if (unitAttacking[i] && unitFrame[i] != 0) {
								Assets.drawFrame(px, py, 277 + unitFrame[i] % 2, graphics);
								Assets.drawFrame(px, py, 273 + unitFrame[i] % 2, graphics);
							}
							break;
						case 2:
							if (frame % 2 == 0) {
								Assets.drawFrame(px, py, 264, graphics);
								Assets.drawFrame(px, py, 266, graphics);
							}
							Assets.drawFrame(px, py, 263, graphics);
							Assets.drawFrame(px, py, 257, graphics);
							if (unitAttacking[i] && unitFrame[i] != 0) {
								Assets.drawFrame(px, py, 281 + unitFrame[i] % 2, graphics);
								Assets.drawFrame(px, py, 267 + unitFrame[i] % 2, graphics);
							}
							break;
						case 3:
							if (frame % 2 == 0) {
								Assets.drawFrame(px, py, 265, graphics);
								Assets.drawFrame(px, py, 262, graphics);
							}
							Assets.drawFrame(px, py, 261, graphics);
							Assets.drawFrame(px, py, 260, graphics);
							if (unitAttacking[i] && unitFrame[i] != 0) {
								Assets.drawFrame(px, py, 275 + unitFrame[i] % 2, graphics);
								Assets.drawFrame(px, py, 271 + unitFrame[i] % 2, graphics);
							}
							break;
						}
						break;
					case 1:
						int frameOffset = 0;
						// Kind 1 shows its stride frame while frame is below 3, and its attack
						// pose overrides that.
						if (unitMoving[i])
							frameOffset = unitFrame[i] < 3 ? 1 : 0;
						if (unitAttacking[i])
							frameOffset = 2;
						switch (dirIndex) {
						case 0:
							Assets.drawFrame(px, py, 248 + frameOffset, graphics);
							if (unitAttacking[i] && unitFrame[i] == 0)
								Assets.drawFrame(px, py, 253, graphics);
							break;
						case 1:
							Assets.drawFrame(px, py, 242 + frameOffset, graphics);
							if (unitAttacking[i] && unitFrame[i] == 0)
								Assets.drawFrame(px, py, 251, graphics);
							break;
						case 2:
							Assets.drawFrame(px, py, 245 + frameOffset, graphics);
							if (unitAttacking[i] && unitFrame[i] == 0)
								Assets.drawFrame(px, py, 254, graphics);
							break;
						case 3:
							Assets.drawFrame(px, py, 239 + frameOffset, graphics);
							if (unitAttacking[i] && unitFrame[i] == 0)
								Assets.drawFrame(px, py, 252, graphics);
							break;
						}
						break;
					case 2:
						Assets.drawFrame(px, py, 255, graphics);
						Assets.drawFrame(px, py, 256, graphics);
						break;
					case 3:
						byte offset = 0;
						// Kind 3 maps the walk frames 0..3 to offsets 0, 1, 0, 2. Its attack uses
						// 0, 1, then 3.
						if (unitMoving[i])
							offset = unitFrame[i] == 2 ? 0 : unitFrame[i] == 3 ? 2 : unitFrame[i];
						else if (unitAttacking[i])
							offset = unitFrame[i] < 2 ? unitFrame[i] : 3;
						switch (dirIndex) {
						case 0:
							Assets.drawFrame(px, py, 227 + offset, graphics);
							break;
						case 1:
							Assets.drawFrame(px, py, 231 + offset, graphics);
							break;
						case 2:
							Assets.drawFrame(px, py, 223 + offset, graphics);
							break;
						case 3:
							Assets.drawFrame(px, py, 235 + offset, graphics);
							break;
						}
						break;
					case 5:
						Assets.drawFrame(px, py, 222, graphics);
						break;
					}
				}
				// Damaged units carry a flickering flame frame.
				if (unitDamaged[i])
					Assets.drawFrame(px, py, 124 + unitDamageFrame[i] % 3, graphics);
				// The alert icon takes priority; otherwise a chasing unit shows a health bar.
				if (unitAlertTimer[i] > 0 && unitKind[i] != 5) {
					Assets.drawFrame(px, py - 20, 127, graphics);
					Assets.drawFrame(px, py - 20, 128, graphics);
				} else if (unitMode[i] == 1 && unitStatsCopy[i][2] > 0) {
					graphics.setColor(0);
					byte maxHealth = unitStats[unitKind[i]][2];
					byte curHealth = unitStatsCopy[i][2];
					int barY = py - 20;
					if (unitKind[i] == 1 || unitKind[i] == 0)
						barY -= 6;
					graphics.drawRect(px - 10, barY, 20, 4);
					int pct = 100 - ((maxHealth << 16) / (curHealth << 16) * 10 >> 32);
					if (pct > 80)
						graphics.setColor(0x33cc33);
					else if (pct > 60)
						graphics.setColor(0xffa000);
					else
						graphics.setColor(0xe83f00);
					// The fill is current over base health times 19 px. Example: 12 of 25 gives 9
					// px.
					graphics.fillRect(px - 10 + 1, barY + 1, (curHealth << 16) / maxHealth * 19 >> 16, 3);
				}
				if (targetUnit == i) {
					graphics.setColor(0xff0000);
					drawCornerBrackets(px, py, 20, 20, graphics);
				}
			}
		}
	}

	// false where a closed door/cover object hides the tile
	private static boolean isClearTile(byte x, byte y) {
		// Only stage objects are checked. Because rectOverlaps includes the far edges, an object
		// at x 2 with width 1 hides cells 2 and 3.
		for (int i = 0; i < objectSlots - 20; i++)
			if (objectEnabled[i] && objectActive[i] && objectType[i] == 5
					&& rectOverlaps(x * 20, y * 20, objectX[i] * 20, objectY[i] * 20, objectWidth[i] * 20, objectHeight[i] * 20))
				return false;
		return true;
	}

	private static void drawCornerBrackets(int cx, int cy, int width, int height, Graphics graphics) {
		// Arms are one eighth of the width. Example: width 20 gives 2 px arms.
		int armLen = width >> 3;
		int halfW = width >> 1;
		int halfH = height >> 1;
		int left = cx - (armLen >> 1);
		int top = cy + (armLen >> 1);
		graphics.drawLine(left - halfW, top - halfH, left - halfW + armLen, top - halfH);
		graphics.drawLine(left + halfW, top - halfH, left + halfW + armLen, top - halfH);
		graphics.drawLine(left - halfW, top - halfH, left - halfW, top - halfH + armLen);
		graphics.drawLine(left + halfW + armLen, top - halfH, left + halfW + armLen, top - halfH + armLen);
		graphics.drawLine(left - halfW, top + halfH - armLen, left - halfW, top + halfH);
		graphics.drawLine(left + halfW + armLen, top + halfH - armLen, left + halfW + armLen, top + halfH);
		graphics.drawLine(left - halfW, top + halfH, left - halfW + armLen, top + halfH);
		graphics.drawLine(left + halfW, top + halfH, left + halfW + armLen, top + halfH);
	}

	private static void drawPlayer(Graphics graphics) {
		int px = playerCenterX - cameraPos[0] + (screenWidth2 >> 1) + 0;
		int py = playerCenterY - cameraPos[1] + (screenHeight2 >> 1) + 0;
		// The dying sprite replaces everything else until the respawn timer ends.
		if (dying) {
			Assets.drawFrame(px, py, 168, graphics);
			return;
		}
		// Frame 3 is the standing pose, and moving cycles 0..3.
		byte frame = moving ? rotationFrame : 3;
		switch (activeItemType) {
		case 3:
			graphics.setColor(0x7e0000);
			int radius;
			// Item 3 draws three rings whose radius grows with cycleTimer in 20 px steps per ring.
			for (byte ring = 1; ring < 4; ring++) {
				radius = 20 * ring * cycleTimer / (itemDurations[activeItemType] >> 4);
				graphics.drawArc(px - (radius >> 1), py - (radius >> 1) - (Assets.frameInfo[152][3] >> 1), radius, radius, 0, 360);
			}
			break;
		case 4:
			graphics.setColor(0x5f83aa);
			// Item 4 draws two rings growing and shrinking in opposite phase, between 30 and 40
			// px.
			int ringA = 10 * cycleTimer / (itemDurations[activeItemType] >> 5);
			int sizeA = 30 + ringA;
			graphics.drawArc(px - (sizeA >> 1), py - (sizeA >> 1) - (Assets.frameInfo[152][3] >> 1) + 3, sizeA, sizeA, 0, 360);
			graphics.setColor(0x4a5674);
			int sizeB = 30 + (10 - ringA);
			graphics.drawArc(px - (sizeB >> 1), py - (sizeB >> 1) - (Assets.frameInfo[152][3] >> 1) + 3, sizeB, sizeB, 0, 360);
			break;
		case 5:
			switch (playerFacing) {
			case 0:
				Assets.drawFrame(px, py, 206 + frame, graphics);
				break;
			case 2:
				Assets.drawFrame(px, py, 202 + frame, graphics);
				break;
			case 4:
				Assets.drawFrame(px, py, 210 + frame, graphics);
				break;
			case 6:
				Assets.drawFrame(px, py, 198 + frame, graphics);
				break;
			}
			break;
		}
		// Item 5 replaces the body and weapon sprites entirely.
		if (activeItemType == 5)
			return;
		int bodyIcon = -1;
		switch (playerFacing) {
		case 0:
			Assets.drawFrame(px, py, 160 + frame, graphics);
			switch (selectedWeapon) {
			case 0:
				if (rotationFrame % 2 == 0)
					bodyIcon = 196;
				break;
			case 1:
				if (rotationFrame % 2 == 0)
					bodyIcon = 175;
				break;
			case 2:
				if (rotationFrame % 2 == 0)
					bodyIcon = 189;
				break;
			case 3:
				if (rotationFrame % 2 == 0)
					bodyIcon = 182;
				break;
			}
			break;
		case 2:
			Assets.drawFrame(px, py, 156 + frame, graphics);
			switch (selectedWeapon) {
			case 0:
				bodyIcon = 190 + rotationFrame % 2;
				break;
			case 1:
				bodyIcon = 169 + rotationFrame % 2;
				break;
			case 2:
				bodyIcon = 185 + rotationFrame % 2;
				break;
			case 3:
				bodyIcon = 176 + rotationFrame % 2;
				break;
			}
			break;
		case 4:
			Assets.drawFrame(px, py, 164 + frame, graphics);
			switch (selectedWeapon) {
			case 0:
				bodyIcon = 194 + rotationFrame % 2;
				break;
			case 1:
				bodyIcon = 173 + rotationFrame % 2;
				break;
			case 2:
				bodyIcon = 187 + rotationFrame % 2;
				break;
			case 3:
				bodyIcon = 180 + rotationFrame % 2;
				break;
			}
			break;
		case 6:
			Assets.drawFrame(px, py, 152 + frame, graphics);
			switch (selectedWeapon) {
			case 0:
				bodyIcon = 192 + rotationFrame % 2;
				break;
			case 1:
				bodyIcon = 171 + rotationFrame % 2;
				break;
			case 2:
				bodyIcon = 183 + rotationFrame % 2;
				break;
			case 3:
				bodyIcon = 178 + rotationFrame % 2;
				break;
			}
			break;
		default:
			break;
		}
		if (autoAttack)
			Assets.drawFrame(px, py, 197, graphics);
		if (burning)
			Assets.drawFrame(px, py, 124 + burnFrame % 3, graphics);
		// The weapon flash shows only during the first 260 ms after a shot.
		if (bodyIcon > -1 && weaponCooldown > 0 && weaponCooldown > weaponCooldowns[selectedWeapon] - 260)
			Assets.drawFrame(px, py, bodyIcon, graphics);
	}

	private static void drawNumber(int x, int y, int value, Graphics graphics) {
		int digitWidth = Assets.frameInfo[308][2] + 1;
		// Digits are drawn right to left, starting half the digit count right of x, so the number
		// is centred. A single digit also moves one digit right.
		int startX = digitWidth * (String.valueOf(value).length() >> 1) - (digitWidth >> 1);
		if (value < 10)
			x += digitWidth;
		if (value == 0) {
			Assets.drawFrame(x + startX, y, 317, graphics);
			return;
		}
		// Digits 1 to 9 use frames 308 to 316, and 0 uses 317. Example: 42 draws 2, then 4 one
		// digit to the left.
		while (value != 0) {
			int digit = value % 10;
			Assets.drawFrame(x + startX, y, digit != 0 ? 307 + digit : 317, graphics);
			value /= 10;
			startX -= digitWidth;
		}
	}

	private static void drawObjects(Graphics graphics) {
		// Spare slots are included, so runtime projectiles and items are drawn.
		for (int i = 0; i < objectSlots; i++)
			if (objectActive[i] && !objectToggled[i] && objectEnabled[i]) {
				if (objectType[i] == 6 || objectType[i] == 8 || objectType[i] == 2 || objectType[i] == 12 || objectType[i] == 13 || objectType[i] == 14
						|| objectType[i] == 15 || objectType[i] == 5 || objectType[i] == 16 || objectType[i] == 0) {
					// Type 0 objects are drawn only for the listed level and index pairs.
					if (objectType[i] == 0) {
						int show = 1;
						if (levelIndex == 11 || levelIndex == 6 || levelIndex == 7 || levelIndex == 8)
							if (levelIndex == 11 && i == 2)
								show = 0;
							else if (levelIndex == 6 && (objectType[2] == 5 && i > 6 && i < 15 || objectType[2] == 0 && i > 2 && i < 11))
								show = 0;
							else if (levelIndex == 8 && i > 5 && i < 14)
								show = 0;
							else if (levelIndex == 7 && i == 15)
								show = 0;
						if (show != 0)
							continue;
					}
					int px = objectX[i] * 20 + (20 >> 1) - cameraPos[0] + (screenWidth2 >> 1) + 0;
					int py = objectY[i] * 20 + (20 >> 1) - cameraPos[1] + (screenHeight2 >> 1) + 0;
					// Type 16 blinks in place and type 5 is a black block over its area.
					// Projectile types 12 to 15 use their pixel positions and are skipped under
					// cover.
					if (objectType[i] != 14 && objectType[i] != 15 && objectType[i] != 12 && objectType[i] != 13) {
						if (objectType[i] == 16) {
							Assets.drawFrame(px, py, 150, graphics);
							if (animationFrame % 2 != 0)
								Assets.drawFrame(px, py, 151, graphics);
							continue;
						} else if (objectType[i] == 5) {
							graphics.setColor(0);
							graphics.fillRect(px - (20 >> 1), py - (20 >> 1), objectWidth[i] * 20 + (20 >> 1), objectHeight[i] * 20 + (20 >> 1));
							continue;
						}
					} else {
						px = (objectPixelX[i] >> 16) - cameraPos[0] + (screenWidth2 >> 1) + 0;
						py = (objectPixelY[i] >> 16) - cameraPos[1] + (screenHeight2 >> 1) + 0;
						if (!isClearTile((byte) (objectPixelX[i] / 20 >> 16), (byte) (objectPixelY[i] / 20 >> 16)))
							continue;
					}
					// The 80 px margin keeps large objects drawn while partly off screen.
					if (isWithinView(px, py, 80) && isClearTile(objectX[i], objectY[i])) {
						int iconSize = 0;
						switch (objectType[i]) {
						case 0:
						case 2:
							graphics.setColor(0x008000);
							graphics.drawRect(px - (20 >> 1) - animationFrame % 2, py - (20 >> 1) - animationFrame % 2,
									objectWidth[i] * 20 + (animationFrame % 2 << 1), objectHeight[i] * 20 + (animationFrame % 2 << 1));
							break;
						case 12:
							Assets.drawFrame(px, py, 140, graphics);
							break;
						case 13:
							Assets.drawFrame(px, py, 144, graphics);
							if (objectData[i][1] != 99) {
								py += 5;
								switch (objectData[i][0]) {
								case 0:
									if (rotationFrame % 2 == 0)
										Assets.drawFrame(px, py, 196, graphics);
									break;
								case 2:
									if (rotationFrame % 2 == 0)
										Assets.drawFrame(px, py, 190, graphics);
									break;
								case 4:
									if (rotationFrame % 2 == 0)
										Assets.drawFrame(px, py, 194, graphics);
									break;
								case 6:
									if (rotationFrame % 2 == 0)
										Assets.drawFrame(px, py, 192, graphics);
									break;
								}
							}
							break;
						case 14:
							graphics.setColor(0x0099ff);
							graphics.fillArc(px - 2, py - 2, 4, 4, 0, 360);
							break;
						case 15:
							Assets.drawFrame(px, py, 141 + animationFrame % 2, graphics);
							break;
						default:
							switch (objectVariants[i]) {
							case 0:
								Assets.drawFrame(px, py, 283, graphics);
								break;
							case 1:
								Assets.drawFrame(px, py, 284, graphics);
								break;
							case 2:
								Assets.drawFrame(px, py, 285, graphics);
								break;
							case 3:
								Assets.drawFrame(px, py, 286, graphics);
								break;
							case 4:
								Assets.drawFrame(px, py, 287, graphics);
								break;
							case 5:
								Assets.drawFrame(px, py, 288, graphics);
								break;
							case 7:
								iconSize = 12 + (animationFrame % 2 << 1);
								Assets.drawFrame(px, py, 145, graphics);
								break;
							case 8:
								iconSize = 10 + (animationFrame % 2 << 1);
								Assets.drawFrame(px, py, 140, graphics);
								break;
							case 9:
								iconSize = 12 + (animationFrame % 2 << 1);
								Assets.drawFrame(px, py, 143, graphics);
								break;
							case 10:
							case 11:
							case 12:
								iconSize = 16 + (animationFrame % 2 << 1);
								Assets.drawFrame(px, py, 130, graphics);
								break;
							case 13:
								iconSize = 20 + (animationFrame % 2 << 1);
								Assets.drawFrame(px, py, 144, graphics);
								break;
							case 14:
								iconSize = 10 + (animationFrame % 2 << 1);
								Assets.drawFrame(px, py, 131, graphics);
								break;
							case 15:
								iconSize = 16 + (animationFrame % 2 << 1);
								Assets.drawFrame(px, py, 150, graphics);
								break;
							}
							break;
						}
						if (iconSize > 0) {
							graphics.setColor(0xffffff);
							drawCornerBrackets(px, py, iconSize, iconSize, graphics);
						}
					}
				}
			} else {
				// The only object that is inactive, toggled or disabled and still drawn is a
				// disabled type 7 object with no triggers left, which gets a small dark mark.
				int px = objectX[i] * 20 + (20 >> 1) - cameraPos[0] + (screenWidth2 >> 1) + 0;
				int py = objectY[i] * 20 + (20 >> 1) - cameraPos[1] + (screenHeight2 >> 1) + 0;
				if (isWithinView(px, py, 15) && isClearTile(objectX[i], objectY[i]) && objectType[i] == 7 && !objectEnabled[i] && objectTriggers[i] == 0) {
					graphics.setColor(0x181817);
					graphics.fillRect(px - 5, py - 5, 4, 3);
				}
			}
	}

	public static final void startLevel(byte levelNumber) {
		// Resets fade and completion state and calls initLevel. mapView is dropped, so initView
		// must run before the next paint.
		screenState = 0;
		screenClosing = false;
		fadeSize = 0;
		fadeTimer = 0;
		levelCompleted = false;
		levelIndex = levelNumber;
		initLevel();
		mapView = null;
		System.gc();
	}

	public static final void initView() {
		// Builds the particle pools and the tile map, and empties the effect ring. The map and
		// stage must already be loaded.
		explosionPool = new ParticleSystem(60, 0, 27, 0, 0, 0, false);
		shotPool = new ParticleSystem(60, 0, 13, 0, 0, 0, false);
		blastPool = new ParticleSystem(15, 0, 6, 0, 0, 10, false);
		trailPool = new ParticleSystem(30, 0, 13, 0, 0, 10, false);
		debrisPool = new ParticleSystem(40, 0, 0, 0, 0, 0, true);
		clearEffectSlots();
		// The camera is clamped before the map moves, so the first frame starts on the player.
		mapView = new TileMap(screenWidth2, screenHeight2, 20, 20, tileGrid, overlayGrid, mapWidth, mapHeight, hasOverlay);
		updateViewport();
		mapView.moveTo(cameraPos[0], cameraPos[1]);
	}

	public final void saveState() {
		// A normal exit from the highest unlocked level unlocks one more. A bonus level records
		// its target, and any other exit records the level that was left.
		if (!bonusLevelActive && previousLevel == Game.unlockedLevel) {
			Game.unlockedLevel++;
			Game.progress.lastLevel = levelIndex;
		} else if (bonusLevelActive)
			Game.progress.lastLevel = levelIndex;
		else if (previousLevel != Game.progress.lastLevel)
			Game.progress.lastLevel = previousLevel;
		// Difficulty 0 refills health and ammo between levels.
		if (Game.difficulty == 0) {
			health = 100;
			ammo = 100;
		}
		resetPlayerState();
		Game.saveData[1] = Game.unlockedLevel;
		Game.saveData[2] = health;
		Game.saveData[3] = ammo;
		for (byte i = 0; i < 8; i++) {
			Game.saveData[4 + i] = itemOwned[i];
			Game.saveData[12 + i] = itemCounts[i];
		}
		for (byte i = 0; i < 4; i++)
			Game.saveData[20 + i] = weaponUnlocked[i];
		Game.saveData[0] = levelIndex;
		screenState = 1;
		// Leaving the last stage opens screen 19; every other exit goes to screen 7 through screen
		// 17.
		if (previousLevel == Game.stageIds.length - 1) {
			Navigator.show(19, this);
			return;
		}
		Game.pendingScreen = 7;
		Navigator.show(17, this);
	}

	private static void handleDeath() {
		// A first call starts a 1.5 s dying phase, and updatePlayer calls again when it ends. A
		// call while dying completes the death: it resets the player, fades toward screen 1 and
		// drops queued messages.
		if (!dying) {
			dying = true;
			respawnTimer = 1500;
			return;
		}
		dying = false;
		resetPlayerState();
		screenState = 5;
		nextScreenId = 1;
		messageCount = 0;
		Game.progress.levelActive = false;
	}

	private static void resetPlayerState() {
		dying = false;
		respawnTimer = 0;
		burning = false;
		burnFrame = 0;
		burnTimer = 0;
		shotDelay = 0;
		activeItemType = 99;
		cycleTimer = 0;
		itemTimer = 0;
		targetUnit = 99;
		targetField = 99;
		flashing = false;
		for (byte i = 0; i < flashingObjects.length; i++)
			flashingObjects[i] = -1;
		weaponCooldown = 0;
		shieldActive = false;
	}

	private static void killUnit(int unitIndex) {
		// Kinds 0 and 2 die with an explosion (state 2) and kinds 4 and 5 leave state 3. Other
		// kinds can drop an ammo pickup after level 3, with a chance of twice their base health in
		// percent. Example: base 15 drops on a roll of 30 or less.
		switch (unitKind[unitIndex]) {
		case 0:
		case 2:
			unitState[unitIndex] = 2;
			spawnExplosion(unitPixelX[unitIndex], unitPixelY[unitIndex], 2, 4, 5, 5, 400, 0);
			break;
		case 4:
		case 5:
			unitState[unitIndex] = 3;
			break;
		default:
			unitState[unitIndex] = 3;
			if (Game.progress.lastLevel > 3 && randomRange(0, 100) <= unitStats[unitKind[unitIndex]][2] << 1)
				unitState[unitIndex] = 4;
			break;
		}
		// On level 11 one special pickup drops, more likely with each kill. Example: with 20 stage
		// units, the fifth kill rolls 0..20 and needs under 5.
		if (levelIndex == 11 && !specialSpawned) {
			specialSpawnCount++;
			if (randomRange(0, unitCount - 20) < specialSpawnCount) {
				unitState[unitIndex] = 6;
				specialSpawned = true;
			}
		}
		// Units from type 11 objects lower that object's live count. Other spawned units lower
		// their parent unit's unitSpawnCount.
		if (unitSpawner[unitIndex] > -1)
			if (unitFromObject[unitIndex]) {
				if (objectData[unitSpawner[unitIndex]][1] > 0)
					objectData[unitSpawner[unitIndex]][1]--;
			} else if (unitSpawnCount[unitSpawner[unitIndex]] > 0)
				unitSpawnCount[unitSpawner[unitIndex]]--;
		if (unitIndex == targetUnit)
			targetUnit = 99;
		// A unit linked to an object activates it when it dies.
		if (unitLinkedObject[unitIndex] != -1)
			activateObject(unitLinkedObject[unitIndex], -1);
		unitMode[unitIndex] = 0;
		unitSpawnCount[unitIndex] = 0;
		unitDamaged[unitIndex] = false;
		unitDamageFrame[unitIndex] = 0;
	}

	public final void pause() {
		screenClosing = true;
	}

	public final void resume() {
		screenClosing = false;
	}

	private static boolean isBlocked(int cellX, int cellY, boolean wallsOnly) {
		// Cells off the map always block.
		if (cellX < 0 || cellY < 0 || cellX >= mapWidth || cellY >= mapHeight)
			return true;
		// wallsOnly is used by projectiles and miss placement and stops only at type 1. Walking
		// and path search also stop at types 4 and 5.
		if (wallsOnly) {
			if (getTileType((byte) cellX, (byte) cellY) == 1)
				return true;
		} else {
			byte tileType = getTileType((byte) cellX, (byte) cellY);
			if (tileType == 1 || tileType == 4 || tileType == 5)
				return true;
		}
		return false;
	}

	private static void updateObjects(int elapsed) {
		// animationFrame cycles 0..3 every 100 ms for blinking and pulsing sprites.
		animationTick += elapsed;
		if (animationTick > 100) {
			animationTick = 0;
			animationFrame++;
			if (animationFrame >= 4)
				animationFrame = 0;
		}
		for (int i = 0; i < objectSlots; i++) {
			if ((objectType[i] == 7 || objectType[i] == 10 || objectType[i] == 6) && objectToggled[i] && unitsFrozen)
				objectToggled[i] = false;
			// Types 7, 8, 10, 5 and 4 are left out here; types 7, 8 and 10 are triggered by
			// movement instead.
			if (objectActive[i] && objectType[i] != 7 && objectType[i] != 8 && objectType[i] != 10 && objectType[i] != 5 && objectType[i] != 4 && !objectToggled[i]
					&& objectEnabled[i]) {
				switch (objectType[i]) {
				// A type 11 object spawns a unit every data[2] seconds while fewer than 5 of its
				// units are alive.
				case 11:
					objectTicks[i] += elapsed;
					if (objectTicks[i] > objectData[i][2] * 1000) {
						objectTicks[i] = 0;
						if (objectData[i][1] < 5)
							activateObject(i, -1);
					}
					continue;
				case 12:
					break;
				// The cases fall through on purpose: type 15 moves, while types 13 and 14 run only
				// their own update because of the type checks. All then reach the unit hit test
				// below.
				case 15:
					updateMissile(i, elapsed);
				case 13:
					if (objectType[i] == 13)
						updateTurret(i, elapsed);
				case 14:
					if (objectType[i] == 14)
						moveGrenade(i, elapsed);
					break;
				// Other types fire when the player's centre is inside their area, and the return
				// ends object updates for this tick.
				default:
					if (rectOverlaps(playerCenterX, playerCenterY, objectX[i] * 20, objectY[i] * 20, objectWidth[i] * 20, objectHeight[i] * 20)) {
						activateObject(i, -1);
						return;
					}
					continue;
				}
				// A projectile hits the first active unit within 5 px of its position, and setting
				// u to unitCount stops the search.
				for (int u = 0; u < unitCount; u++)
					if (unitState[u] == 1 && rectOverlaps(objectPixelX[i] >> 16, objectPixelY[i] >> 16, unitCenterX[u] - 5, unitCenterY[u] - 5, 10, 10)) {
						activateObject(i, u);
						u = unitCount;
					}
			}
		}
	}

	/**
	 * Point-in-rectangle test, with both far edges inclusive.
	 */
	private static boolean rectOverlaps(int px, int py, int rx, int ry, int rw, int rh) {
		if (px >= rx && px <= rx + rw && py >= ry && py <= ry + rh)
			return true;
		return false;
	}

	private static void moveGrenade(int objectIndex, int elapsed) {
		int pixelX = objectPixelX[objectIndex];
		int pixelY = objectPixelY[objectIndex];
		// Grenades fly about 93 px per second in their facing direction.
		switch (objectData[objectIndex][0]) {
		case 0:
			pixelY -= (elapsed << 4) * 380;
			break;
		case 2:
			pixelX += (elapsed << 4) * 380;
			break;
		case 4:
			pixelY += (elapsed << 4) * 380;
			break;
		case 6:
			pixelX -= (elapsed << 4) * 380;
			break;
		}
		byte cellX = (byte) (pixelX / 20 >> 16);
		byte cellY = (byte) (pixelY / 20 >> 16);
		// Horizontal flight keeps the launch row, so rounding cannot drift it.
		if (objectData[objectIndex][0] == 6 || objectData[objectIndex][0] == 2)
			cellY = objectY[objectIndex];
		// On a type 1 tile or the map edge, the grenade sets a fire marker at its last position,
		// ignites it and is removed.
		if (isBlocked(cellX, cellY, true)) {
			addFieldMarker((byte) (objectPixelX[objectIndex] / 20 >> 16), (byte) (objectPixelY[objectIndex] / 20 >> 16));
			igniteField(fieldX[fieldCount - 1], fieldY[fieldCount - 1], 0);
			objectPixelX[objectIndex] = -1;
			objectPixelY[objectIndex] = -1;
			objectActive[objectIndex] = false;
			return;
		}
		objectPixelX[objectIndex] = pixelX;
		objectPixelY[objectIndex] = pixelY;
		objectX[objectIndex] = cellX;
		objectY[objectIndex] = cellY;
		objectTicks[objectIndex] += elapsed;
		if (objectTicks[objectIndex] > 75) {
			objectTicks[objectIndex] = 0;
			trailPool.emitBurst(5, objectPixelX[objectIndex] >> 16, objectPixelY[objectIndex] >> 16, 25, 20, 50, 100);
		}
	}

	private static void updateTurret(int objectIndex, int elapsed) {
		objectTicks[objectIndex] += elapsed;
		// Every 500 ms the turret scans for active units at distance under 10 with a clear line.
		// The last match in slot order wins, not the nearest.
		if (objectTicks[objectIndex] > 500) {
			objectTicks[objectIndex] = 0;
			objectData[objectIndex][1] = 99;
			for (byte u = 0; u < unitCount; u++) {
				byte dist;
				if (unitState[u] == 1 && (dist = pathDistance(objectX[objectIndex], objectY[objectIndex], unitX[u], unitY[u])) <= sightRange && dist != -1 && dist < 10) {
					objectData[objectIndex][2] = dist;
					objectData[objectIndex][1] = u;
				}
			}
			if (objectData[objectIndex][1] != 99) {
				byte target = objectData[objectIndex][1];
				objectData[objectIndex][0] = directionBetween(objectX[objectIndex], objectY[objectIndex], unitX[target], unitY[target]);
				// The aim is folded to one of the four even facings.
				objectData[objectIndex][0] = (byte) ((objectData[objectIndex][0] < 1 ? 0 : objectData[objectIndex][0] < 4 ? 1 : objectData[objectIndex][0] > 4 ? 3 : 2) << 1);
				// Hit chance is 80 minus 18 per distance unit, and damage is 1 to 3.
				if (randomRange(0, 100) <= 80 - objectData[objectIndex][2] * 18) {
					byte damage = (byte) randomRange(1, 3);
					unitStatsCopy[target][2] -= damage;
					switch (unitKind[target]) {
					case 0:
						spawnExplosion(unitPixelX[target], unitPixelY[target], 1, 3, 5, 5, 200, 3);
						addSparkSpray(unitCenterX[target], unitCenterY[target], playerFacing, damage);
						break;
					default:
						spawnExplosion(unitPixelX[target], unitPixelY[target], 1, 3, 5, 5, 200, 2);
						addHitSpray(unitCenterX[target], unitCenterY[target], playerFacing, damage, false);
						break;
					}
					if (unitStatsCopy[target][2] <= 0) {
						killUnit(target);
						return;
					}
					// A hit wakes a wandering unit into the chase phase.
					if (unitMode[target] == 0) {
						unitMode[target] = 1;
						unitPhase[target] = 0;
					}
				}
			}
		}
	}

	private static void updateMissile(int objectIndex, int elapsed) {
		int pixelX = objectPixelX[objectIndex];
		int pixelY = objectPixelY[objectIndex];
		// Missiles fly about 49 px per second.
		switch (objectData[objectIndex][0]) {
		case 0:
			pixelY -= (elapsed << 4) * 200;
			break;
		case 2:
			pixelX += (elapsed << 4) * 200;
			break;
		case 4:
			pixelY += (elapsed << 4) * 200;
			break;
		case 6:
			pixelX -= (elapsed << 4) * 200;
			break;
		}
		byte cellX = (byte) (pixelX / 20 >> 16);
		byte cellY = (byte) (pixelY / 20 + (Assets.frameInfo[160][3] - 2) >> 16);
		if (objectData[objectIndex][0] == 6 || objectData[objectIndex][0] == 2)
			cellY = objectY[objectIndex];
		// A blocked cell makes the missile explode and disappear.
		if (isBlocked(cellX, cellY, true)) {
			spawnExplosion(objectPixelX[objectIndex], objectPixelY[objectIndex], 2, 4, 5, 5, 400, 0);
			objectActive[objectIndex] = false;
			return;
		}
		objectPixelX[objectIndex] = pixelX;
		objectPixelY[objectIndex] = pixelY;
		objectX[objectIndex] = cellX;
		objectY[objectIndex] = cellY;
		objectTicks[objectIndex] += elapsed;
		if (objectTicks[objectIndex] > 75) {
			objectTicks[objectIndex] = 0;
			trailPool.emitBurst(5, objectPixelX[objectIndex] >> 16, objectPixelY[objectIndex] >> 16, 25, 20, 50, 100);
		}
	}

	private static boolean triggerObjectAt(byte leftX, byte rightX, byte cellY) {
		// Only stage objects of types 7, 8 and 10 in the probed row count. The first match is
		// activated and stops the player.
		for (int i = 0; i < objectSlots - 20; i++)
			if (objectEnabled[i] && objectActive[i])
				switch (objectType[i]) {
				case 7:
				case 8:
				case 10:
					if (leftX != objectX[i] && rightX != objectX[i] || cellY != objectY[i])
						break;
					activateObject(i, -1);
					moveFlags = 0;
					return true;
				}
		return false;
	}

	public static final void activateObject(int objectIndex, int unitIndex) {
		// objectTriggers counts the triggers needed. A value of N fires on the Nth call and on every
		// call after it, since 0 is not decremented. Starting at 0 fires every time.
		if (objectTriggers[objectIndex] > 0)
			objectTriggers[objectIndex]--;
		if (objectTriggers[objectIndex] != 0)
			return;
		// Types 0 and 6 go on to apply their unit and object lists, read from argPos onward.
		boolean hasUnitLists = false;
		boolean hasObjectLists = false;
		byte argPos = 0;
		switch (objectType[objectIndex]) {
		case 0:
			queueSpeaker(objectData[objectIndex][0]);
			// argPos ends at 1 + the message count, so the shared blocks below read the wake, idle,
			// enable, disable and activate lists in order. Type 6 leaves it at 0, matching its
			// empty message section.
			argPos = 1;
			// Lines after the first alternate speakers: slot 6 when argPos is even, the object's
			// own speaker otherwise. A refused message queues no speaker.
			for (int k = 0; k < objectDataCounts[objectIndex][0]; k++) {
				// Message ids are stored as signed bytes; toUnsigned restores values up to 255.
				if (queueMessage(toUnsigned(objectData[objectIndex][argPos])))
					if (argPos % 2 == 0 && k > 0)
						queueSpeaker(6);
					else if (k > 0)
						queueSpeaker(objectData[objectIndex][0]);
				argPos++;
			}
			// On level 7, object 15 also starts the countdown through a type 16 object.
			if (levelIndex == 7 && objectIndex == 15)
				spawnObject((byte) 16, playerX, playerY, (byte) 0);
			hasUnitLists = true;
			hasObjectLists = true;
			break;
		case 1: {
			// Type 1 sends each listed unit along a new path to the goal cell.
			byte goalX = objectData[objectIndex][0];
			byte goalY = objectData[objectIndex][1];
			for (int k = 2; k < objectData[objectIndex].length; k++) {
				byte linked = objectData[objectIndex][k];
				computePath(linked, goalX, goalY);
				buildPath(linked, goalX, goalY);
				unitSubState[linked] = 0;
			}
			break;
		}
		case 2:
			// Type 2 exits to the level in data[0], with special screens after levels 7 and 14.
			screenState = 5;
			if (levelIndex == 7)
				nextScreenId = 4;
			else if (levelIndex == 14)
				nextScreenId = 5;
			else
				nextScreenId = 99;
			previousLevel = levelIndex;
			levelIndex = objectData[objectIndex][0];
			break;
		case 3:
			// Type 3 enters a bonus level, which saves and advances at once.
			bonusLevelActive = true;
			screenState = 5;
			nextScreenId = 99;
			previousLevel = levelIndex;
			levelIndex = objectData[objectIndex][0];
			break;
		case 4: {
			// Toggling on adds 1 to the tile's index in toggleTileIds and toggling off subtracts
			// 1; a tile not in the table uses index 0. Example: tile 15 at index 2 becomes 88 when
			// switched on.
			objectToggled[objectIndex] = !objectToggled[objectIndex];
			int delta = objectToggled[objectIndex] ? 1 : -1;
			for (byte dy = 0; dy < objectHeight[objectIndex]; dy++)
				for (byte dx = 0; dx < objectWidth[objectIndex]; dx++) {
					byte cx = (byte) (objectX[objectIndex] + dx);
					byte cy = (byte) (objectY[objectIndex] + dy);
					int cell = cy * mapWidth + cx;
					byte toggleIndex = 0;
					for (byte t = 0; t < toggleTileIds.length; t++)
						if (toggleTileIds[t] == tileGrid[cell]) {
							toggleIndex = t;
							break;
						}
					tileGrid[cell] = (byte) toggleTileIds[toggleIndex + delta];
					if (mapView != null)
						mapView.redrawTile(cameraPos[0], cameraPos[1], cx, cy);
				}
			break;
		}
		case 5:
			// Type 5 hides or shows its area each time it fires.
			objectEnabled[objectIndex] = !objectEnabled[objectIndex];
			break;
		case 6:
			switch (objectVariants[objectIndex]) {
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
			case 13: {
				// Variants 7 to 13 each add one to item counts 0 to 6.
				byte idx = (byte) (objectVariants[objectIndex] - 7);
				itemCounts[idx]++;
				hudDirty = true;
				break;
			}
			case 14: {
				// At full ammo the charge is given back, so the pickup stays for later.
				if (ammo == 100) {
					objectCharges[objectIndex]++;
					break;
				}
				byte gain = (byte) randomRange(15, 25);
				if (Game.difficulty == 1)
					gain >>= 1;
				if (ammo + gain > 100)
					ammo = 100;
				else
					ammo += gain;
				hudDirty = true;
				break;
			}
			}
			hasUnitLists = true;
			hasObjectLists = true;
			break;
		case 7: {
			int count = 0;
			// Type 7 activates each listed object, collects the ids that should blink, and flips
			// its own tile between 50 and 51.
			for (int k = 0; k < objectData[objectIndex].length; k++) {
				byte target = objectData[objectIndex][k];
				activateObject(target, -1);
				if (objectType[target] == 0 && objectTriggers[target] == 0)
					for (int j = 0; j < objectData[target].length; j++) {
						// flashingObjects gathers every switched object and, for type 0 targets that
						// fired, every byte of their data. The total must fit the stage object
						// count.
						flashingObjects[count] = objectData[target][j];
						count++;
					}
				flashingObjects[count] = objectData[objectIndex][k];
				count++;
			}
			if (tileGrid[objectY[objectIndex] * mapWidth + objectX[objectIndex]] == 50)
				tileGrid[objectY[objectIndex] * mapWidth + objectX[objectIndex]] = 51;
			else
				tileGrid[objectY[objectIndex] * mapWidth + objectX[objectIndex]] = 50;
			mapView.redrawTile(cameraPos[0], cameraPos[1], objectX[objectIndex], objectY[objectIndex]);
			// If it switched anything, it opens the map view for 10 s so the blinking objects can
			// be seen.
			if (count > 0) {
				flashing = true;
				activeItemType = 7;
				itemTimer = itemDurations[7];
				hudDirty = true;
				moveFlags = 0;
			}
			break;
		}
		case 8: {
			int count = 0;
			// The speaker for each accepted message alternates, starting with the object's variant
			// slot and using slot 6 on odd counts.
			for (int k = 1; k < objectData[objectIndex].length; k++) {
				if (queueMessage(toUnsigned(objectData[objectIndex][k]))) {
					if (count % 2 != 0 && count != 0)
						queueSpeaker(6);
					else
						queueSpeaker(objectVariants[objectIndex]);
					count++;
				}
			}
			break;
		}
		case 10:
			// Each trigger of type 10 adds one health, capped at 100.
			health++;
			if (health > 100)
				health = 100;
			hudDirty = true;
			break;
		case 11:
			// The spawned unit faces a random even direction, and the live count goes up.
			spawnUnit(objectData[objectIndex][0], objectX[objectIndex], objectY[objectIndex], pathDistance(objectX[objectIndex], objectY[objectIndex], playerX, playerY),
					(byte) (randomRange(0, 3) << 1), true, objectIndex);
			objectData[objectIndex][1]++;
			break;
		case 12:
			// Projectile hits need a valid unitIndex. Type 12 ignites its cell, and types 12 to 14
			// deal 10 damage.
			addFieldMarker(objectX[objectIndex], objectY[objectIndex]);
			igniteField(fieldX[fieldCount - 1], fieldY[fieldCount - 1], 0);
			unitStatsCopy[unitIndex][2] -= 10;
			if (unitStatsCopy[unitIndex][2] <= 0)
				killUnit(unitIndex);
			break;
		case 13:
			// The explosion is drawn at the unit hit, not at the projectile.
			spawnExplosion(unitPixelX[unitIndex], unitPixelY[unitIndex], 1, 3, 5, 5, 400, 0);
			unitStatsCopy[unitIndex][2] -= 10;
			if (unitStatsCopy[unitIndex][2] <= 0)
				killUnit(unitIndex);
			break;
		case 14:
			// The fire marker goes where the grenade was when it hit.
			addFieldMarker((byte) (objectPixelX[objectIndex] / 20 >> 16), (byte) (objectPixelY[objectIndex] / 20 >> 16));
			igniteField(fieldX[fieldCount - 1], fieldY[fieldCount - 1], 0);
			objectPixelX[objectIndex] = -1;
			objectPixelY[objectIndex] = -1;
			unitStatsCopy[unitIndex][2] -= 10;
			if (unitStatsCopy[unitIndex][2] <= 0)
				killUnit(unitIndex);
			break;
		case 15:
			// Type 15 deals 15 damage, and a survivor also starts burning.
			spawnExplosion(unitPixelX[unitIndex], unitPixelY[unitIndex], 2, 4, 5, 5, 1500, 4);
			unitStatsCopy[unitIndex][2] -= 15;
			if (unitStatsCopy[unitIndex][2] <= 0)
				killUnit(unitIndex);
			else
				unitDamaged[unitIndex] = true;
			break;
		}
		// The lists are read in a fixed order: wake, idle, enable, disable, then activate, and
		// each one advances argPos.
		if (hasUnitLists) {
			for (int k = 0; k < objectDataCounts[objectIndex][1]; k++)
				unitState[objectData[objectIndex][argPos++]] = 1;
			for (int k = 0; k < objectDataCounts[objectIndex][2]; k++)
				unitState[objectData[objectIndex][argPos++]] = 0;
		}
		// Objects in the activate list are made active before being triggered recursively.
		if (hasObjectLists) {
			for (int k = 0; k < objectDataCounts[objectIndex][3]; k++)
				objectEnabled[objectData[objectIndex][argPos++]] = true;
			for (int k = 0; k < objectDataCounts[objectIndex][4]; k++)
				objectEnabled[objectData[objectIndex][argPos++]] = false;
			for (int k = 0; k < objectDataCounts[objectIndex][5]; k++) {
				byte target = objectData[objectIndex][argPos++];
				objectActive[target] = true;
				activateObject(target, -1);
			}
		}
		// Positive charges count down and deactivate the object at 0. A value of 0 or below means
		// unlimited uses.
		if (objectCharges[objectIndex] > 0) {
			objectCharges[objectIndex]--;
			if (objectCharges[objectIndex] == 0)
				objectActive[objectIndex] = false;
		}
	}

	// A* search over the tile grid using a binary heap ordered by heuristic * 10 + cost
	public static final boolean computePath(int unitIndex, byte goalX, byte goalY) {
		// Search keys are heuristic * 10 + cost, where the heuristic is the Manhattan cell
		// distance. Straight steps cost 10 and diagonal steps 14, and diagonals need both side
		// cells free, so corners are not cut.
		byte startX = unitX[unitIndex];
		byte startY = unitY[unitIndex];
		short startCell = (short) (startY * mapWidth + startX);
		for (int i = 0; i < mapWidth * mapHeight; i++)
			pathState[i] = 0;
		pathHeuristic[startCell] = (byte) (Math.abs(goalX - startX) + Math.abs(goalY - startY));
		pathCost[startCell] = 0;
		pathParent[startCell] = startCell;
		pathState[startCell] = 2;
		// The heap is 1-based: the root sits at index 1 and the children of i at 2i and 2i+1.
		pathHeap[1] = startCell;
		pathHeapSize = 1;
		pathExpanded = 0;
		pathEnd = startCell;
		while (pathHeapSize != 0) {
			// The root is popped, closed, and replaced by the last entry, which then sifts down.
			short current = pathHeap[1];
			byte curY = (byte) (current / mapWidth);
			byte curX = (byte) (current % mapWidth);
			pathState[current] = 1;
			pathExpanded++;
			pathHeapSize--;
			pathHeap[1] = pathHeap[pathHeapSize + 1];
			short child = 1;
			while (true) {
				short node = child;
				if ((child << 1) + 1 <= pathHeapSize) {
					if (pathHeuristic[pathHeap[node]] * 10 + pathCost[pathHeap[node]] >= pathHeuristic[pathHeap[node << 1]] * 10 + pathCost[pathHeap[node << 1]])
						child = (short) (node << 1);
					if (pathHeuristic[pathHeap[child]] * 10 + pathCost[pathHeap[child]] >= pathHeuristic[pathHeap[(node << 1) + 1]] * 10
							+ pathCost[pathHeap[(node << 1) + 1]])
						child = (short) ((node << 1) + 1);
				} else if (node << 1 <= pathHeapSize
						&& pathHeuristic[pathHeap[node]] * 10 + pathCost[pathHeap[node]] >= pathHeuristic[pathHeap[node << 1]] * 10 + pathCost[pathHeap[node << 1]])
					child = (short) (node << 1);
				if (node == child)
					break;
				short swap = pathHeap[node];
				pathHeap[node] = pathHeap[child];
				pathHeap[child] = swap;
			}
			for (byte dy = -1; dy <= 1; dy++)
				for (byte dx = -1; dx <= 1; dx++) {
					if (dy != 0 || dx != 0) {
						byte nx = (byte) (curX + dx);
						byte ny = (byte) (curY + dy);
						short nextCell = (short) (ny * mapWidth + nx);
						// Closed cells are skipped, and open ones may get a cheaper parent.
						if (!isBlocked(nx, ny, false) && (dx != dy && dx != -dy || !isBlocked(nx, curY, false) && !isBlocked(curX, ny, false))
								&& pathState[nextCell] != 1) {
							int stepCost;
							if (nx != curX && ny != curY)
								stepCost = 14;
							else
								stepCost = 10;
							short newCost = (short) (stepCost + pathCost[current]);
							// For an open cell, a cheaper cost updates it and sifts it up after a
							// linear search of the heap.
							if (pathState[nextCell] == 2) {
								if (newCost < pathCost[nextCell]) {
									pathCost[nextCell] = newCost;
									pathParent[nextCell] = current;
									for (short h = 1; h <= pathHeapSize; h++)
										if (pathHeap[h] == nextCell) {
											for (short up = h; up != 1 && pathHeuristic[pathHeap[up]] * 10 + pathCost[pathHeap[up]] < pathHeuristic[pathHeap[up >> 1]] * 10
													+ pathCost[pathHeap[up >> 1]]; up >>= 1) {
												short swap = pathHeap[up >> 1];
												pathHeap[up >> 1] = pathHeap[up];
												pathHeap[up] = swap;
											}
											break;
										}
								}
							} else {
								// The goal is accepted the first time it is generated, with
								// pathEnd pointing at it.
								if (nx == goalX && ny == goalY) {
									pathParent[nextCell] = current;
									pathState[nextCell] = 1;
									pathCost[nextCell] = 0;
									pathHeuristic[nextCell] = 0;
									pathExpanded++;
									pathEnd = nextCell;
									return true;
								}
								// A new cell is appended and sifted up; ties move upward too.
								short h = (short) (pathHeapSize + 1);
								pathHeap[h] = nextCell;
								pathState[nextCell] = 2;
								pathCost[nextCell] = newCost;
								pathHeuristic[nextCell] = (byte) (Math.abs(goalX - nx) + Math.abs(goalY - ny));
								pathParent[nextCell] = current;
								for (; h != 1 && pathHeuristic[pathHeap[h]] * 10 + pathCost[pathHeap[h]] <= pathHeuristic[pathHeap[h >> 1]] * 10
										+ pathCost[pathHeap[h >> 1]]; h >>= 1) {
									short swap = pathHeap[h >> 1];
									pathHeap[h >> 1] = pathHeap[h];
									pathHeap[h] = swap;
								}
								pathHeapSize++;
							}
						}
					}
				}
		}
		// An empty heap means the goal is unreachable, and pathEnd stays at the start cell.
		return false;
	}

	private static boolean buildPath(int unitIndex, byte goalX, byte goalY) {
		// Walks the parent chain from pathEnd back to the start, which is its own parent.
		int length = pathLength();
		if (length <= 0) {
			System.out.println(new StringBuffer().append("Enemy ").append(unitIndex).append(" got stuck.").toString());
			return false;
		}
		// At most 15 waypoints are kept. Extra cells nearest the goal are skipped first. Example:
		// a length of 20 skips 5 cells and stores the 15 nearest the start, start at index 0.
		int excess = length - (unitPathX[unitIndex].length - 1);
		int count;
		if (excess > 0)
			count = unitPathX[unitIndex].length - 1;
		else
			count = length;
		unitPathLength[unitIndex] = (byte) count;
		unitPathIndex[unitIndex] = 0;
		short cell = pathEnd;
		count--;
		while (true) {
			if (excess <= 0) {
				unitPathX[unitIndex][count] = (byte) (cell % mapWidth);
				unitPathY[unitIndex][count] = (byte) (cell / mapWidth);
				count--;
			} else
				excess--;
			if (cell == pathParent[cell])
				return true;
			cell = pathParent[cell];
		}
	}

	public static final int pathLength() {
		// Counts cells from pathEnd to the start inclusive. pathEnd 0 returns 1 without walking.
		short cell = pathEnd;
		if (cell <= 0)
			return 1;
		int steps = 0;
		while (true) {
			steps++;
			if (cell == pathParent[cell])
				return steps;
			cell = pathParent[cell];
		}
	}

	private static void addHitSpray(int x, int y, byte direction, byte amount, boolean altTable) {
		// The spray count is twice the amount, emitted 7 px above the point in the direction's
		// angle. The alternate table is used for hits on the player.
		int angle = angleOf(direction, altTable);
		explosionPool.emitDirected(amount << 1, x, y - 7, 40, 32, angle, 40, 300, 50);
	}

	private static void addSparkSpray(int x, int y, byte direction, byte amount) {
		int angle = angleOf(direction, false);
		shotPool.emitDirected(amount << 1, x, y - 7, 40, 32, angle, 40, 300, 50);
	}

	private static void addFieldEffect(int x, int y) {
		shotPool.emitBurst(30, x, y - 10, 40, 32, 600, 100);
	}

	public static final int angleOf(byte direction, boolean useAltTable) {
		// Maps a direction code to an angle in degrees through one of two fixed tables, for
		// particle emission.
		int angle = 0;
		if (useAltTable)
			switch (direction) {
			case 0:
				angle = 0;
				break;
			case 1:
				angle = 270;
				break;
			case 2:
				angle = 135;
				break;
			case 3:
				angle = 315;
				break;
			case 4:
				angle = 180;
				break;
			case 5:
				angle = 225;
				break;
			case 6:
				angle = 90;
				break;
			case 7:
				angle = 45;
				break;
			}
		else
			switch (direction) {
			case 0:
				angle = 180;
				break;
			case 1:
				angle = 135;
				break;
			case 2:
				angle = 90;
				break;
			case 3:
				angle = 45;
				break;
			case 4:
				angle = 0;
				break;
			case 5:
				angle = 315;
				break;
			case 6:
				angle = 270;
				break;
			case 7:
				angle = 225;
				break;
			}
		return angle;
	}

	private static boolean isWithinView(int x, int y, int margin) {
		// True when the point lies inside the play area grown by the margin on every side, edges
		// included.
		if (x <= screenWidth2 + 0 + margin && x >= -margin && y <= GameScreen.screenHeight2 + 0 + margin && y >= -margin)
			return true;
		return false;
	}

	public static final int toUnsigned(byte value) {
		return value & 0xFF;
	}

	public static final int randomRange(int min, int max) {
		// Returns a value from min to max inclusive. An empty range (max one below min) is widened
		// to return min. Example: (15, 25) gives 15 plus 0..10.
		if (max - min + 1 == 0)
			max++;
		// Shifting right by 1 without sign makes the random value non-negative before the modulo.
		return (random.nextInt() >>> 1) % (max - min + 1) + min;
	}

	private static void spawnExplosion(int x, int y, int minCount, int maxCount, int spreadX, int spreadY, int maxDelay, int type) {
		int px = x;
		int py = y;
		int delay = 0;
		// The first slot goes at the exact point with no delay. Later slots are offset by up to
		// the spread in pixels and delayed by up to maxDelay ms.
		for (int i = 0; i < randomRange(minCount, maxCount); i++) {
			addEffectSlot(px, py, type, (byte) 0, 500, delay);
			px = x + (randomRange(-spreadX, spreadX) << 16);
			py = y + (randomRange(-spreadY, spreadY) << 16);
			delay = randomRange(0, maxDelay);
		}
	}

	private static void clearEffectSlots() {
		for (int i = 0; i < 20; i++)
			effectX[i] = -1;
	}

	private static void addEffectSlot(int x, int y, int type, byte loops, int duration, int delay) {
		// Writes over the oldest slot in the ring of 20.
		effectX[effectWriteIndex] = x;
		effectY[effectWriteIndex] = y;
		effectType[effectWriteIndex] = (byte) type;
		effectLoops[effectWriteIndex] = loops;
		effectDuration[effectWriteIndex] = (short) duration;
		effectDelay[effectWriteIndex] = (short) delay;
		effectElapsed[effectWriteIndex] = 0;
		effectWriteIndex++;
		if (effectWriteIndex >= 20)
			effectWriteIndex = 0;
	}

	private static void updateEffectSlots(int elapsed) {
		for (int i = 0; i < 20; i++) {
			// A slot waits out its delay, then plays for its duration, repeating once per
			// remaining loop before it frees itself.
			if (effectX[i] <= -1)
				continue;
			if (effectDelay[i] <= 0) {
				effectElapsed[i] += elapsed;
				if (effectElapsed[i] >= effectDuration[i])
					if (effectLoops[i] > 0) {
						effectElapsed[i] = 0;
						effectLoops[i]--;
					} else
						effectX[i] = -1;
			} else
				effectDelay[i] -= elapsed;
		}
	}

	private static void drawEffectSlots(boolean front, Graphics graphics) {
		int frameIdx = 0;
		for (int i = 0; i < 20; i++) {
			// Slots still waiting out their delay are not drawn.
			if (effectX[i] <= -1 || effectDelay[i] > 0)
				continue;
			if (effectType[i] <= -1)
				continue;
			// The back pass draws only type 4, and the front pass draws every other type.
			if (front && effectType[i] == 4)
				continue;
			if (!front && effectType[i] != 4)
				continue;
			short[] frames = Assets.getAnimation(effectType[i]);
			// The frame index scales elapsed time over duration to the animation's frame count.
			frameIdx = effectElapsed[i] * frames.length / effectDuration[i];
			int px = (effectX[i] >> 16) - cameraPos[0] + (screenWidth2 >> 1) + 0;
			int py = (effectY[i] >> 16) - cameraPos[1] + (screenHeight2 >> 1) + 0;
			if (isWithinView(px, py, 20) && isClearTile((byte) (effectX[i] / 20 >> 16), (byte) (effectY[i] / 20 >> 16)))
				Assets.drawAnimation(px, py, frameIdx, effectType[i], graphics);
		}
	}
}
