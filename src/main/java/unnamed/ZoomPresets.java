package unnamed;

/**
 * Zoom level presets; each preset holds an ordered list of zoom levels.
 */
public final class ZoomPresets {
	/**
	 * MAX_LEVELS is the number of presets; MAXIMUM_LEVELS is the slots per preset and the bound on
	 * zoom values.
	 */
	private static final int MAX_LEVELS = 4;

	private  static final int MAXIMUM_LEVELS = 10;

	/**
	 * Null until ensureInit; currentZoom, selectNext and selectPrevious index it without calling
	 * ensureInit.
	 */
	private static ZoomPresets[] presets = null;
	
	private int[] values;
	
	/**
	 * Reverse map from zoom value to its slot in values, -1 where absent.
	 */
	private int[] indexes;
	
	private int count;
	
	private ZoomPresets() {
		this.values = new int[MAXIMUM_LEVELS];
		this.indexes = new int[MAXIMUM_LEVELS];
		this.clear();
	}

	private final void copyFrom(ZoomPresets other) {
		for (int i = 0; i < MAXIMUM_LEVELS; ++i) {
			this.values[i] = other.values[i];
			this.indexes[i] = other.indexes[i];
		}
		this.count = other.count;
	}

	private final void clear() {
		for (int i = 0; i < MAXIMUM_LEVELS; ++i) {
			this.values[i] = -1;
			this.indexes[i] = -1;
		}
		this.count = 0;
	}

	public final synchronized void add(int zoom) {
		// Values are used as array indexes, so add() needs 0 <= zoom < 10; a duplicate is ignored.
		if (this.indexes[zoom] == -1) {
			// Duplicates are skipped and values lie in 0 to 9, so count never exceeds 10.
			this.values[this.count] = zoom;
			this.indexes[zoom] = this.count;
			++this.count;
		}
	}

	public final synchronized void remove(int zoom) {
		int idx = 0;
		// The test is > 0, so the level at position 0 and absent levels (-1) are never removed.
		if ((idx = this.indexOf(zoom)) > 0) {
			this.indexes[zoom] = -1;
			// Shifts later levels left and rewrites their reverse indexes so indexes[] stays in
			// sync with values[].
			for (int i = idx; i < this.count; i++) {
				if (i + 1 < this.count) {
					this.values[i] = this.values[i+1];
				} else {
					this.values[i] = -1;
				}
				if (this.values[i] != -1) { 
					this.indexes[this.values[i]] = i;
				}
			}
			--this.count;
		}
	}

	/**
	 * Returns the position of the zoom level in this preset, or -1.
	 */
	public final int indexOf(int zoom) {
		if (zoom < 0 || zoom >= MAXIMUM_LEVELS) {
			return -1;
		} else {
			return this.indexes[zoom];
		}
	}

	
	private int valueAt(int index) {
		if (index < this.count) {
			return this.values[index];
		}
		return -1;
	}


	/**
	 * Returns null before the presets exist; otherwise a copy of preset 0.
	 */
	public final static ZoomPresets copyCurrent() {
		ZoomPresets instance = null;
		if (presets != null) {
			instance = new ZoomPresets();
			instance.copyFrom(presets[0]);
		}
		return instance;
	}
	
	public final static void setCurrent(ZoomPresets instance) {
		if (instance != null && presets != null) {
			// Always writes preset 0, whatever preset key 18 selects.
			presets[0].copyFrom(instance);
		}
	}

	public final static int currentZoom() {
		int preset = Settings.getInt(18);
		int value = Settings.getInt(17);
		int out = value;
		// Config key 18 picks the preset and must lie in 0 to 3; key 17 holds the current zoom.
		ZoomPresets instance = presets[preset];
		int index = -1;
		if (instance != null) {
			for (int i = 0; i < instance.values.length; i++) {
				int zoom = instance.values[i];
				if (zoom != -1 && zoom == value) {
					index = i;
					break;
				}
			}
		}

		// A match has values[index] == value, so both branches return the key 17 value.
		if (preset != -1 && index != -1 && presets[preset].values[index] != -1) {
			out = presets[preset].values[index];
			return out;
		} else {
			return value;
		}
	}



	public final static int zoomLevel() {
		int out = 2;
		int zoom = ZoomPresets.currentZoom();
		
		// Maps zoom to a coarse level: 4 to 6 gives 1, 7 to 9 gives 3, anything else 2.
		if (zoom > 3 && zoom < 7) {
			out = 1;
		} else if (zoom > 6 && zoom < 10) {
			out = 3;
		}
		return out;
	}

	private final static void ensureInit() {
		if (presets == null) {
			presets = new ZoomPresets[MAX_LEVELS];
			for (int i = 0; i < presets.length; i++) {
				presets[i] = new ZoomPresets();
			}
		}
	}

	public final static void loadPresets(int startIndex) {
		ZoomPresets.ensureInit();
		Tokenizer t = new Tokenizer("", ",");
		int zoom = 0;
		for (int i = 0; i < MAX_LEVELS; ++i) {
			ZoomPresets instance = ZoomPresets.presets[i];
			// Only empty presets are filled, so earlier contents are kept across calls.
			if (!(instance.count > 0)) {
				t.setText(Resources.getStringProperty2(new StringBuffer("zoom.preset").append(i).toString()));
				// Reads at most startIndex tokens per preset; tokens that fail to parse are
				// skipped.
				for (int k = 0; k < startIndex; ++k) {
					String token = null;
					if ((token = t.nextToken()) != null) {
						try {
							zoom = Integer.parseInt(token.trim());
							// A value outside 0 to 9 throws ArrayIndexOutOfBoundsException, which
							// is not caught here.
							ZoomPresets.presets[i].add(zoom);
						} catch (NumberFormatException ignored) {
						}
					}
				}
			}
		}
	}
	
	public final static boolean selectNext() {
		int preset = Settings.getInt(18);
		int value = Settings.getInt(17);
		int newValue = value;
		int to = preset;
		
		ZoomPresets instance = presets[to];
		int out = -1;
		boolean found = false;
		if (instance != null) {
			// Stops one slot early so values[i + 1] stays in bounds; a value in the last slot is
			// not matched and falls back to the last level.
			for (int i = 0; i < instance.values.length - 1; ++i) {
				int zoom = instance.values[i];
				if (zoom != -1 && zoom == value) {
					// At the last stored level the next slot is -1, so the zoom is not changed and
					// false is returned.
					out = instance.values[i + 1];
					found = true;
					break;
				}
			}
		
			// Not found: fall back to the last level of the preset
			if (!found) {
				instance = presets[to];
				if (instance != null) {
					for (int i = instance.values.length - 1; i >= 0; i--) {
						if (instance.values[i] != -1) {
							out = instance.values[i];
							break;
						}
					}
				}
			}
		}
		
		newValue = out;
		
		// Writes key 17 and returns true only when the zoom actually changes.
		if (newValue != -1 && newValue != value) {
			Settings.setInt(17, newValue);
			return true;
		} else {
			return false;
		}
	}

	public final static boolean selectPrevious() {
		int preset = Settings.getInt(18);
		int value = Settings.getInt(17);
		int newValue = value;
		int to = preset;
		ZoomPresets instance = presets[to];
		int out = -1;
		if (instance != null) {
			boolean found = false;
			// Starts at 1 so values[i - 1] stays in bounds; a value in slot 0 falls back to
			// values[0] and so is left unchanged.
			for (int i = 1; i < instance.values.length; ++i) {
				int zoom = instance.values[i];
				if (zoom != -1 && zoom == value) {
					out = instance.values[i - 1];
					found = true;
					break;
				}
			}
		
			// Not found: fall back to the first level of the preset
			if (!found) {
				// An empty preset gives -1 here, leaving the zoom as it is.
				out = instance.values[0];
			}
		}

		newValue = out;
		
		if (newValue != -1 && newValue != value) {
			Settings.setInt(17, newValue);
			return true;
		} else {
			return false;
		}
	}

	
	/**
	 * Returns the zoom levels of the first preset as a comma-delimited list.
	 */
	public synchronized static String toCsv() {
		StringBuffer bff = new StringBuffer();
		ensureInit();
		ZoomPresets instance = presets[0];
		if (instance != null) {
			// Levels 2, 5, 8 in slots 0 to 2 give "2,5,8".
			for (int i = 0; i < MAXIMUM_LEVELS; ++i) {
				if (instance.valueAt(i) != -1) {
					// Separators depend on the slot number, so slot 0 must hold a value for the
					// list not to start with a comma.
					if (i > 0) {
						bff.append(",");
					}
					bff.append(instance.valueAt(i));
				}
			}
		}
		return bff.toString();
	}	
	
	public synchronized static void parseCsv(String csv) {
		ensureInit();
		// A fresh instance, so the list replaces preset 0 entirely; a null csv empties it.
		ZoomPresets instance = new ZoomPresets();
		if (csv != null) {
			Tokenizer t = new Tokenizer(csv, ",");
			int count = t.countTokens();
			for (int i = 0; i < count; i++) {
				// A non-numeric token throws NumberFormatException; entries replace preset 0 only.
				instance.add(Integer.parseInt(t.nextToken()));
			}
		}
		ZoomPresets.setCurrent(instance);
	}
}
