/*
 * STAND-IN for javax.microedition.location.LocationException (JSR-179 Location API, not served by
 * MicroEmulator). Real JSR-179 1.0 signatures; only the members the project calls.
 */
package javax.microedition.location;

public class LocationException extends Exception {

    public LocationException() {
        super();
    }

    public LocationException(String s) {
        super(s);
    }
}
