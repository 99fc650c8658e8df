/*
 * Background thread that moves or pans the owner map screen again and again while a key is held.
 * onValueChanged stores the value and either starts auto-moving, waking this thread and marking
 * the redraw thread dirty, or, when already moving, speeds up the motion. run makes one move per
 * pass, sleeps stepY ms when the owner is active or 100 ms otherwise, and stops once no key is
 * held, resetting the step and delay before it waits.
 */
package unnamed;

final class UpdateThread extends Thread {

    private int pendingValue;

    private boolean running;

    final MapScreen owner;

    UpdateThread(final MapScreen owner) {
        this.owner = owner;
        pendingValue = -1;
        running = false;
    }

    public final synchronized void onValueChanged(final int y) {
        pendingValue = y;
        if (!MapScreen.isAutoMoving(owner)) {
            MapScreen.setAutoMoving(owner, true);
            notify();
            owner.repaintThread.markDirty();
        } else {
            // Each further call cuts the delay by one, down to getMaxZoom, and raises the step by
            // one, up to getZoomLimit; this speeds up a long hold.
            if (MapScreen.getStepY(owner) > MapScreen.getMaxZoom()) {
                MapScreen.setStepY(owner, MapScreen.getStepY(owner) - 1);
            }
            if (MapScreen.getStepX(owner) < MapScreen.getZoomLimit()) {
                MapScreen.setStepX(owner, MapScreen.getStepX(owner) + 1);
            }
        }
    }

    public final void run() {
        running = true;
        while (running) {
            try {
                if (MapScreen.isAutoMoving(owner)) {
                    if (owner.active) {
                        // stepX is passed for both step arguments.
                        MapScreen.moveView(owner,
                            pendingValue,
                            MapScreen.getStepX(owner),
                            MapScreen.getStepX(owner)
                        );
                    } else {
                        MapScreen.panByStep(owner, pendingValue);
                    }
                    // At least one move happens per start, even for a single short press.
                    if (!MapScreen.isKeyHeld(owner)) {
                        MapScreen.setAutoMoving(owner, false);
                        continue;
                    }
                    if (owner.active) {
                        try {
                            sleep(MapScreen.getStepY(owner));
                        } catch (InterruptedException e) {
                            break;
                        }
                    } else {
                        try {
                            sleep(100);
                        } catch (InterruptedException e) {
                            break;
                        }
                    }
                } else {
                    // Defaults are restored each time the thread goes idle, so the next hold
                    // starts slow.
                    MapScreen.setStepX(owner, MapScreen.getDefaultMode());
                    MapScreen.setStepY(owner, MapScreen.getDefaultStep());
                    synchronized (this) {
                        try {
                            // Re-checked under the lock, as onValueChanged sets the flag and
                            // notifies while holding it.
                            if (!MapScreen.isAutoMoving(owner)) {
                                wait();
                            }
                            continue;
                        } catch (InterruptedException e) {
                            break;
                        }
                    }
                }
            } catch (Throwable e) {
                // Any other Throwable only skips to the next pass.
                continue;
            }
        }
    }

}
