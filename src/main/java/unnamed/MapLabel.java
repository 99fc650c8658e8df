/*
 * Holds a map label's id, image, text and screen position. From these it derives the text cut to
 * fit a pixel width, and vertical bounds around the position. A coordinate of -1 means unset, so
 * getPosition returns null until both coordinates are set. The truncated text is cached and
 * rebuilt only after setText clears it.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class MapLabel {

	private int id = -1;
	private int x = -1;
	private int y = -1;
	private Image image = null;
	private String text = null;
	private String truncatedText = null;
	private boolean flagged = false;

	/**
	 * text must be non-null, because copying it with new String throws NullPointerException.
	 */
	public MapLabel(int id, Image image, String text, boolean flagged, boolean shrinkable) {
		this.id = id;
		this.image = image;
		this.flagged = false;
		this.text = new String(text);
		this.truncatedText = null;
	}

	public final void setImage(Image image) {
		this.image = image;
	}

	public final void setText(String text) {
		this.text = new String(text);
		this.truncatedText = null;
	}

	public final int getId() {
		return id;
	}

	public final int[] getPosition() {
		if (x != -1 && y != -1) {
			return new int[] { x, y };
		} else {
			return null;
		}
	}

	public final void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public final boolean isFlagged() {
		return flagged;
	}

	public final Image getImage() {
		return image;
	}

	/**
	 * Puts the top one default-font height above y, but no higher than a limit built from
	 * fontHeight, icon size and padding. With y=100, fontHeight=20, font height 16, icon size 24
	 * and padding 2, top is 84 and the limit is 100-10+12+2=104, so 104 is returned.
	 */
	public final int computeTop(int fontHeight) {
		int top = y - UiResources.defaultFont.getHeight();
		int bottomLimit = y - fontHeight / 2 + UiResources.getIconSizeMode() / 2 + UiResources.getPaddingSmall();
		if (top < bottomLimit) {
			top = bottomLimit;
		}
		return top;
	}

	/**
	 * Caps top plus half the icon size plus the font height at y + fontHeight/2 - padding. With
	 * the numbers above, 104+12+16=132 exceeds 100+10-2=108, so 108 is returned.
	 */
	public final int computeBottom(int fontHeight, int top) {
		int topLimit = y + fontHeight / 2 - UiResources.getPaddingSmall();
		int bottom = top + UiResources.getIconSizeMode() / 2 + UiResources.defaultFont.getHeight();
		if (bottom > topLimit) {
			bottom = topLimit;
		}
		return bottom;
	}

	public final int getX() {
		return x;
	}
	
	public final int getY() {
		return y;
	}

	/**
	 * The first result is cached no matter what width and font it was built for, so later calls
	 * with other arguments return it unchanged. Empty text, a non-positive width or a null font
	 * give null unless a result is already cached.
	 */
	public final String getTruncatedText(int width, Font font) {
		if (truncatedText == null && text != null
				&& text.length() > 0 && width > 0 && font != null) {
			int maxWidth = width;
			if (font.stringWidth(text.trim()) > maxWidth) {
				int i = 1;
				// Stops at the first prefix at least maxWidth wide. With 6-px characters and width
				// 20 for "Harbour", i stops at 4, and keeping i-2 characters yields "Ha.".
				while (i < text.length() && font.stringWidth(text.substring(0,  i)) < maxWidth) {
					i++;
				}
				// drop one more character to leave room for the trailing dot
				truncatedText = new StringBuffer(text.substring(0, Math.max(0, i - 2)).trim())
						.append(".").toString();
			} else {
				truncatedText = text;
			}
		}
		return truncatedText;
	}

	public final String getText() {
		return text;
	}
}
