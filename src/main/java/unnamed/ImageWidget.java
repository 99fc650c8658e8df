/*
 * Widget that paints an image inside its bounds in one of three modes: 1 draws it at the top-left
 * corner, 2 centres it, and 3 tiles it to cover the area. Other mode values draw no image.
 * Painting is clipped to the widget, and the clip is restored afterwards. measure and
 * getPreferredWidth report the image size capped by the offered space in modes 1 and 2, and all of
 * the offered space in mode 3.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageWidget extends BaseWidget {
	private Image image = null;
	private int fitMode = 1;
	private boolean shrinkToFit = true;

	public ImageWidget(Image image, int fitMode) {
		super();
		this.borderSides = 0;
		this.image = image;
		this.fitMode = fitMode;
	}

	public final void setImage(Image image) {
		this.image = image;
	}

	public final void paint(Graphics g) {
		super.paint(g);
		if (image != null) {
			clipTo(g);
			if (fitMode == 1) {
				g.drawImage(image, x, y, Graphics.LEFT | Graphics.TOP);
			} else if (fitMode == 2) {
				// Offsets go negative when the image is larger than the widget. A 40-px image in a
				// 30-px widget gives -5, so the image overflows evenly and the clip trims both
				// sides.
				int xHorizOffset = (width - image.getWidth()) / 2;
				int xVertOffset = (height - image.getHeight()) / 2;
				g.drawImage(image, x + xHorizOffset, y + xVertOffset,
						Graphics.LEFT | Graphics.TOP);
			} else if (fitMode == 3) {
				// Tile counts round up so that a partial tile covers the remainder: a width of 100
				// with a 30-px image gives 3 + 1 = 4 columns.
				int tilesX = width / image.getWidth()
						+ (width % image.getWidth() > 0 ? 1 : 0);
				int tilesY = height / image.getHeight()
						+ (height % image.getHeight() > 0 ? 1 : 0);
				for (int i = 0; i < tilesX; i++) {
					for (int j = 0; j < tilesY; j++) {
						// Tiles are placed from the widget's own x and y.
						g.drawImage(image, x + i * image.getWidth(),
								y + j * image.getHeight(), Graphics.LEFT
										| Graphics.TOP);
					}
				}
			}
			restoreClip(g);
		}
	}

	/**
	 * Only maxHeight is used. Without an image the preferred height is 0.
	 */
	public final int measure(int maxHeight, int maxWidth) {
		int preferredHeight = 0;
		if (image != null) {
			if (fitMode != 3 && shrinkToFit == true) {
				preferredHeight = Math.min(image.getHeight(), maxHeight);
			} else {
				preferredHeight = maxHeight;
			}
		}
		return preferredHeight;
	}

	public final int getPreferredWidth(int availableWidth) {
		if (image != null) {
			if (fitMode != 3 && shrinkToFit == true) {
				return Math.min(image.getWidth(), availableWidth);
			}
			return availableWidth;
		}
		return 0;
	}
}
