package unnamed;

/**
 * Static trip statistics taken from successive GPS fixes. Times are in seconds, distance in
 * metres, the average in km/h, and the maximum as given by the fixes.
 */
public final class SpeedTracker {

	// cumulate time that we were standing still
	private static int stoppedTime = 0;

	// cumulate time that we were moving
	private static int movingTime = 0;

	// calculate total speed from the two above
	private static double averageSpeed = 0.0;

	// remember the maximum speed
	private static double maxSpeed = 0.0;

	// cumulate distance
	private static double totalDistance = 0.0;

	// we reuse a single instance
	private static GpsState startPoint = new GpsState();
	
	// we reuse a single instance
	private static GpsState lastPoint = new GpsState();
	
	/**
	 * Resets starting time and position.
	 *
	 */
	public final static void clearStartPoint() {
		startPoint.reset();
	}

	/**
	 * Calculates time deltas from the position fixes. If the distance between
	 * two fixes is at least 3 meters and the fix is good, we consider the tracked person to have moved.
	 * @param point New position fix.
	 *
	 */
	public final static void addPoint(GpsState point) {

		// check coordinates
		if (! point.hasFlag(1) ) {
			// Fixes without a position (flag 1) are ignored.
			return;
		}

		// copy values, can't store references
		if (startPoint.position.timestamp == 0) {
			startPoint.copyFrom(point);
			startPoint.position.timestamp = Settings.now();
			return;
		}

		// copy values, can't store references
		lastPoint.copyFrom(point);
		lastPoint.position.timestamp = Settings.now();

		//  calculate time elapsed
		int elapsed = (int) ((lastPoint.position.timestamp - startPoint.position.timestamp) / 1000);

		// Fixes less than a second after the start point are dropped and the start point is kept,
		// so short gaps add up.
		if (elapsed < 1)
			return;

		// get distance between last two recordings
		double distance = GeoMath.distance(startPoint.position.position, lastPoint.position.position, false);

		if ( Double.isNaN(distance) )
			distance = 0;

		// speed in meters per second
		double speed = 0;
		if (elapsed > 0) {
			speed = distance / elapsed;
		}

		// Points that imply more than 300 km/h are treated as outliers and skipped, and the start
		// point is not moved forward.
		if (speed > 83.333333) // that is 300km/h in m/s
			return;

		if ( lastPoint.isGoodFix()) {
			// Maximum speed mixes the speed reported by the fix with the speed computed from
			// distance.
			maxSpeed = Math.max(maxSpeed, lastPoint.position.distance);
		}
		
		// double check
		maxSpeed = Math.max(maxSpeed, speed);

		// Less than 3 m, or a poor fix, counts as standing still, and that distance is not added.
		if ((distance < 3.0 ) || ( lastPoint.isGoodFix() == false )) {
			// don't call that moving
			stoppedTime += elapsed;
		} else {
			movingTime += elapsed;
			totalDistance += distance;
		}

		// recalculate average speed
		if ((movingTime + stoppedTime) == 0) {
			averageSpeed = 0.0;
		} else {
			// Converts m/s to km/h. For example, 1000 m over 500 s gives 2 m/s, which is 7.2 km/h.
			averageSpeed = (totalDistance / (stoppedTime + movingTime))*3.6;
		}

		// copy values, can't store references
		startPoint.copyFrom(lastPoint);
	}

	/**
	 * Resets all internal state to zeros.
	 * This must be called if you want to start a new track recording.
	 */
	public synchronized final static void reset() {
		stoppedTime 			= 0;
		movingTime 				= 0;
		averageSpeed 			= 0.0;
		maxSpeed 				= 0.0;
		totalDistance			= 0.0;
		// Clearing the start point means the next fix starts a new segment rather than jumping
		// from the old position.
		startPoint.reset();
	}

	/**
	 * Restores the internal state from the provided values.
	 * @param stoppedTime Recovered value.
	 * @param movingTime Recovered value.
	 * @param averageSpeed Recovered value.
	 * @param maxSpeed Recovered value.
	 * @param totalDistance Recovered value.
	 */
	public synchronized final static void restoreState(int stoppedTime, int movingTime, double averageSpeed, double maxSpeed, double totalDistance) {
		SpeedTracker.stoppedTime 			= stoppedTime;
		SpeedTracker.movingTime 				= movingTime;
		SpeedTracker.averageSpeed 			= averageSpeed;
		SpeedTracker.maxSpeed 				= maxSpeed;
		SpeedTracker.totalDistance			= totalDistance;
		// The start point is cleared so that restored totals do not span a gap.
		startPoint.reset();
	}

	/**
	 * Returns maximum speed recorded in last track
	 * @return maximum speed
	 */
	public static double getMaxSpeed() {
		return maxSpeed;
	}

	/**
	 * Returns average speed (total distance divided by total time including stands).
	 * @return average speed in kilometers per hour
	 */
	public static double getAverageSpeed() {
		return averageSpeed;
	}

	/**
	 * Returns total covered distance while moving.
	 * @return distance in meters
	 */
	public static double getTotalDistance() {
		return totalDistance;
	}

	/**
	 * @return time elapsed while moving in seconds
	 */
	public static int getMovingTime() {
		return movingTime;
	}

	/**
	 * @return time elapsed while standing in seconds
	 */
	public static int getStoppedTime() {
		return stoppedTime;
	}

}
