/*
 * STAND-IN for javax.microedition.location.LocationProvider (JSR-179 Location API, not served by
 * MicroEmulator). Real JSR-179 1.0 signatures; only the members the project calls. getInstance
 * gives the device's one provider, SettingLocationProvider, which reports the positions named by
 * the system property "myway.location.file".
 */
package javax.microedition.location;

public abstract class LocationProvider {

    public static final int AVAILABLE = 1;
    public static final int TEMPORARILY_UNAVAILABLE = 2;
    public static final int OUT_OF_SERVICE = 3;

    private static Location lastKnown;

    protected LocationProvider() {
    }

    public static LocationProvider getInstance(Criteria criteria) throws LocationException {
        // Criteria is ignored; JSR-179 may return null or throw.
        return SettingLocationProvider.getDevice();
    }

    public static Location getLastKnownLocation() {
        synchronized (LocationProvider.class) {
            return lastKnown;
        }
    }

    static void setLastKnown(Location location) {
        synchronized (LocationProvider.class) {
            lastKnown = location;
        }
    }

    public abstract void setLocationListener(LocationListener listener, int interval, int timeout,
            int maxAge);

    public abstract void reset();
}
