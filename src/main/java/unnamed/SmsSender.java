package unnamed;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsSender
{
    private SmsService listener = null;

    private MessageConnection connection = null;

    public SmsSender(SmsService listener)
    {
        this.listener = listener;
    }

    public final void open(String url) throws IOException
    {
        if (url.startsWith("sms://"))
        {
            connection = (MessageConnection) Connector.open(url);
        }
    }

    public final void close()
    {
        try
        {
            if (connection == null)
            {
                return;
            }
            connection.close();
            connection = null;
        }
        catch (IOException ioe3)
        {
        }
    }

    public final void send(WaypointInfo waypoint)
    {
        // A waypoint missing its name or title is skipped, and no listener call is made.
        if (waypoint == null || waypoint.getName() == null || waypoint.getTitle() == null)
        {
            return;
        }

        if (connection != null)
        {
            try
            {
                TextMessage textMessage = null;

                textMessage = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);

                // The waypoint's name is used as the address, followed by ":16381" as the port.
                textMessage.setAddress("sms://" + waypoint.getName() + ":"
                        + "16381");

                textMessage.setPayloadText(waypoint.getTitle());

                connection.send(textMessage);

                // Success is reported only for a selected waypoint.
                if (waypoint.isSelected())
                    listener.onSendSuccess(waypoint);
            }
            catch (SecurityException se1)
            {
                // Errors map to a code: 100 for a security refusal, 10 for an I/O failure and 1
                // for anything else.
                if (listener != null)
                    listener.onSendError(100, se1
                            .getMessage(), waypoint);
            }
            catch (IOException ioe2)
            {
                if (listener != null)
                    listener.onSendError(10, ioe2
                            .getMessage(), waypoint);
            }
            catch (Throwable t)
            {
                if (listener != null)
                    listener.onSendError(1, t
                            .getMessage(), waypoint);
            }
        }
        else
        {
            if (listener != null)
                listener.onSendError(1,
                        "Internal Error", null);
        }
    }
}
