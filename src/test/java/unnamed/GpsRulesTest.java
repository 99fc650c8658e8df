package unnamed;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the GPS and track-log jobs rest on: NMEA checksums and fields (NmeaParser), fix quality and the
 * good-fix rule (GpsState), the track segment windows and point spacing (TrackRecorder/Track2) and the names
 * saved tracks get (TrackLogEngine).
 */
public class GpsRulesTest {

    @BeforeClass
    public static void startBehindGate() throws Exception {
        App.startBehindGate();
    }

    static String nmea(String body) {
        // trim drops the CR LF, handing the parser one bare sentence.
        return GpsJobsTest.nmea(body).trim();
    }

    @Test
    public void rmcChecksumStatusAndFields() {
        GpsState s = new GpsState();
        NmeaParser.parseSentence(nmea("GPRMC,123519,A,4807.038,S,01131.000,W,022.4,084.4,230394,003.1,W"), s);
        assertTrue(s.hasFlag(1));
        // S and W make the values negative; 4807.038 is 48 degrees and 7.038 minutes.
        assertEquals(-(48 + 7.038 / 60), s.position.position.lat, 1e-9);
        assertEquals(-(11 + 31.0 / 60), s.position.position.lon, 1e-9);
        // Speed is converted at 1.85 km/h a knot, so 22.4 knots read as 41.44 km/h.
        assertEquals(22.4 * 1.85, s.position.distance, 1e-9); // knots -> km/h
        // The course 84.4 is kept as the whole degree 84.
        assertEquals(84, s.position.index);
        java.util.Calendar c = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("GMT"));
        c.setTimeInMillis(s.position.timestamp);
        // Year 94 reads as 2094, not 1994.
        assertEquals(2094, c.get(java.util.Calendar.YEAR)); // yy is read as 20yy
        // Calendar months start at 0, so 2 is March.
        assertEquals(2, c.get(java.util.Calendar.MONTH));
        assertEquals(23, c.get(java.util.Calendar.DATE));
        assertEquals(12, c.get(java.util.Calendar.HOUR_OF_DAY));
        assertEquals(35, c.get(java.util.Calendar.MINUTE));
        assertEquals(19, c.get(java.util.Calendar.SECOND));

        // a wrong checksum and a "V" (void) sentence leave the fix as it was
        String bad = nmea("GPRMC,130000,A,6000.000,N,02500.000,E,001.0,010.0,230394,,");
        // Replaces the two checksum digits with a different value: 01 if they were 00, otherwise
        // 00.
        bad = bad.substring(0, bad.length() - 2) + (bad.endsWith("00") ? "01" : "00");
        NmeaParser.parseSentence(bad, s);
        NmeaParser.parseSentence(nmea("GPRMC,130000,V,6000.000,N,02500.000,E,001.0,010.0,230394,,"), s);
        assertEquals(-(48 + 7.038 / 60), s.position.position.lat, 1e-9);
        assertEquals(84, s.position.index);

        // other talkers are not read
        NmeaParser.parseSentence(nmea("GNRMC,130000,A,6000.000,N,02500.000,E,001.0,010.0,230394,,"), s);
        assertEquals(-(48 + 7.038 / 60), s.position.position.lat, 1e-9);

        // no latitude: the position is not valid
        NmeaParser.parseSentence(nmea("GPRMC,130000,A,,,02500.000,E,001.0,010.0,230394,,"), s);
        assertFalse(s.hasFlag(1));
        assertTrue(s.position.hasFlag(1));
        assertFalse(s.position.hasFlag(2));
    }

    @Test
    public void ggaGsaGsvAndFixQuality() {
        GpsState s = new GpsState();
        NmeaParser.parseSentence(nmea("GPRMC,123519,A,6010.000,N,02456.000,E,001.0,084.4,230394,,"), s);
        NmeaParser.parseSentence(nmea("GPGGA,123519,6010.000,N,02456.000,E,1,08,0.9,545.4,M,46.9,M,,"), s);
        assertEquals(545.4, s.position.position.alt, 1e-9);
        NmeaParser.parseSentence(nmea("GPGGA,123520,6010.000,N,02456.000,E,0,00,,123.0,M,46.9,M,,"), s);
        assertEquals(545.4, s.position.position.alt, 1e-9); // quality 0: no fix, altitude kept

        // satellites used (GSA fields 3..14): 1-4 low, 5-7 medium, 8+ good
        NmeaParser.parseSentence(nmea("GPGSA,A,3,04,05,,09,,,,,,,,,2.5,1.3,2.1"), s);
        s.updateFixQuality();
        assertEquals(3, s.satelliteSlots[0]);
        assertEquals(1, s.fixQuality);
        assertEquals(1.3, s.timeData.scaleX, 1e-9); // HDOP
        assertEquals(2.1, s.timeData.scaleY, 1e-9); // VDOP
        NmeaParser.parseSentence(nmea("GPGSA,A,3,04,05,06,09,12,,,,,,,,2.5,1.3,2.1"), s);
        s.updateFixQuality();
        assertEquals(2, s.fixQuality);
        NmeaParser.parseSentence(nmea("GPGSA,A,3,04,05,06,09,12,14,15,16,,,,,2.5,1.3,2.1"), s);
        s.updateFixQuality();
        assertEquals(3, s.fixQuality);
        assertTrue(s.usesSatellite(16));
        assertFalse(s.usesSatellite(17));

        // the satellites in view count only once the GSV series is complete
        NmeaParser.parseSentence(nmea("GPGSV,2,1,05,04,40,083,46,05,17,308,41,06,07,344,39,09,22,228,45"), s);
        assertFalse(s.hasFlag(2));
        NmeaParser.parseSentence(nmea("GPGSV,2,2,05,12,50,100,44"), s);
        assertTrue(s.hasFlag(2));
        // Five in view, as GSV's third field says, spread over both messages.
        assertEquals(5, s.timeData.points.size());

        // a good fix (heading shown) needs speed_kmh x (used - 2) >= 9: 1.85 km/h x 6 = 11.1
        assertTrue(s.isGoodFix());
        // isGoodFix follows the new GSA with no updateFixQuality call.
        NmeaParser.parseSentence(nmea("GPGSA,A,3,04,05,06,09,12,,,,,,,,2.5,1.3,2.1"), s); // 1.85 x 3 = 5.55
        assertFalse(s.isGoodFix());

        // no position, no quality
        GpsState none = new GpsState();
        // Eight used satellites but no RMC position: quality stays 0.
        NmeaParser.parseSentence(nmea("GPGSA,A,3,04,05,06,09,12,14,15,16,,,,,2.5,1.3,2.1"), none);
        none.updateFixQuality();
        assertEquals(0, none.fixQuality);
    }

    /** At start the stored own position is the last known fix, with its own time; a first start makes none up. */
    @Test
    public void ownPositionAtStart() throws Exception {
        GpsEngineImpl gps = EngineManager.getGpsEngine();
        // what an automatic position reply would send now: the no-position form
        assertEquals("!LOC_01/01_norm_---%_gps_1_---.--.--,-_----.--.--,-_--.--.----_--:--:--_---km/h_---deg",
            LocationTagBuilder.buildTag(gps.getCurrentGpsData().position));
        final Target own = TargetManager.getOwnPosTarget();
        // GeoPoint takes longitude first: 24.5 is the longitude, 60.25 the latitude.
        own.setPosition(new GeoPoint(24.5, 60.25, 0));
        own.setTimestamp(1700000000000L);
        own.markDirty();
        EngineManager.getTargetEngine().requestOwnPosSave();
        App.waitFor(new App.Condition() {
            public boolean met() {
                // The save clears the dirty mark; initialize must not run before it, or it would
                // read the older stored position.
                return !own.isDirty();
            }
        }, 10000, "the own position saved");
        EngineManager.getTargetEngine().initialize(); // as the next start
        TrackPoint2 fix = gps.getCurrentGpsData().position;
        assertEquals(60.25, fix.position.lat, 1e-9);
        assertEquals(24.5, fix.position.lon, 1e-9);
        // The stored time comes back unchanged, not the time of the start.
        assertEquals(1700000000000L, fix.timestamp);
    }

    @Test
    public void trackSegmentWindowsAndPointSpacing() {
        TrackRecorder track = new TrackRecorder("rules");
        // An in-memory stream, so inserted points go to no file.
        track.output = new java.io.PrintStream(new java.io.ByteArrayOutputStream());
        long start = track.startSegment();
        // Points before the segment start are refused; 0.0003 degree of latitude (about 33 m) is
        // too close to the last point, 0.001 (about 111 m) is far enough, and a point at the same
        // time as the last is refused.
        assertFalse(track.insertPoint(new TimedPoint(24.0, 60.0, 0, start - 1000))); // before the segment
        assertTrue(track.insertPoint(new TimedPoint(24.0, 60.0, 0, start + 1000)));
        assertFalse(track.insertPoint(new TimedPoint(24.0, 60.0003, 0, start + 2000))); // 33 m: too close
        assertTrue(track.insertPoint(new TimedPoint(24.0, 60.001, 0, start + 3000)));   // 111 m
        assertFalse(track.insertPoint(new TimedPoint(24.0, 60.002, 0, start + 3000)));  // same time
        long stop = track.stopSegment();
        // After stopSegment no segment is open, so points are refused until the next start.
        assertFalse(track.insertPoint(new TimedPoint(24.0, 60.005, 0, stop + 1000)));   // paused: no segment
        assertEquals(2, track.countPoints());
        long resumed = track.startSegment();
        assertTrue(track.insertPoint(new TimedPoint(24.0, 60.005, 0, resumed + 1000)));
        assertEquals(2, track.getSegmentCount());
        // getSegmentFromEnd(0) is the latest segment, holding only the point after the resume.
        assertEquals(1, track.getSegmentFromEnd(0).getPointCount());
        assertEquals(3, track.countPoints());
    }

    @Test
    public void savedTrackNamesAreCleanedAndNumbered() throws Exception {
        final TrackLogEngine log = EngineManager.getTrackLogEngine();
        File dir = new File(Emulator.fileRoot, "E:/myway/tracks");
        for (int i = 0; i < 2; i++) {
            // ':' and '/' become '_' in the file name, giving "Run_ 5_10"; the second save of the
            // same name gets "_2" instead of overwriting.
            final TrackRecorder track = new TrackRecorder("Run: 5/10");
            track.output = new java.io.PrintStream(new java.io.ByteArrayOutputStream());
            long t = track.startSegment();
            track.insertPoint(new TimedPoint(24.0, 60.0, 0, t + 1000));
            track.insertPoint(new TimedPoint(24.0, 60.01, 0, t + 2000));
            track.stopSegment();
            track.output = null;
            log.postTrackStart(track); // the name was given: save
            App.waitFor(new App.Condition() {
                public boolean met() {
                    // The path stops being the given name once the save has run.
                    return !"Run: 5/10".equals(track.getPath());
                }
            }, 20000, "the track saved");
        }
        final File first = new File(dir, "Run_ 5_10.gpx");
        final File second = new File(dir, "Run_ 5_10_2.gpx");
        // the list of saved tracks is read again after each file is written: the last step of the save
        App.waitFor(new App.Condition() {
            public boolean met() {
                // The count of 2 holds only if the folder held no other saved track.
                return first.exists() && second.exists() && log.getTracks().size() == 2;
            }
        }, 20000, "both files in the track list");
        String[] names = {((String[]) log.getTracks().elementAt(0))[0], ((String[]) log.getTracks().elementAt(1))[0]};
        java.util.Arrays.sort(names);
        assertEquals("Run_ 5_10", names[0]);
        assertEquals("Run_ 5_10_2", names[1]);
    }
}
