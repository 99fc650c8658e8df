package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A scrollable text box: the text is wrapped on blank spaces to the width of the box, one list
 * row per line, and scrolled with keys 1 and 2 or the scroll bar.
 */
public final class WrappedTextView extends ScrollableList {
	/** The texts as given, each wrapped on its own; kept to wrap again when the width changes. */
	private Vector paragraphs = new Vector();
	/** The wrapped lines. */
	private Vector lines = new Vector();
	private Font font;
	/** Bit 1 centres the lines, bit 8 right-aligns them; otherwise they are left-aligned. */
	private int alignment = Graphics.LEFT;
	/** With autoHeight the box is as high as its lines, otherwise it takes the height it is given. */
	private boolean autoHeight = true;
	/** With selection on, keys 1 and 2 move a highlighted line; otherwise they scroll. */
	private boolean selectionEnabled = true;
	private boolean focused = false;
	/**
	 * 0 until the first rewrap; with width 0 each word is put on a line of its own.
	 */
	private int wrapWidth = 0;

	public WrappedTextView() {
		this(UiResources.textFont, UiResources.getColor(206));
	}

	public WrappedTextView(Font font, int color) {
		this.font = font;
		this.itemHeight = font.getHeight();
		this.setAnchor(color);
	}

	public final void setText(String text) {
		this.clearLines();
		if (text != null) {
			this.wrapText(text.toCharArray());
		}
	}

	public final void setText(char[] text) {
		this.clearLines();
		if (text != null) {
			this.wrapText(text);
		}
	}

	/** Adds the text wrapped to the width of the box. */
	public final synchronized void wrapText(char[] text) {
		// The raw text is kept so rewrap can rebuild all lines from it when the width changes.
		this.paragraphs.addElement(text);
		this.wrapParagraph(text);
		this.updateScroll();
	}

	/** Adds one line (wrapped if it is wider than the box). */
	public final void appendLine(String line) {
		// A null line is added as one empty line.
		this.wrapText(line != null ? line.toCharArray() : new char[0]);
	}

	public final synchronized void clearLines() {
		this.paragraphs.removeAllElements();
		this.lines.removeAllElements();
		this.firstIndex = 0;
		this.selectedIndex = 0;
		this.updateScroll();
	}

	public final void setAutoHeight(boolean autoHeight) {
		this.autoHeight = autoHeight;
	}

	public final void setAlignment(int alignment) {
		this.alignment = alignment;
	}

	public final void setSelectionEnabled(boolean enabled) {
		this.selectionEnabled = enabled;
	}

	public final String getText() {
		if (this.selectionEnabled && this.selectedIndex >= 0 && this.selectedIndex < this.lines.size()) {
			return (String) this.lines.elementAt(this.selectedIndex);
		}
		return null;
	}

	/** Sets the bounds and wraps the text again to the new width. */
	public final synchronized void setBounds(int x, int y, int width, int height) {
		super.setBounds(x, y, width, height);
		// Rows that fit inside the padding, e.g. height 100, padding 2, row 16: 96 / 16 = 6; never
		// below 0 for a small height.
		this.visibleCount = Math.max(0, (height - 2 * UiResources.getPaddingSmall()) / this.itemHeight);
		this.rewrap(width);
	}

	public final int measure(int maxHeight, int maxWidth) {
		if (!this.autoHeight) {
			return maxHeight;
		}
		if (maxWidth != this.width) {
			this.rewrap(maxWidth);
		}
		// Lines times row height plus padding, capped to maxHeight, e.g. 3 rows of 16 with padding
		// 2 give 52.
		return Math.min(this.lines.size() * this.itemHeight + 2 * UiResources.getPaddingSmall(), maxHeight);
	}

	public final boolean isSelectable() {
		return this.selectionEnabled || this.scrollable;
	}

	/** Focus events (0 lost, other codes gained). */
	public final void onKeyPressed(int keyCode) {
		this.focused = keyCode != 0;
	}

	/** Keys 1 and 2 scroll; they are refused at either end, so the focus can move on. */
	public final boolean isKeyAccepted(int keyCode) {
		if (keyCode != 1 && keyCode != 2) {
			return false;
		}
		if (this.selectionEnabled) {
			// Key 1 moves up and key 2 moves down; false is returned at either end without moving.
			int next = this.selectedIndex + (keyCode == 1 ? -1 : 1);
			if (next < 0 || next >= this.lines.size()) {
				return false;
			}
			this.selectedIndex = next;
			this.scrollMode = 1;
			this.clampScroll();
			return true;
		}
		this.scrollMode = 3;
		return this.scrollBy(keyCode);
	}

	public final boolean isKeyRepeatable(int keyCode) {
		return keyCode == 1 || keyCode == 2;
	}

	/** Synchronized with the changes of the lines: dialogs change their text from other threads. */
	public final synchronized void paint(Graphics g) {
		super.paint(g);
		this.clipTo(g);
		g.setFont(this.font);
		// Leaves room for the scroll bar only when the list scrolls.
		int textWidth = this.width - (this.scrollable ? UiResources.getRowHeight() + UiResources.getPaddingSmall() : 0);
		int padding = UiResources.getMarginLarge();
		int top = this.y + UiResources.getPaddingSmall() + this.scrollOffset;
		for (int i = 0; i < this.lines.size(); ++i) {
			int lineY = top + i * this.itemHeight;
			// Lines wholly above or below the box are not drawn.
			if (lineY + this.itemHeight < this.y || lineY > this.y + this.height) {
				continue;
			}
			if (this.selectionEnabled && this.focused && i == this.selectedIndex) {
				g.setColor(UiResources.getColor(207));
				g.fillRect(this.x, lineY, textWidth, this.itemHeight);
				g.setColor(UiResources.getColor(209));
			} else {
				g.setColor(this.anchor);
			}
			int lineX;
			int anchor;
			if ((this.alignment & 1) != 0) {
				lineX = this.x + textWidth / 2;
				anchor = Graphics.TOP | Graphics.HCENTER;
			} else if ((this.alignment & 8) != 0) {
				lineX = this.x + textWidth - padding;
				anchor = Graphics.TOP | Graphics.RIGHT;
			} else {
				lineX = this.x + padding;
				anchor = Graphics.TOP | Graphics.LEFT;
			}
			g.drawString((String) this.lines.elementAt(i), lineX, lineY, anchor);
		}
		this.restoreClip(g);
	}

	private void rewrap(int width) {
		// Reserves both margins and the scroll bar width even when no bar is shown, e.g. 240 - 2 *
		// 4 - 20 - 2 = 210.
		int newWidth = width - 2 * UiResources.getMarginLarge() - UiResources.getRowHeight()
				- UiResources.getPaddingSmall();
		// Lines are rebuilt only when the wrap width changes; the scroll state is updated either
		// way.
		if (newWidth != this.wrapWidth) {
			this.wrapWidth = newWidth;
			this.lines.removeAllElements();
			for (int i = 0; i < this.paragraphs.size(); ++i) {
				this.wrapParagraph((char[]) this.paragraphs.elementAt(i));
			}
		}
		this.updateScroll();
	}

	private void updateScroll() {
		this.itemCount = this.lines.size();
		// Keeps the selection on an existing line; with no lines it becomes 0.
		if (this.selectedIndex >= this.itemCount) {
			this.selectedIndex = Math.max(0, this.itemCount - 1);
		}
		this.clampScroll();
	}

	/**
	 * Wraps one text into lines: a chunk runs from the end of the previous word up to the end of
	 * the next one; a newline right after a word ends the line. The last part is always added, so
	 * an empty text gives one empty line.
	 */
	private void wrapParagraph(char[] buffer) {
		StringBuffer line = new StringBuffer(80);
		int lineWidth = 0;
		int wordBegin = 0;
		int wordEnd = 0;
		while (wordEnd < buffer.length) {
			wordEnd = skipWord(buffer, skipSpaces(buffer, wordBegin));
			if (wordEnd > wordBegin) {
				String word = new String(buffer, wordBegin, wordEnd - wordBegin);
				int wordWidth = this.font.stringWidth(word);
				// The chunk carries its leading blanks, so their width counts and trim removes
				// them. A word wider than the box stays alone on its line, since an empty line is
				// never broken.
				if (lineWidth + wordWidth >= this.wrapWidth && line.length() > 0) {
					this.lines.addElement(line.toString().trim());
					line.setLength(0);
					lineWidth = 0;
				}
				line.append(word);
				lineWidth += wordWidth;
				// skipSpaces also skips newlines, so several newlines in a row give one line
				// break, not empty lines.
				if (wordEnd < buffer.length && buffer[wordEnd] == '\n') {
					this.lines.addElement(line.toString().trim());
					line.setLength(0);
					lineWidth = 0;
				}
			}
			wordBegin = wordEnd;
		}
		this.lines.addElement(line.toString().trim());
	}

	private static int skipSpaces(char[] buffer, int start) {
		while (start < buffer.length && (buffer[start] == ' ' || buffer[start] == '\n')) {
			++start;
		}
		return start;
	}

	private static int skipWord(char[] buffer, int start) {
		while (start < buffer.length && buffer[start] != ' ' && buffer[start] != '\n') {
			++start;
		}
		return start;
	}
}
