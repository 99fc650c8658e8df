package unnamed;

/**
 * Event object that carries a payload data object.
 *
 */
public final class ObjectEvent extends AppEvent {

    public ObjectEvent(int type, Object obj) {
		super(type, obj);
    }
}
