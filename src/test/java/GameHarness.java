/*
 * Runs the game headless in MicroEmulator and takes over its timing, so tests step it frame by
 * frame at a fixed 40 ms. Keys go in through the Navigator's own handlers, so the key mapping is
 * tested along with the game. Reflection reads and writes GameScreen's static fields, calls its
 * methods and reads the back buffer's pixels. A fixed Random seed is installed once the loop has
 * stopped.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Random;

import javax.microedition.lcdui.Canvas;

// Starts the MIDlet in MicroEmulator's headless host, stops its loop and drives it frame by frame:
// keys go through the Navigator as the phone sends them, and every frame is a Navigator.frame.
public final class GameHarness {
	/**
	 * Raw codes as the emulated phone sends them; the soft keys are the -6 and -7 that toPanelKey
	 * turns into 5 and 6.
	 */
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
	public static final int STAR = Canvas.KEY_STAR, POUND = Canvas.KEY_POUND;

	static {
		// Runs Game on a 240 x 320 device with the system class loader, so the statics read here
		// are the game's own.
		org.microemu.app.Headless.main(new String[] { "--appclassloader", "system", "--resizableDevice", "240", "320", "Game" });
		try {
			Thread loop = null;
			// Polls every 50 ms, for up to 10 s, for the thread that is running Navigator.run.
			for (int wait = 0; loop == null && wait < 200; wait++) {
				Thread.sleep(50);
				for (Thread t : Thread.getAllStackTraces().keySet())
					for (StackTraceElement e : t.getStackTrace())
						if (e.getClassName().equals("Navigator") && e.getMethodName().equals("run"))
							loop = t;
			}
			// An interrupt that comes while the first frame loads its fonts may be swallowed.
			while (loop.isAlive()) {
				loop.interrupt();
				loop.join(100);
			}
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
		set("random", new Random(1));
	}

	public static Navigator display() {
		return Navigator.display;
	}

	public static void frames(int n) {
		// Every frame is exactly 40 ms, so 25 frames make one game second.
		for (int i = 0; i < n; i++)
			Navigator.display.frame(40);
	}

	// A short press: down, one frame, up.
	public static void press(int keyCode) {
		// The panel sees the key held for exactly one frame.
		Navigator.display.keyPressed(keyCode);
		frames(1);
		Navigator.display.keyReleased(keyCode);
	}

	public static void hold(int keyCode, int frameCount) {
		Navigator.display.keyPressed(keyCode);
		frames(frameCount);
		Navigator.display.keyReleased(keyCode);
	}

	public static int digit(int n) {
		return Canvas.KEY_NUM0 + n;
	}

	// Plays a level as the level selection's confirm does, with no message or item left running
	// from an earlier test.
	public static void play(int level) {
		// Clears what an earlier test may have left: queued messages and speakers, and the running
		// item, where 99 is the value GameRulesTest reads as no item.
		GameScreen.messageCount = 0;
		GameScreen.speakerCount = 0;
		set("activeItemType", (byte) 99);
		set("itemTimer", 0);
		Game.progress.slot = (byte) level;
		Navigator.show(18, Navigator.active);
		frames(1);
	}

	// The colour of a pixel of the last frame painted.
	public static int pixel(int x, int y) {
		// Reads the private back buffer, which holds the last frame drawn; the mask drops the
		// alpha byte.
		int[] rgb = new int[1];
		try {
			Field f = Navigator.class.getDeclaredField("buffer");
			f.setAccessible(true);
			((javax.microedition.lcdui.Image) f.get(Navigator.display)).getRGB(rgb, 0, 1, x, y, 1, 1);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return rgb[0] & 0xffffff;
	}

	// GameScreen's own state, private or not.
	public static Object get(String name) {
		try {
			// Static fields only: a null receiver fails on an instance field.
			return field(name).get(null);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	public static int num(String name) {
		return ((Number) get(name)).intValue();
	}

	public static int num(String name, int index) {
		// Array.getInt also reads byte and short arrays, widening each entry.
		return java.lang.reflect.Array.getInt(get(name), index);
	}

	public static void set(String name, Object value) {
		try {
			field(name).set(null, value);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	public static Object call(String name, Object... args) {
		try {
			// Takes the first declared method with that name and argument count. Arguments are
			// unboxed to the parameter types with widening only, so a byte parameter needs a Byte,
			// which the tests' casts supply.
			for (Method m : GameScreen.class.getDeclaredMethods())
				if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
					m.setAccessible(true);
					// Invoked on the game screen, so both instance and static methods work.
					return m.invoke(Game.gameScreen, args);
				}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		throw new IllegalArgumentException(name);
	}

	private static Field field(String name) {
		try {
			Field f = GameScreen.class.getDeclaredField(name);
			f.setAccessible(true);
			return f;
		} catch (NoSuchFieldException e) {
			throw new RuntimeException(e);
		}
	}
}
