/*
 * Draws a four-button control strip over a translucent background and maps taps back to the
 * buttons. setBounds must run before paint does anything useful. It sizes the buttons, builds the
 * background and highlight images, loads the icons and fills buttonBounds with four button
 * centres, which paint reads by index 0 to 3. getButtonAt turns a tap into one of four command
 * codes in the same order. setPressedButton stores the code that paint highlights.
 * Settings.getInt(33) picks the layout: values 1 and 2 stack the buttons vertically, and anything
 * else puts them in a row.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapControlOverlay extends BaseWidget {

	private static MapControlOverlay instance;
	private boolean enabled2 = true;

	private Image backgroundImage = null;
	private Image highlightImage = null;

	private Image zoomInImage = null;
	private Image zoomOutImage = null;
	private Image centerImage = null;

	// button size and layouts
	private int buttonWidth = 0;
	private int buttonHeight = 0;

	// field for press button effect
	private int pressedButton = -1;

	private Vector buttonBounds = new Vector(4);

	private TargetManager target = null;

	public static MapControlOverlay getInstance() {
		if ( instance == null ) {
			instance = new MapControlOverlay();
			// The target engine is fetched only once, when the singleton is created; paint skips
			// slots 1 and 2 while it is null.
			instance.target = EngineManager.getTargetEngine();
		}
		return instance;
	}

	/**
	 * Both arguments are ignored; the preferred height is whatever height is currently set.
	 */
	public final int measure(int width, int height) {
		return this.height;
	}

	public final boolean isActive() {
		return enabled2 && EngineManager.getDeviceAdapter().isEnabled();
	}

	public final void paint(Graphics g) {
		if ( isActive() ) {
			// background
			Image tmp = null; 
			if ( backgroundImage != null ) {
				g.drawImage(backgroundImage, this.x, this.y, Graphics.LEFT | Graphics.TOP);
			}

			// zoom out button
			if ( zoomOutImage != null ) {
				int[] bounds = (int[]) buttonBounds.elementAt(0);
				// Slot 0 is highlighted for code 13008, the code getButtonAt returns for the first
				// band.
				if ( pressedButton == 13008 ) {
					// draw highlight
					if ( highlightImage != null )
						g.drawImage(highlightImage, bounds[0], bounds[1], Graphics.HCENTER | Graphics.VCENTER);
				}

				// draw image
				g.drawImage(zoomOutImage, bounds[0], bounds[1], Graphics.HCENTER | Graphics.VCENTER);
			}

			// Slots 1 and 2 both draw the target's own icon first and then centerImage over it at
			// the same centre.
			if ( centerImage != null && this.target != null ) {
				int[] bounds = (int[]) buttonBounds.elementAt(1);
				if ( pressedButton == 13014 ) {
					// draw highlight
					if ( highlightImage != null )
						g.drawImage(highlightImage, bounds[0], bounds[1], Graphics.HCENTER | Graphics.VCENTER);
				}

				// draw image
				tmp = TargetManager.getOwnPosTarget().getIcon();
				g.drawImage(tmp, bounds[0], bounds[1], Graphics.HCENTER | Graphics.VCENTER);
				g.drawImage(centerImage, bounds[0], bounds[1], Graphics.HCENTER | Graphics.VCENTER);
			}

			if ( centerImage != null && this.target != null ) {
				int[] bounds = (int[]) buttonBounds.elementAt(2);
				if ( pressedButton == 13016 ) {
					// draw highlight
					if ( highlightImage != null )
						g.drawImage(highlightImage, bounds[0], bounds[1], Graphics.HCENTER | Graphics.VCENTER);
				}

				// draw image
				tmp = TargetManager.getSelectedTarget().getIcon();
				g.drawImage(tmp, bounds[0], bounds[1], Graphics.HCENTER | Graphics.VCENTER);
				g.drawImage(centerImage, bounds[0], bounds[1], Graphics.HCENTER | Graphics.VCENTER);
			}

			// zoom in button
			if ( zoomInImage != null ) {
				int[] bounds = (int[]) buttonBounds.elementAt(3);
				if ( pressedButton == 13006 ) {
					// draw highlight
					if ( highlightImage != null )
						g.drawImage(highlightImage, bounds[0], bounds[1], Graphics.HCENTER | Graphics.VCENTER);
				}

				// draw image
				g.drawImage(zoomInImage, bounds[0], bounds[1], Graphics.HCENTER | Graphics.VCENTER);
			}

		}
	}

	public final void setBounds(int x, int y, int width, int height) {
		super.setBounds(x, y, width, height);

		// For example, a 240x40 row gives 60x40 buttons, and a 40x200 vertical strip gives 40x50
		// buttons.
		switch ( Settings.getInt(33) ) {
			case 1: // left
			case 2: // right
				// vertically aligned buttons
				buttonWidth = width;
				buttonHeight = height/4;
				break;
			default:
				// horizontally aligned buttons
				buttonWidth = width/4;
				buttonHeight = height;
		}

		try {
			// create background image
			int[] buffer = new int[width * height];
			for ( int i = 0; i < buffer.length; i++ ) {
				// createRGBImage is called with processAlpha true, so the alpha byte of this
				// constant is kept.
				buffer[i] = -1107296256;
			}
			// On failure the exception is swallowed and the previous image, possibly null, stays.
			backgroundImage = Image.createRGBImage(buffer, width, height, true);
		} catch ( Exception e ) { /* dont care */ }
		
		try {
			// create highlight for pressed buttons
			int[] buffer = new int[buttonWidth * buttonHeight];
			for ( int i = 0; i < buffer.length; i++ ) {
				buffer[i] = -1107059205;
			}
			highlightImage = Image.createRGBImage(buffer, buttonWidth, buttonHeight, true);
		} catch ( Exception e ) { /* dont care */ }

		// load center image
		centerImage = UiResources.getTopbarImage("center_to_target");

		// load icons
		zoomInImage = UiResources.getTopbarImage("zoom_in");
		zoomOutImage = UiResources.getTopbarImage("zoom_out");

		// calculate button centers
		final MapControlOverlay that = this;
		// Clearing first keeps the vector at exactly four entries even when setBounds is called
		// repeatedly.
		buttonBounds.removeAllElements();
		for ( int i = 0; i < 4; i++ ) {
			switch ( Settings.getInt(33) ) {
				case 1: // left
				case 2: // right
					// The centre is the middle of the column and of band i; with y 0 and 50-pixel
					// bands the y values are 25, 75, 125 and 175.
					that.buttonBounds.addElement(new int[] {
							that.x + ((that.buttonWidth)/2),
							that.y + (that.buttonHeight * i) + (that.buttonHeight/2)
					});
					break;
				default:
					that.buttonBounds.addElement(new int[] {
							that.x + (that.buttonWidth * i) + (that.buttonWidth / 2),
							that.y + ((that.buttonHeight/2))
					});
			}
		}
	}

	public final int getButtonAt(int x, int y) {
		// The comparisons are strict, so a tap exactly on the top or bottom edge returns -1.
		if ( y <= this.y || y >= (this.y + this.height) ) return -1;

		switch ( Settings.getInt(33) ) {
			case 1: // left
				if ( x < buttonWidth ) {
					// Bands are tested from the top down; with y 0 and buttonHeight 50, y 120
					// fails the first two tests and returns 13016.
					if ( y < this.y + buttonHeight )
						return 13008;

					if ( y < this.y + 2*buttonHeight ) 
						return 13014;

					if ( y < this.y + 3*buttonHeight ) 
						return 13016;

					return 13006;
				}
				return -1;
			case 2: // right
				// Any x to the right of the overlay's left edge counts as a hit.
				if ( x > this.x ) {
					if ( y < this.y + buttonHeight )
						return 13008;

					if ( y < this.y + 2*buttonHeight ) 
						return 13014;

					if ( y < this.y + 3*buttonHeight ) 
						return 13016;

					return 13006;
				}
				return -1;
			default:
				// With x 0 and buttonWidth 60, a tap at x 100 falls through every test and returns
				// 13014, the second button.
				if ( x < (this.x + buttonWidth) )
					return 13008;

				if ( x > (this.x + 3*buttonWidth) )
					return 13006;

				if ( x > (this.x + 2*buttonWidth) )
					return 13016;

				return 13014;
		}
	}

	/**
	 * paint compares this value with each button's code, so -1 or any unknown code highlights
	 * nothing.
	 */
	public final void setPressedButton(int cmd) {
		this.pressedButton = cmd;
	}
}
