/*
 * STAND-IN for javax.microedition.location.Coordinates (JSR-179 Location API, not served by
 * MicroEmulator). Real JSR-179 1.0 signatures; only the members the project calls (through
 * QualifiedCoordinates).
 */
package javax.microedition.location;

public class Coordinates {

    private double latitude;
    private double longitude;
    private float altitude;

    /**
     * Accepts any latitude or longitude; JSR-179 throws.
     */
    public Coordinates(double latitude, double longitude, float altitude) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public float getAltitude() {
        return altitude;
    }
}
