/*
 * Opens HTTP GET and POST connections, each guarded by a 30-second ConnectionTimeoutTask, and
 * closes them together with their response stream. openTimers maps each open connection to its
 * task, and one shared Timer schedules the tasks. openInputStream2 records the response stream on
 * the task, and closeConnection cancels the task, closes that stream and then closes the
 * connection. Every connection returned by openGet or openPost must reach closeConnection, or its
 * task stays mapped and scheduled.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Timer;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class HttpLayer {
    /**
     * Hashtable refuses null keys, so a null connection from Connector.open makes the put throw;
     * the catch then calls closeConnection(null) and rethrows.
     */
    private static Hashtable openTimers;
    /**
     * A single background thread runs every timeout task.
     */
    private static Timer timer;

    static {
        HttpLayer.openTimers = new Hashtable();
        HttpLayer.timer = new Timer();
    }

    /**
     * The class lock is held for the whole request, so only one connection is opened at a time.
     */
    public static final synchronized HttpConnection openGet(String url, String responseFormat) {
        return openConnection(url, responseFormat, "GET", null);
    }

    public static final synchronized HttpConnection openPost(String url, String responseFormat, String message) {
        return openConnection(url, responseFormat, "POST", message);
    }

    /**
     * Opens the connection, arms a 30 s timeout task, sends the request and checks the response.
     * Any status other than 200 is thrown as IOException, after the connection is closed. Checked
     * exceptions are rethrown undeclared through rethrow.
     */
    private static final synchronized HttpConnection openConnection(String url, String responseFormat, String method, String encoding) {
        HttpConnection connection = null;
        try {
            log("openHttpConnection() >>>");

            // The third argument asks the platform to raise timeout exceptions.
            if ((connection = (HttpConnection) Connector.open(url, Connector.READ_WRITE, true)) == null) {
                log("openHttpConnection(): connection is null!");
            }

            // timeout timer
            final int TIMEOUT_TIMER = 30000;
            ConnectionTimeoutTask ctt;
            // Scheduled before the request is written, so the 30 s includes sending the request
            // and waiting for the response.
            openTimers.put(connection, ctt = new ConnectionTimeoutTask(connection));
            timer.schedule(ctt, TIMEOUT_TIMER);
            logConnection(connection, "timer set...");

            connection.setRequestMethod(method);
            connection.setRequestProperty("Accept", responseFormat);
            connection.setRequestProperty("User-Agent", "MIDP");

            connection.setRequestProperty("Connection", "close");
            String contentType = "application/x-www-form-urlencoded";
            connection.setRequestProperty("Cache-Control", "no-transform");

            // If POST then Send Data
            if (encoding != null) {
                // A non-null message is sent as a form-encoded body; a null message means GET with
                // zero length.
                connection.setRequestProperty("Content-Type", contentType);
                connection.setRequestProperty("Content-Length", Integer.toString(encoding.length()));

                OutputStream out = connection.openOutputStream();
                out.write(encoding.getBytes());
            } else {
                connection.setRequestProperty("Content-Length", String.valueOf("0"));
            }

            // Connect
            logConnection(connection, "connecting ...");
            // Sends the request and blocks until the status line arrives.
            int rc = connection.getResponseCode();
            logConnection(connection, new StringBuffer().append("got response: ").append(rc).toString());
            // Example: a 404 is logged and thrown as IOException, and the catch closes the
            // connection before rethrowing.
            if (rc != 200) {
                logConnection(connection, new StringBuffer().append("returned HTTP error: ").append(rc).toString());
                throw new IOException(new StringBuffer().append("HTTP Error, Response Code is ").append(rc).toString());
            }
            log("openHttpConnection() <<<");
            return connection;
        } catch (Throwable thrown) {
            // Runs on every failure, including a non-200 status, so callers get either an open 200
            // connection or an exception.
            closeConnection(connection);
            throw rethrow(thrown);
        }
    }

    public static final void closeConnection(HttpConnection connection) {
        if (connection != null) {
            ConnectionTimeoutTask ctt;
            // Removing the task first means a second close of the same connection finds no task
            // and only closes the connection again.
            if ((ctt = (ConnectionTimeoutTask) openTimers.remove(connection)) != null) {
                ctt.cancel();
                InputStream inputStream;
                if ((inputStream = ctt.getStream()) != null) {
                    try {
                        log("inputStream.close();");
                        inputStream.close();
                    } catch (IOException ex) {
                        log(new StringBuffer().append("closeInputStream(): inputStream.close() ex: ").append(ex).toString());
                    }
                }
            } else {
                log("closeHttpConnection(): no timeout timer found, can't close!");
            }
            try {
                logConnection(connection, "closing...");
                connection.close();
            } catch (IOException ex) {
                log(new StringBuffer().append("closeHttpConnection(): connetion closeEx: ").append(ex).toString());
            }
        } else {
            log("closeHttpConnection(): given connection is already null!");
        }
    }

    /**
     * Returns null for a null connection, and an IOException escapes unchanged through rethrow.
     */
    public static final InputStream openInputStream2(HttpConnection connection) {
        if (connection != null) {
            InputStream stream;
            try {
                stream = connection.openInputStream();
            } catch (IOException ex) {
                throw rethrow(ex);
            }
            ConnectionTimeoutTask ctt;
            if ((ctt = (ConnectionTimeoutTask) openTimers.get(connection)) != null) {
                ctt.setStream(stream);
            } else {
                log("openInputStream(): unable to get timer!");
            }
            return stream;
        } else {
            log("openInputStream(): parameter connection is null!");
            return null;
        }
    }

    private static final void logConnection(HttpConnection connection, String message) {
        if (connection != null) {
            Log.log(new StringBuffer().append("HTTPLayer: conn[").append(connection.hashCode()).append("] ").append(message).toString());
        }
    }

    private static final void log(String message) {
        Log.log(new StringBuffer().append("HTTPLayer: ").append(message).toString());
    }

    static void logConnectionEvent(HttpConnection connection, String message) {
        logConnection(connection, message);
    }

    // Throws a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at each call, so this unchecked cast lets the original
        // checked exception propagate unchanged. The return type lets callers write throw
        // rethrow(...) to end a path.
        throw (T) thrown;
    }
}
