package unnamed;

public final class GpsState extends BitFlags {
	public TrackPoint2 position = new TrackPoint2();
	public RoutePath timeData = new RoutePath();
	public int fixQuality = 0;
	protected int[] satelliteSlots = new int[13];

	public GpsState() {
		super();
		reset();
	}

    /**
     * Resets all fields to constructor defaults.
     */
	public final void reset() {
		clear(); // clear all flags
		position.reset(63);
		timeData.reset();
		// Slot 0 holds the satellite count; slots 1 to 12 hold satellite ids, with -1 for empty.
		for (int i = 1; i < 13; i++) {
			satelliteSlots[i] = -1;
		}
		satelliteSlots[0] = 0;
		fixQuality = 0;
	}
	
    /**
     * Copies all fields and flags from another instance.
     */	
	public final void copyFrom(GpsState point) {
		this.flags = point.flags;
		this.position.copyFrom(point.position);
		this.timeData.copyFrom(point.timeData);
		this.fixQuality = point.fixQuality;
		for (int i = 0; i < 13; i++) {
			satelliteSlots[i] = point.satelliteSlots[i];
		}
	}

    /**
     * Checks whether the position fix is good.
     */
	public final boolean isGoodFix() {
		if (hasFlag(2) && position.hasFlag(16) && position.hasFlag(8)
				&& ((position.distance * ((float) satelliteSlots[0] - 2f)) >= 9f)) {
			return true;
		}

		return false;
	}
	
    /**
     * Determines fix quality from position precision.
     */
	public final void updateFixQuality() {
		final int numSatellites;
		if (hasFlag(1) 
				&& (((numSatellites = satelliteSlots[0])) >= 1)) {
			if (numSatellites < 5) {
				fixQuality = 1;
			} else if (numSatellites < 8) {
				fixQuality = 2;
			} else {
				fixQuality = 3;
			}
		} else {
			fixQuality = 0;
		}
	}
	
    /**
     * Tells whether a specific satellite is used by the receiver.
     * @param number PRN ID of the satellite
     * @return true whether the satellite is used, false otherwise
     */
	public final boolean usesSatellite(int number) {
		int sat;
		// Slot 0 is the count, not an id, so the search starts at 1.
		for (int i = 1; i < 13; i++) {
			sat = satelliteSlots[i];
			if (sat == number) return true;
		}
		return false;		
	}

}
