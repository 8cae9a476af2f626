/*
 * Lays out and draws a full-screen page chosen by an index into pageLayouts, plus a numbered
 * selection mode for index 7. showScreen sets the two soft-key labels and calls layoutScreen,
 * which computes the clip rectangle, text offset and scroll limit that paint, scrollUp and
 * scrollDown then read. In selection mode, up and down step selectedIndex between 0 and
 * Game.unlockedLevel and rebuild the label through showSelection instead of scrolling. tick
 * toggles blinkPhase, which paint uses to flash an overlay frame on the selection sprite.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// Text panel showing game info pages and menu selection
public final class PageScreen extends Panel {

	// Text string id and sprite id for each page type (-1 = none)
	public static final short[][] pageLayouts = {
		{ 108, 327 },
		{ 109, 328 },
		{ 105, 329 },
		{ 104, 332 },
		{ 106, 330 },
		{ 107, 331 },
		{ 27, -1 },
		{ -1, 341 }    // Selection menu
	};

	/**
	 * Slot 1 gets a label only for index 7; every other page clears it with null.
	 */
	public final void showScreen(int i) {
		setItem(Assets.getString(3), 0);
		if (i == 7)
			setItem(Assets.getString(6), 1);
		else
			setItem(null, 1);
		layoutScreen(i);
	}

	private void layoutScreen(int i) {
		// Indexes past the table are ignored, leaving screenId and the previous layout in place.
		if (i >= pageLayouts.length) return;
		screenId = i;

		// Selection menu layout
		if (i == 7) {
			// Selection starts on the last entry, Game.unlockedLevel; valid indexes run from 0 to
			// it inclusive, and -1 is mapped to 0.
			selectedIndex = Game.unlockedLevel;
			if (selectedIndex == -1) selectedIndex = 0;
			showSelection(selectedIndex);
			return;
		}

		TextBlock textBlock = null;
		if (pageLayouts[screenId][0] > -1)
			textBlock = new TextBlock(Assets.getString(pageLayouts[screenId][0]), Layout.panelWidth - 8, 2);

		int lineHeight = getLineHeight();
		contentTop = 0;
		scrollOffset = 0;

		// Entry 3 of a frameInfo row is used as a height throughout; one extra pixel separates
		// each arrow from the text.
		int upH = Assets.frameInfo[Icons.upArrow][3] + 1;
		int downH = Assets.frameInfo[Icons.downArrow][3] + 1;
		int textHeight = 1;
		if (textBlock != null) textHeight += textBlock.height;

		int maxY = Layout.panelTop + Layout.panelHeight - lineHeight - 4;
		short spriteH = 0;
		if (pageLayouts[screenId][1] > -1) {
			spriteH = Assets.frameInfo[pageLayouts[screenId][1]][3];
			maxY -= spriteH;
			clipY = 2 + spriteH;
		} else {
			// + binds before >>, so the text's middle lands on the panel's middle: top 0, height
			// 300, text 101 gives 2 + 150 - 50 = 102.
			clipY = 2 + (Layout.panelTop + Layout.panelHeight >> 1) - (textHeight >> 1);
		}

		// Center text vertically if it fits
		centerOffset = 0;
		if (textHeight > maxY) {
			// Text overflows, enable scrolling
			scrollMax = textHeight - maxY;
			maxY = Layout.panelTop + Layout.panelHeight - lineHeight - 4 - spriteH;
			contentTop += upH;
			// From here contentHeight is the visible window between the arrows, not the full text
			// height.
			textHeight = maxY - (upH + downH);

			if (spriteH > 0) {
				clipY += upH + downH;
			} else {
				clipY = upH;
			}
			scrollMax += upH + downH;
		} else {
			if (spriteH > 0) {
				// Parsed as (maxY - textHeight) >> 1, e.g. (180 - 101) >> 1 = 39 px above and
				// below the text.
				centerOffset = maxY - textHeight >> 1;
				clipY += centerOffset;
			}
			scrollMax = 0;
		}

		contentText = textBlock;
		contentHeight = textHeight;
		clipWidth = Layout.panelWidth - 4;
		clipX = 2;
	}

	private static int getLineHeight() {
		Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		return font.getHeight() + 2;
	}

	/**
	 * The label shows idx + 1, so index 0 reads as 1.
	 */
	private static void showSelection(byte idx) {
		selectedIndex = idx;
		contentText = new TextBlock(new StringBuffer().append(Assets.getString(110)).append(" ").append(selectedIndex + 1).toString(), Layout.panelWidth - 8, 2);

		int lineHeight = getLineHeight();
		int upH = Assets.frameInfo[Icons.upArrow][3] + 1;
		int downH = Assets.frameInfo[Icons.downArrow][3] + 1;
		int maxY = Layout.panelTop + Layout.panelHeight - lineHeight - 4;
		short spriteH = Assets.frameInfo[341][3];

		contentTop = upH;
		contentHeight = contentText.height + 4;

		clipY = 0;
		// When sprite and label fit, both are centred as a group with the label just under the
		// sprite; otherwise the label is pinned above the bottom line, leaving room for both
		// arrows.
		if (maxY > spriteH + contentHeight) {
			centerOffset = maxY - spriteH - contentHeight >> 1;
			clipY += centerOffset + 1 + spriteH;
		} else {
			centerOffset = 1;
			clipY += 2 + Layout.panelTop + Layout.panelHeight - contentHeight - lineHeight - upH - downH;
		}

		clipWidth = Layout.panelWidth - 4;
		clipX = 2;
		scrollMax = 0;
		scrollOffset = 0;
	}

	public static final void scrollDown() {
		if (screenId == 7) {
			// Menu navigation
			if (selectedIndex + 1 > Game.unlockedLevel) return;
			selectedIndex++;
			showSelection(selectedIndex);
		} else {
			// Scrolls in 20 px steps, clamped to the range 0 to scrollMax.
			scrollOffset += 20;
			if (scrollOffset > scrollMax) scrollOffset = scrollMax;
		}
	}

	public static final void scrollUp() {
		if (screenId == 7) {
			if (selectedIndex - 1 < 0) return;
			selectedIndex--;
			showSelection(selectedIndex);
		} else {
			scrollOffset -= 20;
			if (scrollOffset < 0) scrollOffset = 0;
		}
	}

	public final void tick(int i) {
		blinkTimer += i;
		// Every time more than 200 units accumulate, blinkPhase alternates 0 and 1; any excess
		// over 200 is dropped by the reset.
		if (blinkTimer > 200) {
			blinkTimer = 0;
			blinkPhase++;
			if (blinkPhase > 1) blinkPhase = 0;
		}
	}

	public final void paint(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);

		if (screenId == 7)
			Menu.paint(g);

		if (pageLayouts[screenId][1] > -1) {
			int spriteX = Layout.panelX;
			// A page without a text block gets its sprite centred alone, and nothing else is
			// drawn.
			if (contentText == null) {
				int spriteY = Layout.panelCenterY - (Assets.frameInfo[pageLayouts[screenId][1]][3] >> 1);
				Assets.drawFrame(spriteX, spriteY, pageLayouts[screenId][1], g);
				return;
			}

			Assets.drawFrame(spriteX, centerOffset, pageLayouts[screenId][1], g);

			// The overlay frame is chosen by selectedIndex and drawn only in phase 0, so it
			// flashes.
			if (screenId == 7 && blinkPhase == 0)
				Assets.drawFrame(spriteX, centerOffset, 342 + selectedIndex, g);
		}

		g.setColor(0xffffff);
		// The first clip spans the text plus room for both arrows.
		g.setClip(clipX, clipY, clipWidth, contentHeight + 1 + (Assets.frameInfo[Icons.downArrow][3] << 1));

		// Scroll arrows
		if (scrollMax > 0 || screenId == 7) {
			if (scrollOffset > 0 || screenId == 7) {
				// In selection mode the arrows follow the position: up is hidden at index 0 and
				// down at the last entry.
				if (screenId != 7 || selectedIndex > 0) {
					int arrowX = clipX + (clipWidth >> 1) + Assets.frameInfo[Icons.upArrow][4] - (Assets.frameInfo[Icons.upArrow][2] >> 1);
					int arrowY = clipY + Assets.frameInfo[Icons.upArrow][5];
					Assets.drawFrame(arrowX, arrowY, Icons.upArrow, g);
				}
			}
			if (scrollOffset < scrollMax || screenId == 7) {
				if (screenId != 7 || selectedIndex != Game.unlockedLevel) {
					int arrowX = clipX + (clipWidth >> 1) + Assets.frameInfo[Icons.downArrow][4] - (Assets.frameInfo[Icons.downArrow][2] >> 1);
					int arrowY = clipY + contentHeight + 2 + Assets.frameInfo[Icons.downArrow][3];
					Assets.drawFrame(arrowX, arrowY, Icons.downArrow, g);
				}
			}
		}

		// Draw text
		g.setClip(clipX, clipY + contentTop, clipWidth, contentHeight);
		int textX = clipX;
		int textY = clipY + contentTop;
		// Flag 2 centres the text horizontally in the clip.
		if ((contentText.flags & 2) != 0)
			textX = clipX + (clipWidth - contentText.width >> 1);
		// Text is shifted up by scrollOffset; the clip hides lines outside the window.
		contentText.paint(g, textX, textY - scrollOffset);
	}

	public final void keyPressed(int keyCode) {
		switch (keyCode) {
		case 1:
		case 12:
			scrollUp(); return;
		case 2:
		case 18:
			scrollDown(); return;
		case 5:
		case 7:
		case 15:
			// Confirm keys clear pressHold, close the menu and act on Menu.mode; some modes
			// rewrite Menu.mode before showing the next screen.
			Layout.pressHold = 0;
			Menu.open = false;
			switch (Menu.mode) {
			case 0:
				Navigator.goBack();
				break;
			case 2:
			case 3:
				Navigator.show(15, this);
				break;
			case 4:
				Navigator.goBack();
				break;
			case 5:
				Menu.mode = 0;
				Navigator.show(17, this);
				break;
			case 6:
				Menu.mode = 2;
				Navigator.show(17, this);
				break;
			case 7:
				// The chosen entry is stored as the progress slot.
				Game.progress.slot = selectedIndex;
				Navigator.show(18, this);
				break;
			default:
				Menu.mode = 7;
				Navigator.show(17, this);
			}
			Layout.selectedRow = -1;
			break;
		case 6:
			if (screenId == 7)
				Navigator.show(16, this);
		}
	}

	/**
	 * All layout state is static, so it is shared by every instance.
	 */
	private static byte selectedIndex;
	private static byte blinkPhase;
	private static int blinkTimer;
	public static int screenId;
	private static TextBlock contentText;
	private static int contentTop;
	private static int clipX;
	private static int clipY;
	private static int contentHeight;
	private static int clipWidth;
	private static int scrollOffset;
	private static int scrollMax;
	private static int centerOffset;
}
