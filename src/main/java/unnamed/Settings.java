/*
 * Holds numbered configuration values. Once enable() has been called, getters read the stored
 * value from the RMS engine; before that, or when nothing is stored, they fall back to the
 * built-in default from defaultValue(). Setters write only while the class is enabled and not
 * frozen, and are silently dropped otherwise; freeze() sets frozen, and nothing in the class
 * clears it. Keys 39 to 43 hold five texts indexed by level 0 to 4, written by setText() and read
 * back in order by getNames(). Time helpers derive UTC and local times from the system clock.
 */
package unnamed;

import java.util.TimeZone;

/**
 * Application configuration and persistency mechanism.
 * <br/>
 * Values are read from and written to the RMS engine once it has been
 * enabled; otherwise the built-in defaults are returned.
 */
public final class Settings {
	/**
	 * Once set, every setter, setText() included, stops writing; nothing in this class resets it.
	 */
	private static boolean frozen = false;

	/**
	 * Until enable() runs, every getter returns defaults and every setter is a no-op.
	 */
	private static boolean enabled = false;
	public static int limit = 120;

	public final static String[] getNames() {
		// The order matches setText(): index i is the text stored for level i.
		return new String[] {
			getString(39), getString(40),
			getString(41), getString(42),
			getString(43)	
		};
	}
	
	public final static void setText(int level, String value) {
		// The timestamp is saved before the level is checked, so a level outside 0 to 4 still
		// updates key 38 but stores no text.
		long t = Settings.now();
		// Key 38 records when the texts were last changed
		if (!Settings.frozen && Settings.enabled) {
			EngineManager.getRmsEngine().saveSetting(new VariantValue(38, t));
		}
		switch(level) {
			case 0: Settings.setString(39, value); break;
			case 1: Settings.setString(40, value); break;
			case 2: Settings.setString(41, value); break;
			case 3: Settings.setString(42, value); break;
			case 4: Settings.setString(43, value); break;
		}
	}
	
	/**
	 * The current time as an UTC milliseconds date.
	 */
	public final static long now() {
		return System.currentTimeMillis();
	}
	
	public final static long localNow() {
		// Adds the zone's raw offset, plus 3,600,000 ms whenever the default zone uses daylight
		// saving at all, whatever the current date; e.g. a zone at +1 h that uses daylight saving
		// gives UTC + 2 h.
		return System.currentTimeMillis() + TimeZone.getDefault().getRawOffset() + (TimeZone.getDefault().useDaylightTime() ? 3600000 : 0);
	}
	
	public static final long toLocalTime(long utc) {
		// Applies only the raw offset with no daylight hour, so for the same instant it can differ
		// from localNow() by one hour.
		return utc + TimeZone.getDefault().getRawOffset();
	}
	
	public final static synchronized void freeze(boolean force) {
		Settings.frozen = true;
	}
	
	public static final boolean isFrozen() {
		return Settings.frozen;
	}
	
	public static final String getString(int key) {
		String ret = "";
		
		if (Settings.enabled) {
			VariantValue value = null;
			
			// A stored value takes precedence; the default is consulted only when RMS holds
			// nothing for the key.
			if ((value = EngineManager.getRmsEngine().getSetting(key)) != null) {
				ret = value.asString();
			} else {
				// defaultValue() returns null for keys it does not list (44 to 47, 49 and up),
				// so an unknown key with nothing stored throws here.
				value = defaultValue(key); 
				ret = value.asString();
			}
		} else {
			VariantValue value = defaultValue(key); 
			ret = value.asString();
		}
		
		return ret;
	}

	public static final long getLong(int key) {
		long ret = 0;
		
		if (Settings.enabled) {
			VariantValue value = null;
			// Reads the given key
			if ((value = EngineManager.getRmsEngine().getSetting(key)) != null) {
				ret = value.asLong();
			} else {
				value = defaultValue(key); 
				ret = value.asLong();
			}
		} else {
			VariantValue value = defaultValue(key); 
			ret = value.asLong();
		}
		
		return ret;
	}
	
	/**
	 * Same lookup as getString(); the type of a default need not match the getter, e.g. key 22
	 * defaults to 0D, so getInt(22) depends on VariantValue.asInt() converting it.
	 */
	public static final int getInt(int key) {
		int ret = 0;
		
		if (Settings.enabled) {
			VariantValue value = null;
			
			if ((value = EngineManager.getRmsEngine().getSetting(key)) != null) {
				ret = value.asInt();
			} else {
				value = defaultValue(key); 
				ret = value.asInt();
			}
		} else {
			VariantValue value = defaultValue(key); 
			ret = value.asInt();
		}
		
		return ret;
	}
		
	public static final double getDouble(int key) {
		double ret = 0;
		
		if (Settings.enabled) {
			VariantValue value = null;
			
			if ((value = EngineManager.getRmsEngine().getSetting(key)) != null) {
				ret = value.asDouble();
			} else {
				value = defaultValue(key); 
				ret = value.asDouble();
			}
		} else {
			VariantValue value = defaultValue(key); 
			ret = value.asDouble();
		}
		
		return ret;
	}
	
	public static final boolean getBoolean(int key) {
		// The initial true is always overwritten by one of the branches below.
		boolean ret = true;
				
		if (Settings.enabled) {
			VariantValue value = null;
			
			if ((value = EngineManager.getRmsEngine().getSetting(key)) != null) {
				ret = value.asBoolean();
			} else {
				value = defaultValue(key); 
				ret = value.asBoolean();
			}
		} else {
			VariantValue value = defaultValue(key); 
			ret = value.asBoolean();
		}
		
		return ret;
	}

	public static final void setInt(int key, int value) {
		// A write made while disabled or frozen is dropped with no indication to the caller; the
		// same gate applies to every setter.
		if (!Settings.frozen && Settings.enabled) {
			EngineManager.getRmsEngine().saveSetting(new VariantValue(key, value));
		}
	}
	
	public static final void setDouble(int key, double value) {
		if (!Settings.frozen && Settings.enabled) {
			EngineManager.getRmsEngine().saveSetting(new VariantValue(key, value));
		}
	}
	
	public static final void setString(int key, String value) {
		if (!Settings.frozen && Settings.enabled) {
			EngineManager.getRmsEngine().saveSetting(new VariantValue(key, value));
		}
	}
	
	public static final void setBoolean(int key, boolean value) {
		if (!Settings.frozen && Settings.enabled) {
			EngineManager.getRmsEngine().saveSetting(new VariantValue(key, value));
		}
	}
	
	private synchronized static VariantValue defaultValue(int key) {
		// A new VariantValue tagged with its key is built on each call, so no caller can alter a
		// default for later lookups.
		VariantValue value = null;
		
		switch(key) {
			case 1:
				value = new VariantValue(1, null);
				break;
			case 2:
				value = new VariantValue(2, null);
				break;
			case 3:
				value = new VariantValue(3, 0);
				break;
			case 4:
				value = new VariantValue(4, null);
				break;
			case 5:
				value = new VariantValue(5, null);
				break;
			case 6:
				value = new VariantValue(6, true);
				break;
			case 7:
				value = new VariantValue(7, true);
				break;
			case 8:
				value = new VariantValue(8, 0);
				break;
			case 9:
				value = new VariantValue(9, true);
				break;
			case 10:
				value = new VariantValue(10, 2);
				break;
			case 11:
				value = new VariantValue(11, 1);
				break;
			case 12:
				value = new VariantValue(12, 1);
				break;
			case 13:
				value = new VariantValue(13, false);
				break;
			case 14:
				value = new VariantValue(14, "");
				break;
			case 15:
				value = new VariantValue(15, "");
				break;
			case 16:
				value = new VariantValue(16, true);
				break;
			case 17:
				value = new VariantValue(17, 0);
				break;
			case 18:
				value = new VariantValue(18, 0);
				break;
			case 19:
				value = new VariantValue(19, false);
				break;
			case 20:
				value = new VariantValue(20, 0);
				break;
			case 21:
				value = new VariantValue(21, 0);
				break;
			case 22:
				value = new VariantValue(22, 0D);
				break;
			case 23:
				value = new VariantValue(23, 0D);
				break;
			case 24:
				value = new VariantValue(24, 0D);
				break;
			case 25:
				// Key 25 defaults to a comma-separated list held as one string, unlike the scalar
				// defaults around it.
				value = new VariantValue(25, "0,1,2,4,5,6");
				break;
			case 26:
				// Bluetooth forced at startup (EngineManager.startApp)
				value = new VariantValue(26, false);
				break;
			case 27:
				value = new VariantValue(27, false);
				break;
			case 28:
				value = new VariantValue(28, 1);
				break;
			case 29:
				value = new VariantValue(29, null);
				break;
			case 30:
				value = new VariantValue(30, true);
				break;
			case 31:
				value = new VariantValue(31, true);
				break;
			case 32:
				value = new VariantValue(32, 5);
				break;
			case 33:
				value = new VariantValue(33, 0);
				break;
			case 34:
				value = new VariantValue(34, true);
				break;
			case 35:
				value = new VariantValue(35, 1);
				break;
			case 36:
				value = new VariantValue(36, true);
				break;
			case 37:
				value = new VariantValue(37, true);
				break;
			case 38:
				value = new VariantValue(38, 0);
				break;
			case 39:
				value = new VariantValue(39, "");
				break;
			case 40:
				value = new VariantValue(40, "");
				break;
			case 41:
				value = new VariantValue(41, "");
				break;
			case 42:
				value = new VariantValue(42, "");
				break;
			case 43:
				value = new VariantValue(43, "");
				break;
			case 48:
				value = new VariantValue(48, 0);
				break;
			default:
				break;
		}
		
		return value;
	}

	public static final void enable() {
		// Marks the RMS layer as initialised; the frozen flag is left unchanged.
		Settings.enabled = true;
	}
}
