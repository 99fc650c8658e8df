/*
 * Application event passing its type and value to AppEvent unchanged.
 */
package unnamed;

/**
* An application event.
*/
public final class MessageEvent
extends AppEvent {

	public MessageEvent(final int eventType, final Object eventValue) {
		super(eventType, eventValue);
	}

}
