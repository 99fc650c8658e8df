package unnamed;

import java.util.TimerTask;

/**
 * The idle hint: two seconds after the last input, the title of the focused item or open panel
 * of the current view is shown as a message.
 */
final class RefreshTask extends TimerTask {
    private GameCanvas canvas;

    public RefreshTask(GameCanvas canvas) {
        this.canvas = canvas;
    }

    public final void run() {
        // With no current view, or a view without a title, no hint is shown.
        ViewBase screen = GameCanvas.getScreenOf(this.canvas);
        if (screen != null) {
            String title = screen.getTitle();
            if (title != null) {
                this.canvas.showMessage(title);
            }
        }
    }
}
