/*
 * Location source that reads its IMEI from a system property through validateImei2, and whose
 * polling switch starts or stops a BacklightFlashTask on the inherited timer.
 */
package unnamed;

public class DeviceTracker extends LocationSource {
    private BacklightFlashTask poller = null;

    public final String getImei() {
        return validateImei2(System.getProperty("com.samsung.imei"));
    }

    public final int getType() {
        return LocationSource.DEFAULT_LIMIT;
    }

    /**
     * Enabling schedules the task at once and then every 500 ms. A second enable is ignored while
     * a task exists. Disabling cancels and drops the task, so a later enable creates a fresh one.
     */
    public final void setPolling(boolean enabled) {
        if (enabled) {
            if (poller == null) {
                poller = new BacklightFlashTask(this);
                timer.schedule(poller, 0L, 500L);
            }
        } else if (poller != null) {
            poller.cancel();
            poller = null;
        }
    }

    protected final void initialize() {
        enabled = false;
    }

}
