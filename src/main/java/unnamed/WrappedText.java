package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Manages a text that fits in a rectangular box. The text wraps around on 
 * blank spaces to avoid fragmented words, has an alignment, and is anchored
 * by a point.
 */
public final class WrappedText extends BaseWidget {
	private String text = null;
	private Vector lines = new Vector();
	private int alignment = Graphics.HCENTER;
	private int wrapWidth = 0;
	private Font font;

	private int maxLineWidth = 0;
	/**
	 * Starts as the large margin; setPadding() replaces it.
	 */
	private int padding = UiResources.getMarginLarge();

	public final void setWrapWidth(int wrapWidth) {
		this.wrapWidth = wrapWidth;
	}

	public final void paint(Graphics g) {
		super.paint(g);
		if (this.text != null) {
			this.clipTo(g);
			// The text colour comes from the inherited anchor field.
			g.setColor(this.anchor);
			g.setFont(this.font);
			if (!this.lines.isEmpty()) {
				for (int i = 0; i < this.lines.size(); ++i) {
					String line = (String) this.lines.elementAt(i);
					int startX = 0;
					// Centred lines are anchored at the box midpoint with no padding; left and
					// right alignment keep padding from the edge.
					if ((alignment & Graphics.HCENTER) != 0) {
						startX = x + (width / 2);
					} else if ((alignment & Graphics.RIGHT) != 0) {
						startX = x + width - padding;
					} else {
						startX = x + padding;
					}
					int startY = y + i * this.font.getHeight();
					g.drawString(line, startX, startY, 
							Graphics.TOP | alignment);
				}
			}
			this.restoreClip(g);
		}
	}

	public final void setText(String text) {
		this.text = text;
		this.layoutLines();
	}
	
	/**
	 * Rebuilds lines and maxLineWidth from scratch; needs font set whenever text is non-null, and
	 * uses the current wrapWidth, so set the width before the text.
	 */
	private void layoutLines() {
		this.lines.removeAllElements();
		this.maxLineWidth = 0;
		
		if (this.text != null) {
			final char[] buffer = this.text.toCharArray();
			int spaceLeft = this.wrapWidth;
			String word = null;
			int wordBegin = 0, wordEnd = 0, lineNr = 0;
			
			if (buffer != null) {
				StringBuffer line = new StringBuffer(80);
				int wordWidth = 0, lineWidth = 0;
				wordEnd = 0;
				while (wordEnd < buffer.length) {
					// A chunk runs from the end of the previous word up to the
					// end of the next word, the spaces in between included
					wordEnd = skipWord(buffer, skipSpaces(buffer, wordBegin));
					if (wordEnd > wordBegin) {
						word = new String(buffer, wordBegin,  
								wordEnd - wordBegin);
						wordWidth = this.font.stringWidth(word);
						// Wrap before the chunk when it no longer fits
						if (lineWidth > 0 && lineWidth + wordWidth >= spaceLeft) {
							String string = line.toString().trim();
							int length = this.font.stringWidth(string);
							if (length > maxLineWidth) {
								maxLineWidth = length;
							}
							lines.addElement(string);
							++lineNr;
							line.setLength(0);
							lineWidth = 0;
						}
						// Append the word together with the spaces before it
						line.append(word);
						lineWidth += wordWidth;
						// Only a newline right after a word forces a break; blank lines in a row
						// collapse because skipSpaces() passes over them.
						if (wordEnd < buffer.length && buffer[wordEnd] == '\n') {
							String string = line.toString().trim();
							int length = this.font.stringWidth(string);
							if (length > maxLineWidth) {
								this.maxLineWidth = length;
							}
							this.lines.addElement(string);
							line.setLength(0);
							lineWidth = 0;
							++lineNr;
						}
					}
					wordBegin = wordEnd;
				}
				// The last partial line is always added, so a non-null text, even empty, gives at
				// least one line.
				String string = line.toString().trim();
				int length = this.font.stringWidth(string);
				if (length > this.maxLineWidth) {
					this.maxLineWidth = length;
				}
				this.lines.addElement(string);
				++lineNr;
			}	
		}
	}

	public final void setFont(Font font) {
		this.font = font;
		layoutLines();
	}

	public final void setPadding(int padding) { 
		// Padding takes the given value.
		this.padding = padding;
	}

	public final void setAlignment(int alignment) {
		// Alignment takes the given value.
		this.alignment = alignment;
	}

	/** {@inheritDoc} */
	public final int measure(int maxHeight, int maxWidth) {
		// Height is lines times font height, capped at maxHeight; maxWidth is not used.
		return Math.min(this.lines.size() * this.font.getHeight(), maxHeight);
	}
	
	public final int getPreferredWidth(int width) {
		// E.g. widest line 100 and padding 10 gives 120, unless width is smaller.
		return Math.min(this.maxLineWidth + 2 * this.padding, width);
	}

	private static int skipSpaces(char[] buffer, int start) {
		while (start < buffer.length && 
				(buffer[start] == ' ' || buffer[start] == '\n')) {
			 ++start; 
		}
		return start;
	}

	private static int skipWord(char[] buffer, int start) {
		while (start < buffer.length && 
			(buffer[start] != ' ') && (buffer[start] != '\n')) {
			++start; 
		}
		return start;
	}
	
	public final String getText2() {
		return this.text;
	}

	public final int getPadding() {
		return this.padding;
	}

}
