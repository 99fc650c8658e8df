package unnamed;

/**
 * Worker thread that repeats a view move while a key is held; it parks in wait() whenever
 * auto-moving is off and is woken by onValueChanged.
 */
final class UpdateThread extends Thread {

    private int pendingValue;

    private boolean running;

    final MapScreen owner;

    private UpdateThread(final MapScreen owner) {
        this.owner = owner;
        pendingValue = -1;
        running = false;
    }

    /**
     * Stores the latest value for the worker; the first call starts auto-moving and wakes the
     * thread, later calls while moving step the delay down toward getMaxZoom and the step up
     * toward getZoomLimit.
     */
    public final synchronized void onValueChanged(final int y) {
        pendingValue = y;
        if (!owner.isAutoMoving()) {
            owner.setAutoMoving(true);
            // Called under this monitor, which the worker's wait() needs in order to be woken.
            notify();
            owner.repaintThread.markDirty();
        } else {
            // Each repeated call shortens the sleep by 1 ms until it reaches getMaxZoom, so
            // holding a key speeds the motion up.
            if (owner.getStepY() > owner.getMaxZoom()) {
                owner.setStepY(owner.getStepY() - 1);
            }
            if (owner.getStepX() < owner.getZoomLimit()) {
                owner.setStepX(owner.getStepX() + 1);
            }
        }
    }

    public final void run() {
        running = true;
        // Any Throwable from the owner is swallowed and the loop goes on; only an interrupt ends
        // the thread.
        while (running) {
            try {
                if (owner.isAutoMoving()) {
                    if (owner.active) {
                        owner.moveView(
                            pendingValue,
                            owner.getStepX(),
                            owner.getStepX()
                        );
                    } else {
                        owner.panByStep(pendingValue);
                    }
                    // Once the key is released auto-moving stops; the next pass then resets step
                    // values and waits.
                    if (!owner.isKeyHeld()) {
                        owner.setAutoMoving(false);
                        continue;
                    }
                    if (owner.active) {
                        try {
                            // In active mode the pause is the current step value in milliseconds,
                            // which onValueChanged keeps shrinking.
                            sleep(owner.getStepY());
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
                    // Restore the starting step and delay so the next key hold begins slowly
                    // again.
                    owner.setStepX(owner.getDefaultMode());
                    owner.setStepY(owner.getDefaultStep());
                    synchronized (this) {
                        try {
                            wait();
                            continue;
                        } catch (InterruptedException e) {
                            break;
                        }
                    }
                }
            } catch (Throwable e) {
                continue;
            }
        }
    }

}
