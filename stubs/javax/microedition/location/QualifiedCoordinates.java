/*
 * STAND-IN for javax.microedition.location.QualifiedCoordinates (JSR-179 Location API, not served
 * by MicroEmulator). Real JSR-179 1.0 signatures; only the members the project calls.
 */
package javax.microedition.location;

public class QualifiedCoordinates extends Coordinates {

    private float horizontalAccuracy;
    private float verticalAccuracy;

    public QualifiedCoordinates(double latitude, double longitude, float altitude,
            float horizontalAccuracy, float verticalAccuracy) {
        // Negative accuracies accepted; JSR-179 throws.
        super(latitude, longitude, altitude);
        this.horizontalAccuracy = horizontalAccuracy;
        this.verticalAccuracy = verticalAccuracy;
    }

    public float getHorizontalAccuracy() {
        return horizontalAccuracy;
    }

    public float getVerticalAccuracy() {
        return verticalAccuracy;
    }
}
