package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;

public final class MapLayer {

    private MapBounds     bounds         = null;

    private ZoomLevel     source         = null;
    private ItemList      tiles          = null;

    public int            layerId        = -1;
    public int            themeId        = -1;
    public int            scale          = -1;

    /**
     * Horizontal step: the width of the first tile divided by 240.
     */
    public double         stepLon        = 0;

    /**
     * Vertical step: the height of the first tile divided by 240.
     */
    public double         stepLat        = 0;

    /**
     * Layer name read from the layer record. When set, it is the new name
     * given to the tiles in renameDir2().
     */
    private String        name           = null;

    private double        tileWidth      = 0;
    private double        tileHeight     = 0;

    /**
     * The position of the top-left corner of the first tile (minimum corner).
     */
    public GeoPoint       origin         = null;

    private int           tilesAcross    = 0;
    private int           tilesDown      = 0;

    private boolean       loaded         = false;

    /**
     * Instantiate a new MapLayer object that has its bounds defined by a
     * PropertyRecord object if a valid "Layer" record is available, or null
     * otherwise.
     */
    public static final MapLayer parseLayer(PropertyRecord i_rec, boolean loadTiles) {
        MapLayer ret_layer = null;
        if (i_rec != null) {
            if (i_rec.getCategory().equalsIgnoreCase("Layer")) {
                ret_layer = new MapLayer();

                ret_layer.name = i_rec.valueFor(null, "name");

                // A missing or non-numeric "id", "themeID" or "scale" throws out of this method;
                // only the bounds below are guarded.
                ret_layer.layerId = Integer.parseInt(i_rec.valueFor(null, "id"));

                ret_layer.themeId = Integer.parseInt(i_rec.valueFor(null, "themeID"));

                ret_layer.scale = Integer.parseInt(i_rec.valueFor(null, "scale"));

                ret_layer.stepLon = Double.parseDouble(i_rec.valueFor(null, "stepLon"));

                ret_layer.stepLat = Double.parseDouble(i_rec.valueFor(null, "stepLat"));

                // Steps just read from the record are replaced if tiles exist; with no tiles the
                // record values are kept.
                ret_layer.computeSteps();

                // Any unparsable corner leaves the layer without bounds instead of failing the
                // whole record.
                try {
                    MapBounds mb = new MapBounds();

                    mb.min.lon = Double.parseDouble(i_rec.valueFor(null, "tlLon"));
                    mb.min.lat = Double.parseDouble(i_rec.valueFor(null, "tlLat"));

                    mb.max.lon = Double.parseDouble(i_rec.valueFor(null, "brLon"));
                    mb.max.lat = Double.parseDouble(i_rec.valueFor(null, "brLat"));

                    ret_layer.extendBounds(mb);
                } catch (Exception ex) {
                }

                ret_layer.loaded = true;
            }
        }
        return (ret_layer);
    }

    /**
     * Instantiate a new MapLayer object based on the descriptor string passed
     * in: the theme and layer IDs are taken from the tag before '_', the scale
     * from the part after it. Returns null if the descriptor cannot be parsed.
     */
    public static final synchronized MapLayer parseName(String definition) {
        MapLayer ret_layer = null;
        String temp;
        int sepPosition = 0, eostagPosition = 0;

        try {
            if (definition != null) {
                ret_layer = new MapLayer();

                // Get the tag
                sepPosition = definition.indexOf('_');
                // Only the tag before the first '_' is read here; with no '_' the index is -1,
                // substring throws and the method returns null.
                temp = definition.substring(0, sepPosition);
                if (temp != null) {
                    // The second character of the tag picks the theme, so the tag needs at least
                    // two characters; the first is not checked.
                    char letter = temp.charAt(1);

                    switch (letter) {
                        case 'A':
                            ret_layer.themeId = 1;
                            break;
                        case 'B':
                            ret_layer.themeId = 2;
                            break;
                        case 'C':
                            ret_layer.themeId = 3;
                            break;
                        case 'D':
                            ret_layer.themeId = 4;
                            break;
                        default:
                            ret_layer.themeId = 5; // Other or unknown
                    }

                    // The layer ID is everything after the theme letter, so "xA12" gives layer 12;
                    // a non-numeric remainder throws and yields null.
                    ret_layer.layerId = Integer.parseInt(temp.substring(2));
                }

                // Get the scale
                eostagPosition = definition.indexOf('/');
                if (eostagPosition > -1) {
                    // The scale sits between the tag and the first '/', for example "xA12_250/..."
                    // gives scale 250.
                    temp = definition.substring(temp.length() + 1, eostagPosition);
                } else {
                    temp = definition.substring(temp.length() + 1);
                }

                ret_layer.scale = Integer.parseInt(temp);

                // Recalculate
                if (ret_layer.stepLat == 0 || ret_layer.stepLon == 0) {
                    ret_layer.computeSteps();
                }

                // A layer built from a name has no bounds yet, so it starts unloaded, unlike
                // parseLayer.
                ret_layer.loaded = false;
            }
        } catch (Exception ex) {
            // Free the object
            ret_layer = null;
        }
        return (ret_layer);
    }

    /**
     * Extend this layer's bounds to include the specified bounding box.
     */
    private final void extendBounds(MapBounds mb) {
        // The first box is copied into a fresh MapBounds rather than kept, so later merges never
        // change the caller's object.
        if (bounds == null) {
            // Make a copy of the dimensions passed in
            bounds = new MapBounds();
            bounds.merge(mb);
            loaded = true;
        } else if (bounds.mergeChanged(mb) == true) {
            loaded = true;
        }

        // Recompute derived attribute
        if (bounds != null) {
            // Tile size is zero until the first tile is added, so this division gives infinity or
            // NaN and the int cast clamps it before then.
            tilesAcross = (int) (bounds.getWidth() / tileWidth);
            tilesDown = (int) (bounds.getHeight() / tileHeight);
        }
    }

    /**
     * Check whether the list of map tiles exists.
     */
    public final boolean hasTiles() {
        if (tiles != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Get the layer's loaded flag. It is set when the bounds are extended and
     * cleared after the tiles have been loaded from storage.
     */
    public final boolean isLoaded() {
        return loaded;
    }

    /**
     * Reset this object to a clean state.
     */
    public final void clear() {
        if (hasTiles() == true) {
            tiles.removeAllElements();
        }
        bounds = null;
        tiles = null;
        loaded = false;
    }

    /**
     * Load all map tiles found under the "parent" folder for this layer.
     */
    private final void loadTiles() {
        RouteEntry rd = null;

        // Searches the remote directory for "*.dat" files; each file name encodes the tile's
        // corners.
        Enumeration e = ((EngineManager.getAppFolderEngine()).listFiles(getDirPath(), "*.dat", true));
        if (e != null) {
            while (e.hasMoreElements() == true) {
                String element = (String) e.nextElement();
                if (element != null) {
                    rd = new RouteEntry(null);
                    MapBounds tb = new MapBounds();

                    rd.name = element;
                    rd.owner = this;

                    String baseName = element;

                    if (baseName != null) {
                        String temp;
                        int lastPos = 0;

                        // 'n' in a file name stands for a minus sign (example:
                        // n10 --> -10 degrees)
                        temp = baseName.replace('n', '-');

                        // Low longitude (WEST)
                        lastPos = temp.indexOf('_', 0);
                        // Name layout is west_north_east_south.ext (min is the north-west corner), for
                        // example "n10_41_n9_40.dat" gives lon -10..-9, lat 41..40.
                        tb.min.lon = MeasureFormat.decodeDouble(temp.substring(0, lastPos));
                        lastPos += 1;

                        // High latitude (NORTH)
                        int interPos = temp.indexOf('_', lastPos);
                        tb.min.lat = MeasureFormat.decodeDouble(temp.substring(lastPos, interPos));
                        lastPos = interPos + 1;

                        // High longitude (EAST)
                        interPos = temp.indexOf('_', lastPos);
                        tb.max.lon = MeasureFormat.decodeDouble(temp.substring(lastPos, interPos));
                        lastPos = interPos + 1;

                        // Low latitude (SOUTH)
                        interPos = temp.indexOf('.', lastPos);

                        tb.max.lat = MeasureFormat.decodeDouble(temp.substring(lastPos, interPos));
                    }

                    rd.meta = tb;

                    // Added silently so reading a directory does not set the loaded flag; it is
                    // cleared after the loop.
                    addTile(rd, true);
                }
            }

            // Only cleared when the file search returned something; with no result the flag keeps
            // its value.
            loaded = false;
        }
    }

    /**
     * Add the specified tile to the list of map tiles attached to this layer
     * and extend this layer's bounding box to include it.
     * 
     * @param rd
     *        the tile to add
     * @param silent
     *        if false, also take the tile size from this tile and set the
     *        loaded flag.
     */
    public final void addTile(RouteEntry rd, boolean silent) {
        // The first tile fixes the tile size and the grid origin that columnOf, rowOf, xOfColumn
        // and yOfRow count from.
        if (hasTiles() == false) {
            tiles = new ItemList(50, 50);

            tileWidth = rd.meta.getWidth();
            tileHeight = rd.meta.getHeight();
            // The origin is the minimum corner of the first tile; without one,
            // it is placed near the middle of the layer's bounds.
            origin = (rd.meta.min != null ? rd.meta.min : new GeoPoint(
                    bounds.min.lon + tileWidth * (tilesAcross / 2),
                    bounds.min.lat - tileHeight * (tilesDown / 2), 0.0));
        }

        if (silent == false) {
            tileWidth = rd.meta.getWidth();
            tileHeight = rd.meta.getHeight();
            loaded = true;
        }
        // Bounds grow before the tile is stored, so tilesAcross and tilesDown already count this
        // tile.
        extendBounds(rd.meta);

        tiles.addElement(rd);
    }

    /**
     * Get the tile that covers the specified location, or null if none does.
     */
    public final RouteEntry tileAt(GeoPoint loc) {
        RouteEntry rd = null;

        if (hasTiles() == false) {
            loadTiles();
        }

        // If there are any tiles in this layer AND the requested location is
        // also within the bounds of this layer:
        if ((hasTiles() == true) && (bounds.contains(loc) == true)) {
            rd = (RouteEntry) tiles.findItem(loc);
        }
        return (rd);
    }

    /**
     * Given a geographic location on the globe, returns true if this map layer
     * object has coverage over that location, that is, if that location
     * coordinates are within this map layer's bounding rectangle. Returns false
     * otherwise.
     */
    public final boolean containsPoint(GeoPoint location) {
        if (bounds != null) {
            if (bounds.contains(location) == true) {
                return (true);
            }
        } else {
            // Try to compute bounds from loaded tiles
            loadTiles();
            if ((hasTiles() == true) && (bounds != null)) {
                if (bounds.contains(location) == true) {
                    return (true);
                }
            }
        }
        return (false);
    }

    /**
     * Get the geographic coordinates at the center of the tile at this layer's
     * origin.
     */
    public final GeoPoint getCenter() {
        // Uses the origin, which is the first tile's corner, not the middle of the layer.
        if (hasTiles() == false) {
            loadTiles();
        }
        // Take the origin, then add/subtract half the width and height of
        // the tile.
        GeoPoint ret_center = null;

        ret_center = new GeoPoint(origin);
        ret_center.lon = ret_center.lon + (tileWidth / 2);
        ret_center.lat = ret_center.lat - (tileHeight / 2);
        return (ret_center);
    }

    /**
     * Get the center of the tile that matches the specified name, if found,
     * otherwise the center of the first tile. Return null if there are no
     * tiles.
     */
    public final GeoPoint locateTile(String mapName) {
        if (hasTiles() == false) {
            loadTiles();
        }
        RouteEntry rd = null;
        if ((tiles != null) && (tiles.size() > 0)) {
            // Look among the layer's tiles for the one with the specified name
            for (int i = 0; i < tiles.size(); i++) {
                rd = (RouteEntry) tiles.elementAt(i);
                if (rd != null) {
                    String temp1 = rd.getName();

                    if ((temp1 != null) && (mapName != null) && (temp1.equals(mapName) == true)) {
                        // We found it!
                        // Grab the coordinates of the matching tile's center.
                        GeoPoint center;
                        // The center lies half a tile east and half a tile south of the minimum
                        // corner, using the layer's tile size, not this tile's own.
                        center = new GeoPoint(rd.meta.min);
                        center.lon = center.lon + (tileWidth / 2);
                        center.lat = center.lat - (tileHeight / 2);
                        return (center);
                    }
                }
            }
            // We did not find an exact match. Fall back to the first tile.
            // Grab its coordinates and compute its center.
            if (tiles.size() > 0) {
                rd = (RouteEntry) tiles.elementAt(0);
                if (rd != null) {
                    // Take its minimum corner
                    GeoPoint center;
                    center = new GeoPoint(rd.meta.min);
                    center.lon = center.lon + (tileWidth / 2);
                    center.lat = center.lat - (tileHeight / 2);
                    return (center);
                }
            }
        }
        return (null);
    }

    /**
     * Returns the path to the "parent" directory for this map layer.
     */
    public final String getDirPath() {
        // For example prefix "1A12" and scale 250 give remote path + "1A12_250/".
        return (getSource().getRemotePath() + getNamePrefix() + "_" + scale + '/');
    }

    public final String getAltDirPath() {
        return (getSource().getLocalPath() + getNamePrefix() + "_" + scale + '/');
    }

    /**
     * Method getSource.
     * 
     * @return ZoomLevel The one that matches this layers theme ID and scale
     */
    public final ZoomLevel getSource() {
        if (source == null) {
            source = ZoomLevel.findLevel(themeId, scale);
        }
        return (source);
    }

    /**
     * Method getNamePrefix. A name prefix is a tag composed of the theme and
     * layer IDs.
     * 
     * @return String
     */
    public final String getNamePrefix() {
        return (CodeMapper.digitForCode(themeId) + CodeMapper.letterForCode(themeId) + String.valueOf(layerId));
    }

    /**
     * Given a point on the globe, return the index of the column that contains
     * it. Column 0 starts at the origin.
     */
    public final int columnOf(GeoPoint location) {
        // Plain int casts round toward zero, so negatives need one subtracted: -0.5 becomes -1,
        // not 0.
        double result = (location.lon - origin.lon) / tileWidth;
        if (result < 0) {
            // Round to the lower bound
            return ((int) result - 1);
        } else {
            return ((int) result);
        }
    }

    /**
     * Given a point on the globe, return the index of the row that contains
     * it. Row 0 starts at the origin.
     */
    public final int rowOf(GeoPoint location) {
        // Rows grow as latitude falls, so a point south of the origin has a positive row.
        double result = (origin.lat - location.lat) / tileHeight;
        if (result < 0) {
            // Round to the lower bound
            return ((int) result - 1);
        } else {
            return ((int) result);
        }
    }

    /**
     * Given a starting column number, return the longitude for that column.
     * Column 0 is the base. Negative values are westward intervals, positive
     * values are eastward intervals.
     */
    public final double xOfColumn(int tile) {
        return (origin.lon + (tile * tileWidth));
    }

    /**
     * Given a starting row number, return the latitude for that row. Row 0 is
     * the base. Negative values are northward intervals, positive values are
     * southward intervals.
     */
    public final double yOfRow(int row) {
        return (origin.lat - (row * tileHeight));
    }

    /**
     * Release all map tiles attached to this layer through the file engine, if
     * there are any.
     */
    public final void releaseTiles() {

        if (hasTiles() == false) {
            loadTiles();
        }

        if (tiles != null) {
            RouteEntry rd = null;
            // If there are any tiles
            Enumeration e = null;

            if ((e = tiles.elements()) != null) {
                while (e.hasMoreElements() == true) {
                    if ((rd = (RouteEntry) e.nextElement()) != null) {
                        (EngineManager.getAppFolderEngine()).enqueueTileRequest(rd);
                    }
                }
            }
        }
    }

    /**
     * Method tileCount.
     * 
     * @return int The number of tiles attached to this layer.
     */
    public final int tileCount() {

        if (hasTiles() == false) {
            loadTiles();
        }

        if (tiles != null) {
            return (tiles.size());
        }
        return (0);
    }

    /**
     * Returns a reference to the bounding box of this layer.
     * 
     * @return MapBounds
     */
    public final MapBounds getBounds() {
        return (bounds);
    }

    /**
     * Returns the list of map tiles attached to this layer.
     */
    public final ItemList getTileList() {
        return (tiles);
    }

    /**
     * Rename this layer's directory from the name prefix to the prefix with the
     * scale appended. If that succeeds and the layer has a name, each tile is
     * renamed to that name as well.
     */
    public final boolean renameDir2() {
        Log2.log("renameDir() >> ");
        boolean success = false;
        String newName, oldName;

        if (scale != -1) {
            oldName = getNamePrefix();
            newName = getNamePrefix() + "_" + String.valueOf(scale);

            Log2.log("renameDir() relpath = " + getDirPath());
            Log2.log("renameDir() parent relpath = " + getSource().getRemotePath());
            if ((oldName != null) && (newName != null)) {
                // The directory is renamed from the bare prefix to the scale-suffixed name that
                // getDirPath uses.
                success = (EngineManager.getAppFolderEngine()).renameAndMoveFiles2(getSource().getRemotePath(),
                        oldName, newName);
            }

            // If the scale folder was renamed, rename its tiles too
            if ((success == true) && (name != null)) {
                Log2.log("renameDir() name != null mapTiles loaded = " + (hasTiles()) + " renameDirAndMoveFiles() returned " + success);
                if (hasTiles() == false) {
                    loadTiles();
                }
                if (tiles != null) {
                    RouteEntry rd;
                    for (int i = 0; i < tiles.size(); i++) {
                        rd = (RouteEntry) tiles.elementAt(i);
                        if (rd != null) {
                            Log2.log("renameDir() renameMapTileSync() " + rd.name + " newName=" + name);
                            (EngineManager.getAppFolderEngine()).saveMapTile(rd, name);
                        }
                        // Periodically request garbage collection
                        if ((i % 9) == 0) {
                            System.gc();
                        }
                    }
                }
            }
        }
        Log2.log("renameDir() << ");
        return (success);
    }

    /**
     * Read layer state from an underlying stream.
     */
    public final synchronized void readFrom(DataInputStream input) throws IOException {
        // Field order must match writeTo exactly; tiles and name are not part of the stream.
        layerId = input.readInt();
        themeId = input.readInt();
        scale = input.readInt();
        bounds = new MapBounds();
        bounds.min.lon = input.readDouble();
        bounds.min.lat = input.readDouble();
        bounds.max.lon = input.readDouble();
        bounds.max.lat = input.readDouble();

        stepLon = input.readDouble();
        stepLat = input.readDouble();
    }

    /**
     * Write layer state to an underlying stream.
     */
    public final synchronized void writeTo(DataOutputStream output) throws IOException {
        if (hasTiles() == false) {
            loadTiles();
        }

        // Without bounds nothing at all is written, so a reader expecting a record will read the
        // next one instead.
        if (bounds != null) {
            output.writeInt(layerId);
            output.writeInt(themeId);
            output.writeInt(scale);
            output.writeDouble(bounds.min.lon);
            output.writeDouble(bounds.min.lat);
            output.writeDouble(bounds.max.lon);
            output.writeDouble(bounds.max.lat);
            output.writeDouble(stepLon);
            output.writeDouble(stepLat);
        }
    }

    /**
     * Derive stepLon and stepLat from the extent of the first tile.
     */
    private void computeSteps() {
        // See if we can grab the size and aspect of the tiles
        if (hasTiles() == false) {
            loadTiles();
        }

        if (tiles != null) {
            int size = tiles.size();
            if (size > 0) {
                MapBounds bounds;
                RouteEntry rd = null;
                // The loop only takes element 0; size was checked above, so rd is set unless that
                // element is null.
                for (int i = 0; i < tiles.size(); i++) {
                    rd = (RouteEntry) tiles.elementAt(i);
                    // Grab the very first tile
                    break;
                }
                bounds = rd.meta;
                // Steps are the tile's extent divided by 240
                stepLon = Math.abs((bounds.max.lon - bounds.min.lon) / 240);
                stepLat = Math.abs((bounds.max.lat - bounds.min.lat) / 240);
            }
        }
    }

    public final boolean removeTiles2(String mapName) {
        // A null name throws here before any tile is touched.
        mapName = mapName.trim();

        boolean success = false;

        if (hasTiles() == false) {
            loadTiles();
        }
        if (tiles != null) {
            int i, nT = tiles.size();

            if (nT > 0) {
                RouteEntry rd = null;
                String tileName = null;
                // For each tile:
                for (i = nT - 1; i >= 0; i--) {
                    rd = (RouteEntry) tiles.elementAt(i);
                    if (rd != null) {
                        Log2.log("removeTiles()" + rd.getName() + " ? " + mapName);
                        tileName = rd.getPath();
                        if (rd.getName().equals(mapName)) {
                            // Remove the tile from storage and from this layer
                            (EngineManager.getAppFolderEngine()).enqueueFileDelete(AppDataStore.resolveDevicePath(tileName));
                            tiles.removeElement(rd);
                        } else {
                            Log2.log("removeTiles()" + rd.getName() + " != " + mapName);
                        }
                    }
                }
            }
            // True means tiles remain after removal, not that one was removed.
            nT = tiles.size();
            if (nT > 0) {
                success = true;
            }
        }
        return (success);
    }

    public final boolean removeTile(String tilePath) {
        boolean success = false;

        if (hasTiles() == false) {
            loadTiles();
        }
        if (tiles != null) {
            int i, nT = tiles.size();

            if (nT > 0) {
                RouteEntry rd = null;
                String tileName = null;
                // For each tile:
                for (i = 0; i < tiles.size(); i++) {
                    rd = (RouteEntry) tiles.elementAt(i);
                    if (rd != null) {
                        tileName = rd.getPath();
                        // Compared ignoring case against the full path, unlike hasTile which uses
                        // the exact name.
                        if (tilePath.equalsIgnoreCase(tileName) == true) {
                            (EngineManager.getAppFolderEngine()).enqueueFileDelete(AppDataStore.resolveDevicePath(tileName));
                            tiles.removeElement(rd);
                            success = true;
                            break;
                        }
                    }
                }
            }
        }
        return (success);
    }

    /**
     * Does not load tiles first, so it returns false until something else has loaded them.
     */
    public final boolean hasTile(String tilePath) {
        boolean success = false;

        if (tiles != null) {
            int i, nT = tiles.size();

            if (nT > 0) {
                RouteEntry rd = null;
                String tileName = null;
                // For each tile:
                for (i = 0; i < tiles.size(); i++) {
                    rd = (RouteEntry) tiles.elementAt(i);
                    if (rd != null) {
                        tileName = rd.getName();
                        if (tileName.equals(tilePath) == true) {
                            success = true;
                            break;
                        }
                    }
                }
            }
        }
        return (success);
    }
}
