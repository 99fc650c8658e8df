package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Renders map tiles into an off-screen buffer */
public final class MapRenderer {
	/** The view co-ordinates of the centre position */
	private int viewX = 0;
	private int viewY = 0;
	/** The width and height of the clip area used to cull tiles */
	private int clipWidth = 0;
	private int clipHeight = 0;
	/** The view height and width */
	private int viewWidth = 0;
	private int viewHeight = 0;
	/** The half calculations for the map width and height */
	private double halfWidth = 0;
	private double halfHeight = 0;
	/** Calculations for the extent of the drawing area about the centre */
	private double leftBound = 0;
	private double topBound = 0;
	private double rightBound = 0;
	private double bottomBound = 0;
	/** Updated when the map is re-positioned to an offset */
	private int offsetX = 0;
	private int offsetY = 0;
	/**
	 * Static, so all renderers share one buffer; it is recreated only when the requested size
	 * changes.
	 */
	private static Image buffer = null;
	private Graphics bufferGraphics = null;

	private GeoPoint position = new GeoPoint();
	private MapBounds bounds = new MapBounds();
	// the colour used to clear the buffer
	private int backColor = 0;

	/** Clears the used area of the buffer with the background colour across the view width and
	 *  height. */
	public final synchronized void clearBuffer() {
		bufferGraphics.setColor(backColor);
		bufferGraphics.fillRect(0,0,viewWidth,viewHeight);
	}

	/** Prepares the buffer for a frame and returns it
	 *  @param x
	 *  - the viewpoint x location
	 *  @param y
	 *  - the viewpoint y location
	 *  @param width
	 *  - the width of the buffer
	 *  @param height
	 *  - the height of the buffer
	 *  @param clipWidth
	 *  - the width beyond which tiles are not drawn
	 *  @param clipHeight
	 *  - the height beyond which tiles are not drawn */
	public final synchronized Image renderFrame(int x, int y, int width, int height, int clipWidth, int clipHeight) {
		viewX = x;
		viewY = y;
		viewWidth = width;
		viewHeight = height;
		this.clipWidth = clipWidth;
		this.clipHeight = clipHeight;
		// Create the buffer if required
		if(buffer == null || buffer.getWidth() != width || buffer.getHeight() != height)
			buffer = Image.createImage(width,height);
		bufferGraphics = buffer.getGraphics();
		backColor = UiResources.getColor(460);
		clearBuffer();
		return buffer;
	}

	/** Updates the extremes of the map view depending on the scale and the position of the
	 *  centre point
	 *  @param layer
	 *  - the map layer to use references for the scale setting */
	public final synchronized void updateScale(MapLayer layer) {
		if(layer != null) {
			// - half the width of the map view in degrees of longitude
			this.halfWidth = (double)this.viewWidth * layer.stepLon / 2.0D;
			// - half the height of the map view in degrees of latitude
			this.halfHeight = (double)this.viewHeight * layer.stepLat / 2.0D;
			// halfX is the distance from the viewpoint to the horizontal centre; when x is half
			// the width, the left and right bounds are equal.
			double halfX = this.viewWidth / 2.D - this.viewX;
			double halfY = this.viewHeight / 2.D - this.viewY;
			// - the required movement to draw to the left edge from the centre
			this.leftBound = halfX * layer.stepLon;
			// - the required movement to draw to the top edge from the centre
			this.topBound = halfY * layer.stepLat;
			// - the required movement to draw to the right edge from the centre
			this.rightBound = ((double)this.viewWidth - halfX) * layer.stepLon;
			// - the required movement to draw to the bottom edge from the centre
			this.bottomBound = ((double)this.viewHeight - halfY) * layer.stepLat;
		}
	}

	/** Updates the top-left position and the view bounds about a new centre
	 *  @param point
	 *  - the position the map is centred at */
	public final void updatePosition(GeoPoint point) {
		if(point != null) {
			this.position.lon = point.lon - this.halfWidth;
			// Latitude grows upwards, so the top-left corner adds the half height while longitude
			// subtracts the half width.
			this.position.lat = point.lat + this.halfHeight;
			this.bounds.min.lon = point.lon - this.leftBound;
			this.bounds.min.lat = point.lat + this.topBound;
			this.bounds.max.lon = point.lon + this.rightBound;
			this.bounds.max.lat = point.lat - this.bottomBound;
		}
	}

	/** Updates the pixel offset of the layer origin relative to the current position
	 *  @param layer
	 *  - the layer used for the current drawing set */
	public final void updateOffset(MapLayer layer) {
		if(layer != null) {
			// The variable names are swapped: top holds a longitude difference used for X, and
			// left holds a latitude difference used for Y.
			double top = layer.origin.lon - position.lon;
			double left = position.lat - layer.origin.lat;
			// The pixel offset is shifted back by one pixel.
			offsetX = (int) (top / layer.stepLon) -1;
			offsetY = (int) (left / layer.stepLat) -1;
		}
	}

	/** Draws a 240 pixel tile into the buffer if it is inside the clip area.
	 *  @param image
	 *  - the tile image to draw, nothing is drawn if null
	 *  @param x
	 *  - the tile column relative to the offset
	 *  @param y
	 *  - the tile row relative to the offset
	 *  @return true if the tile was drawn */
	public final boolean drawTile(Image image, int x, int y) {
		if(image != null) {
			// Draw tile to buffer with the given offset
			int drawX = offsetX + (x * 240);
			int drawY = offsetY + (y * 240);
			// Cull if outside the area to draw
			if(drawX > -240 && drawX < clipWidth &&
					drawY > -240 && drawY < clipHeight) {
				bufferGraphics.drawImage(image, drawX, drawY, 0);
				return true;
			}
		}
		return false;
	}

	/** Gets the current total map bounds that is in the displayed view
	 *  @return the bounding box */
	public final MapBounds getBounds() { return bounds; }
}
