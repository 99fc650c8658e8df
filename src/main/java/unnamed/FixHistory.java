package unnamed;

import java.util.Vector;

/**
 * The recent fixes of one target, oldest first: size()-1 is the newest. When the history is full
 * the oldest fix is dropped. Each entry is a copy, so later changes to the fix handed to add do
 * not reach the history.
 */
public final class FixHistory {

    /** One stored fix. */
    public static final class Entry {
        private final TrackPoint2 fix;

        Entry(TrackPoint2 fix) {
            this.fix = fix;
        }

        public final TrackPoint2 getFix() {
            return this.fix;
        }
    }

    private final Vector entries;
    private final int capacity;

    public FixHistory(int capacity) {
        this.capacity = capacity;
        // The initial capacity is at most 16; the Vector grows up to capacity as fixes come in.
        this.entries = new Vector(capacity < 16 ? capacity : 16);
    }

    public final synchronized int size() {
        return this.entries.size();
    }

    /**
     * Index 0 is the oldest fix and size()-1 the newest.
     */
    public final synchronized Entry elementAt(int index) {
        return (Entry) this.entries.elementAt(index);
    }

    /**
     * Appends a copy of the fix as the newest entry.
     */
    public final synchronized void add(TrackPoint2 fix) {
        TrackPoint2 copy = new TrackPoint2();
        copy.copyFrom(fix);
        // The oldest fix goes before the new one is added, so size never grows past capacity.
        if (this.entries.size() >= this.capacity) {
            this.entries.removeElementAt(0);
        }
        this.entries.addElement(new Entry(copy));
    }

    public final synchronized void clear() {
        this.entries.removeAllElements();
    }
}
