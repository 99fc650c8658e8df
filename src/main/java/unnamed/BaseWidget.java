package unnamed;

import javax.microedition.lcdui.Graphics;

/** Base class for user interface objects.
 *  A widget has a position and size, a background and border colour and the sides the border
 *  is drawn on. */
public abstract class BaseWidget {
	/** The bounds */
	protected int x = 0,y = 0,width = 0,height = 0;
	/** Cached clip information saved when clipTo is called */
	private int savedClipX = 0,savedClipY = 0,savedClipWidth = 0,savedClipHeight = 0;
	/** The anchor point */
	protected int anchor = -1;
	/** The default background colour */
	protected int background = -1;
	/** The default border colour */
	protected int borderColor = -1;
	/** If set the background is drawn as a framed image */
	private int imageId = -1;
	/** The sides we draw the border on */
	protected int borderSides = 2;
	/** Flag indicating whether we accept input or not */
	private boolean enabled = false;

	/** Gets whether this component is selectable. Not all components are.
	 *  @return
	 *  - true if the component can be clicked, false otherwise */
	public boolean isSelectable() {return false;}
	/** Gets whether this component is visible or not. */
	public boolean isVisible() {return true;}
	/** The given key is pressed on the keypad */
	public void onKeyPressed(int keyCode) {}
	/** Gets whether this component accepts the given key.
	 *  @param keyCode
	 *  - the code for which key on the device keypad is asking
	 *  @return
	 *  - true if the key is accepted, false otherwise */
	public boolean isKeyAccepted(int keyCode) {return false;}
	/** Gets whether a key repeats its action if it is held for some time.
	 *  @param keyCode
	 *  - the code for which key on the device keypad is asking
	 *  @return
	 *  - true if the key repeats, false otherwise */
	public boolean isKeyRepeatable(int keyCode) {return false;}
	/** Gets whether a key suppresses long presses or not.
	 *  @param keyCode
	 *  - the code for which key on the device keypad is asking
	 *  @return
	 *  - true if long presses are suppressed, false otherwise */
	public boolean isKeyHeld(int keyCode) {return false;}
	/** Handles a pointer press.
	 *  @param x
	 *  - the x (horizontal) location of the click event
	 *  @param y
	 *  - the y (vertical) location of the click event
	 *  @return
	 *  - true if the component was interacted with, false otherwise */
	public boolean onPointerPressed(int x, int y) {return false;}
	/** Handles a pointer drag.
	 *  @param x
	 *  - the x (horizontal) location of the drag event
	 *  @param y
	 *  - the y (vertical) location of the drag event
	 *  @return
	 *  - true if the component was interacted with, false otherwise */
	public boolean onPointerDragged(int x, int y) {return false;}
	/** Handles a pointer release.
	 *  @param x
	 *  - the x (horizontal) location of the release event
	 *  @param y
	 *  - the y (vertical) location of the release event
	 *  @return
	 *  - true if the component was interacted with, false otherwise */
	public boolean onPointerReleased(int x, int y) {return false;}
	/** Gets a value associated with this control.
	 *  @return
	 *  - the value or -1 */
	public int getValue() {return -1;}
	public String getText() {return null;}
	/** Sets the bounds of this component.
	 *  @param offsetX
	 *  - the new x offset of the control
	 *  @param offsetY
	 *  - the new y offset of the control
	 *  @param width
	 *  - the new width of the control
	 *  @param height
	 *  - the new height of the control */
	public void setBounds(int offsetX, int offsetY, int width, int height) { this.x=offsetX; this.y=offsetY; this.width=width; this.height=height; }
	/** Gets whether or not the supplied location falls inside the bounds of the control.
	 *  @param x
	 *  - the horizontal location to test
	 *  @param y
	 *  - the vertical location to test
	 *  @return
	 *  - true if the coordinate fell inside the widget, false otherwise */
	public final boolean containsPoint(int x, int y) {
		// Half-open bounds: x + width and y + height lie outside the widget, so adjacent widgets
		// never both claim the same edge pixel.
		if (this.x <= x && x < this.x + width &&
				this.y <= y && y < this.y + height) {
			return true;
		} else {
			return false;
		}
	}
	/** Paints the background and border of this widget.
	 *  @param g
	 *  - the graphics object used for drawing */
	public void paint(Graphics g) {
		// With a framed image set, only the rounded frame is drawn, and the plain fill and
		// borderSides are ignored.
		if (imageId != -1) {
			g.setColor(background);
			UiResources.fillRoundedFrame(g, x, y, x + width, y + height, 1, imageId, background, borderColor);
			return;
		}
		// -1 means no background fill and no border; any other value is drawn as an RGB colour.
		if (background != -1) {
			g.setColor(background);
			g.fillRect(x, y, width, height);
		}
		if (borderColor != -1) {
			g.setColor(borderColor);
			// borderSides is a bit mask: 1 top, 2 bottom, 4 left, 8 right. 15 draws a single
			// rectangle instead, and the default of 2 draws only the bottom line.
			if (borderSides == 15)
				g.drawRect(x, y, width-1, height-1);
			else if (borderSides != 0) {
				// top
				if ((borderSides & 1) != 0)
					g.drawLine(x, y, x+width-1, y);
				// bottom
				if ((borderSides & 2) != 0)
					g.drawLine(x, y+height-1, x+width-1, y+height-1);
				// left
				if ((borderSides & 4) != 0)
					g.drawLine(x, y, x, y+height-1);
				// right
				if ((borderSides & 8) != 0)
					g.drawLine(x+width-1, y, x+width-1, y+height-1);
			}
		}
	}
	/** Sets the clip region to this widget specifically
	 *  @param g
	 *  - the graphics context to set the clip on */
	protected final void clipTo(Graphics g) {
		// Only one clip is saved, so clipTo and restoreClip calls must pair up and must not nest
		// on the same widget.
		savedClipX = g.getClipX();
		savedClipY = g.getClipY();
		savedClipWidth = g.getClipWidth();
		savedClipHeight = g.getClipHeight();
		g.setClip(x, y, width, height);
	}
	/** Restores the clip region saved by clipTo
	 *  @param g
	 *  - the graphics context to restore the clip on */
	protected final void restoreClip(Graphics g) {
		g.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
	}
	/** Measures this component
	 *  @param width
	 *  - the width the parent panel prefers to give to it
	 *  @param height
	 *  - the height the parent panel prefers to give to it
	 *  @return the required size */
	public abstract int measure(int width, 	int height);
	public final int getHeight3() { return height; }
	public final int getWidth3() { return width; }
	public final void setAnchor(int anchor) { this.anchor = anchor; }
	public final int getBackground() {return background;}
	public final void setBackground(int background) {this.background = background;}
	public final void setBorderColor(int selectedBorder) { this.borderColor = selectedBorder; }
	public final void setBorderSides(int selectedBorderSides) { this.borderSides = selectedBorderSides; }
	public final boolean isEnabled() { return enabled; }
	public final void setEnabled(boolean enabled) { this.enabled = enabled; }
}
