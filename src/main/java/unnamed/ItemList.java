package unnamed;

import java.util.Vector;

/**
 * The tiles (RouteEntry) of one map layer.
 */
public final class ItemList extends Vector {

    public ItemList(int initialCapacity, int capacityIncrement) {
        super(initialCapacity, capacityIncrement);
    }

    /**
     * Returns the first tile whose bounds contain the point, or null.
     */
    public final Object findItem(GeoPoint point) {
        for (int i = 0; i < size(); i++) {
            RouteEntry tile = (RouteEntry) elementAt(i);
            // The first match in list order wins; tiles without meta are skipped.
            if ((tile != null) && (tile.meta != null) && tile.meta.contains(point)) {
                return tile;
            }
        }
        return null;
    }

    /**
     * Drops an older entry of a tile that was added again (same file name), so the newest one
     * is the one found.
     */
    public final void validate() {
        // Walks from newest to oldest. indexOf uses equals, so an earlier equal entry is removed.
        // The tile then sits at i-1 and is checked again, so any further older copies are removed
        // too.
        for (int i = size() - 1; i > 0; i--) {
            RouteEntry tile = (RouteEntry) elementAt(i);
            if ((tile != null) && (tile.name != null)) {
                int older = indexOf(tile);
                if ((older >= 0) && (older < i)) {
                    removeElementAt(older);
                }
            }
        }
    }
}
