package unnamed;

/**
 * Device adapter of the Sun emulator ("SunMicrosystems" platform). Its IMEI is the system
 * property IMEI that the emulator's start command sets.
 */
public class EmulatorDeviceAdapter extends LocationSource {

	/**
	 * Flashes the backlight every 500 ms while polling is on.
	 */
	private BacklightFlasher2 flasher;

	public final int getType() {
		return LocationSource.TYPE_OFF;
	}

	public final String getImei() {
		return validateImei2(System.getProperty("IMEI"));
	}

	public final void setPolling(boolean state) {
		if (state) {
			if (flasher == null) {
				flasher = new BacklightFlasher2(this);
				// The first flash runs at once. The null check keeps a second timer task from
				// being scheduled.
				timer.schedule(flasher, 0, 500);
			}
		} else if (flasher != null) {
			flasher.cancel();
			// Cleared because a cancelled TimerTask cannot be scheduled again; the next start
			// makes a new one.
			flasher = null;
		}
	}

	protected final void initialize() {
		// The adapter starts disabled.
		enabled = false;
	}
}
