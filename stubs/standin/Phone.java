/*
 * Start class of the emulated phone (used by run.sh): starts the stand-ins for the outside world in
 * this JVM, then MicroEmulator (org.microemu.app.Main) with the given arguments.
 *   - the map server stand-in (MapServer) on 127.0.0.1:<http.proxyPort> when http.proxyHost is
 *     127.0.0.1, so the MIDlet's HTTP requests to the fixed map server address reach it;
 *   - the Bluetooth GPS stand-in (BtGpsDevice) in bluecove-emu's in-process emulated Bluetooth.
 * The SMS network (org.microemu.cldc.sms.Connection), the JSR-179 provider and DeviceControl are
 * class path stand-ins and need no start.
 */
package standin;

public final class Phone {

    private Phone() {
    }

    public static void main(String[] args) throws Exception {
        if ("127.0.0.1".equals(System.getProperty("http.proxyHost")) && System.getProperty("http.proxyPort") != null) {
            int port = new MapServer().start(Integer.parseInt(System.getProperty("http.proxyPort")));
            System.out.println("map server stand-in: 127.0.0.1:" + port);
        }
        if (!"off".equals(System.getProperty("myway.gps"))) {
            System.out.println("Bluetooth GPS stand-in: " + BtGpsDevice.start() + " \""
                    + System.getProperty("myway.gps.name", "MyWay GPS stand-in") + "\"");
        }
        org.microemu.app.Main.main(args);
    }
}
