/*
 * Abstract base for a position source. It holds a device id and type, an enabled flag, a priority
 * and a stopped flag, plus helpers that query the phone's Bluetooth and Location API. Subclasses
 * supply the type, the IMEI, the polling switch and initialize(), which the constructor calls.
 * setDeviceId stores the id and its type both in memory and in settings, and isDeviceRequired
 * checks the id's length against its type.
 */
package unnamed;

import java.util.Timer;

import javax.bluetooth.LocalDevice;

public abstract class LocationSource {
	public static int TYPE_BLUETOOTH = 1;

	public static int DEFAULT_LIMIT = 2;

	public static int TYPE_GPS = 3;

	public static int TYPE_NETWORK = 4;

	public static int TYPE_OFF = 5;

	private String deviceId = null;

	/**
	 * 0 means no id. setDeviceId sets 1 for a Bluetooth id and 2 for any other id.
	 */
	private int deviceType = 0;

	protected int priority = 100;

	protected boolean enabled = false;

	private boolean stopped = false;

	protected Timer timer = new Timer();

	public abstract int getType();

	public abstract String getImei();

	public abstract void setPolling(boolean flag);

	protected abstract void initialize();

	/**
	 * initialize() runs inside this constructor, before a subclass's own field initializers, so it
	 * cannot rely on them.
	 */
	public LocationSource() {
		initialize();
	}

	public final void setPriority(int priority) {
		this.priority = priority;
	}

	/**
	 * Returns false only when the id is usable: type 0 needs an IMEI, type 1 a 12-character id and
	 * type 2 a 15-character id. Any other type always needs a device.
	 */
	public final boolean isDeviceRequired() {
		Log2.write(new StringBuffer("phoneBluetoothMustBeTurnedOn() type:")
				.append(deviceType).append(" devId:").append(deviceId)
				.toString());
		switch (deviceType) {
		case 0:
			if (getImei() != null) {
				return false;
			} else {
				return true;
			}
		case 1:
			if (deviceId != null && deviceId.length() == 12) {
				return false;
			} else {
				return true;
			}
		case 2:
			if (deviceId != null && deviceId.length() == 15) {
				return false;
			} else {
				return true;
			}
		default:
			return true;
		}
	}

	public final String getDeviceId() {
		return this.deviceId;
	}

	public final int getDeviceType() {
		return this.deviceType;
	}

	/**
	 * Tests for TYPE_BLUETOOTH.
	 */
	public final boolean isTypeBluetooth() {
		if (getType() == TYPE_BLUETOOTH) {
			return true;
		} else {
			return false;
		}
	}

	public final boolean isTypeNetwork() {
		if (getType() == TYPE_NETWORK) {
			return true;
		} else {
			return false;
		}
	}

	public final boolean isTypeOff() {
		if (getType() == TYPE_OFF) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * True only for a non-empty property other than the literal text "null".
	 */
	public static boolean isLocationApiAvailable() {
		String property = System.getProperty("microedition.location.version");
		if (property != null && property.length() > 0
				&& property.compareTo("null") != 0) {
			return true;
		} else {
			return false;
		}
	}

	public final boolean isEnabled() {
		return this.enabled;
	}

	public final void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/*
	 * Device capabilities; none of the adapters reports one.
	 */

	public boolean isNmeaEnabled() {
		return false;
	}

	public boolean tracksSatellitesInView() {
		return false;
	}

	public boolean isLicensed() {
		return false;
	}

	public boolean isPortraitForced() {
		return false;
	}

	public boolean hasGps() {
		return false;
	}

	public boolean hasSms() {
		return false;
	}

	public boolean hasBluetooth() {
		return false;
	}

	public final boolean isStopped() {
		return this.stopped;
	}

	/**
	 * Clears setting 36 and marks the source stopped.
	 */
	public final void stop(boolean flag) {
		Settings.setBoolean(36, false);
		this.stopped = true;
	}

	/**
	 * Runs the Bluetooth power check for its log line, then returns the Bluetooth engine's local
	 * address, or null when there is no such engine.
	 */
	public final String getLocationString(boolean flag) {
		isBluetoothPowerOn2();
		if (EngineManager.getBluetoothEngine() != null) {
			return EngineManager.getBluetoothEngine().getLocalAddress();
		} else {
			return null;
		}
	}

	public final boolean hasDevice() {
		if (deviceType != 0 && deviceId != null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * A non-null id is copied and saved in setting 4, with its type saved in setting 3. A null id
	 * clears only the in-memory id and type and leaves the settings as they were.
	 */
	public final void setDeviceId(String id, boolean isBluetooth) {
		if (id != null) {
			deviceId = new String(id);
			Settings.setString(4, new String(id));
			if (isBluetooth) {
				deviceType = 1;
				Settings.setInt(3, 1);
				return;
			} else {
				deviceType = 2;
				Settings.setInt(3, 2);
				return;
			}
		} else {
			deviceId = null;
			deviceType = 0;
			return;
		}
	}

	/**
	 * Keeps the first 15 decimal digits and skips every other character. It returns them only when
	 * there are exactly 15 and they pass the Luhn check; otherwise it returns null.
	 */
	public final synchronized String validateImei2(String imei) {
		if (imei != null) {
			int sum;
			StringBuffer buffer = new StringBuffer();
			char[] digits = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9' };
			for (int i = 0; i < imei.length(); i++) {
				char charAt = imei.charAt(i);
				for (int j = 0; j < digits.length; j++) {
					if (charAt == digits[j]) {
						buffer.append(charAt);
						break;
					}
				}
				if (buffer.length() >= 15) {
					break;
				}
			}
			if (buffer.length() == 15) {
				sum = 0;
				// Digits at even positions are added as they are. Digits at odd positions are
				// doubled, and a two-digit result adds its two digits, so 7 gives 14 and adds 5.
				for (int j = 0; j < 14; j++) {
					if (j % 2 == 0) {
						sum += Integer.parseInt(String.valueOf(buffer
								.charAt(j)));
					} else {
						int doubled;
						if ((doubled = Integer.parseInt(String
								.valueOf(buffer.charAt(j))) << 1) > 9) {
							int tens;
							sum = (tens = sum
									+ Integer.parseInt(String
											.valueOf(String.valueOf(doubled)
													.charAt(0))))
									+ Integer.parseInt(String.valueOf(String
											.valueOf(doubled).charAt(1)));
						} else {
							sum += doubled;
						}
					}
				}
				// The fifteenth digit is the check digit and must bring the sum to a multiple of
				// 10.
				if ((sum + Integer.parseInt(String
						.valueOf(buffer.charAt(14))))
						% 10 == 0) {
					return buffer.toString();
				} else {
					Log2.write(new StringBuffer(
							"validateImei() failed for imei: ").append(imei)
							.toString());
				}
			}
		}
		return null;
	}

	/**
	 * Power counts as on unless the Bluetooth API version is 1.1 and LocalDevice.isPowerOn() says
	 * otherwise; a failure while reading also counts as on.
	 */
	public static boolean isBluetoothPowerOn2() {
		boolean powerOn = true;
		String versionProp = null;
		try {
			versionProp = System.getProperty("bluetooth.api.version");
		} catch (Exception ex) {
			versionProp = null;
		}
		if (versionProp == null) {
			try {
				versionProp = LocalDevice
						.getProperty("bluetooth.api.version");
			} catch (Exception ex) {
				versionProp = null;
			}
		}
		if (versionProp != null && versionProp.trim().equalsIgnoreCase("1.1")) {
			try {
				powerOn = LocalDevice.isPowerOn();
			} catch (Exception ex) {
				powerOn = true;
			}
		}
		Log2.write(new StringBuffer("isBluetoothPowerOn() ").append(
				String.valueOf(powerOn)).append(" api.version ").append(
				versionProp).toString());
		return powerOn;
	}
}
