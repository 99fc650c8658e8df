package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The GPS and track-log jobs (issue 6) behind the licence gate, through the engines as the program joins
 * them: BluetoothDiscovery -> event 104 -> GpsEngineImpl.connect2 (what GpsWaitScreen does with 104), the
 * receivers' NMEA in, fix events out; the own position on the map view -> TrackLogEngine -> GPX files.
 */
public class GpsJobsTest {

    /**
     * Static so the listener registered once in startBehindGate and every test share it; events
     * can arrive while a test reads, so every access locks the list.
     */
    static final List<AppEvent> events = new ArrayList<AppEvent>();
    static GpsEngineImpl gps;

    @BeforeClass
    public static void startBehindGate() throws Exception {
        App.startBehindGate();
        gps = EngineManager.getGpsEngine();
        EngineManager.addListener(new MessageHandler() {
            public boolean handle(AppEvent e) {
                synchronized (events) {
                    events.add(e);
                }
                return false;
            }
        }, 2 | 8 | 128);
    }

    // ---- NMEA replay file (gps.log in the application folder) ----

    static String nmea(String body) {
        // NMEA checksum: XOR of every character between '$' and '*', written as two upper-case hex
        // digits; a body of "A" gives "*41".
        int x = 0;
        for (int i = 0; i < body.length(); i++) {
            x ^= body.charAt(i);
        }
        return "$" + body + "*" + String.format("%02X", x) + "\r\n";
    }

    /** One second of NMEA at lat,lon: RMC (10 knots, course 90), GGA, GSA with 8 satellites used, GSV. */
    static String block(Calendar c, double lat, double lon) {
        String t = String.format("%02d%02d%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND));
        // Calendar months start at 0 and RMC wants ddmmyy, so 23 March 1994 is written as 230394.
        String d = String.format("%02d%02d%02d", c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.MONTH) + 1, c.get(Calendar.YEAR) % 100);
        // ddmm.mmmm with a dot whatever the default locale: 60.17 becomes "60" and "10.2000", that
        // is 6010.2000. Only N and E are written, so coordinates must not be negative.
        String la = String.format(Locale.US, "%02d%07.4f", (int) lat, (lat - (int) lat) * 60);
        // Longitude takes three degree digits: 24.94 gives 02456.4000.
        String lo = String.format(Locale.US, "%03d%07.4f", (int) lon, (lon - (int) lon) * 60);
        // 10 knots and course 90 in RMC are read back by the tests as about 18.5 km/h and heading
        // 90.
        return nmea("GPRMC," + t + ",A," + la + ",N," + lo + ",E,010.0,090.0," + d + ",,")
            + nmea("GPGGA," + t + "," + la + ",N," + lo + ",E,1,08,0.9,25.0,M,17.0,M,,")
            + nmea("GPGSA,A,3,02,05,09,12,15,17,21,29,,,,,1.8,0.9,1.5")
            + nmea("GPGSV,1,1,04,02,62,101,45,05,48,212,42,09,35,305,40,12,71,030,47");
    }

    /** Writes gps.log: n blocks from lat,lon northwards by step degrees a block, at the current UTC time. */
    static void writeGpsLog(int n, double lat, double lon, double step) throws Exception {
        // Fix times start at the current UTC second and advance one second a block, so the
        // replayed fixes carry present times.
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append(block(c, lat + i * step, lon));
            c.add(Calendar.SECOND, 1);
        }
        writeGpsLog(sb.toString().getBytes("US-ASCII"));
    }

    static void writeGpsLog(byte[] content) throws Exception {
        Files.write(new File(Emulator.fileRoot, "E:/myway/gps.log").toPath(), content);
    }

    // ---- helpers ----

    static AppEvent lastEvent(int type) {
        synchronized (events) {
            // Searched from the end, so the newest event of that type is returned.
            for (int i = events.size() - 1; i >= 0; i--) {
                if (events.get(i).getType() == type) {
                    return events.get(i);
                }
            }
        }
        return null;
    }

    static void clearEvents() {
        synchronized (events) {
            events.clear();
        }
    }

    /**
     * Any matching event since the last clearEvents ends the wait, so callers clear first or an
     * older event ends it at once.
     */
    static void waitEvent(final int type, String what) throws Exception {
        App.waitFor(new App.Condition() {
            public boolean met() {
                return lastEvent(type) != null;
            }
        }, 40000, what);
    }

    static void waitState(final int state, String what) throws Exception {
        App.waitFor(new App.Condition() {
            public boolean met() {
                return gps.getState() == state;
            }
        }, 40000, what);
    }

    /** Waits for a published fix near the given latitude. */
    static GpsState waitFixNear(final double lat, String what) throws Exception {
        App.waitFor(new App.Condition() {
            public boolean met() {
                AppEvent e = lastEvent(206);
                // Within 0.01 degree, about 1.1 km of latitude, so a fix left from an earlier
                // receiver at another latitude does not count.
                return e != null && Math.abs(((GpsState) e.getPayload()).position.position.lat - lat) < 0.01;
            }
        }, 40000, what);
        // Returns the newest 206, which can be later than the one that met the condition.
        return (GpsState) lastEvent(206).getPayload();
    }

    static void stopGps() throws Exception {
        // Stopping is only asked for from state 6, so a receiver still connecting is first let
        // reach it; one in state 0 is left alone.
        if (gps.getState() != 0) {
            waitState(6, "the GPS streaming before stop");
            gps.stopGpsUpdate();
            waitState(0, "the GPS stopped");
        }
    }

    static BaseScreen3 panel() {
        return GameCanvas.getInstance().getScreen().activePanel;
    }

    static void waitPanel(final Class<?> type) throws Exception {
        App.waitFor(new App.Condition() {
            public boolean met() {
                return type.isInstance(panel());
            }
        }, 20000, type.getSimpleName());
        App.commandsDone();
    }

    static String iso(long ms) {
        java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new java.util.Date(ms));
    }

    /** Opens the map view (command 10010) and waits until it shows, its zoom levels loaded. */
    static void showMap() throws Exception {
        ViewManager.enqueueCommand(10010);
        App.waitFor(new App.Condition() {
            public boolean met() {
                return ViewManager.isInfoViewActive() && ZoomLevel.getCurrent() != null;
            }
        }, 20000, "the map view");
    }

    /** Main menu, Targets, Tracks, the track's row: its actions, as the user opens them. */
    static BaseScreen3 trackActions(int row) throws Exception {
        ViewManager.enqueueCommand(10030);
        ViewManager.enqueueCommand(9060);
        waitPanel(MovingMapViewSettingsMenu.class);
        panel().dispatchCommand(2208);
        ((ItemListScreen) panel()).onCommand(row);
        return panel();
    }

    static File tracksDir() {
        return new File(Emulator.fileRoot, "E:/myway/tracks");
    }

    // ---- job 1 ----

    @Test
    public void bluetoothGpsIsFoundPickedStreamedRememberedAndStopped() throws Exception {
        stopGps();
        // Written before the picker opens, so the replay row is among the three rows counted
        // below.
        writeGpsLog(2, 60.0, 24.0, 0); // the replay row is listed next to the devices
        clearEvents();
        // the picker, as the GPS menu opens it when no receiver is stored (10130); showing it starts the search
        ViewBase view = GameCanvas.getInstance().getScreen();
        view.setActivePanel(ScreenFactory2.create(view));
        final ScreenFactory2 picker = (ScreenFactory2) panel();
        // Rows are read only after event 102, once the search has ended.
        waitEvent(102, "the Bluetooth search to end");
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < picker.body.getItemCount(); i++) {
            rows.add(picker.body.getItem(i).getText());
        }
        int gpsRow = -1;
        for (int i = 0; i < rows.size(); i++) {
            // If several rows match, the last one is picked.
            if (rows.get(i).startsWith("MyWay GPS stand-in")) {
                gpsRow = i;
            }
        }
        assertTrue(rows.toString(), gpsRow >= 0);
        assertEquals(rows.toString(), 3, rows.size()); // + the replay file and the internal GPS

        // At most five presses move focus into the list; the bound keeps the loop from running on
        // if focus never gets there.
        for (int i = 0; i < 5 && picker.current != picker.body; i++) {
            picker.handleKey(2); // down, into the list
        }
        picker.body.selectItem(gpsRow);
        picker.dispatchCommand(1530); // select
        waitEvent(104, "the GPS service URL");
        StringMessage picked = (StringMessage) lastEvent(104);
        String url = picked.getFirst();
        assertTrue(url, url.startsWith("btspp://") && url.endsWith(":1;authenticate=false;encrypt=false;master=false"));
        // The test answers 104 itself, with the URL and name the picker sent.
        gps.connect2(picked.getFirst(), picked.getSecond(), false); // GpsWaitScreen.handle(104)

        // These values come from the Bluetooth receiver, not from gps.log.
        GpsState fix = waitFixNear(60.17, "a Bluetooth fix");
        assertEquals(24.94, fix.position.position.lon, 0.01);
        assertEquals(5.0, fix.position.distance, 0.5);     // km/h
        assertEquals(45, fix.position.index);              // heading, shown for a good fix
        assertEquals(20.0, fix.position.position.alt, 0.5);
        assertTrue(fix.fixQuality >= 2);
        assertTrue(fix.timeData.points.size() >= 8);       // satellites in view (the bars)
        // The chosen receiver is stored: URL in setting 15, name in 14, and 13 set for
        // auto-connect.
        assertEquals(url, Settings.getString(15));
        assertEquals("MyWay GPS stand-in", Settings.getString(14));
        assertTrue(Settings.getBoolean(13));
        assertFalse(picker == panel()); // the picker closed itself on 104
        // Private fields read by reflection: renaming currentIcon or icons breaks this test at run
        // time. Icons from index 5 of the list are taken as a medium or good fix.
        final java.lang.reflect.Field icon = StatusBar.class.getDeclaredField("currentIcon");
        final java.lang.reflect.Field icons = StatusBar.class.getDeclaredField("icons");
        icon.setAccessible(true);
        icons.setAccessible(true);
        App.waitFor(new App.Condition() {
            public boolean met() throws Exception {
                Object shown = icon.get(StatusBar.getInstance());
                return shown != null && ((Vector) icons.get(StatusBar.getInstance())).indexOf(shown) >= 5;
            }
        }, 10000, "the status bar showing a medium or good fix");

        // leaving keeps auto-connect; the next start connects to the stored URL (run(): connect2(null, ..))
        gps.stopGpsUpdateWithFlag(false);
        waitState(0, "the GPS stopped on exit");
        assertTrue(Settings.getBoolean(13));
        clearEvents();
        // A null URL makes connect2 use the stored one.
        gps.connect2(null, null, false);
        waitState(6, "auto-connect to the stored URL");
        waitFixNear(60.17, "a fix after auto-connect");

        gps.stopGpsUpdate(); // GPS menu "stop"
        waitState(0, "the GPS stopped");
        assertFalse(Settings.getBoolean(13));
    }

    // ---- job 2 (and the failed-connect notice of job 1) ----

    @Test
    public void replayFileAndInternalGpsAreReceivers() throws Exception {
        stopGps();
        // a receiver that sends no NMEA: verify fails -> connect-failed notice (251)
        writeGpsLog(new byte[600]);
        clearEvents();
        gps.connect2("file:/", "NMEA simulation", false);
        waitEvent(251, "the verify-failed event");
        assertEquals(0, gps.getState());

        // 12 blocks of 4 sentences are 48 sentences; at 0.5 s each playback lasts about 24 s,
        // which the 20 s check below relies on. Each 0.0001 degree step is about 11 m.
        writeGpsLog(12, 61.5, 23.75, 0.0001); // 48 sentences, 0.5 s each
        long start = System.currentTimeMillis();
        clearEvents();
        gps.connect2("file:/", "NMEA simulation", false);
        GpsState fix = waitFixNear(61.5, "a fix from gps.log");
        assertEquals(23.75, fix.position.position.lon, 0.001);
        assertEquals(18.52, fix.position.distance, 0.1); // 10 knots
        assertEquals(90, fix.position.index);
        assertEquals(3, fix.fixQuality);                   // 8 satellites used
        waitEvent(201, "the end of gps.log to stop the GPS");
        assertEquals(0, gps.getState());
        // More than 20 s shows the whole file played; a timeout left from the failed connect above
        // would cut it short.
        assertTrue("the failed receiver's timeout must not stop this one", System.currentTimeMillis() - start > 20000);

        // the internal GPS (JSR-179 stand-in)
        File positions = File.createTempFile("positions", ".txt");
        Files.write(positions.toPath(), "62.25,25.75,80,8\n62.26,25.76,80,8\n".getBytes("US-ASCII"));
        // Set before connect2 opens the internal receiver.
        System.setProperty("myway.location.file", positions.getPath());
        clearEvents();
        gps.connect2("locationAPI:/", "Internal GPS", false);
        fix = waitFixNear(62.25, "a fix from the Location API");
        assertEquals(25.75, fix.position.position.lon, 0.02);
        assertTrue(fix.fixQuality > 0);
        // The internal receiver is stored like a Bluetooth one, under setting 15.
        assertEquals("locationAPI:/", Settings.getString(15));
        stopGps();
    }

    // ---- job 3 ----

    @Test
    public void tripDataIsComputedFromTheFixes() throws Exception {
        stopGps();
        // 0.0005 degree of latitude is about 55.6 m, so 16 blocks cover about 830 m in 16 s, well
        // over the 100 m the odometer wait needs.
        writeGpsLog(16, 63.0, 22.0, 0.0005); // ~55 m a second
        SpeedTracker.reset();
        clearEvents();
        gps.connect2("file:/", "NMEA simulation", false);
        // 63.0015 is the fourth block (63.0 + 3 x 0.0005), so by then the receiver has moved.
        waitFixNear(63.0015, "a moving fix");
        App.waitFor(new App.Condition() {
            public boolean met() {
                return SpeedTracker.getTotalDistance() > 100;
            }
        }, 40000, "the odometer");
        assertTrue(SpeedTracker.getMovingTime() > 0);
        assertTrue(SpeedTracker.getAverageSpeed() > 0);
        // 10 knots x 1.85 = 18.5 km/h.
        assertTrue(SpeedTracker.getMaxSpeed() >= 18.5);
        // the compass shows the speed (10 knots), not the altitude (25 m)
        ViewManager.enqueueCommand(10020);
        App.waitFor(new App.Condition() {
            public boolean met() {
                return ViewManager.isMenuViewActive();
            }
        }, 20000, "the compass");
        final List<String> drawn = new ArrayList<String>();
        // A 240 x 320 offscreen image; drawString is overridden to collect the texts instead of
        // drawing them.
        org.microemu.device.j2se.J2SEMutableImage im = new org.microemu.device.j2se.J2SEMutableImage(240, 320);
        ViewManager.getMenuView().drawContent(new org.microemu.device.j2se.J2SEDisplayGraphics(
                (java.awt.Graphics2D) im.getImage().getGraphics(), im) {
            public void drawString(String s, int x, int y, int anchor) {
                drawn.add(s);
            }
        });
        assertTrue(drawn.toString(), drawn.contains("18.5km/h"));
        ViewManager.enqueueCommand(9230); // trip data
        waitPanel(MenuScreen2.class);
        GameCanvas.getInstance().getScreen().popAllPanels(false);
        ViewManager.enqueueCommand(10122); // reset
        App.waitFor(new App.Condition() {
            public boolean met() {
                return SpeedTracker.getTotalDistance() == 0;
            }
        }, 10000, "the trip reset");
        stopGps();
    }

    // ---- job 4 ----

    @Test
    public void trackLogRecordsPausesResumesStopsAndSavesGpx() throws Exception {
        stopGps();
        // 40 blocks keep fixes coming for about 40 s, enough for start, a logged point, pause,
        // resume and stop.
        writeGpsLog(40, 60.5, 25.0, 0.0005);
        clearEvents();
        gps.connect2("file:/", "NMEA simulation", false);
        // The map must show before start, as the own position is logged from it.
        showMap(); // the own position is logged from the map
        ViewManager.enqueueCommand(9170);
        waitPanel(TrackLogMenu.class);
        TrackLogMenu menu = (TrackLogMenu) panel();
        TrackLogEngine log = EngineManager.getTrackLogEngine();
        String id = TargetManager.getOwnPosTarget().getId();
        menu.dispatchCommand(10320); // start
        // Track states as the menu leaves them: start and resume 4, pause 3, stop 5; 0 once saved.
        assertEquals(4, log.getTrackState(id));
        final File tmp = new File(tracksDir(), id + ".tmp");
        App.waitFor(new App.Condition() {
            public boolean met() throws Exception {
                return tmp.exists() && new String(Files.readAllBytes(tmp.toPath()), "UTF-8").contains("<trkpt");
            }
        }, 40000, "a track point in the temporary track");
        menu.dispatchCommand(10300); // pause
        assertEquals(3, log.getTrackState(id));
        menu.dispatchCommand(10310); // resume
        assertEquals(4, log.getTrackState(id));
        menu.dispatchCommand(10330); // stop
        assertEquals(5, log.getTrackState(id));
        TrackRecorder track = TrackLogEngine.findTrackByName(id);
        assertTrue(track.countPoints() >= 2);
        // The pause closed the first segment and the resume opened a second.
        assertEquals(2, track.getSegmentCount());

        menu.dispatchCommand(10340); // name it: the text box answers "Walk 1"
        // The private id of the open text box, read by reflection so the answer reaches the
        // request the menu made.
        java.lang.reflect.Field box = TrackLogMenu.class.getDeclaredField("inputRequestId");
        box.setAccessible(true);
        menu.onConfirmation(box.getInt(menu), true, "Walk 1");
        // The file name goes through FileUtil.sanitizeName; saving also removes the temporary
        // file, so both are awaited.
        final File saved = new File(tracksDir(), FileUtil.sanitizeName("Walk 1") + ".gpx");
        App.waitFor(new App.Condition() {
            public boolean met() {
                return saved.exists() && !tmp.exists();
            }
        }, 20000, "the saved GPX file");
        String gpx = new String(Files.readAllBytes(saved.toPath()), "UTF-8");
        // The name is written inside CDATA, hence "Walk 1]]>".
        assertTrue(gpx, gpx.contains("<trk>") && gpx.contains("Walk 1]]>") && gpx.contains("<trkseg>"));
        assertTrue(gpx, gpx.contains("<trkpt lat=\"60.5"));
        assertEquals(0, log.getTrackState(id));
        stopGps();
        GameCanvas.getInstance().getScreen().popAllPanels(false);
    }

    @Test
    public void trackLogIsClearedAndTheTemporaryTrackIsOfferedAgain() throws Exception {
        TrackLogEngine log = EngineManager.getTrackLogEngine();
        Target own = TargetManager.getOwnPosTarget();
        log.addTrack(own);
        log.stopTrack(own.getId());
        assertEquals(5, log.getTrackState(own.getId()));
        log.postTrackClear(TrackLogEngine.findTrackByName(own.getId())); // "clear", confirmed
        waitEvent(604, "the track cleared");
        assertFalse(new File(tracksDir(), own.getId() + ".tmp").exists());
        assertNull(TrackLogEngine.findTrackByName(own.getId()));

        // a temporary track left by the last run (a recording one) is taken up again on start
        String tmp = "<gpx version=\"1.1\">\n <trk>\n   <name>My position</name>\n  <trkseg>\n"
            + "    <trksegstart>" + (System.currentTimeMillis() - 60000) + "</trksegstart>\n"
            + "    <trkpt lat=\"60.1\" lon=\"24.1\"><time>" + iso(System.currentTimeMillis() - 30000) + "</time></trkpt>\n";
        Files.write(new File(tracksDir(), own.getId() + ".tmp").toPath(), tmp.getBytes("UTF-8"));
        java.lang.reflect.Field loaded = TrackLogEngine.class.getDeclaredField("loadedTracks");
        loaded.setAccessible(true);
        // loadedTracks is static; nulling it makes loadTracks read the folder afresh.
        loaded.set(null, null); // as after a restart: no track loaded yet
        clearEvents();
        log.loadTracks(); // what event 820 does at start
        waitEvent(608, "the temporary track offered");
        java.lang.reflect.Field offer = TrackLogEngine.class.getDeclaredField("hugeWarningDialogId");
        offer.setAccessible(true);
        log.onConfirmation(offer.getInt(log), false, own.getId()); // "no": continue it, don't save it now
        App.waitFor(new App.Condition() {
            public boolean met() {
                return TrackLogEngine.findTrackByName(TargetManager.getOwnPosTarget().getId()) != null;
            }
        }, 20000, "the temporary track taken up");
        TrackRecorder again = TrackLogEngine.findTrackByName(own.getId());
        assertTrue(again.countPoints() >= 1);
        log.stopTrack(own.getId());
        log.postTrackClear(again);
        waitEvent(604, "the track cleared again");
    }

    // ---- job 5 ----

    @Test
    public void savedTracksAreListedFollowedShownTurnedIntoRouteAndDeleted() throws Exception {
        // Three points; the route made from them is later found by the track name in its contents.
        String gpx = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<gpx version=\"1.1\" creator=\"test\">\n<trk><name>Lake loop</name><trkseg>\n"
            + "<trkpt lat=\"61.0\" lon=\"25.0\"><ele>100</ele><time>2026-05-01T10:00:00Z</time></trkpt>\n"
            + "<trkpt lat=\"61.01\" lon=\"25.0\"><ele>101</ele><time>2026-05-01T10:05:00Z</time></trkpt>\n"
            + "<trkpt lat=\"61.01\" lon=\"25.02\"><ele>102</ele><time>2026-05-01T10:10:00Z</time></trkpt>\n"
            + "</trkseg></trk>\n</gpx>\n";
        Files.write(new File(tracksDir(), "lakeloop.gpx").toPath(), gpx.getBytes("UTF-8"));
        TrackLogEngine log = EngineManager.getTrackLogEngine();
        log.deleteTrack("no-such-track"); // rescans the list
        String[] row = null;
        int index = -1;
        Vector list = log.getTracks();
        for (int i = 0; i < list.size(); i++) {
            String[] r = (String[]) list.elementAt(i);
            // Row element 0 is the file name without .gpx, element 1 the track's name.
            if (r[0].equals("lakeloop")) {
                row = r;
                index = i;
            }
        }
        assertNotNull(row);
        assertEquals("Lake loop", row[1]);

        BaseScreen3 actions = trackActions(index);
        clearEvents();
        actions.dispatchCommand(16030); // follow on the map
        waitEvent(606, "the followed track");
        TrackRecorder shown = (TrackRecorder) lastEvent(606).getPayload();
        assertEquals(3, shown.countPoints());
        // Following makes the track the current one.
        assertSame(shown, log.getCurrentTrack());
        final TrackRecorder followed = shown;
        App.waitFor(new App.Condition() {
            public boolean met() {
                return ViewManager.getInfoView().placemark == followed;
            }
        }, 10000, "the map following the track");

        // The actions screen is opened again before each command, walking the menus anew.
        trackActions(index).dispatchCommand(9220); // statistics
        waitPanel(MenuScreen2.class);
        java.lang.reflect.Field stats = MenuScreen2.class.getDeclaredField("track");
        stats.setAccessible(true);
        assertEquals(3, ((TrackRecorder) stats.get(panel())).countPoints());

        trackActions(index).dispatchCommand(16010); // to a route
        // The route is recognised by its contents, which carry the track's name.
        final File routes = new File(Emulator.fileRoot, "E:/myway/routes");
        App.waitFor(new App.Condition() {
            public boolean met() throws Exception {
                File[] files = routes.listFiles();
                for (int i = 0; files != null && i < files.length; i++) {
                    if (new String(Files.readAllBytes(files[i].toPath()), "UTF-8").contains("Lake loop")) {
                        return true;
                    }
                }
                return false;
            }
        }, 10000, "the route file");

        actions = trackActions(index);
        actions.dispatchCommand(16040); // delete, confirmed
        java.lang.reflect.Field alert = TrackActions.class.getDeclaredField("pendingDeleteId");
        alert.setAccessible(true);
        ((TrackActions) actions).onConfirmation(alert.getInt(actions), true, "lakeloop");
        // The file is gone right after the confirmation, with no wait.
        assertFalse(new File(tracksDir(), "lakeloop.gpx").exists());
        for (int i = 0; i < log.getTracks().size(); i++) {
            assertFalse("lakeloop".equals(((String[]) log.getTracks().elementAt(i))[0]));
        }
    }
}
