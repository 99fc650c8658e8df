package unnamed;

/**
 * AppEvent type carrying an arbitrary tag object; it adds nothing to AppEvent.
 */
public final class TaggedObject extends AppEvent {
    public TaggedObject(int type, Object tag) {
        super(type, tag);
    }
}
