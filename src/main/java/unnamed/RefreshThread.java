package unnamed;

/**
 * Follows a held pointer: every 200 ms until stopped, passes the last pointer position to
 * GameCanvas.advancePress, whose fifth tick is a long press.
 */
final class RefreshThread extends Thread {
    private GameCanvas canvas;
    /**
     * volatile: the UI thread updates the position and the stop flag while this thread reads them.
     */
    public volatile int xPos;
    public volatile int yPos;
    public volatile boolean stopped = false;

    public RefreshThread(GameCanvas canvas, int x, int y) {
        this.canvas = canvas;
        this.xPos = x;
        this.yPos = y;
    }

    public final void run() {
        while (!this.stopped) {
            try {
                sleep(200L);
            } catch (InterruptedException e) {
                return;
            }
            // Checked again after the sleep, so a stop during the wait sends no further tick.
            if (!this.stopped) {
                GameCanvas.advancePress(this.canvas, this.xPos, this.yPos);
            }
        }
    }
}
