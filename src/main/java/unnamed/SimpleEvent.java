/*
 * Concrete AppEvent that passes its type and info unchanged to AppEvent.
 */
package unnamed;

public final class SimpleEvent extends AppEvent
{

    public SimpleEvent( int eventType, Object eventInfo)
    {
        super(eventType, eventInfo);
    }
}
