package unnamed;

/**
 * Reads the device IMEI from a system property and polls the device on a
 * timer.
 */

public class DeviceIdPoller extends LocationSource {

	private BacklightFlashTask2 pollTask;

	/**
	 * Get the IMEI taken from the system properties.
	 */
	public final String getImei() {
		// Returns whatever the validator makes of the property, which may be absent on other
		// devices.
		String value = System.getProperty("com.sonyericsson.imei");
		return (validateImei2(value));
	}

	/**
	 * A device ID poller is a network source type.
	 */
	public final int getType() {
		return (LocationSource.TYPE_NETWORK);
	}

	/**
	 * Start polling the device regularly, or stop polling it.
	 */
	public final void setPolling(boolean enable) {
		if (enable == true) {
			if (this.pollTask == null) {
				// Only one task is scheduled at a time; repeated enable calls while polling do
				// nothing.
				this.pollTask = new BacklightFlashTask2(this);
				// Execute every 500 ms
				this.timer.schedule(pollTask, 0, 500);
			}
		} else if (this.pollTask != null) {
			// A cancelled task cannot be scheduled again, so a new one is made on the next enable.
			this.pollTask.cancel();
			this.pollTask = null;
		}
	}

	/**
	 * Mark this source as not being enabled.
	 */
	protected final void initialize() {
		enabled = false;
	}
}
