package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The GPX rules the target, route, line and track files rest on: GpxWriter's documents saved and read
 * back through AppDataStore (kXML) and GpxParser, the waypoint extensions, routes and tracks, the live
 * track printer, and bad files.
 */
public class DataGpxRulesTest {

    static AppDataStore store;

    @BeforeClass
    public static void start() throws Exception {
        App.start();
        // The same store the program uses; every file below goes through it.
        store = EngineManager.getAppFolderEngine();
        assertNotNull(store);
        // the program makes its folders (routes/, targets/, ... screenshots/ last) once the device id is known
        App.waitFor(new App.Condition() {
            public boolean met() {
                return file("screenshots").isDirectory();
            }
        }, 10000, "the application folders");
    }

    static File file(String rel) {
        return new File(Emulator.fileRoot, "E:/myway/" + rel);
    }

    static void write(String rel, String text) throws Exception {
        file(rel).getParentFile().mkdirs();
        // Written as ISO-8859-1, the encoding HEAD declares.
        Files.write(file(rel).toPath(), text.getBytes("ISO-8859-1"));
    }

    /**
     * HEAD leaves <gpx> open, so each document closes it. It also binds the tracker prefix used by
     * the extension elements.
     */
    static final String HEAD = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n"
        + "<gpx version=\"1.1\" creator=\"t\" xmlns=\"http://www.topografix.com/GPX/1/1\" xmlns:tracker=\"x\">\n";

    /** 2026-03-04T05:06:07Z */
    static final long T = 1772600767000L;

    @Test
    public void waypointWithExtensionsRoundTrips() throws Exception {
        // The type comes from the constructor and is written as TargetType 2.
        Target t = new Target(2);
        // A non-ASCII letter has to survive the ISO-8859-1 file.
        t.setName("Anna Ö");
        t.setPhoneNumber("+358401234567");
        t.setIcon("target_icon_905");
        t.setLocationAuth(true);
        // GeoPoint takes lon, lat, alt in that order: 60.1699 is the latitude, as the checks below
        // show.
        t.setPosition(new GeoPoint(24.9384, 60.1699, 12.5));
        t.setTimestamp(T);
        store.saveXmlDocument("rules/anna.gpx", GpxWriter.buildWaypointGpx(t), false);
        String text = new String(Files.readAllBytes(file("rules/anna.gpx").toPath()), "ISO-8859-1");
        assertTrue(text, text.indexOf("<time>2026-03-04T05:06:07Z</time>") >= 0);
        assertTrue(text, text.indexOf("<tracker:TargetType>2</tracker:TargetType>") >= 0);

        // Read into a type-4 target, so getting type 2 back proves the type comes from the file.
        Target back = new Target(4);
        assertTrue(GpxParser.parseWaypoint(store.loadXmlDocument("rules/anna.gpx", false), back));
        assertEquals("Anna Ö", back.getName());
        assertEquals(2, back.getType());
        assertEquals("+358401234567", back.getPhoneNumber());
        assertEquals("target_icon_905", back.getIconName());
        assertTrue(back.getLocationAuth());
        assertEquals(60.1699, back.getPosition().lat, 1e-9);
        assertEquals(24.9384, back.getPosition().lon, 1e-9);
        assertEquals(12.5, back.getPosition().alt, 1e-9);
        // T has no milliseconds (…767000), so a time written to the second loses nothing and
        // compares exactly.
        assertEquals(T, back.getTimestamp());

        // without a phone number or icon: neither is written, type and permit are
        Target w = new Target(4);
        w.setName("Bare");
        w.setPosition(new GeoPoint(1.5, 2.5, 0.0));
        store.saveXmlDocument("rules/bare.gpx", GpxWriter.buildWaypointGpx(w), false);
        text = new String(Files.readAllBytes(file("rules/bare.gpx").toPath()), "ISO-8859-1");
        assertEquals(-1, text.indexOf("TargetPhoneNumber"));
        assertEquals(-1, text.indexOf("TargetIcon"));
        // Read into a type-2 target, so type 4 and the false permit must come from the file.
        Target bare = new Target(2);
        assertTrue(GpxParser.parseWaypoint(store.loadXmlDocument("rules/bare.gpx", false), bare));
        assertEquals(4, bare.getType());
        assertNull(bare.getPhoneNumber());
        assertFalse(bare.getLocationAuth());
    }

    @Test
    public void waypointFromOtherProgramsAndBadWaypoints() throws Exception {
        // plain GPX: desc is the phone number, sym the icon, type the target type
        write("rules/plain.gpx", HEAD + "<wpt lat=\"1.25\" lon=\"2.5\"><ele>3</ele><name>Plain</name>"
            + "<desc>555</desc><sym>target_icon_901</sym><type>2</type></wpt></gpx>");
        Target p = new Target(4);
        assertTrue(GpxParser.parseWaypoint(store.loadXmlDocument("rules/plain.gpx", false), p));
        assertEquals("Plain", p.getName());
        assertEquals("555", p.getPhoneNumber());
        assertEquals("target_icon_901", p.getIconName());
        assertEquals(2, p.getType());
        // The value of ele becomes the altitude.
        assertEquals(3.0, p.getPosition().alt, 0.0);
        // the extension's phone number wins over desc
        write("rules/both.gpx", HEAD + "<wpt lat=\"1\" lon=\"2\"><extensions><tracker:WaypointExtension>"
            + "<tracker:TargetPhoneNumber>777</tracker:TargetPhoneNumber></tracker:WaypointExtension></extensions>"
            + "<desc>555</desc></wpt></gpx>");
        Target b = new Target(4);
        assertTrue(GpxParser.parseWaypoint(store.loadXmlDocument("rules/both.gpx", false), b));
        assertEquals("777", b.getPhoneNumber());

        // a bad coordinate, a bad number in the extension, extensions of another program: not loaded
        write("rules/badlat.gpx", HEAD + "<wpt lat=\"north\" lon=\"2\"><name>X</name></wpt></gpx>");
        assertFalse(GpxParser.parseWaypoint(store.loadXmlDocument("rules/badlat.gpx", false), new Target(4)));
        write("rules/badtype.gpx", HEAD + "<wpt lat=\"1\" lon=\"2\"><extensions><tracker:WaypointExtension>"
            + "<tracker:TargetType>two</tracker:TargetType></tracker:WaypointExtension></extensions></wpt></gpx>");
        assertFalse(GpxParser.parseWaypoint(store.loadXmlDocument("rules/badtype.gpx", false), new Target(4)));
        write("rules/otherext.gpx", HEAD + "<wpt lat=\"1\" lon=\"2\"><extensions><o:x xmlns:o=\"o\">1</o:x>"
            + "</extensions></wpt></gpx>");
        assertFalse(GpxParser.parseWaypoint(store.loadXmlDocument("rules/otherext.gpx", false), new Target(4)));
    }

    @Test
    public void routeRoundTripsAndRouteRules() throws Exception {
        Route r = new Route("Walk");
        r.addPoint(new TimedPoint(25.0, 60.0, 10.0, T));
        r.addPoint(new TimedPoint(25.0, 60.01, 20.0, T + 60000L));
        r.addPoint(new TimedPoint(25.01, 60.02, 30.0, T + 120000L));
        r.getPoint(2).alt = 30.0;
        store.saveXmlDocument("routes/walk.gpx", GpxWriter.buildRouteGpx(r), false);
        XmlDocumentParser doc = store.loadXmlDocument("routes/walk.gpx", false);
        assertEquals("Walk", GpxParser.getRouteName(doc));
        GpxData gpx = GpxParser.parseGpx(doc);
        // Flag 1 marks a route, 2 a track and 4 waypoints, as the checks across these tests show.
        assertTrue(gpx.hasFlag(1));
        assertFalse(gpx.hasFlag(2));
        assertEquals("Walk", gpx.route.getName());
        assertEquals(3, gpx.route.size());
        for (int i = 0; i < 3; i++) {
            assertEquals(r.getPoint(i).lat, gpx.route.getPoint(i).lat, 1e-9);
            assertEquals(r.getPoint(i).lon, gpx.route.getPoint(i).lon, 1e-9);
            assertEquals(r.getPoint(i).alt, gpx.route.getPoint(i).alt, 1e-9);
            // Times are kept exactly; each point is a whole minute after T.
            assertEquals(r.getPoint(i).timestamp, gpx.route.getPoint(i).timestamp);
        }

        // points before the name: "Route"; a point without lat is skipped; a later wpt is not read
        write("rules/noname.gpx", HEAD + "<rte><rtept lat=\"1\" lon=\"2\"/><rtept lon=\"3\"/>"
            + "<name>Late</name><rtept lat=\"4\" lon=\"5\"/></rte><wpt lat=\"1\" lon=\"1\"/></gpx>");
        gpx = GpxParser.parseGpx(store.loadXmlDocument("rules/noname.gpx", false));
        assertEquals("Route", gpx.route.getName());
        assertEquals(2, gpx.route.size());
        assertEquals(4.0, gpx.route.getPoint(1).lat, 0.0);
        assertFalse(gpx.hasFlag(4));
        // waypoints before it are all read
        write("rules/wpts.gpx", HEAD + "<wpt lat=\"1\" lon=\"1\"><name>a</name></wpt>"
            + "<wpt lat=\"2\" lon=\"2\"><name>b</name></wpt></gpx>");
        gpx = GpxParser.parseGpx(store.loadXmlDocument("rules/wpts.gpx", false));
        assertTrue(gpx.hasFlag(4));
        assertEquals(2, gpx.waypoints.size());
        // getLabel returns the waypoint's name.
        assertEquals("b", ((Target) gpx.waypoints.elementAt(1)).getLabel());
    }

    @Test
    public void trackSegmentsAndTheLiveTrackPrinter() throws Exception {
        // the live track file as TrackLogEngine prints it
        file("rules").mkdirs();
        // Autoflush, so the file stays readable even if the writer were cut off.
        PrintStream out = new PrintStream(new FileOutputStream(file("rules/live.gpx")), true, "ISO-8859-1");
        // printTag opens (true) or closes (false) the element with that index. These calls build
        // one track with two segments around the points.
        GpxWriter.printTag(out, 0, true);
        GpxWriter.printTag(out, 4, true);
        GpxWriter.printTag(out, 5, true);
        GpxWriter.printPoint(out, 6, new TimedPoint(25.0, 60.0, 5.0, T));
        GpxWriter.printPoint(out, 6, new TimedPoint(25.0, 60.001, 6.0, T + 1000L));
        GpxWriter.printTag(out, 5, false);
        GpxWriter.printTag(out, 5, true);
        TimedPoint last = new TimedPoint(25.0, 60.002, 0.0, T + 2000L);
        // The altitude is set on the field after construction; it must be written and read back as
        // 7.0.
        last.alt = 7.0;
        GpxWriter.printPoint(out, 6, last);
        GpxWriter.printTag(out, 5, false);
        GpxWriter.printTag(out, 4, false);
        GpxWriter.printTag(out, 0, false);
        out.close();
        GpxData gpx = GpxParser.parseGpx(store.loadXmlDocument("rules/live.gpx", false));
        assertTrue(gpx.hasFlag(2));
        assertFalse(gpx.hasFlag(1));
        // A track without a name is called "Track".
        assertEquals("Track", gpx.track.getName());
        assertEquals(2, gpx.track.getSegmentCount());
        assertEquals(3, gpx.track.countPoints());
        // Joins the segments into one route: 2 + 1 = 3 points, in order.
        Route asRoute = gpx.track.buildTrack();
        assertEquals(3, asRoute.size());
        assertEquals(T + 2000L, asRoute.getPoint(2).timestamp);
        assertEquals(7.0, asRoute.getPoint(2).alt, 0.0);

        // a track file cut off inside trkseg (the phone died while recording) is recognised
        write("rules/cut.gpx", HEAD + "<trk><trkseg><trkpt lat=\"1\" lon=\"2\"/>");
        Vector v = store.parseXmlDocument("rules/cut.gpx", true);
        // Element 0 is the text "true" for a file cut off inside a segment, and "false" for the
        // mismatched file in the next test.
        assertEquals("true", v.elementAt(0));
    }

    @Test
    public void badFiles() throws Exception {
        // not XML, not GPX, no file: an empty result, nothing loaded
        write("rules/junk.gpx", "this is <not xml");
        // Both a file that is not XML and a missing file give null.
        assertNull(store.loadXmlDocument("rules/junk.gpx", false));
        assertNull(store.loadXmlDocument("rules/missing.gpx", false));
        // A null document gives an empty GpxData, not null.
        GpxData none = GpxParser.parseGpx(null);
        assertFalse(none.hasFlag(1) || none.hasFlag(2) || none.hasFlag(4));
        // The root is not gpx, so the route inside it is ignored. The route name is then "", not
        // null.
        write("rules/kml.gpx", "<?xml version=\"1.0\"?><kml><rte><rtept lat=\"1\" lon=\"2\"/></rte></kml>");
        GpxData kml = GpxParser.parseGpx(store.loadXmlDocument("rules/kml.gpx", false));
        assertFalse(kml.hasFlag(1));
        assertNull(kml.route);
        assertEquals("", GpxParser.getRouteName(store.loadXmlDocument("rules/kml.gpx", false)));
        // mismatched tags end the parse; what was read up to there is kept
        write("rules/mismatch.gpx", HEAD + "<rte><name>A</name><rtept lat=\"1\" lon=\"2\"></rte>"
            + "<rtept lat=\"3\" lon=\"4\"/></gpx>");
        GpxData half = GpxParser.parseGpx(store.loadXmlDocument("rules/mismatch.gpx", false));
        assertTrue(half.hasFlag(1));
        assertEquals("A", half.route.getName());
        assertEquals(1, half.route.size());
        Vector v = store.parseXmlDocument("rules/mismatch.gpx", true);
        assertEquals("false", v.elementAt(0));
    }
}
