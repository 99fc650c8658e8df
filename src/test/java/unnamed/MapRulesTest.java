package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the map jobs rest on: tile file names and bounds, the tile grid, the map server's
 * replies and error codes, and the choice of zoom level.
 */
public class MapRulesTest {

    @BeforeClass
    public static void startBehindGate() throws Exception {
        App.startBehindGate();
        // the map store opens once the map engine is asked to show a place
        EngineManager.getMapEngine().setCenter(new GeoPoint(24.95, 60.15, 0));
        App.waitFor(new App.Condition() {
            public boolean met() {
                try {
                    // Levels are null until the store has read its tables, and reading them throws
                    // meanwhile. Layer 2C2 is absent until tileFileNamesBoundsAndGrid makes it.
                    return ZoomLevel.getLevel(4).getMapLayer("2C2") == null; // the layer tables are read
                } catch (NullPointerException notYet) {
                    return false;
                }
            }
        }, 20000, "the map store and its levels");
    }

    /** Tile files are named W_N_E_S (".": "d", leading "-": "n"); a layer reads its tiles' bounds and grid from them. */
    @Test
    public void tileFileNamesBoundsAndGrid() throws Exception {
        assertEquals("n10d1", MeasureFormat.encodeDouble(-10.1));
        // Decimals past the seventh are cut off, not rounded: rounding would give 24d1234568.
        assertEquals("24d1234567", MeasureFormat.encodeDouble(24.123456789));
        assertEquals(60.15, MeasureFormat.decodeDouble("60d15"), 0.0);

        // a terrain layer (theme C, id 2, scale 500) with two tiles side by side west of Greenwich
        MapLayer layer = LocalMapStore.getTile(ZoomLevel.getLevel(4), 2, 3, 500);
        File dir = new File(Emulator.fileRoot, "E:/myway/" + Emulator.IMEI + "/maps/2/250-999/2C2_500");
        assertTrue("layer folder made", dir.isDirectory());
        // Empty files are enough, because the layer reads bounds from the names alone.
        new File(dir, "n10d1_41d1_n10d0_41d0.dat").createNewFile();
        new File(dir, "n10d0_41d1_n9d9_41d0.dat").createNewFile();

        RouteEntry west = layer.tileAt(new GeoPoint(-10.05, 41.05, 0));
        assertNotNull(west);
        assertEquals("n10d1_41d1_n10d0_41d0.dat", west.name);
        assertEquals(-10.1, west.meta.min.lon, 1e-9);
        assertEquals(41.1, west.meta.min.lat, 1e-9);
        assertEquals(-10.0, west.meta.max.lon, 1e-9);
        assertEquals(41.0, west.meta.max.lat, 1e-9);
        RouteEntry east = layer.tileAt(new GeoPoint(-9.95, 41.05, 0));
        assertEquals("n10d0_41d1_n9d9_41d0.dat", east.name);
        // 41.15 lies north of both tiles' north edge, 41.1.
        assertNull("outside the layer", layer.tileAt(new GeoPoint(-9.95, 41.15, 0)));
        assertTrue(layer.containsPoint(new GeoPoint(-9.95, 41.05, 0)));

        // one grid: columns grow east, rows grow south, from the first tile's north-west corner
        GeoPoint p = new GeoPoint(-9.95, 41.05, 0);
        int column = layer.columnOf(p);
        int row = layer.rowOf(p);
        // The east tile is one column past the west one. The point at 41.15 is one row north.
        assertEquals(layer.columnOf(new GeoPoint(-10.05, 41.05, 0)) + 1, column);
        assertEquals(row - 1, layer.rowOf(new GeoPoint(-9.95, 41.15, 0)));
        // The tiles are 0.1 degree wide: column x starts at -10.0, and the next at -9.9.
        assertEquals(-10.0, layer.xOfColumn(column), 1e-9);
        assertEquals(41.1, layer.yOfRow(row), 1e-9);
        assertEquals(-9.9, layer.xOfColumn(column + 1), 1e-9);
        assertEquals(41.0, layer.yOfRow(row + 1), 1e-9);
    }

    /** The server's replies: a tile with its headers, an invalid parameter, no map here, no server. */
    @Test
    public void serverRepliesAndErrorCodes() throws Exception {
        // Setting 6 must be on for the client to ask the server.
        MapServerClient client = MapServerClient.getInstance(null, null);
        Settings.setBoolean(6, true);

        Request tile = levelRequest(1, 25.9505, 60.1505);
        ActivationResponse reply = new ActivationResponse();
        client.handleRequest(tile, reply);
        // Code 12 is the found case: the tile is queued for storing, not shown at once.
        assertEquals("found: queued for storing", 12, reply.errCode);
        // 25.9505, 60.1505 falls in the 0.001 degree tile from 25.95 to 25.951 and from 60.151
        // down to 60.15.
        assertEquals("25d95_60d151_25d951_60d15.dat", tile.preferences.name);
        assertEquals(25.95, tile.preferences.meta.min.lon, 1e-9);
        assertEquals(60.151, tile.preferences.meta.min.lat, 1e-9);
        assertEquals(1, tile.projection.themeId);
        assertEquals(1, tile.projection.layerId);
        assertEquals(250, tile.projection.scale);
        assertEquals(0.001 / 240, tile.projection.stepLon, 1e-12);
        assertEquals("Standin A1 1:250", tile.preferences.getName());

        Request badTheme = levelRequest(1, 25.9505, 60.1505);
        // maxX carries the theme, and the server has no theme 7.
        badTheme.maxX = 7;
        reply = new ActivationResponse();
        client.handleRequest(badTheme, reply);
        assertEquals("invalid parameter", 2, reply.errCode);

        Request farNorth = levelRequest(1, 25.9505, 86.5);
        reply = new ActivationResponse();
        client.handleRequest(farNorth, reply);
        assertEquals("no map here", 5, reply.errCode);
        // The far north gives code 5 with cause -2.
        assertEquals(-2, reply.errCause);

        int port = Integer.parseInt(System.getProperty("http.proxyPort"));
        Emulator.mapServer.stop();
        try {
            reply = new ActivationResponse();
            client.handleRequest(levelRequest(1, 25.9505, 60.1505), reply);
            assertEquals("no connection", 1, reply.errCode);
            // A stopped server gives code 1 with cause -400.
            assertEquals(-400, reply.errCause);
            // after an I/O error the next neighbour request is skipped once
            Request neighbour = levelRequest(1, 25.9515, 60.1505);
            // Request id 2 marks a neighbour request. The one after an I/O error is skipped, with
            // code 0 and no tile set.
            neighbour.requestId = 2;
            reply = new ActivationResponse();
            client.handleRequest(neighbour, reply);
            assertEquals(0, reply.errCode);
            assertNull(neighbour.preferences);
        } finally {
            Emulator.mapServer.start(port);
        }
    }

    /** The engine's answer to the server's error codes: the notice with the code's texts, loading on or off. */
    @Test
    public void serverErrorCodesTurnLoadingOff() throws Exception {
        MapEngine engine = EngineManager.getMapEngine();

        Settings.setBoolean(6, true);
        engine.handleTileRequest(failed(2, 1));
        // Code 2 leaves loading on.
        assertTrue("an invalid parameter is only logged", Settings.getBoolean(6));

        engine.handleTileRequest(failed(4, 1));
        assertFalse(Settings.getBoolean(6));
        assertEquals(Resources.getLocalisedString("NOTE_LICENSE_ERROR")
                + Resources.getLocalisedText(3404) + " | " + Resources.getLocalisedText(4401) + ". "
                + Resources.getLocalisedString("MAP_LOADING_OFF"), topAlert());
        // Text 3404 must exist, so the notice above is not the "NOT FOUND" fallback.
        assertFalse(Resources.getLocalisedText(3404).indexOf("NOT FOUND") >= 0);

        Settings.setBoolean(6, true);
        // Code 1 with cause -300 gives the permission text, not the licence one.
        engine.handleTileRequest(failed(1, -300));
        assertFalse(Settings.getBoolean(6));
        assertEquals(Resources.getLocalisedString("ERROR_CONNECTION_PERMISSION") + " "
                + Resources.getLocalisedString("MAP_LOADING_OFF"), topAlert());
    }

    /** The level for a theme and scale: the current level first, then the first in order; presets bound the zoom steps. */
    @Test
    public void levelSelection() throws Exception {
        assertSame(ZoomLevel.getLevel(4), ZoomLevel.findLevel(3, 500));
        assertSame(ZoomLevel.getLevel(2), ZoomLevel.findLevel(1, 100));
        assertSame(ZoomLevel.getLevel(0), ZoomLevel.findLevel(5, 5000));
        assertNull("no level of theme B", ZoomLevel.findLevel(2, 100));
        // Theme 1 has no level whose scale range holds 5000.
        assertNull("scale outside every range", ZoomLevel.findLevel(1, 5000));
        assertEquals(9, ZoomLevel.indexOf(4, 1));
        assertEquals(-1, ZoomLevel.indexOf(4, 1000));

        // the road preset (0,1,2,3): no step past its ends
        Settings.setBoolean(19, false);
        Settings.setInt(18, 2);
        Settings.setInt(17, 3);
        // At the last level a step in fails and leaves the level as it was.
        assertFalse(ZoomPresets.selectNext());
        assertEquals(3, Settings.getInt(17));
        assertTrue(ZoomPresets.selectPrevious());
        assertEquals(2, Settings.getInt(17));
        Settings.setInt(17, 0);
        assertFalse(ZoomPresets.selectPrevious());
        // a level outside the preset steps in from its last level
        Settings.setInt(17, 5);
        // Level 5 is not in the preset, so a step in lands on 3, the preset's last level.
        assertTrue(ZoomPresets.selectNext());
        assertEquals(3, Settings.getInt(17));
    }

    /** In nautical units a short length is in feet and says so (the scale bar, distances). */
    @Test
    public void nauticalUnits() {
        MeasureFormat.setUnitSystem(3);
        try {
            // 60 m is 196.85 ft, shown as 197ft.
            assertEquals("197ft", MeasureFormat.formatDistanceAndUnit(60));
        } finally {
            // Restores the user's unit system from setting 11, even when the assert fails.
            MeasureFormat.setUnitSystem(Settings.getInt(11));
        }
    }

    /** A tile request for the given zoom level, as the engine makes it (theme, layer 0, scale range). */
    static Request levelRequest(int level, double lon, double lat) {
        ZoomLevel z = ZoomLevel.getLevel(level);
        Request r = new Request(new GeoPoint(lon, lat, 0));
        r.filter = z;
        // The fields are used as this request expects: maxX the theme, maxY layer 0, minX and minY
        // the scale's low and high ends.
        r.maxX = z.getTheme();
        r.maxY = 0;
        r.minX = z.getScaleMin();
        r.minY = z.getScaleMax();
        r.requestId = 1;
        r.stateIdle = 2;
        // Carries the current level revision.
        r.pixelX = ZoomLevel.revision;
        return r;
    }

    /** A server request that came back with the given error code and cause. */
    static Request failed(int code, int cause) {
        Request r = levelRequest(1, 24.9505, 60.1505);
        r.extras = new ActivationResponse();
        r.extras.errCode = code;
        r.extras.errCause = cause;
        return r;
    }

    static String topAlert() throws Exception {
        Field s = DisplayQueue.class.getDeclaredField("stack");
        s.setAccessible(true);
        java.util.Stack stack = (java.util.Stack) s.get(null);
        Field t = DisplayQueue.class.getDeclaredField("title");
        t.setAccessible(true);
        // Peeks the top of DisplayQueue's stack. An empty stack throws EmptyStackException.
        return (String) t.get(stack.peek());
    }
}
