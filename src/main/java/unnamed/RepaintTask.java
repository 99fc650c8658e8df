/*
 * Timer task that clears the canvas's message through GameCanvas.clearMessageOf, then repaints the
 * canvas.
 */
package unnamed;

import java.util.TimerTask;

final class RepaintTask extends TimerTask {
	private GameCanvas canvas;

	RepaintTask(GameCanvas paramGameCanvas) {
		this.canvas = paramGameCanvas;
	}

	public final void run() {
	    GameCanvas.clearMessageOf(this.canvas);
	    this.canvas.repaint();
	}
}
