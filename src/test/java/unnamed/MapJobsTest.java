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

    static MapScreen map;
    static File layerDir;

    @BeforeClass
    public static void startBehindGate() throws Exception {
        App.startBehindGate();
        map = ViewManager.getInfoView();
        layerDir = new File(Emulator.fileRoot, "E:/myway/" + Emulator.IMEI + "/maps/1/250-999/1A1_250");
    }

    // --- job 1: show the map; tiles from the server are stored encrypted and later load from the store

    @Test
    public void job1_showMapFromServerThenFromStore() throws Exception {
        command(10010);
        App.waitFor(new App.Condition() {
            public boolean met() {
                return ViewManager.isInfoViewActive() && ZoomLevel.getCurrentIndex() == 0 && !ZoomLevel.isSearchMode();
            }
        }, 20000, "the map view at the world level, its search for maps done");
        // with online loading on, showing a place on the map syncs the licence, which the licence
        // stand-in refuses: the gate turns online loading off ...
        Settings.setBoolean(6, true);
        ViewManager.showInfo(new GeoPoint(LON, LAT, 0));
        App.waitFor(new App.Condition() {
            public boolean met() {
                return !Settings.getBoolean(6);
            }
        }, 20000, "online loading turned off by the refused licence sync");
        // ... and the user turns it on again
        settle();
        Settings.setBoolean(6, true);
        command(13006); // zoom in: level 1, road maps 1:250-999
        App.waitFor(new App.Condition() {
            public boolean met() throws Exception {
                return centreShowsServerTile() && count(layerDir) == 9;
            }
        }, 20000, "the centre tile and its 8 neighbours from the server, stored and shown");
        assertEquals(1, ZoomLevel.getCurrentIndex());
        File centre = new File(layerDir, "24d95_60d151_24d951_60d15.dat");
        assertTrue(centre.exists());
        byte[] stored = Files.readAllBytes(centre.toPath());
        assertFalse("stored encrypted", new String(stored, "ISO-8859-1").contains("IHDR"));
        assertFalse("stored encrypted", new String(stored, "ISO-8859-1").startsWith("Standin"));
        assertTrue(Settings.getBoolean(6));

        // later: the engines are paused (the tile images are dropped) and resumed, online loading
        // is off, and zooming out and in again shows the tiles from the store
        int served = Emulator.mapServer.getRequestCount();
        Settings.setBoolean(6, false);
        EngineManager.pauseEngines(true);
        App.waitFor(new App.Condition() {
            public boolean met() throws Exception {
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
        command(13006);
        App.waitFor(new App.Condition() {
            public boolean met() throws Exception {
                return ZoomLevel.getCurrentIndex() == 1 && centreShowsServerTile();
            }
        }, 20000, "the centre tile loaded from the store");
        assertEquals("no server request", served, Emulator.mapServer.getRequestCount());
    }

    // --- helpers

    static void command(int id) {
        ViewManager.enqueueCommand(id);
    }

    /**
     * Waits until the program's log has been quiet for a second: the map requests and events of
     * the last step are handled (a late "no map here" event would otherwise move the next zoom on).
     */
    static void settle() throws Exception {
        File log = new File(Emulator.fileRoot, "E:/myway/myway.log");
        long deadline = System.currentTimeMillis() + 15000;
        long size = -1;
        while (System.currentTimeMillis() < deadline && log.length() != size) {
            size = log.length();
            Thread.sleep(1000);
        }
    }

    static int count(File dir) {
        String[] names = dir.list();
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
        centre.getRGB(rgb, 0, 1, 30, 40, 1, 1);
        return (rgb[0] & 0xFFFFFF) == THEME_A_GROUND;
    }
}
