/*
 * Shows a list of text blocks in a bordered box centred on the screen, scrolling it vertically
 * when the content is taller than the box. The constructor measures the lines, clamps the box
 * height to the screen and, for long content, reserves room for the up and down arrow frames and
 * fixes maxScroll. keyPressed then moves scrollOffset within 0..maxScroll or returns to the header
 * panel. paint draws the header once, then the box and its border, and paintItems draws the arrows
 * and the offset lines inside clips. reset makes the next paint redraw the header.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ScrollableBox extends Panel {
    private TextBlock[] lines;
    private Panel header;
    /**
     * Pixels of content scrolled past the top, kept between 0 and maxScroll.
     */
    private int scrollOffset;
    private boolean headerDrawn;
    public final int viewWidth;
    public final int viewHeight;
    /**
     * topInset and listHeight describe the list area inside the box, which shrinks by the arrow
     * space when scrolling is needed.
     */
    private int topInset;
    private int listHeight;
    private final int upIconIndex = Icons.upArrow;
    private final int downIconIndex = Icons.downArrow;
    /**
     * Largest scrollOffset; 0 when everything fits, which also hides the arrows.
     */
    private final int maxScroll;

    public ScrollableBox(TextBlock[] lines, int viewHeight, Panel header, String title) {
        this.header = null;
        this.headerDrawn = false;
        this.scrollOffset = 0;
        int maxItemWidth = 0;
        for (int i = 0; i < lines.length; ++i) {
            if (maxItemWidth < lines[i].width) {
                maxItemWidth = lines[i].width;
            }
        }

        int totalHeight = 0;

        for (int i = 0; i < lines.length; ++i) {
            totalHeight += lines[i].height + 1;
        }

        // Each line adds its height plus a 1-pixel gap, and removing the last gap gives the exact
        // content height: heights 10 and 12 give 23.
        --totalHeight;
        int rowHeight = getRowHeight();


        // Keeps the box and its 4-pixel frame inside the screen minus two rows; screenHeight 320
        // and rowHeight 20 cap viewHeight at 276.
        if (viewHeight + 4 > screenHeight - rowHeight * 2) {
            viewHeight = screenHeight - rowHeight * 2 - 4;
        }

        this.header = header;
        this.lines = lines;
        this.viewHeight = viewHeight;
        this.viewWidth = maxItemWidth;
        this.topInset = 0;
        this.listHeight = viewHeight;
        // Column 3 of an arrow frame plus one pixel is the space reserved for that arrow; an index
        // of -1 reserves nothing.
        int upHeight = this.upIconIndex != -1 ? Assets.frameInfo[this.upIconIndex][3] + 1 : 0;
        int downHeight = this.downIconIndex != -1 ? Assets.frameInfo[this.downIconIndex][3] + 1 : 0;
        // Content taller than the box: reserve room for the scroll arrows
        if (totalHeight > this.listHeight) {
            this.topInset += upHeight;
            this.listHeight -= upHeight + downHeight;
            // With content 200 high, viewHeight 100 and 8 pixels per arrow, listHeight becomes 84
            // and maxScroll 116.
            this.maxScroll = totalHeight - this.listHeight;
        } else {
            this.maxScroll = 0;
        }

        if (title != null) {
            this.setItem(title, 0);
        }

    }

    public static final int getRowHeight() {
        Font f = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        return f.getHeight() + 2;
    }

    public final void scrollDown() {
        // Steps by one small proportional font line and stops exactly at maxScroll instead of
        // passing it.
        Font f = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        int lineHeight = f.getHeight();
        if (this.scrollOffset + lineHeight > this.maxScroll) {
            this.scrollOffset = this.maxScroll;
        } else {
            this.scrollOffset += lineHeight;
        }

    }

    public final void scrollUp() {
        Font f = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        int lineHeight = f.getHeight();
        if (this.scrollOffset - lineHeight < 0) {
            this.scrollOffset = 0;
        } else {
            this.scrollOffset -= lineHeight;
        }

    }

    public final void keyPressed(int key) {

        switch (key) {
            // Keys 1 and 2 scroll. Keys 5, 7 and 15 reset the scroll and show the header, and do
            // nothing when there is no header.
            case 1:
                this.scrollUp();
                return;
            case 2:
                this.scrollDown();
                return;
            case 5:
            case 7:
            case 15:
                if (this.header != null) {
                    this.scrollOffset = 0;
                    Navigator.show(this.header);
                    return;
                }
        }
    }

    public final void reset() {
        // Clearing the flag makes the next paint draw the header beneath the box again.
        if (this.header != null) {
            this.headerDrawn = false;
        }

    }

    public final void paintItems(Graphics g, int x, int y) {
        g.setClip(x, y, this.viewWidth, this.viewHeight);
        // Arrows appear only when scrolling is possible: the up arrow once scrolled, the down
        // arrow until the end is reached.
        if (this.maxScroll > 0) {
            if (this.upIconIndex != -1) {
                if (this.scrollOffset > 0) {
                    Assets.drawFrame(x + (this.viewWidth >> 1) + Assets.frameInfo[this.upIconIndex][4] - (Assets.frameInfo[this.upIconIndex][2] >> 1), y + Assets.frameInfo[this.upIconIndex][5], this.upIconIndex, g);
                }
            }

            if (this.downIconIndex != -1) {
                if (this.scrollOffset < this.maxScroll) {
                    Assets.drawFrame(x + (this.viewWidth >> 1) + Assets.frameInfo[this.downIconIndex][4] - (Assets.frameInfo[this.downIconIndex][2] >> 1), y + this.viewHeight - Assets.frameInfo[this.downIconIndex][5] - Assets.frameInfo[this.downIconIndex][3], this.downIconIndex, g);
                }
            }
        }

        // Narrows the clip to the list area so lines scrolled out of it don't paint over the
        // arrows.
        g.setClip(x, y + this.topInset, this.viewWidth, this.listHeight);
        int cy = y + this.topInset;

        // Each line is placed by the running sum of heights plus 1-pixel gaps, then shifted up by
        // scrollOffset.
        for (int i = 0; i < this.lines.length; cy += this.lines[i++].height + 1) {
            int rx = x;
            // Flag bit 2 centers the item horizontally
            if ((this.lines[i].flags & 2) != 0) {
                rx = x + (this.viewWidth - this.lines[i].width >> 1);
            }

            this.lines[i].paint(g, rx, cy - this.scrollOffset);
        }

    }

    public final void paint(Graphics g) {
        // The header is painted only once until reset; later paints redraw just the box over it.
        if (this.header != null && !this.headerDrawn) {
            this.header.paint(g);
            this.headerDrawn = true;
        }

        // Centres the box with a 2-pixel margin on each side, which makes bw and bh 4 pixels
        // larger than the view.
        int ox = (Panel.screenWidth - this.viewWidth >> 1) - 2;
        int oy = (Panel.screenHeight - this.viewHeight >> 1) - 2;
        int bw = this.viewWidth + 4;
        int bh = this.viewHeight + 4;
        g.setClip(ox, oy, bw, bh);
        g.setColor(0);
        g.fillRect(ox, oy, bw, bh);
        // Passes the far edges as the last pixel column and row of the box.
        paintBorder(ox, oy, bw - 1, bh - 1, g);
        g.setColor(0xffffff);
        this.paintItems(g, ox + 2, oy + 2);
    }

    private static void paintBorder(int ox, int oy, int bw, int bh, Graphics g) {
        // Column 2 of frame 333 sets the tiling step for all four edges.
        short size = Assets.frameInfo[333][2];
        // Each edge is tiled from i = 1 under its own clip, leaving the corner positions to the
        // corner frames.
        g.setClip(ox - size, oy - size, bw + (size >> 1), bh + (size >> 1));
        for (int i = 1; i < bw / size + 1; ++i) {
            Assets.drawFrame(ox + size * i, oy, 337, g);
        }

        g.setClip(ox - size, oy - size, bw + (size << 1), bh + (size >> 1));

        for (int i = 1; i < bh / size + 1; ++i) {
            Assets.drawFrame(ox, oy + size * i, 339, g);
            Assets.drawFrame(ox + bw, oy + size * i, 340, g);
        }

        g.setClip(ox - size, oy - size, bw + (size >> 1), bh + (size << 1));

        for (int i = 1; i < bw / size + 1; ++i) {
            Assets.drawFrame(ox + size * i, oy + bh, 338, g);
        }

        // Corners are drawn last with the full-screen clip, so they cover the ends of the edge
        // tiles.
        g.setClip(0, 0, screenWidth, screenHeight);
        Assets.drawFrame(ox, oy, 333, g);
        Assets.drawFrame(ox + bw, oy, 334, g);
        Assets.drawFrame(ox, oy + bh, 336, g);
        Assets.drawFrame(ox + bw, oy + bh, 335, g);
    }
}
