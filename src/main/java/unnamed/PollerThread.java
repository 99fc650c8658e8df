/*
 * Thread that calls GameCanvas.repeatKeyOf with its canvas and stored value every 200 ms, until
 * stopPolling sets that value to zero.
 */
package unnamed;

final class PollerThread extends Thread {
    private GameCanvas manager;
    private int remaining;

    public PollerThread(GameCanvas canvas, int period) {
        this.manager = canvas;
        this.remaining = 0;
        this.remaining = period;
    }

    public final void run() {
        // A negative value keeps the loop running with no calls; an interrupt ends the thread.
        while (this.remaining != 0) {
            try {
                sleep(200L);
            } catch (InterruptedException e) {
                return;
            }
            if (this.remaining > 0) {
                GameCanvas.repeatKeyOf(this.manager, this.remaining);
            }
        }
    }

    public final void stopPolling() {
        this.remaining = 0;
    }
}
