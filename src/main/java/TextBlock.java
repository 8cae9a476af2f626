/*
 * Breaks a string at spaces into lines no wider than a limit, measured in one fixed font, and
 * paints them left aligned or centred within the widest line.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// Text wrapped into lines in the small proportional font.
public final class TextBlock {
	private static final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public int width;
	public int height;
	// 2: each line is centred.
	public int flags;
	private final String[] lines;

	public TextBlock(String text, int maxWidth, int flags) {
		this.flags = flags;
		// A block cannot have more lines than the text has characters.
		String[] wrapped = new String[text.length() + 1];
		int count = 0;
		int start = 0;
		// Each line takes whole words while they fit; a word wider than maxWidth stands alone.
		while (start < text.length()) {
			int end = start;
			int next = text.indexOf(' ', start);
			while (true) {
				int wordEnd = next < 0 ? text.length() : next;
				// The first word of a line is always taken, even when too wide, so a long word
				// never makes an empty line. If "one two" fits but "one two three" does not, the
				// text gives "one two" and then "three".
				if (end > start && font.substringWidth(text, start, wordEnd - start) > maxWidth)
					break;
				end = wordEnd;
				if (next < 0)
					break;
				next = text.indexOf(' ', next + 1);
			}
			String line = text.substring(start, end);
			wrapped[count++] = line;
			if (font.stringWidth(line) > width)
				width = font.stringWidth(line);
			// Steps over the space that ended the line.
			start = end + 1;
		}
		lines = new String[count];
		System.arraycopy(wrapped, 0, lines, 0, count);
		height = count * font.getHeight();
	}

	public final void paint(Graphics g, int x, int y) {
		g.setFont(font);
		for (int i = 0; i < lines.length; i++) {
			int lx = x;
			// Shift binds looser than minus, so the shift halves the spare width: a 60 px line in
			// a 100 px block starts 20 px in.
			if ((flags & 2) != 0)
				lx = x + (width - font.stringWidth(lines[i]) >> 1);
			g.drawString(lines[i], lx, y + i * font.getHeight(), Graphics.TOP | Graphics.LEFT);
		}
	}
}
