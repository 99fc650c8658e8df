/*
 * Background thread that, while dirty is set, repaints part of the owner map screen every 50 ms,
 * first re-centring the renderer on the origin if the map was panned. When nothing is dirty it
 * waits until markDirty notifies it. The flag stays set after a repaint, so repainting goes on
 * until clearDirty is called.
 */
package unnamed;

final class RedrawThread extends Thread {

    private boolean running;

    private boolean dirty;

    private MapScreen owner;

    RedrawThread(final MapScreen owner) {
        this.owner = owner;
        running = false;
        dirty = false;
    }

    public final synchronized void clearDirty() {
        dirty = false;
    }

    public final synchronized void markDirty() {
        dirty = true;
        notify();
    }

    public final synchronized boolean isDirty() {
        return dirty;
    }

    public final void run() {
        running = true;
        while (running) {
            // dirty is read here without the lock; the check inside the synchronized block below
            // repeats it so a markDirty just before wait is not lost.
            if (dirty) {
            try {
                if (MapScreen.isPanned(owner)) {
                    if (MapScreen.getRenderer(owner) != null) {
                        MapScreen.getRenderer(owner).setCenter(MapScreen.getOrigin(owner));
                    }
                    MapScreen.clearPanned(owner, false);
                }
                // Passes scrollLimit and contentOffset with the spans scrollRange - scrollLimit
                // and viewBottom - contentOffset. Any Throwable from the repaint is swallowed and
                // the loop goes on.
                owner.repaintPartial(
                    owner.scrollLimit,
                    owner.contentOffset,
                    owner.scrollRange - owner.scrollLimit,
                    owner.viewBottom - owner.contentOffset
                );
            } catch (Throwable e) {
            }
                try {
                    sleep(50);
                } catch (InterruptedException e) {
                    // An interrupt during sleep or wait ends the thread.
                    break;
                }
            } else {
                synchronized (this) {
                    try {
                        if (!dirty) {
                            wait();
                        }
                    } catch (InterruptedException e) {
                        break;
                    }
                }
            }

        }
    }

}
