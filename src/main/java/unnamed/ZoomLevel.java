/*
 * Keeps a static table of zoom levels read from resource properties and tracks which one is
 * current, taking the index from ZoomPresets after each change and bumping a revision counter.
 * Each level has a type, theme and inclusive scale range, a relative path
 * "type/scalemin-scalemax/" used under both the local base and the remote maps directory, and a
 * table of MapLayer objects keyed by name prefix. Layers come in through readMapLayers,
 * loadMapLayers, copyLayersFrom or readState; edits set a dirty flag, and saveIfDirty hands the
 * level to the RMS engine for storage. writeState and readState share one field order.
 * collectLayersOf reads the table without a null check, so loadLevels must run before it.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class ZoomLevel extends StoredItem {

    /**
     * Incremented each time setCurrentIndex, beginSearch or endSearch reassigns the current index,
     * even when the index ends up unchanged, so a holder of an earlier value can tell a
     * reassignment happened.
     */
    public static int      revision       = 0;

    /**
     * Filled in property order, but only with levels whose directories could be created, so a
     * skipped level shifts every later one down one index.
     */
    private static Vector  levels         = null;
    /**
     * Always copied from ZoomPresets.currentZoom(), never straight from a caller's argument.
     */
    private static int     currentIndex   = 0;
    private static boolean searchMode     = true;

    private int            type           = 0;
    private int            theme          = 0;
    private int            scaleMin       = 0;
    private int            scaleMax       = 0;

    private String         name           = "";
    private String         relativePath   = "";

    /**
     * Keyed by MapLayer name prefix; stays null until a load, copy, read or ensureLayers creates
     * it, and readMapLayers can set it back to null.
     */
    private Hashtable      mapLayers      = null;

    /**
     * Set by the add and remove methods and setDirty; cleared only when saveIfDirty queues a save.
     */
    private boolean        dirty          = false;
    private boolean        locked         = false;

    /**
     * Used only by loadLevels; leaves the layer table null. Example: type 1, scalemin 500,
     * scalemax 2000 gives the relative path "1/500-2000/".
     */
    private ZoomLevel(String name, int type, int theme, int scalemin, int scalemax) {
        this.name = name;
        this.type = type;
        this.theme = theme;
        this.scaleMin = scalemin;
        this.scaleMax = scalemax;
        this.mapLayers = null;
        this.relativePath = new StringBuffer().append(type).append('/').append(scalemin).append('-').append(scalemax).append('/').toString();
    }

    /**
     * Builds an empty record for the given slot; its fields keep their defaults until readState
     * fills them.
     */
    public ZoomLevel(int level) {
        setSlot(level);
        setKey(2);
    }

    /**
     * A level count of zero or less aborts before presets or the table are touched. Level i reads
     * the keys zoom.level<i>.name, .type, .theme, .scalemin and .scalemax.
     */
    public final static void loadLevels() throws IOException {
        int numLevels = Resources.getIntProperty("zoom.numlevels");
        if (numLevels <= 0) {
            throw new IOException("Zoomlevels not defined");
        }
        ZoomPresets.loadPresets(numLevels);

        levels = new Vector(numLevels);
        for (int i = 0; i < numLevels; i++) {
            ZoomLevel lev = new ZoomLevel(Resources.getLocalisedString(new StringBuffer("zoom.level").append(i).append(".name").toString()), Resources.getIntProperty(new StringBuffer("zoom.level").append(i).append(".type").toString()),
                    // The theme id
                    Resources.getIntProperty(new StringBuffer("zoom.level").append(i).append(".theme").toString()),
                    // The scalemin and the scalemax
                    Resources.getIntProperty(new StringBuffer("zoom.level").append(i).append(".scalemin").toString()), Resources.getIntProperty(new StringBuffer("zoom.level").append(i).append(".scalemax").toString()));
            // Try to create the paths
            if (FileUtil.createDir(new StringBuffer(String.valueOf(LocalMapStore.getBasePath())).append(lev.type).append('/').toString())
                    && FileUtil.createDir(new StringBuffer(String.valueOf(LocalMapStore.getBasePath())).append(lev.relativePath).toString())) {
                // Both the type directory and the scale-range directory beneath it must exist; the
                // second is not attempted if the first fails, and a failure leaves the level out.
                levels.addElement(lev);
            } else {
                Log.log(new StringBuffer("ZoomLevel: initialize(): could not create dirs for level:").append((Object) null).toString());
            }
        }
        // Read only after the table is built, so the index refers to the filtered table.
        currentIndex = ZoomPresets.currentZoom();
    }

    /**
     * Levels without a layer table are skipped; each remaining one decides for itself whether a
     * save is needed.
     */
    public final synchronized static void saveChanged() {
        if (levels != null) {
            for (int i = 0; i < levels.size(); i++) {
                ZoomLevel lvl = (ZoomLevel) levels.elementAt(i);
                if (lvl.hasLayerTable()) {
                    lvl.saveIfDirty();
                }
            }
        }
    }

    /**
     * Reads three consecutive levels after index 0 for the theme: theme 0 uses indexes 1, 2, 3 and
     * theme 2 uses 7, 8, 9. An index past the table end makes elementAt throw; levels without a
     * layer table add nothing.
     */
    public final static Vector collectLayersOf(int theme) {
        Vector layers = new Vector();
        for (int i = 0; i < 3; i++) {
            ZoomLevel l = (ZoomLevel) levels.elementAt(theme * 3 + i + 1);
            l.collectLayers(layers);
        }
        return layers;
    }

    public static ZoomLevel getCurrent() {
        return getLevel(currentIndex);
    }

    /**
     * Returns -1 until loadLevels has built the table.
     */
    public static int getCurrentIndex() {
        if (levels != null) {
            return currentIndex;
        } else {
            return -1;
        }
    }

    /**
     * An index outside the table, or any call before loading, changes nothing and does not bump
     * the revision.
     */
    public static void setCurrentIndex(int currIndex) {
        if (levels != null) {
            if (currIndex >= 0 && currIndex < levels.size()) {
                // When setting 19 is on, the index also selects a value for setting 18: indexes
                // 0-3 give 2, 4-6 give 1, 7-9 give 3. An index of 10 or more writes neither
                // setting in this mode.
                if (Settings.getBoolean(19)) {
                    switch (currIndex) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                            Settings.setInt(18, 2);
                            Settings.setInt(17, currIndex);
                            break;
                        case 4:
                        case 5:
                        case 6:
                            Settings.setInt(18, 1);
                            Settings.setInt(17, currIndex);
                            break;
                        case 7:
                        case 8:
                        case 9:
                            Settings.setInt(18, 3);
                            Settings.setInt(17, currIndex);
                            break;
                    }
                } else {
                    // Only setting 17 is written when setting 19 is off.
                    Settings.setInt(17, currIndex);
                }
                int old = ZoomLevel.currentIndex;
                // The effective index is whatever the presets derive from the settings just
                // written, which need not equal currIndex.
                ZoomLevel.currentIndex = ZoomPresets.currentZoom();
                ZoomLevel.revision++;
                if (old != ZoomLevel.currentIndex) {
                    showSearchingNote();
                }
            }
        }
    }

    /**
     * Returns null for an index out of range or before loading.
     */
    public static ZoomLevel getLevel(int index) {
        if (levels != null) {
            if (index >= 0 && index < levels.size()) {
                return (ZoomLevel) levels.elementAt(index);
            }
        }
        return null;
    }

    /**
     * Checks the current level first, so when two levels of the same theme have overlapping ranges
     * the current one wins; otherwise the first match in table order is used. Both bounds are
     * inclusive: theme 1, scale 2000 matches a theme-1 level with range 500-2000.
     */
    public static ZoomLevel findLevel(int theme, int scale) {
        if (levels != null) {
            ZoomLevel z = (ZoomLevel) levels.elementAt(ZoomLevel.currentIndex);
            // Current first, try to match
            if (z.theme == theme) {
                if (scale >= z.scaleMin && scale <= z.scaleMax) {
                    return z;
                }
            }
            // Then search all levels for one that matches in scale and theme
            for (int i = 0; i < levels.size(); i++) {
                z = (ZoomLevel) levels.elementAt(i);
                if (z.theme == theme) {
                    if (scale >= z.scaleMin && scale <= z.scaleMax) {
                        return z;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Unlike findLevel this gives no preference to the current level, so with overlapping ranges
     * the two can disagree.
     */
    public static int indexOf(int theme, int scale) {
        if (levels != null) {
            // find one that matches in scale and theme
            for (int i = 0; i < levels.size(); i++) {
                ZoomLevel z = (ZoomLevel) levels.elementAt(i);
                if (z.theme == theme) {
                    if (scale >= z.scaleMin && scale <= z.scaleMax) {
                        return i;
                    }
                }
            }
        }
        return -1;
    }

    public static boolean isSearchMode() {
        return searchMode;
    }

    /**
     * Only when the presets advance are the index, revision and search flag updated and the note
     * shown; the return value says whether they advanced.
     */
    public final static boolean beginSearch() {
        boolean ok;
        if (ok = ZoomPresets.selectNext()) {
            currentIndex = ZoomPresets.currentZoom();
            revision++;
            searchMode = true;
            showSearchingNote();
        }
        return ok;
    }

    /**
     * Mirrors beginSearch with selectPrevious and clears the search flag; nothing changes if the
     * presets cannot step back.
     */
    public final static boolean endSearch() {
        boolean ok;
        if (ok = ZoomPresets.selectPrevious()) {
            currentIndex = ZoomPresets.currentZoom();
            revision++;
            searchMode = false;
            showSearchingNote();
        }
        return ok;
    }

    /**
     * Reads the name of the level at the current index, so that index must point at a loaded
     * level.
     */
    private static void showSearchingNote() {
        ZoomLevel lvl = getLevel(currentIndex);
        DisplayQueue.pushTypedAlert(null, Resources.getFormattedString("NOTE_SEARCHING_MAPS", lvl.name), 6);
    }

    private boolean hasLayerTable() {
        if (this.mapLayers != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The directory is named "<layerId>_<scale>" under this level's local path; a failure is only
     * logged and the layer is still stored. The layer table must already exist.
     */
    public final void addMapLayer(String layerId, MapLayer layer) {
        if (!FileUtil.createDir(new StringBuffer(String.valueOf(getLocalPath())).append(layerId).append("_").append(layer.scale).toString())) {
            Log.log(new StringBuffer("addMAPLayer(): Could not create dir: ").append(getLocalPath()).append(layerId).append("_").append(layer.scale).toString());
        }
        this.mapLayers.put(layerId, layer);
        this.dirty = true;
    }

    /**
     * Deletes the directory named by the layer's name prefix, then clears the layer and drops it
     * from the table under that same prefix.
     */
    public final void removeMapLayer(MapLayer ml) {
        String prefix = ml.getNamePrefix();
        // Delete all files for the layer
        FileUtil.deleteDir(new StringBuffer(String.valueOf(getLocalPath())).append(prefix).toString());
        ml.clear();
        this.mapLayers.remove(prefix);
        this.dirty = true;
    }

    /**
     * The layer is dropped only when removeTiles2 returns false for the given etag; the level is
     * marked dirty in both cases.
     */
    public final void removeMapLayerIfMismatch(MapLayer ml, String etag) {
        if (!ml.removeTiles2(etag)) {
            String prefix = ml.getNamePrefix();
            // Delete all files for the layer
            FileUtil.deleteDir(new StringBuffer(String.valueOf(getLocalPath())).append(prefix).toString());
            ml.clear();
            this.mapLayers.remove(prefix);
        }
        this.dirty = true;
    }

    /**
     * Queues a save only when the level is dirty or one of its layers reports being loaded.
     */
    public final void save() {
        saveIfDirty();
    }

    /**
     * Appends every stored layer with no filtering or duplicate check.
     */
    private void collectLayers(Vector layers) {
        if (hasLayerTable()) {
            Enumeration enu = mapLayers.elements();
            while (enu.hasMoreElements()) {
                layers.addElement(enu.nextElement());
            }
        }
    }

    /**
     * Looks the layer up by name prefix; returns null when none is stored under that key.
     */
    public final MapLayer getMapLayer(String id) {
        MapLayer l = (MapLayer) mapLayers.get(id);
        return l;
    }

    /**
     * Fill the buffer with the layers that match the coordinate.
     * Sorted by ascending scale
     */
    public final void fillMapLayers(GeoPoint position, Vector layers) {
        if (layers == null) {
            return;
        }
        // Cleared first so the buffer holds only this call's matches.
        layers.removeAllElements();

        // A request can come before the layer tables are read (the store opens when the map first
        // centres): it finds no layer, so it is answered "no tile" instead of being lost.
        Enumeration enu = (mapLayers != null ? mapLayers : new Hashtable()).elements();
        MapLayer l = null;
        while (enu.hasMoreElements()) {
            l = (MapLayer) enu.nextElement();
            if (l != null) {
                if (l.containsPoint(position)) {
                    if (layers.size() == 0) {
                        layers.addElement(l);
                    } else {
                        MapLayer j = null;
                        int pos = 0;
                        // Insertion sort by scale: with scales [100, 500] in the buffer, a layer
                        // of scale 300 stops at 500 with pos 1, giving [100, 300, 500]. A layer
                        // with a scale equal to one already present goes before it.
                        for (int i = 0; i < layers.size(); i++) {
                            j = (MapLayer) layers.elementAt(i);
                            // Insert after all layers with a smaller scale
                            if (j.scale < l.scale) {
                                pos++;
                            } else {
                                break;
                            }
                        }
                        layers.insertElementAt(l, pos);
                    }
                }
            }
        }
    }

    public final int getScaleMax() {
        return this.scaleMax;
    }

    public final int getScaleMin() {
        return this.scaleMin;
    }

    public final int getTheme() {
        return this.theme;
    }

    public final String getName() {
        return this.name;
    }

    /**
     * The remote path puts the maps directory in front of the same relative path that getLocalPath
     * puts under the local base path.
     */
    public final String getRemotePath() {
        return new StringBuffer(String.valueOf(LocalMapStore.getMapsDirectory())).append(relativePath).toString();
    }

    public final String getLocalPath() {
        return new StringBuffer(String.valueOf(LocalMapStore.getBasePath())).append(relativePath).toString();
    }

    /**
     * Null names and names MapLayer.parseName rejects are skipped. Entries are added to any
     * existing table, and a later name with the same prefix replaces the earlier layer.
     */
    public final synchronized void loadMapLayers(Enumeration enu) {
        String name = null;
        MapLayer l = null;
        while (enu.hasMoreElements()) {
            name = (String) enu.nextElement();
            if (name != null) {
                l = MapLayer.parseName(name);
                if (l != null) {
                    if (mapLayers == null) {
                        mapLayers = new Hashtable();
                    }
                    mapLayers.put(l.getNamePrefix(), l);
                }
            }
        }
    }

    /**
     * Only a record whose category is "MapType", compared ignoring case, yields layers. The whole
     * table is replaced, so a null record, another category or no parsable element leaves the
     * table null.
     */
    public final void readMapLayers(PropertyRecord pr) {
        Hashtable newlayers = null;
        if (pr != null) {
            if (pr.getCategory().equalsIgnoreCase("MapType")) {
                PropertyRecord mplayer = null;
                MapLayer mp = null;
                for (int i = 0; i < pr.size(); i++) {
                    mplayer = pr.getElement(i);
                    if (mplayer != null) {
                        mp = MapLayer.parseLayer(mplayer, true);
                        if (mp != null) {
                            if (newlayers == null) {
                                newlayers = new Hashtable();
                            }
                            newlayers.put(mp.getNamePrefix(), mp);
                        }
                    }
                }
            }
        }
        mapLayers = newlayers;
    }

    /**
     * A save is needed when the level is dirty or any layer reports being loaded; the scan stops
     * at the first loaded layer. The dirty flag is cleared once the level is queued, not when the
     * write finishes.
     */
    private final synchronized void saveIfDirty() {
        boolean update = dirty;
        if (!update) {
            if (hasLayerTable()) {
                Enumeration enu = mapLayers.elements();
                while (!update && enu.hasMoreElements()) {
                    if (((MapLayer) enu.nextElement()).isLoaded()) {
                        update = true;
                    }
                }
            }
        }
        // Save the changes to the layers
        if (update) {
            EngineManager.getRmsEngine().queueMapLevelSave(this);
            dirty = false;
        }
    }

    /**
     * The new table holds the same MapLayer objects as the source, and a "<prefix>_<scale>"
     * directory is made for each under this level's local path. A null source leaves the table as
     * it was; the source must have a table. The dirty flag is not set.
     */
    public final synchronized void copyLayersFrom(ZoomLevel source) {
        MapLayer l = null;
        if (source != null) {
            Enumeration enu = source.mapLayers.elements();
            Hashtable newTable = new Hashtable();
            while (enu.hasMoreElements()) {
                l = (MapLayer) enu.nextElement();
                if (l != null) {
                    if (!FileUtil.createDir(new StringBuffer(String.valueOf(getLocalPath())).append(l.getNamePrefix()).append("_").append(l.scale).toString())) {
                        Log.log(new StringBuffer("addMAPLayer(): Could not create dir: ").append(getLocalPath()).append(l.layerId).append("_").append(l.scale).toString());
                    }
                    newTable.put(l.getNamePrefix(), l);
                }
            }
            mapLayers = newTable;
        }
    }

    /**
     * Reads name, type, theme, scaleMin, scaleMax, then a layer count and that many layers, the
     * same order writeState uses. The relative path is rebuilt here because the slot constructor
     * does not set it, and the table ends up empty rather than null when the count is zero.
     */
    public final synchronized void readState(DataInputStream in) throws IOException {
        this.name = in.readUTF();
        this.type = in.readInt();
        this.theme = in.readInt();
        this.scaleMin = in.readInt();
        this.scaleMax = in.readInt();

        mapLayers = new Hashtable();
        relativePath = new StringBuffer().append(type).append('/').append(scaleMin).append('-').append(scaleMax).append('/').toString();

        int count = in.readInt();
        MapLayer l = null;
        for (int i = 0; i < count; i++) {
            l = new MapLayer();
            l.readFrom(in);
            mapLayers.put(l.getNamePrefix(), l);
        }
    }

    /**
     * Two passes: the first counts layers with non-null bounds so the count can be written before
     * the records, and the second writes exactly those layers. A null table writes a count of 0.
     */
    public final synchronized void writeState(DataOutputStream out) throws IOException {
        out.writeUTF(this.name);
        out.writeInt(this.type);
        out.writeInt(this.theme);
        out.writeInt(this.scaleMin);
        out.writeInt(this.scaleMax);

        Enumeration enu = null;
        if (mapLayers != null) {
            enu = mapLayers.elements();

            if (enu != null) {
                int count = 0;
                MapLayer l = null;
                while (enu.hasMoreElements()) {
                    l = (MapLayer) enu.nextElement();
                    if (l != null) {
                        if (l.getBounds() != null) {
                            count++;
                        }
                    }
                }
                out.writeInt(count);
                if (count > 0) {
                    enu = mapLayers.elements();
                    while (enu.hasMoreElements()) {
                        l = (MapLayer) enu.nextElement();
                        if (l != null && l.getBounds() != null) {
                            l.writeTo(out);
                        }
                    }
                }
            } else {
                out.writeInt(0);
            }
        } else {
            out.writeInt(0);
        }
    }

    /**
     * Equality covers type, theme and both scale bounds; name and layers are ignored. The item is
     * cast to ZoomLevel, so another StoredItem type throws.
     */
    public final boolean matches(StoredItem item) {
        if ((item != null)) {
            ZoomLevel lvl = (ZoomLevel) item;
            if (this.type == lvl.type) {
                if (this.theme == lvl.theme) {
                    if (this.scaleMin == lvl.scaleMin) {
                        if (this.scaleMax == lvl.scaleMax) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Always false for every key.
     */
    public final boolean accepts(int k) {
        return false;
    }

    /**
     * Returns null, not an empty enumeration, before loading.
     */
    public static Enumeration getLevels() {
        if (levels != null) {
            return levels.elements();
        } else {
            return null;
        }
    }

    /**
     * Only sets the flag; nothing in this class clears it.
     */
    public final synchronized void lock() {
        this.locked = true;
    }

    public final boolean isLocked() {
        return this.locked;
    }

    /**
     * Creates an empty table so addMapLayer and the other methods that put into it have one.
     */
    public final void ensureLayers() {
        if (mapLayers == null) {
            mapLayers = new Hashtable();
        }
    }

    public final void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    /**
     * A table that exists but is empty counts as having no layers.
     */
    public final boolean hasMapLayers() {
        if (mapLayers != null && mapLayers.size() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Returns null rather than an empty enumeration when the table is missing or empty.
     */
    public final Enumeration getLayers() {
        if (mapLayers != null && mapLayers.size() > 0) {
            return mapLayers.elements();
        }
        return null;
    }

}
