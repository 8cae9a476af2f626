/*
 * Loads resource files from the jar and serves them: numbered binary blobs kept until unloaded,
 * frames cut from one sprite sheet, strings by id, and the frame table read once when the class
 * loads. Text resources go through read and then utf8. frameInfo drives drawFrame, and the
 * animations table turns an effect type and a frame index into a frame id. The sheet and the
 * string table load on first use and are kept from then on.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Resources by id, the sprite frames and the strings.
public final class Assets {
	// Per frame id: x, y, width, height, x offset, y offset in the sprite sheet.
	public static final short[][] frameInfo = readFrames();
	// Frame ids of the effect types 0 to 4 that GameScreen.spawnExplosion places.
	private static final short[][] animations = { { 114, 115, 116, 117 }, { 118, 119 }, { 132, 133, 134 }, { 135, 136, 137, 138 }, { 147, 148, 149 } };
	/**
	 * Slots for ids 0 to 127; get returns null for an id not yet loaded or already unloaded.
	 */
	private static final byte[][] loaded = new byte[128][];
	private static String[] strings;
	private static Image sheet;

	public static void load(int id) {
		// Replaces any blob already held for this id; a missing resource throws from read.
		loaded[id] = read("/" + id + ".bin");
	}

	public static byte[] get(int id) {
		return loaded[id];
	}

	public static void unload(int id) {
		loaded[id] = null;
	}

	public static void drawFrame(int x, int y, int id, Graphics g) {
		// Loaded on the first draw, not when the class loads.
		if (sheet == null)
			sheet = loadImage("/sprites.png");
		short[] f = frameInfo[id];
		// The frame's own offsets move it from the given point, so (x, y) is an anchor and not the
		// region's corner.
		g.drawRegion(sheet, f[0], f[1], f[2], f[3], 0, x + f[4], y + f[5], Graphics.TOP | Graphics.LEFT);
	}

	public static short[] getAnimation(int type) {
		return animations[type];
	}

	public static void drawAnimation(int x, int y, int frameIndex, int type, Graphics g) {
		drawFrame(x, y, animations[type][frameIndex], g);
	}

	public static String getString(int id) {
		if (strings == null) {
			// One string a line: its id, a space, then the text.
			String text = utf8(read("/strings.txt"));
			// Ids in the file must be below 300.
			strings = new String[300];
			int start = 0;
			while (start < text.length()) {
				int end = text.indexOf('\n', start);
				if (end < 0)
					end = text.length();
				int space = text.indexOf(' ', start);
				// A line whose first space sits at its start or past its end is skipped, and so is
				// an empty line.
				if (space > start && space < end)
					strings[Integer.parseInt(text.substring(start, space))] = text.substring(space + 1, end);
				start = end + 1;
			}
		}
		return strings[id];
	}

	static Image loadImage(String name) {
		try {
			return Image.createImage(name);
		} catch (IOException e) {
			throw new RuntimeException(name);
		}
	}

	// The frame table: lines of eight numbers, first id, last id, then the six values each frame
	// of that range takes. A later line overrides an earlier one.
	private static short[][] readFrames() {
		String text = utf8(read("/frames.txt"));
		// Every number takes at least one character, so the text's length bounds the count.
		short[] numbers = new short[text.length()];
		int count = 0;
		int start = -1;
		// Runs one step past the end and treats that position as a separator, so a number at the
		// very end of the file is still stored; the text "3 -4" gives 3 and -4.
		for (int i = 0; i <= text.length(); i++) {
			char c = i < text.length() ? text.charAt(i) : ' ';
			if (c == '-' || (c >= '0' && c <= '9')) {
				if (start < 0)
					start = i;
			} else if (start >= 0) {
				numbers[count++] = Short.parseShort(text.substring(start, i));
				start = -1;
			}
		}
		int last = 0;
		// Every eighth number from index 1 is a range's last id, so the array reaches the largest
		// one; ids that no range covers stay null.
		for (int n = 1; n < count; n += 8)
			if (numbers[n] > last)
				last = numbers[n];
		short[][] frames = new short[last + 1][];
		// A trailing group of fewer than eight numbers is ignored. A line starting 10 12 fills ids
		// 10, 11 and 12, each with its own copy of the six values.
		for (int n = 0; n + 8 <= count; n += 8)
			for (int id = numbers[n]; id <= numbers[n + 1]; id++) {
				frames[id] = new short[6];
				System.arraycopy(numbers, n + 2, frames[id], 0, 6);
			}
		return frames;
	}

	private static String utf8(byte[] data) {
		try {
			return new String(data, "UTF-8");
		} catch (IOException e) {
			throw new RuntimeException(e.getMessage());
		}
	}

	private static byte[] read(String name) {
		InputStream in = Assets.class.getResourceAsStream(name);
		if (in == null)
			throw new RuntimeException(name);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] chunk = new byte[1024];
			int n;
			// Copies in 1 KB chunks until read returns no bytes; the stream is closed after a full
			// read.
			while ((n = in.read(chunk)) > 0)
				out.write(chunk, 0, n);
			in.close();
			return out.toByteArray();
		} catch (IOException e) {
			throw new RuntimeException(name);
		}
	}
}
