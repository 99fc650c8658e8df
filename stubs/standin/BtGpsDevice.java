/*
 * STAND-IN for a Bluetooth GPS receiver. With bluecove-emu (BlueCove's in-process emulated
 * Bluetooth: EmulatorTestsHelper's in-process server and a second emulated device on its own
 * thread-local stack) it is a discoverable (GIAC) device with a friendly name, offering an RFCOMM
 * (btspp) service with UUID 0x1101 (Serial Port) that streams NMEA once a second to whoever
 * connects: $GPRMC, $GPGGA, $GPGSA and a full $GPGSV series, correct *hh checksums, CR/LF, current
 * UTC. The phone's own emulated device (made here too, the default stack of every thread that has none
 * of its own) then finds it by inquiry and service search,
 * and MicroEmulator's Connector reaches BlueCove for "btspp://" through BlueCove's own
 * com.sun.cdc.io.j2me.btspp.Protocol (no extra bridge is needed).
 * Settings (system properties):
 *   myway.gps.name   friendly name (default "MyWay GPS stand-in")
 *   myway.gps.track  "lat,lon,speedKmh,courseDeg[,altitudeM]": the start point and a steady movement
 *                    (default "60.1699,24.9384,5,45,20")
 */
package standin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;
import com.intel.bluetooth.MicroeditionConnector;
import com.intel.bluetooth.RemoteDeviceHelper;
import com.intel.bluetooth.emu.EmulatorConfiguration;

public final class BtGpsDevice {

    /** bluecove-emu device id of the GPS; its address is the emulator's first address plus this. */
    private static final int DEVICE_ID = 77;
    /**
     * Every block reports the same nine satellites with the same elevation, azimuth and signal
     * values, where a real receiver's list changes as the satellites move.
     */
    private static final int[][] SATELLITES = { // prn, elevation, azimuth, snr
        {2, 62, 101, 45}, {5, 48, 212, 42}, {9, 35, 305, 40}, {12, 71, 30, 47},
        {15, 22, 160, 36}, {17, 15, 250, 33}, {21, 40, 80, 41}, {26, 9, 340, 0}, {29, 55, 120, 44}};

    private static boolean started;
    private static String address;

    private BtGpsDevice() {
    }

    /** Starts the emulated Bluetooth world (if not yet) and the GPS device; returns its address. */
    public static synchronized String start() throws IOException {
        if (started) {
            return address;
        }
        final String name = System.getProperty("myway.gps.name", "MyWay GPS stand-in");
        final Track track = Track.parse(System.getProperty("myway.gps.track", "60.1699,24.9384,5,45,20"));
        address = RemoteDeviceHelper.getBluetoothAddress(new EmulatorConfiguration().getFirstDeviceAddress() + DEVICE_ID);
        if (System.getProperty("bluecove.emulator.properties") == null) {
            File props = File.createTempFile("bluecove-emulator", ".properties");
            props.deleteOnExit();
            try (OutputStream out = new FileOutputStream(props)) {
                out.write((address + ".deviceName=" + name + "\n").getBytes("ISO-8859-1"));
            }
            System.setProperty("bluecove.emulator.properties", props.getAbsolutePath());
        }
        System.setProperty("bluecove.stack", "emulator");
        EmulatorTestsHelper.startInProcessServer();
        // The phone's own emulated device: the default stack of every thread that has none of its own.
        EmulatorTestsHelper.useThreadLocalEmulator();
        LocalDevice.getLocalDevice();
        BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getThreadBluetoothStackID());
        final Object ready = new Object();
        final IOException[] failure = new IOException[1];
        final boolean[] up = new boolean[1];
        Thread device = new Thread("Bluetooth GPS stand-in") {
            public void run() {
                StreamConnectionNotifier notifier;
                try {
                    EmulatorTestsHelper.useThreadLocalEmulator(Integer.toString(DEVICE_ID), null);
                    LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.GIAC);
                    notifier = (StreamConnectionNotifier) MicroeditionConnector.open(
                            "btspp://localhost:1101;name=NMEA;authenticate=false;encrypt=false");
                } catch (IOException e) {
                    failure[0] = e;
                    notifier = null;
                }
                synchronized (ready) {
                    up[0] = true;
                    ready.notifyAll();
                }
                while (notifier != null) {
                    try {
                        StreamConnection c = notifier.acceptAndOpen();
                        stream(c, track);
                    } catch (IOException e) {
                        // the client went away: wait for the next one
                    } catch (RuntimeException e) {
                        return; // the emulated Bluetooth was shut down
                    }
                }
            }
        };
        device.setDaemon(true);
        device.start();
        synchronized (ready) {
            while (!up[0]) {
                try {
                    ready.wait();
                } catch (InterruptedException e) {
                    throw new IOException("interrupted");
                }
            }
        }
        if (failure[0] != null) {
            throw failure[0];
        }
        started = true;
        return address;
    }

    /** Writes one block of sentences a second until the connection fails. */
    private static void stream(StreamConnection c, Track track) throws IOException {
        OutputStream out = c.openOutputStream();
        try {
            while (true) {
                out.write(block(track, System.currentTimeMillis()).getBytes("US-ASCII"));
                out.flush();
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    return;
                }
            }
        } finally {
            try {
                out.close();
                c.close();
            } catch (IOException e) {
                // already gone
            }
        }
    }

    /** RMC, GGA, GSA and GSV sentences for the track position at the time now (UTC ms). */
    public static String block(Track track, long now) {
        double[] p = track.at(now);
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.US);
        utc.setTimeInMillis(now);
        String time = String.format(Locale.US, "%02d%02d%02d.%02d", utc.get(Calendar.HOUR_OF_DAY),
                utc.get(Calendar.MINUTE), utc.get(Calendar.SECOND), utc.get(Calendar.MILLISECOND) / 10);
        String date = String.format(Locale.US, "%02d%02d%02d", utc.get(Calendar.DAY_OF_MONTH),
                utc.get(Calendar.MONTH) + 1, utc.get(Calendar.YEAR) % 100);
        String lat = angle(p[0], 2) + "," + (p[0] < 0 ? "S" : "N");
        String lon = angle(p[1], 3) + "," + (p[1] < 0 ? "W" : "E");
        double knots = track.speedKmh / 1.852;
        StringBuilder b = new StringBuilder();
        // The fix is reported valid ("A") in every block from the first one, where a receiver
        // without a fix yet sends "V".
        b.append(sentence(String.format(Locale.US, "GPRMC,%s,A,%s,%s,%.1f,%.1f,%s,,,A", time, lat, lon, knots,
                track.course, date)));
        int used = 0;
        StringBuilder prns = new StringBuilder();
        for (int[] s : SATELLITES) {
            if (s[3] > 0) {
                used++;
                prns.append(String.format(Locale.US, "%02d,", s[0]));
            }
        }
        for (int i = used; i < 12; i++) {
            prns.append(',');
        }
        b.append(sentence(String.format(Locale.US, "GPGGA,%s,%s,%s,1,%02d,1.0,%.1f,M,18.0,M,,", time, lat, lon, used,
                track.altitude)));
        b.append(sentence("GPGSA,A,3," + prns + "1.8,1.0,1.5"));
        int total = (SATELLITES.length + 3) / 4;
        for (int n = 0; n < total; n++) {
            StringBuilder gsv = new StringBuilder(String.format(Locale.US, "GPGSV,%d,%d,%02d", total, n + 1,
                    SATELLITES.length));
            for (int i = n * 4; i < Math.min(SATELLITES.length, n * 4 + 4); i++) {
                int[] s = SATELLITES[i];
                gsv.append(String.format(Locale.US, ",%02d,%02d,%03d,", s[0], s[1], s[2]));
                if (s[3] > 0) {
                    gsv.append(String.format(Locale.US, "%02d", s[3]));
                }
            }
            b.append(sentence(gsv.toString()));
        }
        return b.toString();
    }

    /** "$" + body + "*hh" + CR/LF, hh the XOR of the body's characters. */
    public static String sentence(String body) {
        int sum = 0;
        for (int i = 0; i < body.length(); i++) {
            sum ^= body.charAt(i);
        }
        return "$" + body + "*" + String.format("%02X", sum) + "\r\n";
    }

    /** |degrees| as d..dmm.mmmm with the given number of degree digits. */
    private static String angle(double degrees, int degreeDigits) {
        long tenThousandthMinutes = Math.round(Math.abs(degrees) * 60.0 * 10000.0);
        long deg = tenThousandthMinutes / 600000;
        long rest = tenThousandthMinutes % 600000;
        return String.format(Locale.US, "%0" + degreeDigits + "d%02d.%04d", deg, rest / 10000, rest % 10000);
    }

    /** A start point moving steadily along a course (great-circle destination). */
    public static final class Track {
        final double lat;
        final double lon;
        final double speedKmh;
        final double course;
        final double altitude;
        final long start = System.currentTimeMillis();

        Track(double lat, double lon, double speedKmh, double course, double altitude) {
            this.lat = lat;
            this.lon = lon;
            this.speedKmh = speedKmh;
            this.course = course;
            this.altitude = altitude;
        }

        public static Track parse(String setting) {
            String[] f = setting.split(",");
            return new Track(Double.parseDouble(f[0].trim()), Double.parseDouble(f[1].trim()),
                    Double.parseDouble(f[2].trim()), Double.parseDouble(f[3].trim()),
                    f.length > 4 ? Double.parseDouble(f[4].trim()) : 0);
        }

        /** {lat, lon} at time t (UTC ms). */
        public double[] at(long t) {
            double d = speedKmh / 3.6 * Math.max(0, t - start) / 1000.0 / 6371000.0;
            double p1 = Math.toRadians(lat);
            double l1 = Math.toRadians(lon);
            double c = Math.toRadians(course);
            double p2 = Math.asin(Math.sin(p1) * Math.cos(d) + Math.cos(p1) * Math.sin(d) * Math.cos(c));
            double l2 = l1 + Math.atan2(Math.sin(c) * Math.sin(d) * Math.cos(p1), Math.cos(d) - Math.sin(p1) * Math.sin(p2));
            double lonDeg = (Math.toDegrees(l2) + 540.0) % 360.0 - 180.0;
            return new double[] {Math.toDegrees(p2), lonDeg};
        }
    }
}
