/*
 * Keeps timed points in timestamp order within an optional start and end window, and computes
 * total distance, top speed and duration over consecutive pairs. addPoint finds the sorted slot
 * for a point and accepts it only if both neighbours pass isNearby and have different timestamps.
 * The statistics walk the vector from first to last. getPoints returns the live vector, so changes
 * made through it bypass these checks.
 */
package unnamed;

import java.util.Vector;

public final class Track2 {

	private Vector points = new Vector();
	private long startTime = 0;
	private long endTime = 0;

	/**
	 * Rejects with false: null, a point already contained (by equals), a timestamp before
	 * startTime, and, when endTime is positive, a timestamp after endTime. An endTime of 0 leaves
	 * the window open at the end.
	 */
	public final boolean addPoint(TimedPoint point) {
		if (point != null) {
			if (points.contains(point) == true) {
				return false;
			}
			if (point.timestamp < startTime) {
				return false;
			}
			if (endTime > 0 && point.timestamp > endTime) {
				return false;
			}

			// Takes the first slot whose point is not earlier. With timestamps 10, 20, 30 and a
			// new 25 the slot is 2, between 20 and 30.
			int insertAt = 0;
			TimedPoint current = null;
			while (insertAt < points.size()) {
				current = (TimedPoint) points.elementAt(insertAt);
				if (current.timestamp >= point.timestamp) {
					break;
				}
				insertAt++;
			}

			/*
			 * Check that the point is outside the radius limiting given
			 * timestamp.
			 */
			if (points.size() > 0 && insertAt > 0) {
				TimedPoint lower = (TimedPoint) points.elementAt(insertAt - 1);
				if (lower != null
						&& (isNearby(lower, point) == false || point.timestamp == lower.timestamp)) {
					return false;
				}
			}
			if (points.size() > 0 && insertAt < points.size()) {
				TimedPoint upper = (TimedPoint) points.elementAt(insertAt);
				if (upper != null
						&& (isNearby(point, upper) == false || point.timestamp == upper.timestamp)) {
					return false;
				}
			}
			points.insertElementAt(point, insertAt);
			return true;
		}
		return false;
	}

	public final int getPointCount() {
		return points.size();
	}

	public final TimedPoint getPoint(int index) {
		if (index >= 0 && index < points.size()) {
			return (TimedPoint) points.elementAt(index);
		}
		return null;
	}

	public final Vector getPoints() {
		return points;
	}

	/**
	 * True only when the distance exceeds 50, so addPoint keeps a point only if it lies more than
	 * 50 from each neighbour.
	 */
	private static final boolean isNearby(GeoPoint lhs, GeoPoint rhs) {
		boolean isNearby = false;
		double distance = 0;
		double radiusLimit = 50; // meters
		distance = GeoMath.distance(lhs, rhs, false);
		if (distance > radiusLimit) {
			isNearby = true;
		}
		return isNearby;
	}

	public final void setStartTime(final long start) {
		startTime = start;
	}

	public final long getStartTime() {
		return startTime;
	}

	public final void setEndTime(final long end) {
		endTime = end;
	}

	public final long getEndTime() {
		return endTime;
	}

	/**
	 * Sum of distances between consecutive points; 0 when there are fewer than two.
	 */
	public final double getDistance() {
		double distance = 0;
		TimedPoint p1 = null;
		TimedPoint p2 = null;

		if (points.size() > 0) {
			p1 = (TimedPoint) points.elementAt(0);
			for (int i = 1; i < points.size(); i++) {
				p2 = (TimedPoint) points.elementAt(i);
				if (p1 != null && p2 != null) {
					distance += GeoMath.distance(p1, p2, false);
					p1 = p2;
				}
			}
		}
		return distance;
	}

	/**
	 * Elapsed time is in whole seconds, truncated from milliseconds, so pairs under one second
	 * apart or with zero distance are skipped. Example: 100 over 8500 ms gives 8 s, then 12.5 per
	 * second, times 3.6 = 45.
	 */
	public final double getMaxSpeed() {
		double speed = 0;
		TimedPoint p1 = null;
		TimedPoint p2 = null;
		long timeElapsed = 0;
		double distance = 0;
		double maxSpeed = 0;
		double distPerSec = 0;

		if (points.size() > 0) {
			p1 = (TimedPoint) points.elementAt(0);
			for (int i = 1; i < points.size(); i++) {
				p2 = (TimedPoint) points.elementAt(i);
				if (p1 != null && p2 != null) {
					timeElapsed = Math
							.abs((p2.timestamp - p1.timestamp) / 1000);
					distance = GeoMath.distance(p1, p2, false);
					if (timeElapsed > 0 && distance > 0) {
						distPerSec = distance / timeElapsed;
						speed = distPerSec * 3.6; // m/s to km/t
						if (speed > maxSpeed) {
							maxSpeed = speed;
						}
					}
					p1 = p2;
				}
			}
		}
		return maxSpeed;
	}

	/**
	 * Sums the whole-second gaps between consecutive points, each truncated on its own, so gaps of
	 * 1500 ms and 1500 ms give 2, not 3.
	 */
	public final long getDuration() {
		long duration = 0;
		TimedPoint p1 = null;
		TimedPoint p2 = null;

		if (points.size() > 0) {
			p1 = (TimedPoint) points.elementAt(0);
			for (int i = 1; i < points.size(); i++) {
				p2 = (TimedPoint) points.elementAt(i);
				if (p1 != null && p2 != null) {
					duration += Math.abs((p2.timestamp - p1.timestamp) / 1000);
					p1 = p2;
				}
			}
		}
		return duration;
	}
}
