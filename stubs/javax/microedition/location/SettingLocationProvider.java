/*
 * STAND-IN for the phone's JSR-179 location provider (the built-in GPS; JSR-179 is not served by
 * MicroEmulator). It reports the positions listed in the file named by the system property
 * "myway.location.file", one position every interval, on its own thread, with the current UTC time.
 * File lines (blank lines and lines starting with '#' are skipped):
 *   lat,lon[,alt[,accuracy]]      decimal degrees, metres (accuracy defaults to 10 m)
 *   $GPRMC,... / $GPGGA,...       NMEA sentences; sentences with the same UTC time make one position,
 *                                 a wrong *hh checksum drops the sentence
 * Speed and course come from RMC, or else from the step between two positions. After the last
 * position the list starts again. Without the property, or with an unreadable or empty file, the
 * provider reports invalid locations (no fix) and TEMPORARILY_UNAVAILABLE.
 */
package javax.microedition.location;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

final class SettingLocationProvider extends LocationProvider {

    static final String FILE_PROPERTY = "myway.location.file";

    private static SettingLocationProvider device;

    /** Bumped by every setLocationListener/reset; a reporting thread of an older generation ends. */
    private int generation;

    static synchronized SettingLocationProvider getDevice() {
        if (device == null) {
            device = new SettingLocationProvider();
        }
        return device;
    }

    public void setLocationListener(final LocationListener listener, int interval, int timeout,
            int maxAge) {
        final int gen;
        synchronized (this) {
            gen = ++generation;
        }
        if (listener == null || interval == 0) {
            return;
        }
        // Any negative interval gives one second, and timeout and maxAge are ignored; JSR-179
        // rejects an interval below -1 and applies both.
        final long periodMs = (interval < 0 ? 1 : interval) * 1000L;
        Thread reporter = new Thread("JSR-179 location provider") {
            public void run() {
                report(listener, periodMs, gen);
            }
        };
        reporter.setDaemon(true);
        reporter.start();
    }

    public void reset() {
        synchronized (this) {
            // This also ends the reporting thread; JSR-179's reset only aborts pending getLocation
            // calls and keeps the listener.
            generation++;
        }
    }

    private synchronized boolean current(int gen) {
        return gen == generation;
    }

    private void report(LocationListener listener, long periodMs, int gen) {
        List<double[]> fixes = readFixes(System.getProperty(FILE_PROPERTY));
        int next = 0;
        double[] previous = null;
        boolean announcedUnavailable = false;
        while (current(gen)) {
            try {
                Thread.sleep(periodMs);
            } catch (InterruptedException e) {
                return;
            }
            if (!current(gen)) {
                return;
            }
            long now = System.currentTimeMillis();
            Location location;
            if (fixes.isEmpty()) {
                if (!announcedUnavailable) {
                    announcedUnavailable = true;
                    listener.providerStateChanged(this, TEMPORARILY_UNAVAILABLE);
                }
                location = new Location(false, now, null, Float.NaN, Float.NaN, null);
            } else {
                double[] f = fixes.get(next);
                next = (next + 1) % fixes.size();
                float speed = (float) f[4];
                float course = (float) f[5];
                if (Double.isNaN(f[4]) && previous != null && previous != f) {
                    double d = distanceMetres(previous[0], previous[1], f[0], f[1]);
                    speed = (float) (d / (periodMs / 1000.0));
                    course = (float) bearing(previous[0], previous[1], f[0], f[1]);
                }
                previous = f;
                QualifiedCoordinates c = new QualifiedCoordinates(f[0], f[1], (float) f[2],
                        (float) f[3], (float) (f[3] * 1.5));
                location = new Location(true, now, c, speed, course, null);
                setLastKnown(location);
            }
            listener.locationUpdated(this, location);
        }
    }

    /** Each entry: lat, lon, alt (NaN if unknown), accuracy m, speed m/s (NaN), course deg (NaN). */
    static List<double[]> readFixes(String fileName) {
        List<double[]> fixes = new ArrayList<double[]>();
        if (fileName == null || fileName.length() == 0) {
            return fixes;
        }
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(fileName), "US-ASCII"))) {
            String line;
            String lastTime = null;
            double[] fix = null;
            while ((line = in.readLine()) != null) {
                line = line.trim();
                if (line.length() == 0 || line.startsWith("#")) {
                    continue;
                }
                if (line.startsWith("$")) {
                    String[] f = nmeaFields(line);
                    if (f == null || f.length < 7) {
                        continue;
                    }
                    String type = f[0].length() >= 5 ? f[0].substring(f[0].length() - 3) : "";
                    if (!type.equals("RMC") && !type.equals("GGA")) {
                        continue;
                    }
                    if (fix == null || !f[1].equals(lastTime)) {
                        fix = new double[] {Double.NaN, Double.NaN, Double.NaN, 10, Double.NaN, Double.NaN};
                        lastTime = f[1];
                        fixes.add(fix);
                    }
                    if (type.equals("RMC")) {
                        if (!"A".equals(f[2]) || f.length < 9) {
                            fixes.remove(fix);
                            fix = null;
                            continue;
                        }
                        fix[0] = nmeaDegrees(f[3], f[4]);
                        fix[1] = nmeaDegrees(f[5], f[6]);
                        if (f[7].length() > 0) fix[4] = Double.parseDouble(f[7]) * 1852.0 / 3600.0;
                        if (f[8].length() > 0) fix[5] = Double.parseDouble(f[8]);
                    } else {
                        if (f.length < 10 || f[6].length() == 0 || "0".equals(f[6])) {
                            fixes.remove(fix);
                            fix = null;
                            continue;
                        }
                        fix[0] = nmeaDegrees(f[2], f[3]);
                        fix[1] = nmeaDegrees(f[4], f[5]);
                        if (f[8].length() > 0) fix[3] = Double.parseDouble(f[8]) * 5.0;
                        if (f[9].length() > 0) fix[2] = Double.parseDouble(f[9]);
                    }
                } else {
                    String[] f = line.split(",");
                    if (f.length < 2) {
                        continue;
                    }
                    double[] p = {Double.parseDouble(f[0].trim()), Double.parseDouble(f[1].trim()),
                            f.length > 2 ? Double.parseDouble(f[2].trim()) : Double.NaN,
                            f.length > 3 ? Double.parseDouble(f[3].trim()) : 10, Double.NaN, Double.NaN};
                    fixes.add(p);
                    fix = null;
                    lastTime = null;
                }
            }
        } catch (IOException | RuntimeException e) {
            System.err.println("JSR-179 stand-in: cannot read " + fileName + ": " + e);
        }
        for (int i = fixes.size() - 1; i >= 0; i--) {
            if (Double.isNaN(fixes.get(i)[0]) || Double.isNaN(fixes.get(i)[1])) {
                fixes.remove(i);
            }
        }
        return fixes;
    }

    /** The fields of a sentence without '$' and checksum, or null when the checksum is wrong. */
    private static String[] nmeaFields(String line) {
        String body = line.substring(1);
        int star = body.indexOf('*');
        if (star >= 0) {
            int sum = 0;
            for (int i = 0; i < star; i++) {
                sum ^= body.charAt(i);
            }
            try {
                if (Integer.parseInt(body.substring(star + 1).trim(), 16) != sum) {
                    return null;
                }
            } catch (NumberFormatException e) {
                return null;
            }
            body = body.substring(0, star);
        }
        return body.split(",", -1);
    }

    /** ddmm.mmmm / dddmm.mmmm with N/S/E/W to signed decimal degrees. */
    private static double nmeaDegrees(String value, String hemisphere) {
        if (value.length() == 0) {
            return Double.NaN;
        }
        double v = Double.parseDouble(value);
        double deg = Math.floor(v / 100.0);
        double result = deg + (v - deg * 100.0) / 60.0;
        return ("S".equals(hemisphere) || "W".equals(hemisphere)) ? -result : result;
    }

    private static double distanceMetres(double lat1, double lon1, double lat2, double lon2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double dp = p2 - p1, dl = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dp / 2) * Math.sin(dp / 2)
                + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 6371000.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static double bearing(double lat1, double lon1, double lat2, double lon2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double dl = Math.toRadians(lon2 - lon1);
        double y = Math.sin(dl) * Math.cos(p2);
        double x = Math.cos(p1) * Math.sin(p2) - Math.sin(p1) * Math.cos(p2) * Math.cos(dl);
        return (Math.toDegrees(Math.atan2(y, x)) + 360.0) % 360.0;
    }
}
