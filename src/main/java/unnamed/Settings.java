package unnamed;

import java.util.TimeZone;

/**
 * Application configuration and persistency mechanism.
 * <br/>
 * Values are read from and written to the RMS engine once it has been
 * enabled; otherwise the built-in defaults are returned.
 */
public final class Settings {
	private static boolean frozen = false;

	private static boolean enabled = false;
	public static int limit = 120;

	public final static String[] getNames() {
		return new String[] {
			getString(39), getString(40),
			getString(41), getString(42),
			getString(43)	
		};
	}
	
	/**
	 * Key 38 gets the current time before the text is written; both writes are dropped while
	 * frozen or before enable().
	 */
	public final static void setText(int level, String value) {
		long t = Settings.now();
		// Key 38 records when the texts were last changed
		if (!Settings.frozen && Settings.enabled) {
			AppContext.getRmsEngine().store(new Message2(38, t));
		}
		// Levels outside 0 to 4 match no case, so the text is not stored, though key 38 has
		// already been updated.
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
		// Adds a flat hour whenever the zone observes daylight time at all, even outside its
		// daylight period; e.g. a raw offset of 3600000 gives now + 7200000 all year.
		return System.currentTimeMillis() + TimeZone.getDefault().getRawOffset() + (TimeZone.getDefault().useDaylightTime() ? 3600000 : 0);
	}
	
	public static final long toLocalTime(long utc) {
		// Only the raw offset is added; daylight saving is never applied here, unlike localNow().
		return utc + TimeZone.getDefault().getRawOffset();
	}
	
	/**
	 * The argument is ignored; once set, nothing in this class clears the flag, so every later
	 * setter becomes a no-op.
	 */
	public final static synchronized void freeze(boolean force) {
		Settings.frozen = true;
	}
	
	public static final boolean isFrozen() {
		return Settings.frozen;
	}
	
	/**
	 * A stored value wins over the built-in default; before enable() the RMS engine is never
	 * touched.
	 */
	public static final String getString(int key) {
		String ret = "";
		
		if (Settings.enabled) {
			Message2 value = null;
			
			if ((value = AppContext.getRmsEngine().load(key)) != null) {
				ret = value.asString();
			} else {
				// defaultValue() returns null for keys it does not list (26, 44 to 47, 49 and up),
				// so an unknown key with nothing stored throws here.
				value = defaultValue(key); 
				ret = value.asString();
			}
		} else {
			Message2 value = defaultValue(key); 
			ret = value.asString();
		}
		
		return ret;
	}

	public static final long getLong(int key) {
		long ret = 0;
		
		if (Settings.enabled) {
			Message2 value = null;
			// Always reads key 48, whatever key is given
			if ((value = AppContext.getRmsEngine().load(48)) != null) {
				ret = value.asLong();
			} else {
				value = defaultValue(48); 
				ret = value.asLong();
			}
		} else {
			Message2 value = defaultValue(48); 
			ret = value.asLong();
		}
		
		return ret;
	}
	
	public static final int getInt(int key) {
		int ret = 0;
		
		if (Settings.enabled) {
			Message2 value = null;
			
			if ((value = AppContext.getRmsEngine().load(key)) != null) {
				ret = value.asInt();
			} else {
				value = defaultValue(key); 
				ret = value.asInt();
			}
		} else {
			Message2 value = defaultValue(key); 
			ret = value.asInt();
		}
		
		return ret;
	}
		
	public static final double getDouble(int key) {
		double ret = 0;
		
		if (Settings.enabled) {
			Message2 value = null;
			
			if ((value = AppContext.getRmsEngine().load(key)) != null) {
				ret = value.asDouble();
			} else {
				value = defaultValue(key); 
				ret = value.asDouble();
			}
		} else {
			Message2 value = defaultValue(key); 
			ret = value.asDouble();
		}
		
		return ret;
	}
	
	public static final boolean getBoolean(int key) {
		// The initial true is always overwritten; the result comes from the stored or default
		// message.
		boolean ret = true;
				
		if (Settings.enabled) {
			Message2 value = null;
			
			if ((value = AppContext.getRmsEngine().load(key)) != null) {
				ret = value.asBoolean();
			} else {
				value = defaultValue(key); 
				ret = value.asBoolean();
			}
		} else {
			Message2 value = defaultValue(key); 
			ret = value.asBoolean();
		}
		
		return ret;
	}

	/**
	 * Setters silently do nothing while frozen or before enable(), so callers get no signal that
	 * the value was not kept.
	 */
	public static final void setInt(int key, int value) {
		if (!Settings.frozen && Settings.enabled) {
			AppContext.getRmsEngine().store(new Message2(key, value));
		}
	}
	
	public static final void setDouble(int key, double value) {
		if (!Settings.frozen && Settings.enabled) {
			AppContext.getRmsEngine().store(new Message2(key, value));
		}
	}
	
	public static final void setString(int key, String value) {
		if (!Settings.frozen && Settings.enabled) {
			AppContext.getRmsEngine().store(new Message2(key, value));
		}
	}
	
	public static final void setBoolean(int key, boolean value) {
		if (!Settings.frozen && Settings.enabled) {
			AppContext.getRmsEngine().store(new Message2(key, value));
		}
	}
	
	/**
	 * Each call builds a new message, so callers may keep or change the result without affecting
	 * later defaults.
	 */
	private synchronized static Message2 defaultValue(int key) {
		Message2 value = null;
		
		switch(key) {
			case 1:
				value = new Message2(1, null);
				break;
			case 2:
				value = new Message2(2, null);
				break;
			case 3:
				value = new Message2(3, 0);
				break;
			case 4:
				value = new Message2(4, null);
				break;
			case 5:
				value = new Message2(5, null);
				break;
			case 6:
				value = new Message2(6, true);
				break;
			case 7:
				value = new Message2(7, true);
				break;
			case 8:
				value = new Message2(8, 0);
				break;
			case 9:
				value = new Message2(9, true);
				break;
			case 10:
				value = new Message2(10, 2);
				break;
			case 11:
				value = new Message2(11, 1);
				break;
			case 12:
				value = new Message2(12, 1);
				break;
			case 13:
				value = new Message2(13, false);
				break;
			case 14:
				value = new Message2(14, "");
				break;
			case 15:
				value = new Message2(15, "");
				break;
			case 16:
				value = new Message2(16, true);
				break;
			case 17:
				value = new Message2(17, 0);
				break;
			case 18:
				value = new Message2(18, 0);
				break;
			case 19:
				value = new Message2(19, false);
				break;
			case 20:
				value = new Message2(20, 0);
				break;
			case 21:
				value = new Message2(21, 0);
				break;
			case 22:
				value = new Message2(22, 0D);
				break;
			case 23:
				value = new Message2(23, 0D);
				break;
			case 24:
				value = new Message2(24, 0D);
				break;
			case 25:
				value = new Message2(25, "0,1,2,4,5,6");
				break;
			case 27:
				value = new Message2(27, false);
				break;
			case 28:
				value = new Message2(28, 1);
				break;
			case 29:
				value = new Message2(29, null);
				break;
			case 30:
				value = new Message2(30, true);
				break;
			case 31:
				value = new Message2(31, true);
				break;
			case 32:
				value = new Message2(32, 5);
				break;
			case 33:
				value = new Message2(33, 0);
				break;
			case 34:
				value = new Message2(34, true);
				break;
			case 35:
				value = new Message2(35, 1);
				break;
			case 36:
				value = new Message2(36, true);
				break;
			case 37:
				value = new Message2(37, true);
				break;
			case 38:
				value = new Message2(38, 0);
				break;
			case 39:
				value = new Message2(39, "");
				break;
			case 40:
				value = new Message2(40, "");
				break;
			case 41:
				value = new Message2(41, "");
				break;
			case 42:
				value = new Message2(42, "");
				break;
			case 43:
				value = new Message2(43, "");
				break;
			case 48:
				value = new Message2(48, 0);
				break;
			// Unlisted keys fall through and yield null.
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
