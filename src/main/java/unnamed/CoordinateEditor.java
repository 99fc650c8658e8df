package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A one-line coordinate field: shows a position in the coordinate format of the settings and
 * lets the user overwrite its digits. Keys 3 and 4 move the cursor over the digits, keys 20 to 29
 * put the digit 0 to 9 at the cursor.
 */
public final class CoordinateEditor extends TextLabel {
	/** Index of the character under the cursor, or -1 with no digit to edit. */
	private int cursor = -1;
	private boolean focused = false;

	public CoordinateEditor(Font font, int color) {
		super(font, color);
	}

	/** Shows the position in the format of setting 12; null clears the field. */
	public final void setValue(GeoPoint p) {
		this.setText(p != null ? p.format(Settings.getInt(12)) : "");
		// Starts the search at -1, so the cursor lands on the first digit, or on -1 if the text
		// has none.
		this.cursor = this.nextDigit(-1, 1);
	}

	/** The edited position, or null if the text does not parse in the given format. */
	public final GeoPoint getValue(int format) {
		return GeoPoint.parse(this.text, format);
	}

	/** The text may use the width the field is laid out in, less its padding. */
	public final void setBounds(int offsetX, int offsetY, int width, int height) {
		super.setBounds(offsetX, offsetY, width, height);
		// Both sides of padding are taken off the width the text may use.
		this.setTextStyle(width - 2 * this.padding);
	}

	public final boolean isSelectable() {
		return true;
	}

	public final void onKeyPressed(int keyCode) {
		// A key code of 0 means the field lost focus; the cursor underline is drawn only while it
		// has focus.
		this.focused = keyCode != 0;
	}

	public final boolean isKeyAccepted(int keyCode) {
		// With no digit to edit, the field takes no keys, so they pass on to the panel.
		if (this.text == null || this.cursor < 0) {
			return false;
		}
		if (keyCode == 3 || keyCode == 4) {
			// At the first or last digit the cursor stays put, but the key is still used.
			int next = this.nextDigit(this.cursor, keyCode == 3 ? -1 : 1);
			if (next >= 0) {
				this.cursor = next;
			}
			return true;
		}
		if (keyCode >= 20 && keyCode <= 29) {
			char[] chars = this.text.toCharArray();
			// Only a digit is overwritten, so the length is unchanged and the cursor stays valid.
			// For example, key 27 writes '7'.
			chars[this.cursor] = (char) ('0' + keyCode - 20);
			this.setText(new String(chars));
			// After typing, the cursor moves to the next digit and skips separators. At the last
			// digit it stays.
			int next = this.nextDigit(this.cursor, 1);
			if (next >= 0) {
				this.cursor = next;
			}
			return true;
		}
		return false;
	}

	public final boolean isKeyRepeatable(int keyCode) {
		return keyCode == 3 || keyCode == 4;
	}

	public final void paint(Graphics g) {
		super.paint(g);
		if (this.focused && this.text != null && this.cursor >= 0 && this.cursor < this.text.length()) {
			int cx = this.x + this.padding + this.font.substringWidth(this.text, 0, this.cursor);
			// The underline is drawn just below the text line, as wide as the character under the
			// cursor.
			int cy = this.computeTextY(this.height) + this.font.getHeight();
			g.setColor(this.anchor);
			g.drawLine(cx, cy, cx + this.font.charWidth(this.text.charAt(this.cursor)) - 1, cy);
		}
	}

	/** The next digit from index in the given direction, or -1. */
	private int nextDigit(int index, int direction) {
		if (this.text == null) {
			return -1;
		}
		// Non-digits are skipped in the given direction; the walk stops at either end of the text.
		for (int i = index + direction; i >= 0 && i < this.text.length(); i += direction) {
			char c = this.text.charAt(i);
			if (c >= '0' && c <= '9') {
				return i;
			}
		}
		return -1;
	}
}
