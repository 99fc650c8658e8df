package unnamed;

/**
 * Location source that reads the device IMEI and polls on a timer.
 */
public class ImeiTracker extends LocationSource {

	/**
	 * Timer task scheduled every 500 ms while polling is on.
	 */
	private BacklightFlasher timerTask;

	public final int getType () {
		return LocationSource.TYPE_BLUETOOTH;
	}

	/**
	 * Try to get the IMEI number if any
	 */
	public final String getImei () {
		String imei = null;
		// Vendor-specific properties are tried first, then the generic "IMEI" property; imei is
		// still null if none is set and goes to validateImei2 as is.
		if (System.getProperty("com.siemens.imei") != null)
			imei = System.getProperty("com.siemens.imei");
		else if (System.getProperty("com.motorola.IMEI") != null)
			imei = System.getProperty("com.motorola.IMEI");
		else imei = System.getProperty("IMEI");
		return validateImei2(imei);
	}

	/**
	 * Turns the polling of this interface on or off.
	 * @param state when true, turns on polling
	 */
	public final void setPolling (boolean state) {
		if (state) {
			// A repeated setPolling(true) keeps the running task, so the timer never runs two
			// tasks for this source.
			if (timerTask == null) {
				timerTask = new BacklightFlasher(this);
				timer.schedule(timerTask, 0, 500);
			}
		} else if (timerTask != null) {
			timerTask.cancel();
			// Cleared so the next setPolling(true) schedules a new task, since a cancelled
			// TimerTask cannot be scheduled again.
			timerTask = null;
		}
	}

	/**
	 * Marks the source as disabled.
	 */
	protected final void initialize () {
		enabled = false;
	}

}
