/*
 * AppEvent subtype that passes its type and payload unchanged to its superclass.
 */
package unnamed;

public final class CommandEvent extends AppEvent {

    public CommandEvent(final int type, final Object payload) {
        super(type, payload);
    }
}
