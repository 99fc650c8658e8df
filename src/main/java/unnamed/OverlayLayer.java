package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * OverlayLayer paints the current position as a line of text below a
 * separating line.
 */
public final class OverlayLayer extends BaseView {

	/**
	 * A singleton instance.
	 */
	private static OverlayLayer		instance			= null;
	private GeoPoint				currentPosition	= null;
	private GeoPoint				previousPosition	= null;
	private String					text2				= null;
	private boolean					active				= false;

	/**
	 * The format used for the position text.
	 */
	private int						lineHeight			= -1;

	/**
	 * Create the overlay.
	 * @param textFont the font used to draw the overlay text
	 * @param color the color passed on to the base view
	 */
	private OverlayLayer (Font textFont, int color) {
		super(textFont, color);
	}

	/**
	 * Retrieve the instance of this class, creating it on first use.
	 */
	public static OverlayLayer getInstance () {
		if (instance == null) {
			// Colors are read only on first creation; later calls keep them.
			instance = new OverlayLayer(UiResources.textFont, UiResources.getColor(309));
			instance.setBorderColor(UiResources.getColor(308));
			instance.setBackground(UiResources.getColor(307));
		}
		return instance;
	}

	/**
	 * Callback from the statemachine when we enter this state.
	 */
	public final void onEnter (int arg, Object data) {
		// The position format is re-read on every entry, so a settings change shows on the next
		// entry.
		super.onEnter(arg, data);

		// Read the position format from the configuration
		lineHeight = Settings.getInt(12);
	}

	/**
	 * Callback from the statemachine when we exit this state.
	 */
	public final void onExit () {
		super.onExit();
	}

	/**
	 * Paints the overlay if the state is set to active.
	 */
	public final void paint (Graphics g) {
		// While inactive not even the base view is painted.
		if (!active) {
			return;
		} else {
			super.paint(g);

			// Query the active view for a geographic coordinate
			if (ViewManager.isMenuViewActive()) currentPosition = ViewManager.getMenuView().currentPosition();
			else currentPosition = ViewManager.getInfoView().currentPosition();

			// Reformat the text only when the position changed
			if (currentPosition != null && currentPosition.isValid()) {
				// text2 is rebuilt only when the position moves; a format change alone keeps the
				// old text until then. A null or invalid position keeps the last text.
				if (previousPosition != null) {
					if (!GeoPoint.compare(previousPosition, currentPosition)) {
						text2 = currentPosition.format(lineHeight);
					}
				} else text2 = currentPosition.format(lineHeight);
				// A new GeoPoint is stored rather than the reference the view returned.
				previousPosition = new GeoPoint(currentPosition);
			}

			// Draw the text and the separating line above
			if (text2 != null) {
				// Draw the separating line
				g.setColor(this.borderColor);
				g.drawLine(x, y, width, y);

				// Draw the text
				g.setColor(this.anchor);
				g.setFont(font);

				// Show the text centered
				g.drawString(text2, width / 2, computeTextY(height), Graphics.HCENTER | Graphics.TOP);
			}
		}
	}

	/**
	 * Returns the font height, limited by the given width.
	 */
	public final int measure (int width, int height) {
		return Math.min(font.getHeight(), width);
	}

	/**
	 * Nothing to refresh.
	 */
	protected final void refresh () {
	}

	/**
	 * Set the enable/disable flag of the overlay
	 */
	public final void setActive (boolean active) {
		this.active = active;
	}

	/**
	 * Returns whether the overlay is enabled.
	 */
	public final boolean isActive () {
		return active;
	}

}
