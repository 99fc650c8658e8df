/*
 * Keeps bit flags in one int: setFlag sets or clears a mask's bits, and hasFlag tests whether any
 * of them are set.
 */
package unnamed;

public class BitFlags {
    protected int flags = 0;

    public final void clear() {
        flags = 0;
    }

    public final void setFlag(final int f, final boolean on) {
        if (on) {
            flags = flags | f;
        } else {
            flags = flags & (~f);
        }
    }

    public final boolean hasFlag(final int f) {
        return ((flags & f) != 0);
    }
}
