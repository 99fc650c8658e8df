package unnamed;

import static org.junit.Assert.*;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;

/** The position message format: LocationTagBuilder writes it, GpsSentenceParser and Base64Geo read it. */
public class SmsRulesTest {

    private static long utc(int y, int mo, int d, int h, int mi, int s) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        c.clear();
        // Calendar months count from 0. clear() also zeroes the milliseconds, so the value
        // compares exactly with a parsed time in whole seconds.
        c.set(y, mo - 1, d, h, mi, s);
        return c.getTime().getTime();
    }

    private static final String REPORT =
        "!LOC_01/01_norm_85%_gps_1_N45.19.48,0_W124.30.00,0_13.11.2003_17:32:02_003km/h_090deg";

    @Test
    public void encoderWritesEveryFieldAndTheDecoderReadsThemBack() {
        TrackPoint2 tp = new TrackPoint2();
        // GeoPoint takes longitude first, so this is 45.25 S, 124.5 W.
        tp.position = new GeoPoint(-124.5d, -45.25d, 0.0d);
        tp.timestamp = utc(2003, 11, 13, 17, 32, 2);
        tp.distance = 7.9d;
        tp.index = 5;
        tp.setFlag(1 | 2 | 8 | 16 | 32, true);
        String tag = LocationTagBuilder.buildTag(tp);
        // -45.25 is written S45.15.00, since 0.25 × 60 = 15 minutes. Distance 7.9 becomes 007km/h
        // with the fraction dropped, index 5 becomes 005deg, and a missing battery value gives
        // ---%.
        assertEquals("!LOC_01/01_norm_---%_gps_1_S45.15.00,0_W124.30.00,0_13.11.2003_17:32:02_007km/h_005deg", tag);

        Message2 m = GpsSentenceParser.parseSentence("+15555550123", tag, "16381");
        assertEquals(100, m.kind);
        assertTrue(m.valid);
        assertEquals(-45.25d, m.fix.lat, 1e-9);
        assertEquals(-124.5d, m.fix.lon, 1e-9);
        assertEquals(tp.timestamp, m.fix.timestamp);
        assertEquals(-1, m.battery);           // "---%"
        // 7.9 reads back as 7.0, because the written text kept only whole units.
        assertEquals(7.0d, m.speed, 1e-9);
        assertEquals(5, m.heading);

        // A null port is accepted, and the trailing CSQ and SAT fields fill signalQuality and
        // satellites.
        m = GpsSentenceParser.parseSentence("+15555550123", REPORT + "_CSQ:17_SAT:7", null);
        assertEquals(45.33d, m.fix.lat, 1e-9);
        assertEquals(-124.5d, m.fix.lon, 1e-9);
        assertEquals(85, m.battery);
        assertEquals(3.0d, m.speed, 1e-9);
        assertEquals(90, m.heading);
        assertEquals(17, m.signalQuality);
        assertEquals(7, m.satellites);

        // speed and heading are optional: out of range or garbled they read -1 and the fix stands
        m = GpsSentenceParser.parseSentence("x", REPORT.replace("003km/h_090deg", "950km/h_400deg"), null);
        assertTrue(m.valid);
        assertEquals(-1.0d, m.speed, 1e-9);
        assertEquals(-1, m.heading);
    }

    @Test
    public void unknownPositionIsWrittenAsDashesAndReadAsNoFix() {
        TrackPoint2 tp = new TrackPoint2();
        String tag = LocationTagBuilder.buildTag(tp);
        assertEquals("!LOC_01/01_norm_---%_gps_1_---.--.--,-_----.--.--,-_--.--.----_--:--:--_---km/h_---deg", tag);
        Message2 m = GpsSentenceParser.parseSentence("+15555550123", tag, null);
        assertEquals(100, m.kind);
        // Dashes keep the report kind (100) but give no position.
        assertFalse(m.valid);
        assertNull(m.fix);

        assertEquals("?LOC", LocationTagBuilder.unknownTag());
        // Surrounding spaces are trimmed, so the body reads "?LOC" and the kind is 200.
        m = GpsSentenceParser.parseSentence("+15555550123", " ?LOC ", null);
        assertEquals(200, m.kind);
        assertEquals("?LOC", m.getBody());
        assertEquals(-1, GpsSentenceParser.parseSentence("+1", "hello there", null).kind);
    }

    @Test
    public void malformedReportsAreRefused() {
        String[] bad = {
            "!LOC",                                                    // no fields
            "!LOC_01/01_norm_85%_gps_1_N45.19.48,0_W124.30.00,0",      // fewer than 12 fields
            REPORT.replace("N45.19.48,0", "X45.19.48,0"),             // hemisphere letter
            REPORT.replace("N45.19.48,0", "N95.19.48,0"),             // latitude out of range
            REPORT.replace("N45.19.48,0", "N45.19.48"),               // latitude length
            REPORT.replace("W124.30.00,0", "W12a.30.00,0"),           // longitude digits
            REPORT.replace("W124.30.00,0", "W124.30.61,0"),           // seconds out of range
            REPORT.replace("13.11.2003", "1x.11.2003"),               // date
            REPORT.replace("17:32:02", "17:32"),                      // time
        };
        for (int i = 0; i < bad.length; i++) {
            Message2 m = GpsSentenceParser.parseSentence("+15555550123", bad[i], null);
            // Each one still counts as a report (kind 100), only without a valid position.
            assertEquals(bad[i], 100, m.kind);
            assertFalse(bad[i], m.valid);
            assertNull(bad[i], m.fix);
        }
    }

    @Test
    public void driftTrackRunsBackFromTheFix() {
        // "*E", 2 tiles ('C'); tile = course (2) + speed m (3) + seconds back (3), base 64
        // tile 1: course 0.0, 100 m ("ABk"), 60 s ("AA8"); tile 2: speed 1 ("AAB"), 30 s ("AAe")
        Message2 m = GpsSentenceParser.parseSentence("+15555550123", REPORT + "_*ECAAABkAA8AAAABAAe", null);
        assertTrue(m.valid);
        assertEquals(2, m.extraRecords.size());
        TimedPoint p1 = (TimedPoint) m.extraRecords.elementAt(0);
        TimedPoint p2 = (TimedPoint) m.extraRecords.elementAt(1);
        // Each tile's seconds count back from the point before it: p1 is 60 s before the report,
        // and p2 is 30 s before p1.
        assertEquals(m.fix.timestamp - 60000L, p1.timestamp);
        // 100 m north adds 100 / 40075820.93 × 360 ≈ 0.000898 degrees of latitude.
        assertEquals(m.fix.lat + 100.0d / 40075820.933297805d * 360.0d, p1.lat, 1e-9);   // due north
        assertEquals(m.fix.lon, p1.lon, 1e-9);
        assertEquals(p1.timestamp - 30000L, p2.timestamp);
        assertEquals(p1.lat, p2.lat, 0.0d);                                             // standing still
        assertEquals(p1.lon, p2.lon, 0.0d);

        // a count that promises more tiles than the record holds is no track
        m = GpsSentenceParser.parseSentence("+15555550123", REPORT + "_*EDAAABkAA8AAAABAAe", null);
        assertTrue(m.valid);
        // The report itself stays valid.
        assertNull(m.extraRecords);

        // "*JE"/"*JA" carry satellites and signal quality as one base-64 digit, together in one record
        m = GpsSentenceParser.parseSentence("+15555550123", REPORT + "_*JEH*JAM", null);
        assertEquals(7, m.satellites);
        assertEquals(12, m.signalQuality);
        // a "*JE" record that holds no sub record leaves the report standing
        m = GpsSentenceParser.parseSentence("+15555550123", REPORT + "_X*JE5", null);
        assertTrue(m.valid);
        assertEquals(-1, m.satellites);
    }
}
