/*
 * STAND-IN for javax.microedition.location.LocationListener (JSR-179 Location API, not served by
 * MicroEmulator). Real JSR-179 1.0 signatures.
 */
package javax.microedition.location;

public interface LocationListener {

    void locationUpdated(LocationProvider provider, Location location);

    void providerStateChanged(LocationProvider provider, int newState);
}
