package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The startup screen: product name, a progress bar, a status line and the version. It is shown
 * before the locale and the application folder exist, so it reads only properties.00 (the
 * product name and the splash colours) and draws no localised text or images.
 */
public final class StartupCanvas extends Canvas {
	private String version;
	private String statusText = null;
	private int progress = 0;
	private Image buffer = null;

	public StartupCanvas(String version) {
		this.version = version;
		// Full screen, so getWidth and getHeight cover the whole display that the buffer is sized
		// to.
		setFullScreenMode(true);
	}

	/**
	 * @param percent progress 0..100
	 */
	public final void setProgress(int percent) {
		// Clamped: 150 is drawn as 100 and -5 as 0.
		progress = Math.max(0, Math.min(100, percent));
		repaint();
	}

	/**
	 * Shows text under the progress bar; null clears it.
	 */
	public final void setStatusText(String text) {
		statusText = text;
		repaint();
	}

	/**
	 * Frees the drawing buffer.
	 */
	public final void reset() {
		// No repaint here. The next paint makes a new buffer.
		buffer = null;
		statusText = null;
	}

	protected final void paint(Graphics screen) {
		int w = getWidth();
		int h = getHeight();
		// The whole frame is drawn off screen and copied in one step. The buffer is remade
		// whenever the canvas size changes.
		if (buffer == null || buffer.getWidth() != w || buffer.getHeight() != h) {
			buffer = Image.createImage(w, h);
		}
		Graphics g = buffer.getGraphics();
		// The text font may not be loaded yet at startup, so the default font is used then.
		Font font = UiResources.textFont != null ? UiResources.textFont : Font.getDefaultFont();
		g.setFont(font);

		UiResources.drawGradient(g, UiResources.getColor(819), UiResources.getColor(820), 0, 0, w, h, 0);

		String name = Resources.getStringProperty2("application.productname");
		// The bar is at least 6 pixels high. Example: a width of 240 gives barW 180 at barX 30.
		int barH = Math.max(6, font.getHeight() / 2);
		int barW = w * 3 / 4;
		int barX = (w - barW) / 2;
		int barY = h / 2;

		if (name != null) {
			g.setColor(UiResources.getColor(843));
			g.drawString(name, w / 2, barY - font.getHeight() * 2, Graphics.TOP | Graphics.HCENTER);
		}

		g.setColor(UiResources.getColor(822));
		g.fillRect(barX, barY, barW, barH);
		// Example: barW 180 at progress 40 fills 72 pixels.
		int filled = barW * progress / 100;
		if (filled > 0 && UiResources.getColor(817) != -1) {
			// The bar gradient when properties.00 names one, else the plain progress colour.
			UiResources.drawGradient(g, UiResources.getColor(817), UiResources.getColor(818), barX, barY, filled, barH, 0);
		} else if (filled > 0) {
			g.setColor(UiResources.getColor(821));
			g.fillRect(barX, barY, filled, barH);
		}
		g.setColor(UiResources.getColor(823));
		// Minus one, because drawRect covers width + 1 by height + 1 pixels.
		g.drawRect(barX, barY, barW - 1, barH - 1);

		if (statusText != null) {
			g.setColor(UiResources.getColor(843));
			g.drawString(statusText, w / 2, barY + barH + font.getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
		}
		if (version != null) {
			g.setColor(UiResources.getColor(843));
			g.drawString(version, w / 2, h - font.getHeight() - 2, Graphics.TOP | Graphics.HCENTER);
		}
		screen.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
	}
}
