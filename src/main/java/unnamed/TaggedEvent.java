package unnamed;

/**
 * An Event subtype adding no state; it only forwards type and payload.
 */
public final class TaggedEvent extends Event {
    public TaggedEvent(int type, Object payload) {
        super(type, payload);
    }
}
