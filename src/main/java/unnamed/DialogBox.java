package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Paged text box with an optional image icon or sprite items. A layout call fills lines and
 * geometry; paint draws lineCount lines starting at firstLine.
 */
public class DialogBox {

	private char[][] lines;
	private int firstLine;
	private int lineCount;
	private int x;
	private int y;
	private int width;
	private int height;
	private int textX;
	private int textY;
	private int textWidth;
	private int padding;
	private int backColor;
	private int borderColor;
	private Image icon;
	private Sprite[] items;
	private int[] itemFrames;
	private int[] itemX;
	private int[] itemY;
	public boolean visible;
	public boolean shown;
	public StateScreen host;
	private int alignment;

	// Sprite-based animation players
	public ResourceTable spriteSheet;
	public AnimationPlayer animator;
	public AnimationPlayer hatAnimator;

	public DialogBox(StateScreen host) {
		this.host = host;
	}

	public final void setText(char[] text, char[][] replacements, int x, int y, int width, int maxHeight, int padding) {
		layoutText(text, replacements, x, y, width, maxHeight, padding, 0, 0, 0);
	}

	/**
	 * Sets dialog text and displays the given image icon, positioned by the
	 * alignment flags.
	 */
	public final void setTextWithIcon(char[] text, char[][] replacements, int x, int y, int width, int maxHeight, int padding, Image icon, int iconAlign) {
		int iconW = 0, iconH = 0;
		if (icon != null) {
			iconW = icon.getWidth();
			iconH = icon.getHeight();
		}
		this.icon = icon;
		layoutText(text, replacements, x, y, width, maxHeight, padding, iconW, iconH, iconAlign);
		layoutIcon(icon, iconAlign);
	}

	/**
	 * Sets dialog text and displays a sprite item inline at the icon position.
	 */
	public final void setTextWithItem(char[] text, char[][] replacements, int x, int y, int width, int maxHeight, int padding, Sprite item, int frame, int align) {
		items = new Sprite[1];
		items[0] = item;
		itemFrames = new int[1];
		itemFrames[0] = frame;
		// getWidth(frame) is the item width, matching the width that
		// layoutItems adds up.
		int iconW = item.getWidth(frame);
		int iconH = item.getHeight(frame);
		layoutText(text, replacements, x, y, width, maxHeight, padding, iconW, iconH, align);
		layoutItems(items, itemFrames, align);
	}

	/**
	 * Sets dialog text and displays multiple sprite items inline at icon positions.
	 * Each item has its own sprite and frame index.
	 */
	public final void setTextWithItems(char[] text, char[][] replacements, int x, int y, int width, int maxHeight, int padding, Sprite[] sprites, int[] frames, int align) {
		int totalW = 0;
		int maxH = 0;
		for (int i = 0; i < sprites.length; i++) {
			if (sprites[i] != null) {
				// As in layoutItems, each item is sized by its frame.
				totalW += sprites[i].getWidth(frames[i]);
				int h = sprites[i].getHeight(frames[i]);
				if (h > maxH) maxH = h;
			}
		}
		this.items = sprites;
		this.itemFrames = frames;
		layoutText(text, replacements, x, y, width, maxHeight, padding, totalW, maxH, align);
		layoutItems(sprites, frames, align);
	}

	private void layoutText(char[] text, char[][] replacements, int x, int y, int width, int maxHeight, int padding, int iconW, int iconH, int iconAlign) {
		// Wrap width is the box width minus padding on both sides and the icon width; for example
		// 176 - (2*4 + 24) = 144.
		int adjustedWidth = (width - ((padding << 1) + iconW));
		this.x = x;
		this.y = y;
		this.width = width;
		this.padding = padding;
		// A null text keeps the previously wrapped lines, so the caller can re-layout the same
		// text with new geometry.
		if (text != null) {
			lines = StringTable.wrapText(host.getFont(), text, adjustedWidth, replacements);
		}
		if (lines != null) {
			firstLine = 0;
			lineCount = lines.length;
			// Each line takes lineHeight plus 3 pixels, with 3 more on top. For example, with 3
			// lines, lineHeight 12 and padding 4: 3 + 45 + 8 = 56.
			height = 3 + lines.length * (host.getFont().lineHeight + 3) + (padding << 1);
			// Align text position based on icon alignment
			if ((iconAlign & Graphics.RIGHT) != 0) {
				// Icon on right: text starts after the padding
				this.textX = x + padding;
			} else {
				// Otherwise text starts after the padding and the icon
				this.textX = x + padding + iconW;
			}
			this.textY = 3 + y + padding;
			this.textWidth = adjustedWidth;
		}
		int iconHeight;
		// A short text is grown to the icon height plus padding, and the text is shifted down by
		// half the difference so it sits centred.
		if (height < (iconHeight = iconH + (padding << 1))) {
			int diff = (iconHeight - height) / 2;
			textY += diff;
			height = iconHeight;
		}
		// lineCount is cut to the number of lines that fit in maxHeight, and advancePage then
		// pages through the rest. If lines is null this loop would fail.
		if (height > maxHeight) {
			lineCount = 0;
			int lineIndex = 1;
			do {
				if (lineIndex > lines.length) break;
				// The fit test uses the same height formula as the final height below.
				if (3 + (lineIndex * (host.getFont().lineHeight + 3)) + (padding << 1) > maxHeight) break;
				lineCount++;
				lineIndex++;
			} while (true);
			height = 3 + lineCount * (host.getFont().lineHeight + 3) + (padding << 1);
		}
		// Every layout resets the colours and makes the box visible.
		backColor = 13154485;
		borderColor = 5918088;
		visible = true;
	}

	/**
	 * Positions the icon according to alignment flags.
	 */
	private void layoutIcon(Image icon, int align) {
		itemX = new int[1];
		itemY = new int[1];
		int iconW = icon.getWidth();
		int iconH = icon.getHeight();
		// Flag 4 places the icon left, flag 8 right, and neither centres it.
		if ((align & Graphics.LEFT) != 0) {
			// Left: inside the padding
			itemX[0] = x + padding;
		} else if ((align & Graphics.RIGHT) != 0) {
			// Right: against the right padding
			itemX[0] = (x + width - padding) - iconW;
		} else {
			// Icon centered horizontally
			itemX[0] = (x + (width / 2)) - (iconW / 2);
		}
		// Likewise flag 16 places it at the top, flag 32 at the bottom, and neither centres it.
		if ((align & Graphics.TOP) != 0) {
			// Top: inside the padding
			itemY[0] = y + padding;
		} else if ((align & Graphics.BOTTOM) != 0) {
			// Bottom: height minus both paddings, minus the icon height
			itemY[0] = y + ((height - (padding << 1)) - iconH);
		} else {
			// Icon centered vertically within the height minus both paddings
			itemY[0] = y + ((height - (padding << 1)) >> 1) - (iconH >> 1);
		}
	}

	/**
	 * Positions multiple sprite items within the dialog box.
	 * Items are laid out horizontally, centered, or aligned per flags.
	 */
	private void layoutItems(Sprite[] items, int[] frames, int align) {
		int count = items.length;
		itemX = new int[count];
		itemY = new int[count];

		// Calculate total width
		int totalW = 0;
		for (int i = 0; i < count; i++) {
			if (items[i] != null) {
				totalW += items[i].getWidth(frames[i]);
			}
		}

		int startX;
		int gap = 0;
		// Flags 1, 4 and 8 all unset means the items are spaced evenly. For example, inner width
		// 100, items 60 wide and 3 items give a gap of 10.
		if ((align & (Graphics.HCENTER | Graphics.LEFT | Graphics.RIGHT)) == 0) {
			// Default: spread the items evenly over the inner width
			gap = (width - (padding << 1) - totalW) / (count + 1);
			totalW = width - (padding << 1);
		}
		if ((align & Graphics.LEFT) != 0) {
			startX = x + padding;
		} else if ((align & Graphics.RIGHT) != 0) {
			startX = (x + width - padding) - totalW;
		} else {
			startX = (x + (width / 2) - (totalW / 2)) + gap;
		}

		// Position each item horizontally
		int currentX = startX;
		for (int i = 0; i < count; i++) {
			// Frame indexes below frameCount are single frames; higher indexes are groups,
			// measured through getGroup.
			if (frames[i] < items[i].frameCount) {
				// Single frame
				int w = items[i].widths[frames[i]];
				int scaledW = items[i].offsetX[frames[i]] + items[i].shiftX;
				itemX[i] = (currentX - scaledW) + items[i].shiftX;
				currentX += w + gap;

				// Y: positioned based on vertical alignment using offsetY
				int h = items[i].heights[frames[i]];
				int scaledH = items[i].offsetY[frames[i]] + items[i].shiftY;
				// As in layoutIcon, flag 16 places the item at the top, flag 32 at the bottom, and
				// neither centres it.
				if ((align & (Graphics.VCENTER | Graphics.TOP | Graphics.BOTTOM)) != 0 && (align & Graphics.TOP) != 0) {
					itemY[i] = (y + padding) - scaledH;
				} else if ((align & (Graphics.VCENTER | Graphics.TOP | Graphics.BOTTOM)) != 0 && (align & Graphics.BOTTOM) != 0) {
					itemY[i] = ((y + height) - padding) - h - scaledH;
				} else {
					itemY[i] = (y + (height >> 1)) - (h >> 1) - scaledH;
				}
				itemY[i] += items[i].shiftY;
			} else {
				// Frame group: aligned by its leftmost and topmost parts
				byte[] parts = items[i].getGroup(frames[i]);
				int w = items[i].getWidth(frames[i]);

				// Find leftmost part for X positioning
				int leftmostPart = -1;
				for (int p = 0; p < parts.length; p++) {
					// Searches the group's parts for the smallest offsetX, so the group's left
					// edge lines up with currentX.
					if (leftmostPart == -1 || items[i].offsetX[parts[p]] < items[i].offsetX[leftmostPart]) {
						leftmostPart = parts[p];
					}
				}
				int pw = items[i].offsetX[leftmostPart] + items[i].shiftX;
				itemX[i] = (currentX - pw) + items[i].shiftX;
				currentX += w + gap;

				// Find topmost part for Y positioning
				int groupHeight = items[i].getHeight(frames[i]);
				int topmostPart = -1;
				for (int p = 0; p < parts.length; p++) {
					if (topmostPart == -1 || items[i].offsetY[parts[p]] < items[i].offsetY[topmostPart]) {
						topmostPart = parts[p];
					}
				}
				int ph = items[i].offsetY[topmostPart] + items[i].shiftY;
				if ((align & (Graphics.VCENTER | Graphics.TOP | Graphics.BOTTOM)) != 0 && (align & Graphics.TOP) != 0) {
					itemY[i] = (y + padding) - ph;
				} else if ((align & (Graphics.VCENTER | Graphics.TOP | Graphics.BOTTOM)) != 0 && (align & Graphics.BOTTOM) != 0) {
					itemY[i] = ((y + height) - padding) - groupHeight - ph;
				} else {
					itemY[i] = (y + (height >> 1)) - (groupHeight >> 1) - ph;
				}
				itemY[i] += items[i].shiftY;
			}
		}
	}

	/**
	 * Advances to the next page of text. Returns true if there are no more pages.
	 */
	public final boolean advancePage() {
		if (lines != null) {
			// Moves forward one page of lineCount lines. Once past the last line the box is
			// cleared and true is returned.
			firstLine += lineCount;
			if (firstLine < lines.length)
				return false;
		}
		clear();
		return true;
	}

	/**
	 * Returns true if the current page is the last page of text.
	 */
	public final boolean isLastPage() {
		// Also true when no text is set.
		return lines == null ? true : (firstLine >= (lines.length - lineCount) ? true : false);
	}

	public final void paint(Graphics g) {
		// Draw text box background and border
		g.setColor(backColor);
		g.fillRect(x, y, width, height);
		g.setColor(borderColor);
		// The border colour fills the inner rectangle on top of the back colour, so the back
		// colour only shows as a frame of padding width.
		g.fillRect(x + padding, y + padding, width - 2 * padding, height - 2 * padding);

		// Draw icon/items inside the text box
		if (icon != null) {
			g.drawImage(icon, itemX[0], itemY[0], Graphics.TOP | Graphics.LEFT);
		} else if (items != null) {
			for (int i = 0; i < items.length; i++) {
				// Items must not be null here, even though the width sums skip null entries.
				items[i].paintFrame(g, itemFrames[i], itemX[i], itemY[i], false);
			}
		}

		// Draw visible lines of text, centered within the visible text area
		if (lines != null) {
			int drawY = textY;
			int endLine = firstLine + lineCount;
			if (endLine > lines.length) {
				endLine = lines.length;
			}
			for (int i = firstLine; i < endLine; i++) {
				int textCenterX = textX + ((textWidth - host.getFont().measure(lines[i], 0, lines[i].length)) >> 1);
				host.getFont().drawText(g, lines[i], 0, lines[i].length, textCenterX, drawY, Graphics.TOP | Graphics.LEFT);
				drawY += host.getFont().lineHeight;
				drawY += 3;
			}
		}
	}

	public final void clear() {
		lines = null;
		firstLine = 0;
		lineCount = 0;
		height = 0;
		icon = null;
		if (items != null) {
			for (int i = 0; i < items.length; i++) {
				// Nulls the elements of the caller's array as well, since setTextWithItems stores
				// that array directly.
				items[i] = null;
			}
			items = null;
		}
		itemFrames = null;
		itemX = null;
		itemY = null;
		visible = false;
		setShown(false);
	}

	/**
	 * Loads the /hcn sprite bundle and creates the animation players.
	 */
	public final void initSprites() {
		spriteSheet = new ResourceTable(GameScreen.instance);
		spriteSheet.loadBundleSimple("/hcn.png", "/hcn.dat", "/hcn.ani");
		animator = new AnimationPlayer(spriteSheet);
		hatAnimator = new AnimationPlayer(spriteSheet);
		// Requires the bundle to contain a "hats" sequence; the hat frame follows the current
		// level.
		hatAnimator.setSequenceByName("hats");
		hatAnimator.setFrameIndex(GameScreen.currentLevel);
	}

	/**
	 * Advances both animations by one frame.
	 */
	public final void startAnimation() {
		// The hat only advances while the main animator exists.
		if (animator != null) {
			animator.advanceFrame(true);
			if (hatAnimator != null) {
				hatAnimator.advanceFrame(true);
			}
		}
	}

	/**
	 * Sets the shown state. When hidden, also resets sprite alignment.
	 */
	public final void setShown(boolean shown) {
		this.shown = shown;
		if (!shown) setAlignment(0);
	}

	/**
	 * Sets the animation sequence and the hat frame, and shows the overlay.
	 */
	public final void setHat(String mood, int hatFrame) {
		if (animator != null) {
			animator.setSequenceByName(mood);
			// The hat frame is only set when the main animator is loaded, but the overlay is shown
			// either way.
			hatAnimator.setFrameIndex(hatFrame);
		}
		shown = true;
	}

	/**
	 * Sets the overlay frame selector (16 or 32; any other value clears it).
	 */
	public final void setAlignment(int align) {
		// Only 16 and 32 select a frame in paintSprites; any other value draws no frame.
		this.alignment = (align == 16 || align == 32) ? align : 0;
	}

	/**
	 * Paints the sprite overlay: the frame selected by the alignment, then the animations.
	 */
	public final void paintSprites(Graphics g) {
		if (!shown) return;
		if (spriteSheet != null) {
			if (alignment == 16) {
				spriteSheet.paintFrame(g, 8, 0, 0, false);
			} else if (alignment == 32) {
				spriteSheet.paintFrame(g, 7, 0, 0, false);
			}
		}
		if (animator != null) {
			animator.drawAt(g, 0, 0);
			if (hatAnimator != null) {
				hatAnimator.drawAt(g, 0, 0);
			}
		}
	}

}
