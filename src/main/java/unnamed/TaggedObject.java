package unnamed;

/**
 * Event type carrying an arbitrary tag object; it adds nothing to Event.
 */
public final class TaggedObject extends Event {
    public TaggedObject(int type, Object tag) {
        super(type, tag);
    }
}
