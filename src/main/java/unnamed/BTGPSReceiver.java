/*
 * Reads NMEA text from a Bluetooth serial-port URL or from a replay file, copies each sentence to
 * an optional log file, and turns groups of $GP sentences into updates of the device state.
 * handleCommand opens the streams, isReady checks that the data looks like NMEA, setActive starts
 * a reader thread running run and readLoop, and start asks that thread to stop. handleCommand,
 * isReady and start each arm their own TimeoutTask on a Timer shared by every instance. The reader
 * and the calling threads coordinate through the stop, cancelled and disconnecting flags.
 * handleSentence holds each sentence type until the next $GPRMC arrives, then parses the whole
 * block at once and notifies resources.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Timer;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.file.FileConnection;

public class BTGPSReceiver extends BaseModule implements Runnable {
    private FileConnection gpsFcIn = null;
    private FileConnection gpsFcOut = null;
    private InputStream gpsIn = null;
    private OutputStream gpsOutput = null;
    private PrintStream gpsOut = null;
    private StreamConnection conn = null;
    /**
     * Collects the characters of the current line until a CR or LF ends it; it is emptied after
     * each dispatched line and at the start of each readLoop pass.
     */
    private StringBuffer strBuffer = new StringBuffer(300);
    /**
     * Set only on the replay path in handleCommand; readLoop then pauses after each sentence to
     * pace the replay.
     */
    private boolean fileMode = false;
    /**
     * Checked by the isReady, run and readLoop loops. start, reset and the end of readLoop set it;
     * setActive and readLoop's entry clear it.
     */
    private boolean stop = false;
    /**
     * Each slot holds the first sentence of its type seen in the current block and is cleared
     * after the block is parsed; each lost counter counts consecutive closed blocks that lacked
     * that type.
     */
    private String rmcLine = null;
    private int rmcLost = 0;
    private String ggaLine = null;
    private int ggaLost = 0;
    private String gsaLine = null;
    private int gsaLost = 0;
    /**
     * Up to nine $GPGSV sentences are kept per block in arrival order; a tenth in the same block
     * is dropped.
     */
    private String gsvLine1 = null;
    private String gsvLine2 = null;
    private String gsvLine3 = null;
    private String gsvLine4 = null;
    private String gsvLine5 = null;
    private String gsvLine6 = null;
    private String gsvLine7 = null;
    private String gsvLine8 = null;
    private String gsvLine9 = null;
    private int gsvLost = 0;
    /**
     * One slot serves whichever phase timeout is pending, so arming a new phase replaces the
     * reference to the previous task.
     */
    private TimeoutTask timeoutTask = null;
    /**
     * Static, so every receiver waits 15000 ms, that is 15 s, in each of the connect, verify and
     * disconnect phases.
     */
    private static int timeoutMillis = 15000;
    /**
     * Static and shared by all receivers. It is created lazily by the first connect or by the
     * first reader thread, whichever runs first.
     */
    private static Timer timer;
    /**
     * Set through setCancelled and read by the verify loop in isReady; handleCommand and start
     * clear it before arming their timeouts.
     */
    private boolean cancelled = false;
    /**
     * Guards start against running twice; closeConnections and reset clear it so a later
     * disconnect can proceed.
     */
    private boolean disconnecting = false;
    /**
     * Assigned only in setActive and never cleared here, so once this thread has ended, setActive
     * reports false and does not start another.
     */
    private Thread readerThread = null;

    /**
     * Passes the fix and engine straight to BaseModule with no extra setup.
     */
    public final void attach(GpsState gpsFix, GpsEngineImpl gpsProvider) {
        super.attach(gpsFix, gpsProvider);
    }

    /**
     * Opens the input for the given URL under a connect timeout and returns true once the input
     * stream is open. A null destination returns false and arms no timer.
     */
    public final boolean handleCommand(String destination) {
        boolean result = false;
        // Clears any cancellation left from an earlier attempt so it cannot affect this connect.
        cancelled = false;
        String connectionUrl = destination;
        if (destination != null) {
            // Create a TimeoutTask (mode 3: connect)

            timeoutTask = new TimeoutTask(this, 3);

            // The shared timer is created on the first connect, so the connect and verify
            // timeouts are armed from the start.
            if (timer == null) timer = new Timer();
            // Scheduled before opening so it fires only if opening takes longer than
            // timeoutMillis; it is cancelled after the attempt whatever the result.
            timer.schedule(timeoutTask, timeoutMillis);

            try {
                if (connectionUrl.indexOf("file:/") != -1) {
                    fileMode = true;
                    connectionUrl = AppDataStore.resolveAppPath("gps.log");
                    gpsFcIn = FileUtil.openFile(connectionUrl, false, true);
                    gpsIn = gpsFcIn.openInputStream();
                } else if (connectionUrl.indexOf("btspp:/") != -1) {
                    // btspp URLs open a Bluetooth serial-port stream connection; only its input
                    // stream is used here.
                    conn = (StreamConnection) Connector.open(connectionUrl, Connector.READ_WRITE);
                    gpsIn = conn.openInputStream();
                } else {
                    // Thrown so the IOException handler below logs the URL and the connect returns
                    // false.
                    throw new IOException("Invalid address");
                }

                // Sentences are copied only when nmea.log already exists; otherwise any log
                // streams still open from a previous connect are closed.
                String gpsFileName = AppDataStore.resolveAppPath("nmea.log");
                // Log the NMEA sentences
                try {
                    if (FileUtil.exists(gpsFileName)) {
                        // Open the log file for writing
                        gpsFcOut = FileUtil.openFile(gpsFileName, true, false);
                        gpsOutput = gpsFcOut.openOutputStream();
                        // The PrintStream wraps the raw output so readLoop can print whole
                        // sentences.
                        if (gpsOutput != null) gpsOut = new PrintStream(gpsOutput);
                    } else {
                        // File not found ==> close any open log streams
                        if (gpsOut != null) {
                            try {
                                gpsOut.close();
                                gpsOut = null;
                            } catch (Exception ex) {
                                log("gpsOut.close exception: " + ex.toString());
                                log(ex.getMessage());
                            } catch (Throwable tr) {
                                log("gpsOut.close throwable: " + tr.toString());
                                log(tr.getMessage());
                            }
                        }
                        if (gpsOutput != null) {
                            try {
                                gpsOutput.close();
                                gpsOutput = null;
                            } catch (Exception ex) {
                                log("gpsOutput.close exception: " + ex.toString());
                                log(ex.getMessage());
                            } catch (Throwable tr) {
                                log("gpsOutput.close throwable: " + tr.toString());
                                log(tr.getMessage());
                            }
                        }
                        if (gpsFcOut != null) {
                            try {
                                gpsFcOut.close();
                                gpsFcOut = null;
                            } catch (Exception ex) {
                                log("gpsFcOut.close exception: " + ex.toString());
                                log(ex.getMessage());
                            } catch (Throwable tr) {
                                log("gpsFcOut.close throwable: " + tr.toString());
                                log(tr.getMessage());
                            }
                        }
                    }
                } catch (Exception ex) {
                    // Close all possibly open connectors
                    if (gpsOut != null) {
                        try {
                            gpsOut.close();
                            gpsOut = null;
                        } catch (Exception ex2) {
                            log("gpsOut.close exception: " + ex.toString());
                            log(ex.getMessage());
                        } catch (Throwable tr) {
                            log("gpsOut.close throwable: " + tr.toString());
                            log(tr.getMessage());
                        }
                    }
                    if (gpsOutput != null) {
                        try {
                            gpsOutput.close();
                            gpsOutput = null;
                        } catch (Exception ex2) {
                            log("gpsOutput.close exception: " + ex.toString());
                            log(ex.getMessage());
                        } catch (Throwable tr) {
                            log("gpsOutput.close throwable: " + tr.toString());
                            log(tr.getMessage());
                        }
                    }
                    if (gpsFcOut != null) {
                        try {
                            gpsFcOut.close();
                            gpsFcOut = null;
                        } catch (Exception ex2) {
                            log("gpsFcOut.close exception: " + ex.toString());
                            log(ex.getMessage());
                        } catch (Throwable tr) {
                            log("gpsFcOut.close throwable: " + tr.toString());
                            log(tr.getMessage());
                        }
                    }
                }
                // Reached even when the log setup above failed, since its handler swallows the
                // error; only a failure to open the input makes the connect return false.
                result = true;
            } catch (IOException ex) {
                // Every failure, from an invalid address to any Throwable, is logged with the URL
                // and yields false.
                log("Cannot open stream from " + connectionUrl + " : " + ex.getMessage());
                result = false;
            } catch (Exception ex) {
                log("connect() Exception " + connectionUrl + " : " + ex.getMessage());
                result = false;
            } catch (Throwable tr) {
                log("connect() Throwable " + connectionUrl + " : " + tr.getMessage());
                result = false;
            }

            // Cancel the TimeoutTask
            if (timeoutTask != null) {
                // Cancelled on success and failure alike so a late connect timeout cannot fire
                // after this method returns.
                timeoutTask.cancel();
                timeoutTask = null;
            }
        }
        return result;
    }

    /**
     * Reads at most 400 bytes from the open input, looking for the three bytes "$GP", and returns
     * true at the first match. It must follow a successful handleCommand; with no input stream the
     * read throws, which is logged, and the result is false.
     */
    public final boolean isReady() {
        log("verifying started ...");
        try {
            // Both history characters start as spaces so no match can be found until at least
            // three bytes have been read.
            char previous2 = ' ';
            char previous1 = ' ';
            int next = ' ';
            int i = 0;

            // Create a TimeoutTask (mode 1: verify)

            timeoutTask = new TimeoutTask(this, 1);

            // If no timer exists yet, verification runs without a timeout.
            if (timer != null) timer.schedule(timeoutTask, timeoutMillis);

            // The loop also ends early when another thread sets cancelled or stop.
            while (i < 400 && (next = gpsIn.read()) != -1 && !cancelled && !stop) {
                // For input "xx$GP", the match happens when i is 4: previous2 is '$', previous1 is
                // 'G' and next is 'P', so the log reports position 2.
                if (previous2 == '$' && previous1 == 'G' && next == 'P') {
                    log("$GP found at position " + (i - 2));
                    timeoutTask.cancel();
                    timeoutTask = null;
                    return true;
                }
                previous2 = previous1;
                previous1 = (char) next;
                i++;
            }
            // A stream ending before 200 bytes is logged as too short; one ending between 200 and
            // 400 bytes, or 400 bytes with no match, returns false without that message.
            if (i < 200 && next == -1) throw new IOException("Not enough data to verify!");

        } catch (IOException ex) {
            log("verify exception:" + ex.getMessage());
        } catch (Throwable tr) {
            log("verify throwable:" + tr.getMessage());
        }
        // Reached on every failure path, including caught exceptions, so the verify timeout is
        // always cancelled here; after a fired timeout closeConnections has already cleared it.
        if (timeoutTask != null) timeoutTask.cancel();
        timeoutTask = null;
        log("verifying ended ...");
        return false;
    }

    /**
     * On the first call it starts the reader thread and returns true; later calls only report
     * whether that thread is still alive.
     */
    public final boolean setActive(boolean activate) {
        // Cleared before the thread starts so run's loop is entered; clearing it after start could
        // let the new thread see a stale true and exit at once.
        stop = false;
        if (readerThread == null) {
            readerThread = new Thread(this, "BTGPSReader");
            if (readerThread == null) {
                return false;
            } else {
                readerThread.start();
                return true;
            }
        } else {
            if (readerThread.isAlive()) return true;
            else return false;
        }
    }

    /**
     * Despite its name, this begins disconnecting. It arms a disconnect timeout and sets stop, and
     * the reader thread closes the connections when its loop ends. A second call before
     * closeConnections clears the flag is only logged.
     */
    public final void start() {
        if (!disconnecting) {
            disconnecting = true;
            log("disconnecting...");

            // Create a TimeoutTask (mode 2: disconnect)

            cancelled = false;
            timeoutTask = new TimeoutTask(this, 2);

            // The reader checks stop only after each read returns, so a read that blocks holds off
            // the close until a byte arrives or the stream ends.
            if (timer != null) timer.schedule(timeoutTask, timeoutMillis);

            // Setting the flag below will cause the read method to exit and the connection to close
            stop = true;
            // Without a reader thread (verify failed) nothing else closes the stream and the
            // disconnect timeout would later stop the next receiver.
            if (readerThread == null) closeConnections();
        } else {
            log("BTGPSReceiver already disconnecting");
        }
    }


    /**
     * Main body of the reader thread.
     * Reads and dispatches sentences until stopped; errors are logged.
     */
    public void run() {
        // The shared static Timer is created here only if no connect has created it yet.
        if (timer == null) timer = new Timer();
        // readLoop sets stop to false on entry and ends only on EOF, a read error or a stop
        // request, each of which sets stop, so no further pass runs on the closed stream.
        while (!stop) {
            // Anything escaping readLoop is logged, and the loop then rechecks stop.
            try {
                readLoop();
            } catch (Throwable tr) {
                log(tr.toString());
            }
        }
    }

    /**
     * Reads bytes one at a time, splits them into lines at CR or LF, and dispatches lines starting
     * with '$'. On EOF, a read error or stop it closes every connection and reports -1 to
     * resources.
     */
    private void readLoop() {
        int i = 0;
        stop = false;
        char c;
        strBuffer.setLength(0);
        do {
            try {
                i = gpsIn.read();
                if ((c = (char) i) == '\n' || c == '\r') {
                    // With CRLF endings, CR dispatches the line and LF then sees an empty buffer,
                    // which is skipped.
                    if (strBuffer.length() > 0) {
                        // Lines not starting with '$' are logged and dropped.
                        if (strBuffer.charAt(0) == '$') {
                            // Valid sentence
                            if (gpsOut != null) {
                                // Every copied sentence ends in CRLF whatever terminator the
                                // source used.
                                gpsOut.print(strBuffer.toString() + '\r' + '\n');
                                gpsOut.flush();
                            }
                            handleSentence(strBuffer.toString());
                            if (fileMode) {
                                try {
                                    // Replay is paced at 500 ms per sentence, so a block of six
                                    // sentences takes about 3 s.
                                    Thread.sleep(500);
                                } catch (InterruptedException ex) {
                                }
                            }
                        } else {
                            log("Unknown line: " + strBuffer);
                        }
                        strBuffer.setLength(0);
                    }
                } else {
                    strBuffer.append(c);
                }
            } catch (IOException ex) {
                log("read error: " + ex);
                // Each error class reports its own code to resources, after which the loop ends.
                resources.onStreamError(-2);
                break;
            } catch (Exception ex) {
                log("read error: " + ex);
                resources.onStreamError(-3);
                break;
            } catch (Throwable tr) {
                log("read error: " + tr);
                resources.onStreamError(-4);
                break;
            }
        } while (i != -1 && !stop);
        // End of stream or a read error ends the reader too, so no further pass runs on the closed stream.
        if (i == -1) log("EOF");
        // stop is set before closing so run does not start another pass on the closed stream;
        // connections are closed before the final -1 report to resources.
        stop = true;
        closeConnections();
        log("stopped ...");
        resources.onStreamError(-1);
    }

    /**
     * Ignores sentences not starting with "$GP". A $GPRMC arriving while one is held closes the
     * block: the held RMC, GGA, GSA and GSV lines are parsed in that order, the fix quality is
     * updated, the slots are cleared and resources is notified. The new RMC is then stored as the
     * first sentence of the next block. For the stream RMC, GGA, GSV, GSV, RMC, the second RMC
     * parses the first four sentences. Sentences that arrive before the first RMC are included in
     * the first block.
     */
    private final void handleSentence(String sentence) {
        if (sentence.startsWith("$GP")) {
            // Starts with $GP; Ok to proceed!
            if (sentence.startsWith("$GPRMC") && rmcLine != null) {
                // End of block
                // Record position data
                if (rmcLine != null) {
                    // Reset the lost line count
                    rmcLost = 0;
                    // Update GpsFix object
                    NmeaParser.parseSentence(rmcLine, device);
                } else {
                    // Increment the lost line count
                    rmcLost++;
                    if (rmcLost > 4) {
                        // Lost $GPRMC more than 4 times in a row
                        // Notify GpsFix
                        rmcLost = 0;
                        device.position.reset(59);
                    }
                }
                // Record GGA data
                if (ggaLine != null) {
                    // Reset the lost line count
                    ggaLost = 0;
                    // Update GpsFix object
                    NmeaParser.parseSentence(ggaLine, device);
                } else {
                    // Increment the lost line count
                    ggaLost++;
                    // The counter grows once per closed block without GGA; on the fifth in a row
                    // it reaches 5, the position is reset and the count restarts, so a continuing
                    // absence resets it again every fifth block.
                    if (ggaLost > 4) {
                        // Lost $GPGGA more than 4 times in a row
                        // Notify GpsFix
                        ggaLost = 0;
                        device.position.reset(4);
                    }
                }
                // Record GSA data
                if (gsaLine != null) {
                    // Reset the lost line count
                    gsaLost = 0;
                    // Update GpsFix object
                    NmeaParser.parseSentence(gsaLine, device);
                } else {
                    // Increment the lost line count
                    gsaLost++;
                    // After five blocks in a row without GSA, slot 0 is set to 0 and slots 1 to 12
                    // are set to -1.
                    if (gsaLost > 4) {
                        // Lost $GPGSA more than 4 times in a row
                        // Reset satInfo
                        gsaLost = 0;
                        device.satelliteSlots[0] = 0;
                        for (int i = 1; i < 13; i++) {
                            device.satelliteSlots[i] = -1;
                        }
                    }
                }
                // Record GSV data
                if (gsvLine1 != null) {
                    // Reset the lost line count
                    gsvLost = 0;
                    // Update GpsFix object
                    NmeaParser.parseSentence(gsvLine1, device);
                } else {
                    // Increment the lost line count
                    gsvLost++;
                    // After five blocks in a row without a first GSV line, timeData is cleared.
                    if (gsvLost > 4) {
                        // Lost $GPGSV more than 4 times in a row
                        // Notify GpsFix
                        gsvLost = 0;
                        device.timeData.clear();
                    }
                }
                // Further GSV lines are parsed when present but are not counted as lost when
                // absent.
                if (gsvLine2 != null) NmeaParser.parseSentence(gsvLine2, device);
                if (gsvLine3 != null) NmeaParser.parseSentence(gsvLine3, device);
                if (gsvLine4 != null) NmeaParser.parseSentence(gsvLine4, device);
                if (gsvLine5 != null) NmeaParser.parseSentence(gsvLine5, device);
                if (gsvLine6 != null) NmeaParser.parseSentence(gsvLine6, device);
                if (gsvLine7 != null) NmeaParser.parseSentence(gsvLine7, device);
                if (gsvLine8 != null) NmeaParser.parseSentence(gsvLine8, device);
                if (gsvLine9 != null) NmeaParser.parseSentence(gsvLine9, device);
                // Handle the new block
                device.updateFixQuality();
                // Reset the sentence lines
                rmcLine = null;
                ggaLine = null;
                gsaLine = null;
                gsvLine1 = null;
                gsvLine2 = null;
                gsvLine3 = null;
                gsvLine4 = null;
                gsvLine5 = null;
                gsvLine6 = null;
                gsvLine7 = null;
                gsvLine8 = null;
                gsvLine9 = null;
                // Notify listener about the new block
                resources.refreshFix(active);
                // active is set by isBusy, so refreshFix receives true only for the first block
                // that follows it.
                if (active) {
                    // Clear the activation flag after the first block
                    active = false;
                }
            }

            // Runs after the flush above has emptied rmcLine, so the RMC that closed the block
            // starts the next one. The else-if chain keeps only the first GGA and GSA of a block
            // and ignores later duplicates.
            if (sentence.startsWith("$GPRMC") && rmcLine == null) {
                rmcLine = sentence;
            } else if (sentence.startsWith("$GPGGA") && ggaLine == null) {
                ggaLine = sentence;
            } else if (sentence.startsWith("$GPGSA") && gsaLine == null) {
                gsaLine = sentence;
            } else if (sentence.startsWith("$GPGSV")) {
                // Store up to nine $GPGSV lines
                if (gsvLine1 == null) {
                    gsvLine1 = sentence;
                } else if (gsvLine2 == null) {
                    gsvLine2 = sentence;
                } else if (gsvLine3 == null) {
                    gsvLine3 = sentence;
                } else if (gsvLine4 == null) {
                    gsvLine4 = sentence;
                } else if (gsvLine5 == null) {
                    gsvLine5 = sentence;
                } else if (gsvLine6 == null) {
                    gsvLine6 = sentence;
                } else if (gsvLine7 == null) {
                    gsvLine7 = sentence;
                } else if (gsvLine8 == null) {
                    gsvLine8 = sentence;
                } else if (gsvLine9 == null) {
                    gsvLine9 = sentence;
                }
            }
        }
    }

    /**
     * Every message from this class gets the same prefix in the shared log.
     */
    private static void log(String str) {
        Log.log("BTGPSReader " + str);
    }

    /**
     * Sets stop and drops every stream reference without calling close on them; closing is done by
     * closeConnections.
     */
    public final void reset() {
        stop = true;
        gpsOut = null;
        gpsOutput = null;
        gpsFcOut = null;
        gpsIn = null;
        gpsFcIn = null;
        conn = null;
        disconnecting = false;
        resetDevice();
    }

    /**
     * Closes the log print stream, its output stream, the log file, the input stream, the input
     * file and the Bluetooth connection in that order. Each close has its own handler so one
     * failure does not stop the rest, and a reference is nulled only when its close succeeds. It
     * then cancels any pending timeout, resets the device and clears disconnecting.
     */
    public final void closeConnections() {
        log("closeConnections() >>");
        if (gpsOut != null) {
            try {
                log("gpsOut.close()");
                gpsOut.close();
                gpsOut = null;
            } catch (Exception ex) {
                log("gpsOut.close exception: " + ex.toString());
                log(ex.getMessage());
            } catch (Throwable tr) {
                log("gpsOut.close throwable: " + tr.toString());
                log(tr.getMessage());
            }
        }
        if (gpsOutput != null) {
            try {
                log("gpsOutput.close()");
                gpsOutput.close();
                gpsOutput = null;
            } catch (Exception ex) {
                log("gpsOutput.close exception: " + ex.toString());
                log(ex.getMessage());
            } catch (Throwable tr) {
                log("gpsOutput.close throwable: " + tr.toString());
                log(tr.getMessage());
            }
        }
        if (gpsFcOut != null) {
            try {
                log("gpsFcOut.close()");
                gpsFcOut.close();
                gpsFcOut = null;
            } catch (Exception ex) {
                log("gpsFcOut.close exception: " + ex.toString());
                log(ex.getMessage());
            } catch (Throwable tr) {
                log("gpsFcOut.close throwable: " + tr.toString());
                log(tr.getMessage());
            }
        }
        // The input stream is closed before the file or connection that produced it.
        if (gpsIn != null) {
            try {
                log("gpsIn.close()");
                gpsIn.close();
                gpsIn = null;
            } catch (IOException ex) {
                log("gpsIn.close exception: " + ex.toString());
                log(ex.getMessage());
            } catch (Throwable tr) {
                log("gpsIn.close throwable: " + tr.toString());
                log(tr.getMessage());
            }
        }
        if (gpsFcIn != null) {
            try {
                log("gpsFcIn.close()");
                gpsFcIn.close();
                gpsFcIn = null;
            } catch (Exception ex) {
                log("gpsFcIn.close exception: " + ex.toString());
                log(ex.getMessage());
            } catch (Throwable tr) {
                log("gpsFcIn.close throwable: " + tr.toString());
                log(tr.getMessage());
            }
        }
        if (conn != null) {
            try {
                log("streamConn.close()");
                conn.close();
                conn = null;
            } catch (IOException ex) {
                log("streamConn.close exception: " + ex.toString());
                log(ex.getMessage());
            } catch (Throwable tr) {
                log("streamConn.close throwable: " + tr.toString());
                log(tr.getMessage());
            }
        }
        // Cancel the TimeoutTask
        if (timeoutTask != null) {
            // Cancels whichever phase timeout is still pending, so it cannot fire after the
            // streams are gone.
            timeoutTask.cancel();
            timeoutTask = null;
        }
        resetDevice();
        // Cleared last so a new start can begin only after all cleanup above has run.
        disconnecting = false;
        log("closeConnections() <<");
    }

    /**
     * Returns true in every state.
     */
    public final boolean isRunning() {
        return true;
    }

    public final boolean isBusy() {
        // Set before the reader starts so the first block parsed afterwards reports true to
        // refreshFix.
        active = true;
        return setActive(false);
    }

    /**
     * Static entry for code in this package to set cancelled, which ends the verify loop in
     * isReady at its next check.
     */
    static void setCancelled(BTGPSReceiver receiver, boolean value) {
        receiver.cancelled = true;
    }

    /**
     * Static entry for code in this package to write through the private log method and its
     * prefix.
     */
    static void logMessage(BTGPSReceiver receiver, String message) {
        log(message);
    }
}
