/*
 * Timer task that, when run, logs a TIMEOUT event for the HTTP connection it was given, passes it
 * to HttpLayer.closeConnection, then clears that connection and any stream stored through
 * setStream.
 */
package unnamed;

import java.io.InputStream;
import java.util.TimerTask;

import javax.microedition.io.HttpConnection;

final class ConnectionTimeoutTask extends TimerTask
{
    private HttpConnection connection;
    private InputStream stream;
    
	public ConnectionTimeoutTask(HttpConnection connection)
    {
        this.connection = connection;
    }

    public final void run()
    {
        HttpLayer.logConnectionEvent(connection, "TIMEOUT");
        HttpLayer.closeConnection(connection);
        connection = null;
        stream = null;
    }

    public final InputStream getStream()
    {
        return stream;
    }

    public final void setStream(InputStream is)
    {
        stream = is;
    }
}
