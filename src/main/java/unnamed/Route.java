package unnamed;

import java.util.Vector;

/**
 * Ordered list of TimedPoints with a current waypoint, walking direction and running statistics.
 * Indexes used by getPoint and currentIndex count in the walking direction.
 */
public final class Route {

	/**
	 * Stored list of waypoints as TimedPoints.
	 */
	private Vector points = new Vector();

	/**
	 * Bounding box (as corner points) of the points in this route.
	 */
	public GeoPoint				upperLeft  = new GeoPoint(1000.0, -1000.0, -1000.0);
	/**
	 * Bounds start inverted, outside any coordinate range, so the first extendBounds sets all four
	 * values; an empty route keeps them.
	 */
	public GeoPoint				lowerRight = new GeoPoint(-1000.0, 1000.0, -1000.0);

	/**
	 * Specifies the index in the point vector, indicating
	 * which point is the current one. 0 or greater indicates
	 * a valid point, -1 indicates no current point. If
	 * direction is backward, traverse point index from
	 * size()-1 and down to 0
	 */
	private int currentIndex = -1;

	/**
	 * Walking direction. POS = forward, NEG = backward.
	 */
	private int direction = +1;

	/**
	 * Tag value for custom meta data for this route.
	 */
	private int tag = -1;

	/**
	 * Name of the route.
	 */
	private String name = null;

	/**
	 * Optional description of the route.
	 */
	private String description = null;

	/**
	 * The maximum speed along all points in the route, in kph.
	 */
	private double maxSpeed = 0.0;

	/**
	 * The total stored distance in the route, in meters.
	 */
	private double distance = 0.0;

	/**
	 * The total stored distance since we started walking the route, in meters.
	 */
	private double distanceWalked = 0.0;

	/**
	 * The total time traveled between all points in the route, in seconds.
	 */
	private long totalTime = 0L;

	/**
	 * Radius within which a waypoint counts as passed.
	 */
	private double hitRadius = 100.0;

	/**
	 * For use to be able to activate a route (e.g. set as route for
	 * navigation).
	 */
	private boolean enabled = true;

	/**
	 * Set to true if any change has been made.
	 */
	boolean modified = false;

	/**
	 * Set once reaching the end of the route has been reported.
	 */
	private boolean warned = false;

	/**
	 * The constructor.
	 * @param name the name of the route
	 */
	public Route (String name) {
		this.name = name;

		// Set no current point
		currentIndex = -1;
	}

	public final String getName () {
		return name;
	}

	public final void setName (String name) {
		this.name = name;
	}

	public final String getDescription () {
		return description;
	}

	public final void setDescription (String description) {
		this.description = description;
	}

	public final void clear () {
		// Clear the current waypoint
		currentIndex = -1;

		// Clear the points
		if (points != null) points.removeAllElements();

		// Reset stastistics
		maxSpeed = 0.0;
		distance = 0.0;
		totalTime = 0L;
		distanceWalked = 0.0;

		// Reset the min/max quad plane coordinates
		recomputeBounds();
	}

	public final double getDistance () {
		return distance;
	}

	/**
	 * Compute the distance between the specified geographic position and
	 * the current waypoint.
	 * @param pos the specified GeoCoordinate location
	 */
	public final double distanceFromCurrent (GeoPoint pos) {
		// Get the current waypoint
		TimedPoint tp = getCurrentPoint();
		// A position at the origin counts as no fix and gives 0.0.
		if (tp != null && pos != null && !pos.isOrigin()) {
			// Compute the distance from that waypoint to given position
			return GeoMath.distance(pos, tp, false);
		} else return 0.0;
	}

	/**
	 * Compute the remaining distance of the route from the current waypoint plus
	 * the straight line distance from the given position to that waypoint.
	 * @param pos the user's position.
	 */
	public final double distanceAlongTrack (GeoPoint pos) {
		// Null for safety
		if (getCurrentPoint() != null) {
			// Return the distance it will take to walk the full path
			return distance - distanceWalked + distanceFromCurrent(pos);
		} else
			return 0.0;
	}

	/**
	 * Compute the orthogonal distance to the path, walking back over the segments
	 * before the current waypoint. Falls back to the distance to the first point or
	 * to the current waypoint.
	 * @param pos the position for which to compute distance
	 * @return the distance to the point.
	 */
	public final double distanceToPath (GeoPoint pos) {
		double distance = 0.0;

		GeoPoint prev = null;
		GeoPoint curr = null;

		// Starts at the segment ending at the current waypoint and walks back. If i drops below 0
		// (currentIndex 0, or every segment gave r < 0), the first point is used.
		int i = currentIndex - 1;
		for (; isValidIndex(i) && isValidIndex(i + 1) && pos != null && !pos.isOrigin(); i--) {
			curr = getPoint(i + 1);
			prev = getPoint(i);

			// Length in coordinate units, used only to normalise r. Example: prev (0,0), curr
			// (2,0), pos (1,1) gives length 2, r = 2/4 = 0.5, nearest (1,0).
			double length = Math.sqrt((curr.lon - prev.lon) * (curr.lon - prev.lon) + (curr.lat - prev.lat) * (curr.lat - prev.lat));

			// r is the normalized projection coordinate of point C onto
			// the AB vector as seen against the direction of the AB vector.
			double r = length == 0.0 ? 0.0 : ((pos.lon - prev.lon) * (curr.lon - prev.lon) + (pos.lat - prev.lat) * (curr.lat - prev.lat)) / (length * length);

			// Before the segment start there is no distance (-1.0); beyond its end
			// the end point is nearest, otherwise the projected point on the segment.
			if (r < 0.0) {
				// -1.0 makes the loop try the earlier segment.
				distance = -1.0;
			} else {
				GeoPoint nearest;
				if (r > 1.0) {
					nearest = curr;
				} else {
					nearest = new GeoPoint();
					nearest.lon = prev.lon + (r * (curr.lon - prev.lon));
					nearest.lat = prev.lat + (r * (curr.lat - prev.lat));
				}
				distance = GeoMath.distance(pos, nearest, false);
			}
			if (distance != -1.0) return distance;
		}

		// Past the first point use the first point, otherwise the current waypoint
		if (!isValidIndex(i)) return GeoMath.distance(pos, getPoint(0), false);
		else return distanceFromCurrent(pos);
	}

	/**
	 * Advances the current index over every waypoint whose hit radius contains
	 * the given position. Returns 1 if a waypoint was passed, 2 (one time) when
	 * the last waypoint has been reached, otherwise the result so far.
	 * @param pos the current position fix
	 */
	final int segmentIndexOf (GeoPoint pos) {
		int result = 0; // no waypoint passed
		// Get the current waypoint
		TimedPoint tp = getCurrentPoint();
		// The loop can pass several waypoints in one call when pos lies within hitRadius of each
		// in turn.
		if (tp != null && pos != null && !pos.isOrigin()) {

			// Advance while the position is inside the hit radius of the current waypoint
			while (GeoMath.distance(pos, tp, false) < hitRadius) {

				// Advance to next waypoint if there is one
				if (isValidIndex(currentIndex + 1)) {
					advance();
					tp = getCurrentPoint();
					result = 1; // passed a waypoint
				} else {
					if (!warned) {
						// warned is never reset in this class, not even by clear, so reaching the
						// destination returns 2 only once per Route.
						warned = true;
						result = 2; // reached destination
					}
					return result;
				}
			}
		}
		return result;
	}

	/**
	 * Add a new waypoint to the end of the route path.
	 * @param point the point to add.
	 */
	public final void addPoint (TimedPoint point) {
		if (point != null) {
			// Set modified flag
			modified = true;

			// If we're adding not the first point, update statistics.
			if (points.size() > 0) {
				// Speed in kph from meters and seconds. Example: 50 m in 10 s is 5 m/s, times 3.6
				// gives 18 kph.
				TimedPoint tp = (TimedPoint) points.elementAt(points.size() - 1);

				// Compute distance between last point and this one,
				// temporal distance, and the speed between them.
				double dist = GeoMath.distance(tp, point, false),
				       delta = Math.abs((point.timestamp - tp.timestamp) / 1000.0),
				       meanSpeed = delta > 0.0 ? (dist / delta) * 3.6 : 0.0;

				// Update distance
				this.distance += dist;
				// The compound assignment narrows the double to long, dropping fractions of a
				// second on each add.
				this.totalTime += delta;
				this.maxSpeed = Math.max(maxSpeed, meanSpeed);
			} else {
				// The first point resets the statistics and becomes the current waypoint.
				this.distance = 0.0;
				this.totalTime = 0L;
				this.maxSpeed = 0.0;
				this.currentIndex = 0;
			}

			// Add the point to the point vector.
			points.addElement(point);

			// Extend bounds with new point
			extendBounds(point.lon, point.lat);
		}
	}

	/**
	 * Inserts the point at its proper index in the route point vector if it is
	 * separated far enough in time from the stored waypoint at that index.
	 * Note: this function does NOT update route statistics!
	 * @param point the TimedPoint to insert
	 * @param minPointInterval the minimum waypoint interval in milliseconds to discern
	 */
	public final void insertPoint (TimedPoint point, long minPointInterval) {
		if (point != null) {
			int i = 0;
			TimedPoint tp = null;
			// Stops at the first stored point not newer than the new one; inserting there keeps
			// newer points ahead.
			for (; i < points.size() && (tp = (TimedPoint) points.elementAt(i)).timestamp > point.timestamp; i++) ;

			// modified is not set and currentIndex is not shifted by an insert.
			if (points.size() == 0) {
				points.insertElementAt(point, i);
				extendBounds(point.lon, point.lat);
			} else if (tp.timestamp != point.timestamp)
				if (tp.timestamp + minPointInterval < point.timestamp) {
					// Only inserted when more than minPointInterval newer than tp, and never on an
					// equal timestamp. Example: tp at 1000 ms with interval 500 needs a timestamp
					// above 1500.
					points.insertElementAt(point, i);
					extendBounds(point.lon, point.lat);
				}
		}
	}

	/**
	 * Remove the stored last point.
	 */
	public final void removeLast () {
		if (points.size() > 0) {
			// Set the modified flag
			modified = true;

			// Removing the only point leaves no current waypoint.
			if (points.size() == 1) {
				currentIndex = -1;
				points.removeElementAt(0);
			} else if (points.size() > 1) {
				// XXX: Statistics are not recomputed here
				if (currentIndex == points.size() - 1) currentIndex--;
				// A current index on the last point moves back one so it stays valid.
				points.removeElementAt(points.size() - 1);
			}

			// Reset the min/max quad plane coordinates
			recomputeBounds();
		}
	}

	public final int size () {
		return points.size();
	}

	/**
	 * Accesses and returns the specified point in the route. If the direction property is set
	 * to backwards then we traverse the list backwards from size()-1 to 0.
	 * @param index the specified point index to access
	 */
	public final TimedPoint getPoint (int index) {
		// If the index is within range, return a certain point
		if (index >= 0 && index < points.size()) {
			// Backwards, index 0 is the last element. Example: size 5, index 1 gives element 3.
			if (direction == +1)
				return (TimedPoint) points.elementAt(index);
			else
				return (TimedPoint) points.elementAt(points.size() - 1 - index);
		} else
			return null;
	}

	/**
	 * Check the validity of the index.
	 * @param index the index to check for validity
	 */
	private final boolean isValidIndex (int index) {
		if (index < 0 || index >= points.size()) return false;
		else return true;
	}

	/**
	 * Recomputes the boundaries of the path through the points in the route.
	 */
	private final void recomputeBounds () {
		// Reset to the inverted start values before re-adding every point; an empty route ends
		// with them.
		upperLeft.lon = 1000.0;
		upperLeft.lat = -1000.0;
		lowerRight.lon = -1000.0;
		lowerRight.lat = 1000.0;
		for (int i=0; i<points.size(); i++) {
			TimedPoint tp = (TimedPoint)points.elementAt(i);
			extendBounds(tp.lon, tp.lat);
		}
	}

	/**
	 * Extends the boundaries of the path having added a new point.
	 * @param lon the longitude, easting
	 * @param lat the latitude, northing
	 */
	private final void extendBounds (double lon, double lat) {
		// upperLeft holds the smallest lon and largest lat, lowerRight the largest lon and
		// smallest lat.
		if (upperLeft.lon > lon) upperLeft.lon = lon;
		if (upperLeft.lat < lat) upperLeft.lat = lat;
		if (lowerRight.lon < lon) lowerRight.lon = lon;
		if (lowerRight.lat > lat) lowerRight.lat = lat;
	}

	/**
	 * Returns the current waypoint, null if there is no current
	 * waypoint. Note that the current waypoint affects all the
	 * computations: distance to waypoint, etc.
	 */
	public final TimedPoint getCurrentPoint () {
		return getPoint(currentIndex);
	}

	/**
	 * Get the current point index. The returned value is
	 * a valid index if it is greater than or equal to 0.
	 * A returned value of -1 means indexing invalid. If
	 * direction is backwards we count from size()-1 and
	 * down to 0.
	 */
	public final int getCurrentIndex () {
		return currentIndex;
	}

	/**
	 * Set the current point index. If the index is invalid (out
	 * of bounds) the call has no effect.
	 * @param index the new current point index.
	 */
	public final void setCurrentIndex (int index) {
		// Validate, drop error on floor
		if (isValidIndex(index))
			this.currentIndex = index;
	}

	/**
	 * Move one point further, to the next point, in the route
	 * thereby setting the new current point.
	 */
	public final TimedPoint advance () {
		// If we are advancing in a valid index range
		if (isValidIndex(currentIndex + 1)) {
			// Update the distance walked
			double delta = GeoMath.distance(getPoint(currentIndex),
			                                getPoint(currentIndex + 1), false);
			// distanceWalked sums segment lengths passed; removeLast and insertPoint don't change
			// it or distance.
			distanceWalked += delta;

			// Advance the current index
			currentIndex++;
		}
		return getPoint(currentIndex);
	}

	/**
	 * Toggle the direction of this route, this essentially means
	 * walking forwards or backwards in the list.
	 */
	public final void toggleDirection () {
		// currentIndex and distanceWalked are kept, so index i now names the point at size()-1-i.
		if (direction == +1) direction = -1;
		else direction = +1;
	}

	/**
	 * Accessor for direction
	 */
	public final int getDirection () {
		return direction;
	}

	/**
	 * Check if this route is activated.
	 */
	public final boolean isEnabled () {
		return enabled;
	}

	/**
	 * Change the enabled state of the route.
	 */
	public final void setEnabled (boolean state) {
		this.enabled = state;
	}

	/**
	 * Set the hit radius.
	 */
	public final void setHitRadius (double hitRadius) {
		this.hitRadius = hitRadius;
	}

	/**
	 * Get the hit radius
	 */
	public final double getHitRadius () {
		return hitRadius;
	}

	public final String toString () {
		return name;
	}

	public final int getTag () {
		return tag;
	}

	public final void setTag (int tag) {
		this.tag = tag;
	}

}
