package unnamed;

/**
 * A class to store timestamps with GeoPoints.
 */
public final class TimedPoint extends GeoPoint {

    /** UTC time of occurrence of this point. */
    public long timestamp ;

    /**
     * Position fields keep their defaults from GeoPoint; only the timestamp is set to 0.
     */
    public TimedPoint() {
        timestamp = 0;
    }

    /**
     * Constructs a new TimedPoint.
     * @param lon longitude, in degrees
     * @param lat latitude, in degrees
     * @param ele elevation, in meters
     * @param tim UTC time of occurrence, in milliseconds
     */
    public TimedPoint(double lon, double lat, double ele, long tim) {
        this.lon = lon;
        this.lat = lat;
        this.alt = ele;
        this.timestamp = tim;
    }

    /**
     * Constructs a new TimedPoint from the given <code>GeoPoint</code> and timestamp.
     * @param gp GeoPoint with lat, lon, and elevation
     * @param tim UTC time of occurrence, in milliseconds
     */
    public TimedPoint(GeoPoint gp, long tim) {
        this.lon = gp.lon;
        this.lat = gp.lat;
        this.alt = gp.alt;
        this.timestamp = tim;
    }

    /**
     * Returns this TimedPoint as a new TrackPoint2 with its position and timestamp,
     * an index of -1 and a distance of 0.
     * @return new TrackPoint2
     * @see TrackPoint2
     */
    public final TrackPoint2 toWaypoint() {
        TrackPoint2 trackPoint2 = new TrackPoint2();
        // A new GeoPoint is built, so later changes to this point do not reach the TrackPoint2.
        trackPoint2.position = new GeoPoint(lon, lat, alt);
        trackPoint2.index = -1;
        trackPoint2.distance = 0;
        trackPoint2.timestamp = timestamp;
        return trackPoint2;
    }

}
