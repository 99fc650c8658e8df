/*
 * STAND-IN for the licence server client that LicenseHandler talks to. The project holds no
 * licence-server address or protocol, so this in-process stand-in makes no connection and
 * ALWAYS refuses: it never gives a server key, token, code or expiry date. It lives in stubs/
 * and is never packed into the MIDlet.
 */
package unnamed;

public final class LicenseClient {

    private static LicenseClient instance = null;

    public static synchronized LicenseClient getInstance() {
        if (instance == null) {
            instance = new LicenseClient();
        }
        return instance;
    }

    /** Not registered. */
    public boolean isRegistered() {
        return false;
    }

    /** No registration for this id (LicenseHandler sends 959). */
    public void queryRegistrationStatusById(ActivationResponse r, String id) {
        r.replyField = 0;
    }

    /** Not registered, no error, no map licence, no expiry date. */
    public void queryRegistrationStatus2(ActivationResponse r) {
        r.replyField = 0;
        r.errCode = 0;
        r.tiles = 0;
        r.time = -1;
    }

    /** Registration refused (LicenseHandler sends 906 with 1). */
    public void registerDevice(String[] ident, ActivationResponse r) {
        r.replyField = 1;
    }

    /** Licence code refused (invalid code). */
    public void activateLicense2(ActivationResponse r, String code) {
        r.errCode = 1;
        r.replyField = 0;
    }

    /** Try-and-buy refused: the caller's preset failure (replyField 1) is left as it is. */
    public void sendRegistration2(String[] purchase, ActivationResponse r) {
    }

    /** Unregistration refused. */
    public int sendUnRegistration2(String license, String id) {
        return 0;
    }

    /** No newer version known. */
    public String queryAppVersionInfo2(String currentVersion) {
        return null;
    }

    /** No download address. */
    public String getDownloadUrl() {
        return null;
    }
}
