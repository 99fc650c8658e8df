package unnamed;

/**
 * An AppEvent subtype adding no state; it only forwards type and payload.
 */
public final class TaggedEvent extends AppEvent {
    public TaggedEvent(int type, Object payload) {
        super(type, payload);
    }
}
