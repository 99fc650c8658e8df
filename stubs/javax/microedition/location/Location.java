/*
 * STAND-IN for javax.microedition.location.Location (JSR-179 Location API, not served by
 * MicroEmulator). Real JSR-179 1.0 signatures; only the members the project calls. Instances are
 * made by the stand-in provider (SettingLocationProvider).
 */
package javax.microedition.location;

public class Location {

    private boolean valid;
    private long timestamp;
    private QualifiedCoordinates coordinates;
    private float speed = Float.NaN;
    private float course = Float.NaN;
    private String nmea;

    protected Location() {
    }

    Location(boolean valid, long timestamp, QualifiedCoordinates coordinates, float speed,
            float course, String nmea) {
        this.valid = valid;
        this.timestamp = timestamp;
        this.coordinates = coordinates;
        this.speed = speed;
        this.course = course;
        this.nmea = nmea;
    }

    public boolean isValid() {
        return valid;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public QualifiedCoordinates getQualifiedCoordinates() {
        return coordinates;
    }

    /** Ground speed in m/s, NaN if unknown. */
    public float getSpeed() {
        return speed;
    }

    /** Course over ground in degrees (0..360), NaN if unknown. */
    public float getCourse() {
        return course;
    }

    /** Only "application/X-jsr179-location-nmea" is known: the sentences the fix came from, if any. */
    public String getExtraInfo(String mimetype) {
        if ("application/X-jsr179-location-nmea".equals(mimetype)) {
            return nmea;
        }
        return null;
    }
}
