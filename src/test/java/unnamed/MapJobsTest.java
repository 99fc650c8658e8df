package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The map jobs behind the licence gate, as the program joins them: the map view (MapScreen), its
 * engine (MapEngine with the local store and the server client) and the map server stand-in that
 * the http proxy setting reaches. The jobs run in order on one started program.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapJobsTest {

    /** A point inside one 0.001 degree tile of the stand-in's grid at level 1 (scale 250). */
    static final double LON = 24.9505, LAT = 60.1505;
    /** Background colour of the stand-in's theme-1 (A) tiles. */
    static final int THEME_A_GROUND = 0xF7F3DC;

    /**
     * The jobs run in name order on one started program, so each job starts from the state the one
     * before left: the map view, the level, the settings and the stored tiles.
     */
    static MapScreen map;
    static File layerDir;

    @BeforeClass
    public static void startBehindGate() throws Exception {
        App.startBehindGate();
        map = ViewManager.getInfoView();
        // The folder of layer 1A1_250 at level 1. Job 1 fills it with tiles from the server, and
        // job 3 lists and deletes them.
        layerDir = new File(Emulator.fileRoot, "E:/myway/" + Emulator.IMEI + "/maps/1/250-999/1A1_250");
    }

    // --- job 1: show the map; tiles from the server are stored encrypted and later load from the store

    @Test
    public void job1_showMapFromServerThenFromStore() throws Exception {
        command(10010);
        App.waitFor(new App.Condition() {
            public boolean met() {
                // Index 0 is the world level. Waiting for the search to end keeps the later zoom
                // from racing the map search.
                return ViewManager.isInfoViewActive() && ZoomLevel.getCurrentIndex() == 0 && !ZoomLevel.isSearchMode();
            }
        }, 20000, "the map view at the world level, its search for maps done");
        // with online loading on, showing a place on the map syncs the licence, which the licence
        // stand-in refuses: the gate turns online loading off ...
        Settings.setBoolean(6, true);
        ViewManager.showInfo(new GeoPoint(LON, LAT, 0));
        App.waitFor(new App.Condition() {
            public boolean met() {
                // Setting 6 is online loading. The refused licence sync is the only step here that
                // turns it off.
                return !Settings.getBoolean(6);
            }
        }, 20000, "online loading turned off by the refused licence sync");
        // ... and the user turns it on again
        settle();
        Settings.setBoolean(6, true);
        command(13006); // zoom in: level 1, road maps 1:250-999
        App.waitFor(new App.Condition() {
            public boolean met() throws Exception {
                // Nine files are the centre tile and its 8 neighbours. The centre check reads a
                // pixel, so it needs the image in the grid as well as the file.
                return centreShowsServerTile() && count(layerDir) == 9;
            }
        }, 20000, "the centre tile and its 8 neighbours from the server, stored and shown");
        assertEquals(1, ZoomLevel.getCurrentIndex());
        // Name W_N_E_S with "d" for ".": 24.95 to 24.951 east, 60.151 down to 60.15. LON 24.9505
        // and LAT 60.1505 fall inside it.
        File centre = new File(layerDir, "24d95_60d151_24d951_60d15.dat");
        assertTrue(centre.exists());
        byte[] stored = Files.readAllBytes(centre.toPath());
        // ISO-8859-1 maps each byte to one char, so these searches see the raw bytes. Neither a
        // PNG "IHDR" chunk nor the server's "Standin" text may show.
        assertFalse("stored encrypted", new String(stored, "ISO-8859-1").contains("IHDR"));
        assertFalse("stored encrypted", new String(stored, "ISO-8859-1").startsWith("Standin"));
        assertTrue(Settings.getBoolean(6));

        // later: the engines are paused (the tile images are dropped) and resumed, online loading
        // is off, and zooming out and in again shows the tiles from the store
        int served = Emulator.mapServer.getRequestCount();
        // With loading off, a tile shown after the zoom can only come from the store.
        Settings.setBoolean(6, false);
        EngineManager.pauseEngines(true);
        App.waitFor(new App.Condition() {
            public boolean met() throws Exception {
                // The paused engines drop the tile images, so a shown centre later proves a fresh
                // load.
                return tile(1, 1) == null;
            }
        }, 10000, "the tile images dropped");
        EngineManager.pauseEngines(false);
        command(13008);
        App.waitFor(new App.Condition() {
            public boolean met() {
                return ZoomLevel.getCurrentIndex() == 0;
            }
        }, 10000, "zoomed out");
        settle();
        command(13006);
        App.waitFor(new App.Condition() {
            public boolean met() throws Exception {
                return ZoomLevel.getCurrentIndex() == 1 && centreShowsServerTile();
            }
        }, 20000, "the centre tile loaded from the store");
        // An unchanged count proves the store served the tile and the server did not.
        assertEquals("no server request", served, Emulator.mapServer.getRequestCount());
    }

    // --- job 2: pan (keys, touch) and zoom (keys, the zoom grid, the map type presets)

    @Test
    public void job2_panAndZoom() throws Exception {
        Settings.setBoolean(36, false); // pan mode: arrow keys and drags move the map
        Settings.setBoolean(6, true); // every level but the world has maps from the server
        App.waitFor(new App.Condition() {
            public boolean met() throws Exception {
                // In pan mode the view's private "active" flag is false. Read by reflection.
                return !((Boolean) field(map, "active")).booleanValue();
            }
        }, 5000, "pan mode");
        final GeoPoint start = map.currentPosition();
        assertNull(activePanel());
        map.handleKey(4); // right key down ...
        App.waitFor(new App.Condition() {
            public boolean met() {
                return map.currentPosition().lon > start.lon + 1e-6;
            }
        }, 5000, "the map panned east by the right key");
        map.releaseKey(4, false, false); // ... and up
        // A right key pans east only, and the latitude stays put.
        assertEquals(start.lat, map.currentPosition().lat, 1e-9);

        // a drag from right to left moves the map east as well
        double lon = map.currentPosition().lon;
        // The middle of the content area, so the press lands on the map rather than on a bar.
        int y = (map.contentOffset + map.viewBottom) / 2;
        map.pointerPressed(150, y);
        map.pointerReleased(100, y);
        // Pressed at 150 and released at 100: a 50 pixel drag to the west moves the view east.
        assertTrue("dragged east", map.currentPosition().lon > lon);
        settle();

        // zoom keys (* and #) step through the levels of the preset (road: 0,1,2,4,5,6)
        command(13006);
        App.waitFor(new App.Condition() {
            public boolean met() {
                return ZoomLevel.getCurrentIndex() == 2;
            }
        }, 10000, "zoomed in to level 2");
        settle();

        // the zoom grid: level 3
        map.activateCommand(9130);
        // The zoom grid opens as a MapMenu panel. Its command index is the level to show.
        assertTrue(activePanel() instanceof MapMenu);
        ((MapMenu) activePanel()).onCommand(3);
        App.waitFor(new App.Condition() {
            public boolean met() {
                // Setting 17 holds the chosen level.
                return ZoomLevel.getCurrentIndex() == 3 && Settings.getInt(17) == 3;
            }
        }, 10000, "level 3 from the zoom grid");
        settle();

        // the map type presets: automatic, then level 5 (terrain) switches to the terrain preset
        command(9590);
        App.waitFor(new App.Condition() {
            public boolean met() {
                return activePanel() instanceof MapPathMenu;
            }
        }, 5000, "the map type menu");
        activePanel().dispatchCommand(10641);
        // The automatic choice sets setting 19 and preset 2 in setting 18. Level 5 then switches
        // setting 18 to 1, the terrain preset.
        assertTrue(Settings.getBoolean(19));
        assertEquals(2, Settings.getInt(18));
        settle();
        map.activateCommand(9130);
        ((MapMenu) activePanel()).onCommand(5);
        App.waitFor(new App.Condition() {
            public boolean met() {
                return ZoomLevel.getCurrentIndex() == 5 && Settings.getInt(18) == 1;
            }
        }, 10000, "the terrain preset at level 5");
        settle();
        command(13006);
        App.waitFor(new App.Condition() {
            public boolean met() {
                return ZoomLevel.getCurrentIndex() == 6;
            }
        }, 10000, "zoomed in within the terrain preset");
        settle();

        // the user's own preset (TripMenuScreen): drop level 4 from it; zooming in from 2 then goes to 5
        map.activateCommand(9130);
        ((MapMenu) activePanel()).onCommand(4);
        App.waitFor(new App.Condition() {
            public boolean met() {
                return ZoomLevel.getCurrentIndex() == 4;
            }
        }, 10000, "level 4");
        settle();
        command(9590);
        App.waitFor(new App.Condition() {
            public boolean met() {
                return activePanel() instanceof MapPathMenu;
            }
        }, 5000, "the map type menu");
        activePanel().dispatchCommand(9610);
        assertTrue(activePanel() instanceof TripMenuScreen);
        activePanel().update();
        ((TripMenuScreen) activePanel()).onCommand(0); // toggles the selected cell: the current level
        activePanel().dispatchCommand(1030); // save
        // Level 4 is dropped from the user's list, and the user's own preset is 0 in setting 18,
        // with automatic off.
        assertEquals("0,1,2,5,6", Settings.getString(25));
        assertEquals(0, Settings.getInt(18));
        assertFalse(Settings.getBoolean(19));
        settle();
        map.activateCommand(9130);
        ((MapMenu) activePanel()).onCommand(2);
        App.waitFor(new App.Condition() {
            public boolean met() {
                return ZoomLevel.getCurrentIndex() == 2;
            }
        }, 10000, "level 2");
        settle();
        command(13006);
        App.waitFor(new App.Condition() {
            public boolean met() {
                // From level 2 the next step is 5, because 4 is no longer in the list.
                return ZoomLevel.getCurrentIndex() == 5;
            }
        }, 10000, "zoomed in past the dropped level");
        settle();
        // Leaves pan mode, so later jobs do not move the map with keys or drags.
        Settings.setBoolean(36, true);
    }

    // --- job 3: layers: the list of stored layers, go to a layer's map, delete a tile, delete the layer

    @Test
    public void job3_layers() throws Exception {
        // With loading off, the layer list shows only what the store holds.
        Settings.setBoolean(6, false);
        map.activateCommand(9130);
        ((MapMenu) activePanel()).onCommand(1);
        App.waitFor(new App.Condition() {
            public boolean met() {
                return ZoomLevel.getCurrentIndex() == 1 && activePanel() == null;
            }
        }, 10000, "level 1");
        settle();
        // The layer name the server gives its theme-1 layer at scale 250.
        final String name = "Standin A1 1:250";
        openLayer(name);

        // go to the layer's map: the view moves onto its tiles at its level
        ViewManager.showInfo(new GeoPoint(10.0, 50.0, 0));
        map.activateCommand(9130);
        ((MapMenu) activePanel()).onCommand(3);
        settle();
        openLayer(name);
        activePanel().dispatchCommand(10101);
        App.waitFor(new App.Condition() {
            public boolean met() throws Exception {
                GeoPoint p = map.currentPosition();
                return ZoomLevel.getCurrentIndex() == 1 && tileFileAt(p.lon, p.lat) != null && centreShowsServerTile();
            }
        }, 10000, "the layer's map shown");
        settle();

        // delete the tile under the cursor: asked, then deleted
        GeoPoint cursor = map.currentPosition();
        File underCursor = tileFileAt(cursor.lon, cursor.lat);
        // Read before the delete. Both the wait below and the layer's confirmation text count from
        // it.
        int tiles = count(layerDir);
        command(9300);
        answerYes(Resources.getLocalisedString("CONFIRM_SINGLE_MAP_TILE_DELETE"));
        App.waitFor(new App.Condition() {
            public boolean met() {
                return count(layerDir) == tiles - 1;
            }
        }, 10000, "the tile deleted");
        assertFalse(underCursor.exists());
        settle();

        // delete the layer (every tile of its map)
        openLayer(name);
        activePanel().dispatchCommand(10111);
        // The confirmation is two formatted texts joined by a space. The tile count is the one
        // left after the single delete.
        answerYes(Resources.getFormattedString("CONFIRM_DELETE_LAYER", name) + " "
                + Resources.getFormattedString("LAYER_TILE_AMOUNT", String.valueOf(tiles - 1)));
        App.waitFor(new App.Condition() {
            public boolean met() {
                // Also 0 once the folder itself is gone, since count treats a missing folder as
                // empty.
                return count(layerDir) == 0;
            }
        }, 10000, "the layer's tiles deleted");
        settle();
    }

    /** Opens the layer list (9150), waits for the named map in it, selects it: its page opens. */
    static LayerMenu openLayer(final String mapName) throws Exception {
        // Clears the panel stack, so the layer list opens as the active panel.
        map.popAllPanels(true);
        map.activateCommand(9150);
        assertTrue(activePanel() instanceof LayerMenu);
        final LayerMenu layers = (LayerMenu) activePanel();
        // A one-element array, because the anonymous Condition cannot assign a local.
        final int[] index = {-1};
        App.waitFor(new App.Condition() {
            public boolean met() {
                for (int i = 0; i < layers.body.getItemCount(); i++) {
                    String sub = layers.body.getItem(i).getSubText();
                    if (sub != null && sub.startsWith(mapName + " (")) {
                        index[0] = i;
                        return true;
                    }
                }
                return false;
            }
        }, 10000, "the map " + mapName + " in the layer list");
        layers.body.selectItem(index[0]);
        layers.onCommand(0);
        // Selecting a layer opens its page, a PageItem.
        assertTrue(activePanel() instanceof PageItem);
        return layers;
    }

    /** The user answers yes (left soft key) to the confirmation once it shows the given text. */
    static void answerYes(final String text) throws Exception {
        App.waitFor(new App.Condition() {
            public boolean met() throws Exception {
                // The confirmation must be on top of DisplayQueue's stack and its dialog on the
                // canvas, or the key below reaches nothing.
                java.util.Stack stack = (java.util.Stack) staticField(DisplayQueue.class, "stack");
                return !stack.isEmpty() && text.equals(field(stack.peek(), "title"))
                        && GameCanvas.getDialogOf(GameCanvas.getInstance()) != null;
            }
        }, 10000, "the confirmation " + text);
        // Key 6 is the left soft key, the yes answer.
        GameCanvas.getDialogOf(GameCanvas.getInstance()).releaseKey(6, false, false);
    }

    static Object staticField(Class c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        // The null receiver reads the static field.
        return f.get(null);
    }

    /** The stored tile file of layer 1A1_250 whose bounds (W_N_E_S in its name) hold the point. */
    static File tileFileAt(double lon, double lat) {
        String[] names = layerDir.list();
        if (names != null) {
            for (String n : names) {
                // "24d95_60d151_24d951_60d15.dat" becomes 24.95, 60.151, 24.951, 60.15.
                String[] c = n.replace(".dat", "").replace('d', '.').split("_");
                // West and north bounds are inclusive, east and south exclusive, so a point on a
                // shared edge matches one tile only. North is the larger latitude, hence the
                // reversed tests.
                if (lon >= Double.parseDouble(c[0]) && lon < Double.parseDouble(c[2])
                        && lat <= Double.parseDouble(c[1]) && lat > Double.parseDouble(c[3])) {
                    return new File(layerDir, n);
                }
            }
        }
        // Null when the folder is missing or no tile holds the point.
        return null;
    }

    // --- job 4: online loading toggle and ping; a silent server; outside the server's range

    @Test
    public void job4_onlineLoading() throws Exception {
        Settings.setBoolean(6, true);
        command(13004);
        // the command turns the setting off, then shows its notice (the last step)
        App.waitFor(new App.Condition() {
            public boolean met() throws Exception {
                // The notice is the last step, so seeing it means the setting was already turned
                // off.
                return !Settings.getBoolean(6) && Resources.getLocalisedString("MAP_LOADING_OFF").equals(notice());
            }
        }, 5000, "online loading off, with its notice");

        // turning it on shows its notice, then pings the server (and syncs the licence, which the gate refuses)
        int before = Emulator.mapServer.getRequestCount();
        command(13004);
        App.waitFor(new App.Condition() {
            public boolean met() throws Exception {
                return Resources.getLocalisedString("HOTKEY_CMD_CHANGE_MAP_LOADING").equals(notice());
            }
        }, 10000, "the loading-on notice");
        // the last steps, on two threads: the ping, and the refused licence sync turning loading off again
        App.waitFor(new App.Condition() {
            public boolean met() {
                // The ping and the licence sync run on two threads in either order, so the test
                // waits for both results together.
                return Emulator.mapServer.getRequestCount() > before && !Settings.getBoolean(6);
            }
        }, 10000, "the ping and the refused licence sync");
        settle();

        // a server that does not answer: the refresh's ping fails, loading goes off with the notice
        int port = Integer.parseInt(System.getProperty("http.proxyPort"));
        Emulator.mapServer.stop();
        try {
            Settings.setBoolean(6, true);
            EngineManager.getMapEngine().requestRefresh();
            // the map view turns the setting off, then shows the notice (the last step)
            App.waitFor(new App.Condition() {
                public boolean met() throws Exception {
                    return !Settings.getBoolean(6) && Resources.getLocalisedString("MAP_LOADING_OFF").equals(notice());
                }
            }, 20000, "online loading off after the failed ping, with its notice");
        } finally {
            // Restarted even on failure, because the later jobs need the server.
            Emulator.mapServer.start(port);
        }
        settle();

        // outside the server's range (beyond 85 degrees north) the "no map" placeholder is shown
        Settings.setBoolean(6, true);
        map.activateCommand(9130);
        ((MapMenu) activePanel()).onCommand(1);
        // the menu closes itself on the command thread: wait, so that showInfo does not close it too
        App.waitFor(new App.Condition() {
            public boolean met() {
                return activePanel() == null;
            }
        }, 10000, "the level menu closed");
        ViewManager.showInfo(new GeoPoint(LON, LAT, 0));
        App.waitFor(new App.Condition() {
            public boolean met() throws Exception {
                return ZoomLevel.getCurrentIndex() == 1 && centreShowsServerTile();
            }
        }, 20000, "the map at level 1");
        settle();
        // The placeholder is one shared object, so identity (==) below tells it from a tile.
        final Object notFound = field(EngineManager.getMapEngine(), "placeholderNotFound");
        // 86.5 degrees north is beyond the server's 85 degree range.
        ViewManager.showInfo(new GeoPoint(LON, 86.5, 0));
        App.waitFor(new App.Condition() {
            public boolean met() throws Exception {
                return tile(1, 1) == notFound;
            }
        }, 20000, "the no-map placeholder");
        // A place with no map does not turn loading off.
        assertTrue("loading stays on", Settings.getBoolean(6));
        settle();
    }

    // --- job 5: centring on own position, the shown target, the navigation target (the coordinates bar: UiJobsTest)

    @Test
    public void job5_centring() throws Exception {
        // own position: set to the cursor, move the map away, centre on it again
        ViewManager.showInfo(new GeoPoint(LON, LAT, 0));
        // 10061 sets own position at the cursor, which showInfo has just put at LON, LAT.
        map.activateCommand(10061);
        ViewManager.showInfo(new GeoPoint(10.0, 50.0, 0));
        App.waitFor(new App.Condition() {
            public boolean met() {
                return near(map.currentPosition(), 10.0, 50.0);
            }
        }, 10000, "the map moved away");
        command(13014);
        App.waitFor(new App.Condition() {
            public boolean met() {
                return near(map.currentPosition(), LON, LAT);
            }
        }, 10000, "centred on own position");

        // the navigation target
        final Target navTarget = new Target(1);
        navTarget.setName("nav");
        navTarget.setPosition(new GeoPoint(12.5, 47.5, 0));
        EngineManager.getTargetEngine().setNavTarget(navTarget);
        App.waitFor(new App.Condition() {
            public boolean met() {
                return map.routeTarget == navTarget;
            }
        }, 5000, "the navigation target on the map");
        command(13018);
        App.waitFor(new App.Condition() {
            public boolean met() {
                return near(map.currentPosition(), 12.5, 47.5);
            }
        }, 10000, "centred on the navigation target");

        // the shown target: selecting it shows it on the map, and 13016 centres on it (its event is handled
        // after those of the earlier steps, which select the own position and the navigation target)
        final Target shownTarget = new Target(1);
        shownTarget.setName("shown");
        shownTarget.setPosition(new GeoPoint(11.5, 48.5, 0));
        EngineManager.getTargetEngine().setSelectedTarget(shownTarget);
        App.waitFor(new App.Condition() {
            public boolean met() {
                // Selecting a target also moves the map onto it.
                return map.currentTarget == shownTarget && near(map.currentPosition(), 11.5, 48.5);
            }
        }, 5000, "the shown target on the map");
        command(13016);
        App.waitFor(new App.Condition() {
            public boolean met() {
                return near(map.currentPosition(), 11.5, 48.5);
            }
        }, 10000, "centred on the shown target");
    }

    // --- helpers

    static void command(int id) {
        ViewManager.enqueueCommand(id);
    }

    /**
     * Waits until the program's log has been quiet for a second: the map requests and events of
     * the last step are handled.
     */
    static void settle() throws Exception {
        File log = new File(Emulator.fileRoot, "E:/myway/myway.log");
        long deadline = System.currentTimeMillis() + 15000;
        long size = -1;
        // Size starts at -1, which no file length equals, so there is at least one second's sleep.
        // A missing log has length 0 and also settles. The loop gives up after 15 s, whatever the
        // log does.
        while (System.currentTimeMillis() < deadline && log.length() != size) {
            size = log.length();
            Thread.sleep(1000);
        }
    }

    static boolean near(GeoPoint p, double lon, double lat) {
        // Within 1e-6 degrees on both axes, about 0.1 m.
        return Math.abs(p.lon - lon) < 1e-6 && Math.abs(p.lat - lat) < 1e-6;
    }

    static BaseScreen3 activePanel() {
        return map.activePanel;
    }

    /** The text of the notice shown on the canvas. */
    static String notice() throws Exception {
        return ((WrappedText) field(GameCanvas.getInstance(), "messageBox")).getText2();
    }

    static int count(File dir) {
        String[] names = dir.list();
        // A missing or unreadable folder counts as empty.
        return names == null ? 0 : names.length;
    }

    static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** The image of the engine's 3x3 tile grid at [row][column]; [1][1] is the centre. */
    static Image tile(int row, int column) throws Exception {
        Image[][] tiles = (Image[][]) field(EngineManager.getMapEngine(), "tiles");
        return tiles[row][column];
    }

    static boolean centreShowsServerTile() throws Exception {
        Image centre = tile(1, 1);
        if (centre == null) {
            return false;
        }
        int[] rgb = new int[1];
        // One pixel at x 30, y 40 of the centre tile.
        centre.getRGB(rgb, 0, 1, 30, 40, 1, 1);
        // The mask drops the alpha byte, so only the colour is compared.
        return (rgb[0] & 0xFFFFFF) == THEME_A_GROUND;
    }
}
