/*
 * Event carrying an action id and a payload, adding nothing to AppEvent.
 */
package unnamed;

public final class Response extends AppEvent
{
    public Response(int actionId, Object payload)
    {
        super(actionId, payload);
    }
}
