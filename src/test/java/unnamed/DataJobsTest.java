package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Stack;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The data jobs behind the licence gate (issue 7), each through the program's own screens and engines:
 * targets with the wizard, browse/edit/delete, navigation, POI search, routes and lines, with their
 * GPX files on the emulated phone's memory card.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DataJobsTest {

    static TargetManager tm;

    @BeforeClass
    public static void startBehindGate() throws Exception {
        // GPX files placed on the memory card before the engines start, as a user imports them
        App.start();
        file("routes").mkdirs();
        Files.write(file("routes/shore.gpx").toPath(), TRACK_GPX.getBytes("ISO-8859-1"));
        Files.write(file("routes/coast.gpx").toPath(), ("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n"
            + "<gpx version=\"1.1\" creator=\"test\" xmlns=\"http://www.topografix.com/GPX/1/1\">\n"
            + "<rte><name>Coast</name><rtept lat=\"60.1\" lon=\"24.1\"/><rtept lat=\"60.2\" lon=\"24.2\"/></rte>\n"
            + "</gpx>\n").getBytes("ISO-8859-1"));
        file("tracks").mkdirs();
        Files.write(file("tracks/hike.gpx").toPath(), TRACK_GPX.getBytes("ISO-8859-1"));
        EngineManager.getInstance().startEngines();
        App.waitFor(new App.Condition() {
            public boolean met() {
                return ViewManager.isMainViewActive();
            }
        }, 30000, "the main view");
        tm = EngineManager.getTargetEngine();
        App.waitFor(new App.Condition() {
            public boolean met() {
                return tm.isLoaded();
            }
        }, 30000, "targets loaded");
    }

    // ---- helpers: the phone's screens and files ----

    static File file(String rel) {
        return new File(Emulator.fileRoot, "E:/myway/" + rel);
    }

    /** The view on the screen: the main menu, the map or the compass. */
    static ViewBase view() {
        if (ViewManager.isInfoViewActive()) {
            return ViewManager.getInfoView();
        }
        return ViewManager.isMenuViewActive() ? ViewManager.getMenuView() : ViewManager.getMainView();
    }

    static void showView(int command, final ViewBase v) throws Exception {
        ViewManager.enqueueCommand(command);
        App.waitFor(new App.Condition() {
            public boolean met() {
                return view() == v;
            }
        }, 10000, "view " + v);
    }

    static BaseScreen3 panel() {
        return view().activePanel;
    }

    /** Runs a command as a key press does and waits for the panel of the given class. */
    static BaseScreen3 open(int command, final Class panelClass) throws Exception {
        ViewManager.enqueueCommand(command);
        App.waitFor(new App.Condition() {
            public boolean met() {
                return panelClass.isInstance(panel());
            }
        }, 10000, panelClass.getName());
        App.commandsDone();
        return panel();
    }

    /** Main menu, Targets (9060), then one of its categories: the list it opens. */
    static ItemListScreen targetList(int category) throws Exception {
        open(9060, MovingMapViewSettingsMenu.class).dispatchCommand(category);
        return (ItemListScreen) panel();
    }

    /** Answers the topmost dialog (text box or confirmation) with OK and the given text. */
    static void answer(String text) throws Exception {
        answer(text, "getOkCommand", text != null ? 4 : 3);
    }

    /** Answers the topmost yes/no alert with yes. */
    static void answerYes() throws Exception {
        answer(null, "getYesCommand", 1);
    }

    /** Waits for a dialog of the given DisplayQueue type on top (a stale progress alert may lie below). */
    static void answer(String text, String getter, final int type) throws Exception {
        Field sf = DisplayQueue.class.getDeclaredField("stack");
        sf.setAccessible(true);
        final Stack stack = (Stack) sf.get(null);
        final Field tf = DisplayQueue.class.getDeclaredField("type");
        tf.setAccessible(true);
        App.waitFor(new App.Condition() {
            public boolean met() throws Exception {
                return !stack.isEmpty() && tf.getInt(stack.peek()) == type;
            }
        }, 5000, "a dialog of type " + type);
        DisplayQueue top = (DisplayQueue) stack.peek();
        Field tb = DisplayQueue.class.getDeclaredField("textBox");
        tb.setAccessible(true);
        if (text != null) {
            ((TextBox) tb.get(null)).setString(text);
        }
        Method m = DisplayQueue.class.getDeclaredMethod(getter);
        m.setAccessible(true);
        final int size = stack.size();
        top.commandAction((Command) m.invoke(null), ViewManager.getCurrentDisplayable());
        // the answer runs on a ConfirmationThread: wait until it has returned
        App.waitFor(new App.Condition() {
            public boolean met() {
                if (stack.size() >= size) {
                    return false;
                }
                for (Thread t : Thread.getAllStackTraces().keySet()) {
                    if (t instanceof ConfirmationThread && t.isAlive()) {
                        return false;
                    }
                }
                return true;
            }
        }, 5000, "the dialog answered");
    }

    /** The message the canvas shows (a notice or warning). */
    static String shownMessage() throws Exception {
        Field f = GameCanvas.class.getDeclaredField("messageBox");
        f.setAccessible(true);
        return ((WrappedText) f.get(GameCanvas.getInstance())).getText2();
    }

    static void waitForFile(final File f, final boolean exists) throws Exception {
        App.waitFor(new App.Condition() {
            public boolean met() {
                return f.exists() == exists;
            }
        }, 10000, f + (exists ? " written" : " deleted"));
    }

    /** Focuses the wizard's field row and fires it, as the joystick does. */
    static void fireRow(BaseScreen w, int row) {
        w.current = w.footer;
        w.footer.scrollMode = 1; // moved by keys, not the pointer
        w.footer.selectItem(row);
        w.onCommand(row);
    }

    /** Stops the target engine as the program does at exit and starts a new one as at start. */
    static void restartTargetEngine() throws Exception {
        tm.setRunning(true);
        // the engine manager counts the stop and would never create the engine again: a new start
        final Field enabled = EngineManager.class.getDeclaredField("enabledEngines");
        enabled.setAccessible(true);
        App.waitFor(new App.Condition() {
            public boolean met() throws Exception {
                return (enabled.getInt(null) & 256) != 0;
            }
        }, 10000, "the target engine stopped");
        enabled.setInt(null, enabled.getInt(null) & ~256);
        Field f = EngineManager.class.getDeclaredField("targetEngine");
        f.setAccessible(true);
        f.set(EngineManager.getInstance(), null);
        tm = EngineManager.getTargetEngine();
        App.waitFor(new App.Condition() {
            public boolean met() {
                return tm.isLoaded();
            }
        }, 30000, "targets loaded again");
    }

    /** Picks an icon in the wizard's icon picker (the grid's selection), then fires it. */
    static String pickIcon(AddTargetWizard w) throws Exception {
        fireRow(w, 1);
        App.waitFor(new App.Condition() {
            public boolean met() {
                return panel() instanceof NameScreen;
            }
        }, 5000, "the icon picker");
        NameScreen n = (NameScreen) panel();
        java.util.Vector names = UiResources.getTargetIconNames();
        UiResources.sortStrings(names);
        Field f = NameScreen.class.getDeclaredField("icons");
        f.setAccessible(true);
        ImageGrid grid = (ImageGrid) f.get(n);
        // the focus lands on the current icon (none: the first); one key right picks the next
        String icon = (String) names.elementAt(grid.getValue() + 1);
        grid.isKeyAccepted(4);
        n.onCommand(0);
        return icon;
    }

    static Object field(Object o, Class c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** A waypoint saved as the program saves one. */
    static Target waypoint(String name, double lon, double lat) throws Exception {
        Target t = new Target(4);
        t.setName(name);
        t.setPosition(new GeoPoint(lon, lat, 0.0));
        tm.addTarget(t, true);
        waitForFile(file("targets/" + name + ".gpx"), true);
        return t;
    }

    /** Paints the view with its panel as the phone does and returns the picture. */
    static javax.microedition.lcdui.Image paint(ViewBase v) {
        javax.microedition.lcdui.Image im = javax.microedition.lcdui.Image.createImage(
            ViewBase.getScreenWidth(), ViewBase.getScreenHeight());
        v.paint(im.getGraphics());
        return im;
    }

    static String text(String path) throws Exception {
        return new String(Files.readAllBytes(file(path).toPath()), "ISO-8859-1");
    }

    // ---- job 1: add a waypoint and a friend with the wizard ----

    @Test
    public void job1AddWaypointAndFriendWithWizard() throws Exception {
        // a waypoint (Targets, Waypoints, add): name, icon, position
        ItemListScreen waypoints = targetList(2203);
        waypoints.isCommandEnabled(9530);
        AddTargetWizard w = (AddTargetWizard) panel();
        fireRow(w, 0);
        answer("  Cabin ");
        String icon = pickIcon(w);
        assertSame(w, panel());
        fireRow(w, 2);
        ItemMenuScreen pos = (ItemMenuScreen) panel();
        pos.isCommandEnabled(1030);
        assertSame(w, panel());
        // no GPS fix and no map: the map centre is no position
        w.isCommandEnabled(11700);
        assertEquals(Resources.getLocalisedString("WARNING_COORDINATES_NOT_SET"), shownMessage());
        assertFalse(file("targets/Cabin.gpx").exists());
        // the position editor takes the GPS fix
        EngineManager.getGpsEngine().onFix(new GeoPoint(24.9384, 60.1699, 12.0));
        fireRow(w, 2);
        pos = (ItemMenuScreen) panel();
        pos.isCommandEnabled(10360);
        // the field shows the coordinates it edits: more ink on the panel's background than its cursor line
        CoordinateEditor editor = (CoordinateEditor) field(pos, ItemMenuScreen.class, "menuList");
        int[] rgb = new int[editor.width * editor.height];
        paint(view()).getRGB(rgb, 0, editor.width, editor.x, editor.y, editor.width, editor.height);
        int ink = 0;
        for (int i = 0; i < rgb.length; i++) {
            ink += ((rgb[i] ^ UiResources.getColor(205)) & 0xffffff) != 0 ? 1 : 0;
        }
        assertTrue("coordinates drawn: " + ink, ink > editor.width);
        pos.isCommandEnabled(1030);
        w.isCommandEnabled(11700);
        waitForFile(file("targets/Cabin.gpx"), true);
        Target cabin = TargetManager.getTargetByName("Cabin");
        assertNotNull(cabin);
        assertEquals(icon, cabin.getIconName());
        w.isCommandEnabled(11730);
        assertSame(waypoints, panel());
        assertTrue(((java.util.Vector) field(waypoints, ItemListScreen.class, "items4")).contains(cabin));
        view().popAllPanels(true);

        // a friend (Targets, Friends, add): an empty name, then a taken one, get the code's warnings
        targetList(2201).isCommandEnabled(9620);
        w = (AddTargetWizard) panel();
        fireRow(w, 0);
        answer("");
        w.isCommandEnabled(11700);
        assertEquals(Resources.getLocalisedString("WARNING_TARGET_NAME_EMPTY"), shownMessage());
        fireRow(w, 0);
        answer("cabin");
        w.isCommandEnabled(11700);
        assertEquals(Resources.getLocalisedString("WARNING_TARGET_NAME_EXISTS"), shownMessage());
        fireRow(w, 0);
        answer("Anna");
        fireRow(w, 2);
        answer("+358401234567");
        fireRow(w, 3); // location permit on
        w.isCommandEnabled(11700);
        waitForFile(file("targets/Anna.gpx"), true);
        view().popAllPanels(true);

        // after a restart both are loaded again from their files
        restartTargetEngine();
        Target anna = TargetManager.getTargetByName("Anna");
        assertNotNull(anna);
        assertEquals(2, anna.getType());
        assertEquals("+358401234567", anna.getPhoneNumber());
        assertTrue(anna.getLocationAuth());
        Target cabin2 = TargetManager.getTargetByName("Cabin");
        assertNotNull(cabin2);
        assertEquals(4, cabin2.getType());
        assertEquals(icon, cabin2.getIconName());
        assertEquals(cabin.getPosition().lat, cabin2.getPosition().lat, 1e-5);
        assertEquals(cabin.getPosition().lon, cabin2.getPosition().lon, 1e-5);

        // a targets.dat of an older version is taken over at the next start: the load completes, its
        // waypoint is saved as GPX, and my position stays in the list
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
        out.writeInt(1);
        out.writeInt(4);
        out.writeUTF("Hut");
        out.writeUTF("Hut");
        out.writeUTF("");
        out.writeUTF("");
        out.writeUTF("24.5");
        out.writeUTF("60.5");
        out.writeUTF("0");
        out.writeLong(0L);
        out.writeBoolean(false);
        assertTrue(EngineManager.getAppFolderEngine().storeFile("targets.dat", bytes.toByteArray(), true));
        restartTargetEngine();
        assertNotNull(TargetManager.getTargetByName("Hut"));
        waitForFile(file("targets/Hut.gpx"), true);
        Target own = TargetManager.getOwnPosTarget();
        assertSame(own, TargetManager.getTargetByName(own.getName()));
    }

    // ---- job 2: browse by category and recent list, target menu, edit, delete, set my position ----

    @Test
    public void job2BrowseEditDeleteAndSetMyPosition() throws Exception {
        Target pier = waypoint("Pier", 24.95, 60.16);
        // Show: the recent list's last row (all) -> categories -> waypoints -> the target: it is selected
        BrowseMenu b = (BrowseMenu) open(9200, BrowseMenu.class);
        java.util.Vector rows = (java.util.Vector) field(b, BrowseMenu.class, "items6");
        b.onCommand(rows.size());
        b.onCommand(2);
        rows = (java.util.Vector) field(b, BrowseMenu.class, "items6");
        assertTrue(rows.contains(pier));
        b.onCommand(rows.indexOf(pier));
        assertSame(pier, TargetManager.getSelectedTarget());
        // the recent list now holds it
        b = (BrowseMenu) open(9200, BrowseMenu.class);
        rows = (java.util.Vector) field(b, BrowseMenu.class, "items6");
        assertSame(EngineManager.getTargetEngine().getOwnPosTarget(), rows.elementAt(0));
        assertTrue(rows.contains(pier));
        view().popAllPanels(true);

        // a mark opens in the wizard with its position
        Target spot = new Target(8);
        spot.setName("Spot");
        spot.setPosition(new GeoPoint(24.9, 60.1, 0.0));
        EngineManager.getTargetEngine().setSelectedTarget(spot);
        ((TargetMenu) open(9080, TargetMenu.class)).isCommandEnabled(9550);
        assertEquals(3, ((AddTargetWizard) panel()).footer.getItemCount());
        view().popAllPanels(true);
        EngineManager.getTargetEngine().setSelectedTarget(pier);

        // its menu: edit (rename) in the wizard
        TargetMenu menu = (TargetMenu) open(9080, TargetMenu.class);
        menu.isCommandEnabled(9550);
        AddTargetWizard w = (AddTargetWizard) panel();
        fireRow(w, 0);
        answer("Jetty");
        w.isCommandEnabled(11700);
        waitForFile(file("targets/Jetty.gpx"), true);
        waitForFile(file("targets/Pier.gpx"), false);
        Target jetty = TargetManager.getTargetByName("Jetty");
        assertNotNull(jetty);
        // the edited copy replaced the old target (it keeps the old name as its id)
        assertSame(jetty, TargetManager.getTargetByName("Pier"));
        assertEquals(60.16, jetty.getPosition().lat, 1e-6);
        view().popAllPanels(true);

        // delete it from its menu
        EngineManager.getTargetEngine().setSelectedTarget(jetty);
        menu = (TargetMenu) open(9080, TargetMenu.class);
        menu.isCommandEnabled(10190);
        answerYes();
        waitForFile(file("targets/Jetty.gpx"), false);
        assertNull(TargetManager.getTargetByName("Jetty"));

        // set my position by hand: the editor takes the selected target's position
        Target mark = waypoint("Mark", 25.5, 61.5);
        EngineManager.getTargetEngine().setSelectedTarget(mark);
        ScreenFactory set = (ScreenFactory) open(10070, ScreenFactory.class);
        set.isCommandEnabled(10370);
        set.isCommandEnabled(1030);
        GeoPoint fix = EngineManager.getGpsEngine().getCurrentGpsData().position.position;
        assertEquals(61.5, fix.lat, 1e-4);
        assertEquals(25.5, fix.lon, 1e-4);
        view().popAllPanels(true);
    }

    // ---- job 3: navigate to a target; the map's distance follows the fix; stop ----

    @Test
    public void job3NavigateFollowFixAndStop() throws Exception {
        Target goal = waypoint("Goal", 24.0, 60.0);
        showView(10010, ViewManager.getInfoView());
        EngineManager.getTargetEngine().setSelectedTarget(goal);
        TargetMenu menu = (TargetMenu) open(9080, TargetMenu.class);
        menu.isCommandEnabled(10502);
        assertSame(goal, TargetManager.getNavTarget());
        final TrackLayer layer = TrackLayer.getInstance();
        // the layer learns of the target from event 811, on the event thread
        App.waitFor(new App.Condition() {
            public boolean met() throws Exception {
                return field(layer, TrackLayer.class, "target") == goal;
            }
        }, 5000, "the map layer's target");

        EngineManager.getGpsEngine().onFix(new GeoPoint(24.0, 60.1, 0.0));
        App.waitFor(new App.Condition() {
            public boolean met() throws Exception {
                return ((GpsState) field(layer, BaseView.class, "data")).position.position.lat == 60.1;
            }
        }, 5000, "the map layer at the first fix");
        layer.refresh();
        String near = field(layer, TrackLayer.class, "text").toString();
        EngineManager.getGpsEngine().onFix(new GeoPoint(24.0, 61.0, 0.0));
        App.waitFor(new App.Condition() {
            public boolean met() throws Exception {
                return ((GpsState) field(layer, BaseView.class, "data")).position.position.lat == 61.0;
            }
        }, 5000, "the map layer at the fix");
        layer.refresh();
        String far = field(layer, TrackLayer.class, "text").toString();
        StringBuffer expected = new StringBuffer();
        MeasureFormat.appendDistanceAuto(GeoMath.distance(new GeoPoint(24.0, 61.0, 0.0), goal.getPosition(), false), expected);
        assertEquals(expected.toString(), far);
        assertFalse(near.equals(far));
        App.waitFor(new App.Condition() {
            public boolean met() {
                return EngineManager.getTargetEngine().getOwnPosTarget().getPosition().lat == 61.0;
            }
        }, 5000, "the own position at the fix");

        // stop: the menu of the navigation target offers 10511
        menu = (TargetMenu) open(9080, TargetMenu.class);
        menu.dispatchCommand(10511);
        // the manager drops the target, then the layer learns of it from event 811 (the last step)
        App.waitFor(new App.Condition() {
            public boolean met() throws Exception {
                return field(layer, TrackLayer.class, "target") == null;
            }
        }, 5000, "navigation stopped on the map layer");
        assertNull(TargetManager.getNavTarget());
        view().popAllPanels(true);
        showView(10030, ViewManager.getMainView());
    }

    // ---- job 4: POI search over pois/pois.gpx, save one as a target ----

    @Test
    public void job4PoiSearchSavesTarget() throws Exception {
        File pois = file("pois/pois.gpx");
        pois.getParentFile().mkdirs();
        Files.write(pois.toPath(), ("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n"
            + "<gpx version=\"1.1\" creator=\"test\" xmlns=\"http://www.topografix.com/GPX/1/1\">\n"
            + "<wpt lat=\"60.17\" lon=\"24.94\"><name>Museum of Art</name></wpt>\n"
            + "<wpt lat=\"60.18\" lon=\"24.95\"><name>Market Hall</name></wpt>\n"
            + "<wpt lat=\"60.19\" lon=\"24.96\"><name>Museum of Design</name></wpt>\n"
            + "</gpx>\n").getBytes("ISO-8859-1"));
        PoiSearchResultsMenu poi = poiSearch("muse", 2);
        java.util.Vector results = (java.util.Vector) field(poi, PoiSearchResultsMenu.class, "results");
        assertEquals(2, results.size());
        assertEquals("Museum of Art", ((Target) results.elementAt(0)).getLabel());
        assertEquals("Museum of Design", ((Target) results.elementAt(1)).getLabel());
        poi.onCommand(1);
        Target saved = TargetManager.getTargetByName("Museum of Design");
        if (saved == null) {
            saved = TargetManager.getTargetByName(FileUtil.sanitizeName("Museum of Design"));
        }
        assertNotNull(saved);
        waitForFile(file("targets/" + saved.getName() + ".gpx"), true);
        assertTrue(text("targets/" + saved.getName() + ".gpx").indexOf("60.19") >= 0);
        view().popAllPanels(true);

        // searched again on the panel reopened: no match leaves no rows and shows the note ...
        poiSearch("zzz", 0);
        assertEquals(Resources.getLocalisedString("NOTE_NO_SEARCH_RESULTS"), field(poi.body, SelectionList.class, "emptyText"));
        view().popAllPanels(true);
        // ... and a match is the only row, which saves it when chosen
        poiSearch("Market", 1);
        poi.current = poi.body;
        poi.body.selectItem(0);
        poi.dispatchCommand(1530);
        Target market = TargetManager.getTargetByName("Market Hall");
        assertNotNull(market);
        waitForFile(file("targets/" + market.getName() + ".gpx"), true);
        assertTrue(text("targets/" + market.getName() + ".gpx").indexOf("60.18") >= 0);
        view().popAllPanels(true);
    }

    /** Get points of interest from the waypoint list, the text answered: the results and their rows. */
    static PoiSearchResultsMenu poiSearch(String text, final int found) throws Exception {
        targetList(2203).isCommandEnabled(9540);
        final PoiSearchResultsMenu poi = (PoiSearchResultsMenu) panel();
        final Object before = field(poi, PoiSearchResultsMenu.class, "results");
        answer(text);
        App.waitFor(new App.Condition() {
            public boolean met() throws Exception {
                java.util.Vector results = (java.util.Vector) field(poi, PoiSearchResultsMenu.class, "results");
                return results != before && results.size() == found && poi.body.getItemCount() == found;
            }
        }, 10000, found + " POI results in as many rows (rows before: " + poi.body.getItemCount() + ")");
        return poi;
    }

    static final String TRACK_GPX = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n"
        + "<gpx version=\"1.1\" creator=\"test\" xmlns=\"http://www.topografix.com/GPX/1/1\">\n"
        + "<trk><name>Shore</name><trkseg>\n"
        + "<trkpt lat=\"60.000\" lon=\"25.000\"><time>2026-01-01T10:00:00Z</time></trkpt>\n"
        + "<trkpt lat=\"60.010\" lon=\"25.000\"><time>2026-01-01T10:05:00Z</time></trkpt>\n"
        + "<trkpt lat=\"60.020\" lon=\"25.000\"><time>2026-01-01T10:10:00Z</time></trkpt>\n"
        + "</trkseg></trk>\n</gpx>\n";

    /** Fires the row of a route or track list whose file name (0) or title (1) is the given one: its menu. */
    static BaseScreen3 pick(ItemListScreen list, int column, String name) throws Exception {
        java.util.Vector rows = (java.util.Vector) field(list, ItemListScreen.class, "items4");
        for (int i = 0; i < rows.size(); i++) {
            if (name.equals(((String[]) rows.elementAt(i))[column])) {
                list.onCommand(i);
                return panel();
            }
        }
        fail("no row " + name);
        return null;
    }

    static RouteMenuScreen storedRoute(String title) throws Exception {
        return (RouteMenuScreen) pick((ItemListScreen) open(9320, ItemListScreen.class), 1, title);
    }

    // ---- job 5: routes ----

    @Test
    public void job5Routes() throws Exception {
        final RouteManager rm = EngineManager.getRouteEngine();

        // create "Walk" on the map, add three points, remove the last, save it
        ItemListScreen list = (ItemListScreen) open(9320, ItemListScreen.class);
        list.isCommandEnabled(9310);
        answer("Walk");
        App.waitFor(new App.Condition() {
            public boolean met() {
                return rm.isRouteLoaded() && ViewManager.isInfoViewActive();
            }
        }, 10000, "the new route on the map");
        assertEquals("Walk", rm.getRoute().getName());
        final double[] lats = {60.30, 60.31, 60.32};
        for (int i = 0; i < lats.length; i++) {
            EngineManager.getGpsEngine().onFix(new GeoPoint(25.1, lats[i], 0.0));
            ViewManager.getInfoView().centerOn(new GeoPoint(25.1, lats[i], 0.0));
            final int n = i + 1;
            ViewManager.enqueueCommand(9451);
            App.waitFor(new App.Condition() {
                public boolean met() {
                    return rm.getRoute().size() == n;
                }
            }, 5000, "point " + n);
        }
        ViewManager.enqueueCommand(9461);
        App.waitFor(new App.Condition() {
            public boolean met() {
                return rm.getRoute().size() == 2;
            }
        }, 5000, "the last point removed");
        ViewManager.enqueueCommand(9441);
        // the save writes the file, then marks the route saved (else closing asks to save it)
        App.waitFor(new App.Condition() {
            public boolean met() {
                return !rm.getRoute().modified;
            }
        }, 5000, "the route saved");
        assertTrue(text("routes/Walk.gpx").indexOf("<rte>") >= 0);
        // saved again, it keeps its file
        rm.getRoute().modified = true;
        ViewManager.enqueueCommand(9441);
        App.waitFor(new App.Condition() {
            public boolean met() {
                return !rm.getRoute().modified;
            }
        }, 5000, "the route saved again");
        assertFalse(file("routes/Walk_2.gpx").exists());
        ViewManager.enqueueCommand(9371);
        App.waitFor(new App.Condition() {
            public boolean met() {
                return !rm.isRouteLoaded();
            }
        }, 5000, "the route closed");
        showView(10030, ViewManager.getMainView());

        // open the stored route again
        storedRoute("Walk").isCommandEnabled(9410);
        App.waitFor(new App.Condition() {
            public boolean met() {
                return rm.isRouteLoaded();
            }
        }, 5000, "Walk loaded");
        assertEquals(2, rm.getRoute().size());
        assertEquals(60.31, rm.getRoute().getPoint(1).lat, 1e-5);
        // the map and the compass draw the loaded route's target by the route's name
        App.waitFor(new App.Condition() {
            public boolean met() throws Exception {
                Target t = (Target) field(TrackLayer.getInstance(), TrackLayer.class, "target");
                return t != null && t.getRoute() == rm.getRoute();
            }
        }, 5000, "the route in the target bar");
        showView(10010, ViewManager.getInfoView());
        paint(view());
        showView(10020, ViewManager.getMenuView());
        paint(view());
        showView(10030, ViewManager.getMainView());

        // open the stored track as a route and follow it
        ViewManager.enqueueCommand(9371);
        storedRoute("Shore").isCommandEnabled(9410);
        App.waitFor(new App.Condition() {
            public boolean met() {
                return rm.isRouteLoaded() && "Shore".equals(rm.getRoute().getName());
            }
        }, 5000, "Shore loaded");
        final Route r = rm.getRoute();
        assertEquals(3, r.size());
        assertEquals(0, r.getCurrentIndex());
        EngineManager.getGpsEngine().onFix(new GeoPoint(25.0, 60.0, 0.0));
        App.waitFor(new App.Condition() {
            public boolean met() {
                return r.getCurrentIndex() == 1;
            }
        }, 5000, "the first point reached");
        assertEquals(60.01, r.getCurrentPoint().lat, 1e-6);
        assertEquals(Resources.getFormattedString("ROUTE_STATE_LOADED", "2/3"), rm.text());
        // reverse, then skip to point 3, statistics
        final int dir = r.getDirection();
        ViewManager.enqueueCommand(9351);
        App.waitFor(new App.Condition() {
            public boolean met() {
                return r.getDirection() == -dir;
            }
        }, 5000, "reversed");
        ViewManager.enqueueCommand(9341);
        answer("3");
        assertEquals(2, r.getCurrentIndex());
        assertEquals(MeasureFormat.formatDistanceAndUnit(r.getDistance()), rm.getDistanceText());
        assertTrue(r.getDistance() > 2000.0 && r.getDistance() < 2500.0);
        showView(10030, ViewManager.getMainView());

        // delete the stored route
        storedRoute("Walk").isCommandEnabled(9430);
        answerYes();
        waitForFile(file("routes/Walk.gpx"), false);
        view().popAllPanels(true);
    }

    // ---- job 6: lines from a route and a track; show, manage, delete ----

    @Test
    public void job6Lines() throws Exception {
        final LineManager lm = EngineManager.getLineEngine();
        App.waitFor(new App.Condition() {
            public boolean met() {
                return lm.getLines() != null;
            }
        }, 10000, "lines loaded");
        ViewManager.enqueueCommand(9371);

        // a line from a stored route (route menu), then the lines list shows it
        RouteMenuScreen menu = storedRoute("Coast");
        menu.isCommandEnabled(9440);
        assertTrue(panel() instanceof RouteListScreen);
        assertEquals(1, lm.getLineCount());
        Route line = lm.getLine(0);
        assertEquals("Coast", line.getName());
        assertEquals(2, line.size());
        final File[] files = file("lines").listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName().endsWith(".gpx"));

        // a line from a stored track (Targets, Tracks, the track: its actions)
        view().popAllPanels(true);
        pick(targetList(2208), 0, "hike").dispatchCommand(16020);
        assertEquals(2, lm.getLineCount());
        assertEquals(3, lm.getLine(1).size());
        assertEquals(5, lm.getTotalLength());

        // show the lines on the map (the lines list opened after the import)
        RouteListScreen lines = (RouteListScreen) panel();
        LineManager.setFlagSet(false);
        lines.isCommandEnabled(9805);
        assertTrue(LineManager.isFlagSet());

        // manage: delete the first line from its menu
        lines.onCommand(0);
        RouteLineMenu lineMenu = (RouteLineMenu) panel();
        lineMenu.isCommandEnabled(9800);
        answerYes();
        App.waitFor(new App.Condition() {
            public boolean met() {
                return lm.getLineCount() == 1;
            }
        }, 5000, "the line deleted");
        assertEquals("Shore", lm.getLine(0).getName());
        assertEquals(1, file("lines").listFiles().length);
        view().popAllPanels(true);

        // a line file named by another program is loaded too
        Files.write(file("lines/walk.gpx").toPath(), ("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n"
            + "<gpx version=\"1.1\" creator=\"test\" xmlns=\"http://www.topografix.com/GPX/1/1\">\n"
            + "<rte><name>Walk</name><rtept lat=\"60.1\" lon=\"24.1\"/><rtept lat=\"60.2\" lon=\"24.2\"/></rte>\n"
            + "</gpx>\n").getBytes("ISO-8859-1"));
        lm.requestLoad();
        App.waitFor(new App.Condition() {
            public boolean met() {
                for (int i = 0; i < lm.getLineCount(); i++) {
                    if ("walk".equals(lm.getLine(i).getDescription())) {
                        return true;
                    }
                }
                return false;
            }
        }, 5000, "the line from walk.gpx");
    }
}
