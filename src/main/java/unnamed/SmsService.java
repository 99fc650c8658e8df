/*
 * Background service that receives and sends SMS over two port connections and keeps a capped,
 * newest-first list of incoming messages. Callers and the receiver only queue PrioritizedItem
 * tasks, code 201 for incoming and 203 for outgoing. The worker thread started by start consumes
 * these tasks in run, where incoming messages are logged, stored, announced and answered, and
 * outgoing ones are passed to the sender. The message list, its counts and the dirty flag are
 * static, so every instance shares them; UI code reads them through getTitles, getReadFlags and
 * getMessage, and dialog answers return through onConfirmation.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.ToneControl;

public final class SmsService extends BackgroundService implements Runnable {

    private SmsReceiver smsReader = null;
    private SmsSender smsSender = null;
    /**
     * Cap on the stored list; run and storeMessage evict entries from the tail until messageCount
     * is below the cap before inserting at the front.
     */
    private static int maxMessages = 30;
    private static Vector messages = new Vector();
    /**
     * messageCount is changed only together with the list in run and storeMessage; unreadCount
     * counts entries whose handled flag is still false.
     */
    private static int messageCount = 0;
    private static int unreadCount = 0;
    private GpsEngineImpl gpsEngine = null;
    private TrackPoint2 positionTracker = null;
    private Player p = null;
    /**
     * Set whenever an incoming message is processed, and cleared only when getTitles builds a
     * non-empty list.
     */
    private static boolean listDirty = true;

    public SmsService(final MessageHandler handler, final int realtimeQueueSize) {
        super(handler, 16);
    }

    /**
     * Returns 2 if any setup step throws, including a missing GPS engine, and 1 once the worker
     * thread has been started; on failure the thread is never started.
     */
    public int start() {
        try {
            this.gpsEngine = EngineManager.getGpsEngine();
            if (this.gpsEngine == null) {
                throw new Exception("GPS engine not running");
            }
            // Setting up SMS reader;
            // (before the target engine starts: it requests the message load, whose event 1001 the reader waits for)
            this.smsReader = new SmsReceiver(this, "SMS_Normal_Reader");
            this.smsReader.open("sms://:16381");

            this.positionTracker = new TrackPoint2();
            // Fallback position, copied from the own-position target at start, which
            // currentPosition uses when no GPS engine is set.
            this.positionTracker.position = new GeoPoint(EngineManager.getTargetEngine().getOwnPosTarget().getPosition());
            this.positionTracker.setFlag(35, true);

            // Setting up SMS sender
            this.smsSender = new SmsSender(this);
            this.smsSender.open("sms://:16481");

        } catch (SecurityException e) {
            log(e.getMessage());
            return 2;
        } catch (Exception e) {
            log(e.getMessage());
            return 2;
        }
        startThread(this);
        return 1;
    }

    /**
     * Both true and false shut the service down.
     */
    public final void setRunning(final boolean run) {
        shutdown();
    }

    public final void setSuspended(final boolean pause) {
        // nothing
    }

    public final void postIncoming(final Message2 msg) {
        // The target is resolved here, on the caller's thread, before the message is queued with
        // code 201.
        msg.target = TargetManager.findTargetBySuffix(msg.getAddress());
        addTask(new PrioritizedItem(201, 0, msg));
    }

    /**
     * Shows a notice naming the target and returns false when its phone number is null or empty.
     */
    private static boolean hasPhoneNumber(Target tk) {
        if (tk.getPhoneNumber() == null || tk.getPhoneNumber().length() <= 0) {
            // No message sent
            DisplayQueue.showNotice(Resources.getFormattedString("ERROR_TARGET_NO_PHONENR_MSG", tk.getName()));
            return false;
        }
        return true;
    }

    private final TrackPoint2 currentPosition() {
        if (this.gpsEngine != null) {
            return gpsEngine.getCurrentGpsData().position;
        } else {
            return positionTracker;
        }
    }

    /**
     * Clears the target's pending and state data, then queues a send tagged with the
     * unknown-location tag instead of a position.
     */
    public final void sendTarget(final Target tk) {
        if (tk != null && hasPhoneNumber(tk)) {
            tk.clearPending();
            tk.resetState();
            final WaypointInfo details = new WaypointInfo(tk, tk.getPhoneNumber(), LocationTagBuilder.unknownTag(), true, null);
            addTask(new PrioritizedItem(203, 1, details));
        }
    }

    /**
     * Reply path with no target, the current position as its tag, and the caller's title, which is
     * the request's source when called for replies.
     */
    private final void sendToNumber(final String phone, final String title) {
        if (phone != null) {
            final TrackPoint2 tp = currentPosition();
            final WaypointInfo details = new WaypointInfo(null, phone, LocationTagBuilder.buildTag(tp),
                    false, title);
            addTask(new PrioritizedItem(203, 1, details));
        }
    }

    public final void sendMessageWithPosition(final Target tk) {
        if (tk != null && hasPhoneNumber(tk)) {
            final TrackPoint2 tp = currentPosition();
            final WaypointInfo details = new WaypointInfo(tk, tk.getPhoneNumber(), LocationTagBuilder.buildTag(tp), true, null);
            addTask(new PrioritizedItem(203, 1, details));
        }
    }

    public final int getUnreadCount() {
        return unreadCount;
    }

    public final void markRead(final Message2 msg) {
        // The handled flag keeps a message from being counted down twice, and event 304 is sent
        // only when the flag changes.
        if (!msg.handled) {
            unreadCount--;
            msg.handled = true;
            sendEvent(new ObjectEvent(304, null));
        }
    }

    /**
     * Marks every unread message attributed to this target as handled, and sends a single 304
     * event only if at least one of them changed.
     */
    public final void targetSelected(final Target t) {
        int prev = unreadCount;
        for (int i = 0; i < messageCount; i++) {
            final Message2 msg = (Message2) messages.elementAt(i);
            if (!msg.handled && msg.target == t) {
                unreadCount--;
                msg.handled = true;
            }
        }
        if (prev != unreadCount) {
            sendEvent(new ObjectEvent(304, null));
        }
    }

    public final void run() {
        PrioritizedItem pi;
        // Each task runs inside its own try block, so a task that throws is logged and the loop
        // carries on until shutdown is set.
        while (!shutdown) {
            try {
                pi = nextTask();
                if (pi != null) {
                    switch (pi.getCode()) {
                        case 201:
                            final Message2 in = (Message2) pi.getValue();
                            if (in != null) {
                                // Set before the license check, so even a dropped message marks
                                // the list as changed.
                                listDirty = true;
                                if (!EngineManager.checkClock2(Settings.now())) {
                                    log("License Over. Deleted message: IN " + in.getAddress() + " : " + in.getBody());
                                    // The message is only logged: it is not stored, shown or
                                    // answered, and no 301 event is sent.
                                    break;
                                }
                                log("IN " + in.getAddress() + " : " + in.getBody());

                                // The record is a semicolon-separated line of quoted fields:
                                // direction, time, source port (16381 if none is given), address,
                                // arrow and body.
                                String logMsgForFileWrite = "\"SMS IN\";\"" + MeasureFormat.formatDateTime(System.currentTimeMillis()) + "\";\"" + (in.getSource() != null ? in.getSource() : "16381") + "\";\"" + in.getAddress() + "\";\"-->\";\"" + in.getBody() + "\"";
                                Log.log(logMsgForFileWrite);

                                // Evicts at index maxMessages-1, the oldest entry since new ones
                                // go in at 0: with 30 stored, one entry is removed and the new
                                // message brings the count back to 30. An evicted entry that was
                                // unhandled also lowers unreadCount.
                                while (messageCount >= maxMessages) {
                                    final Message2 msg = (Message2) messages.elementAt(maxMessages - 1);
                                    if (!msg.handled) {
                                        unreadCount--;
                                    }
                                    messages.removeElementAt(maxMessages - 1);
                                    messageCount--;
                                }
                                // A message already in the list, by equals, is not added or
                                // counted again, but it is still announced and handled below.
                                if (!messages.contains(in) && messages.size() < maxMessages) {
                                    messages.insertElementAt(in, 0);
                                    EngineManager.getRmsEngine().queueMessage(in);
                                    messageCount++;
                                    unreadCount++;
                                }

                                // alert tone for the incoming message
                                if (Settings.getInt(28) == 1) {
                                    final byte[] tune = new byte[] { -2, 1, -3, 90, -8, 30, 78, 8 };
                                    // Played only when setting 28 is 1; the player is closed after
                                    // the message has been processed, so each message gets a new
                                    // player.
                                    playTone(tune);
                                }

                                switch (in.kind) {
                                    case 100:
                                        // A known sender gets the message attached to its target;
                                        // an unknown one gets a confirmation alert, whose id is
                                        // stored on the message so onConfirmation can find it.
                                        if (in.target != null) {
                                            in.target.addMessage(in);

                                            final String title = in.getTimeLabel() + " " + Resources.getFormattedString("NOTE_IN_MSG_KNOWN", in.target.getName());
                                            DisplayQueue.showError(title);
                                        } else {
                                            in.dialogId = DisplayQueue.pushAlert(this, in.getTimeLabel() + " " + Resources.getFormattedString("CONFIRM_IN_MSG_UNKNOWN", in.getAddress()), null);
                                        }
                                        break;
                                    case 200:
                                        // Setting 10 controls replies: 0 sends nothing, 2 always
                                        // replies, and any other value replies only to targets
                                        // with location authorisation and asks for confirmation
                                        // otherwise.
                                        if (Settings.getInt(10) != 0) {

                                            if (Settings.getInt(10) == 2) {
                                                // Send autoreply
                                                sendToNumber(in.getAddress(), in.getSource());

                                            } else if (in.target != null && in.target.getLocationAuth()) {
                                                // Send autoreply
                                                sendToNumber(in.getAddress(), in.getSource());

                                            } else {
                                                // Request confirmation to send autoreply
                                                in.dialogId = DisplayQueue.pushAlert(this, in.getTimeLabel() + " " + Resources.getFormattedString("CONFIRM_IN_MSG_REPLY", in.getSender()), null);
                                            }

                                        }

                                        break;
                                    default:
                                        break;
                                }
                                // In the info or menu view, a pending message with setting 9 on
                                // selects its target; otherwise, if accept agrees, the message is
                                // marked read and event 303 carries its target.
                                if (ViewManager.isInfoViewActive()) {
                                    Message2 m2 = in;
                                    if (Settings.getBoolean(9) && m2.pending != null) {
                                        EngineManager.getTargetEngine().setSelectedTarget(m2.target);
                                    } else if (m2.accept(true)) {
                                        markRead(m2);
                                        sendEvent(new ObjectEvent(303, m2.target));
                                    }
                                } else if (ViewManager.isMenuViewActive()) {
                                    Message2 m2 = in;
                                    if (Settings.getBoolean(9) && m2.pending != null) {
                                        EngineManager.getTargetEngine().setSelectedTarget(m2.target);
                                    } else if (m2.accept(false)) {
                                        markRead(m2);
                                        sendEvent(new ObjectEvent(303, m2.target));
                                    }
                                }
                                if (Settings.getInt(28) == 1) {
                                    if (p != null) {
                                        p.close();
                                        p = null;
                                    }
                                }
                                // Sent for every incoming message that passed the license check,
                                // whether it was stored or was a duplicate.
                                sendEvent(new ObjectEvent(301, null));
                            }
                            break;
                        case 203:
                            final WaypointInfo out = (WaypointInfo) pi.getValue();
                            // With no sender the message is dropped but event 302 is still sent; a
                            // failed license check breaks out before 302 is sent.
                            if (smsSender != null) {
                                if (!EngineManager.checkClock2(Settings.now())) {
                                    log("License Over. Deleted message: OUT " + out.getName() + " : " + out.getTitle());
                                    break;
                                }
                                log("OUT " + out.getName() + " : " + out.getTitle());
                                String logMsgForFileWrite = "\"SMS OUT\";\"" + MeasureFormat.formatDateTime(System.currentTimeMillis()) + "\";\"" + (out.getUrl() != null ? out.getUrl() : "16481") + "\";\"" + out.getName() + "\";\"<--\";\"" + out.getTitle() + "\"";
                                Log.log(logMsgForFileWrite);
                                smsSender.send(out);
                            }
                            sendEvent(new ObjectEvent(302, null));
                            break;

                        default:
                            break;
                    }
                }
            } catch (final Throwable t) {
                log(t.toString());
            }
        }

        if (smsReader != null) {
            smsReader.close();
        }
        if (smsSender != null) {
            smsSender.close();
        }
        // The connections are closed only after the loop ends, and then an AppEvent of type 3 is
        // fired.
        this.fireEvent(new AppEvent(3, null));
    }

    /**
     * Only positive answers are acted on; the message is found by the dialog id stored when its
     * alert was pushed, and the search stops at the first match.
     */
    public final void onConfirmation(final int dialogResultCode, final boolean ok, final String text) {
        if (ok) {
            for (int i = 0; i < messages.size(); i++) {
                final Message2 nm = (Message2) messages.elementAt(i);
                if (nm.dialogId == dialogResultCode) {

                    switch (nm.kind) {
                        case 100:
                            final Target tk;
                            // For an unknown sender, a new target is built from its address,
                            // labelled with the current time and added to the target engine, and
                            // the add-target wizard opens; the method returns right there.
                            if ((tk = TargetManager.findTargetBySuffix(nm.getAddress())) == null) {
                                nm.target = new Target(130);
                                nm.target.setPhoneNumber(nm.getAddress());
                                nm.target.setLabel(MeasureFormat.formatDateTime(Settings.now()));
                                nm.target.markDirty();
                                nm.target.addMessage(nm);
                                EngineManager.getTargetEngine().addTarget(nm.target, true);
                                final ViewBase vi = GameCanvas.getInstance().getScreen();
                                vi.setActivePanel(AddTargetWizard.createFromTarget(vi, 1, nm.target));
                                return;
                            } else {
                                // Set the target as if it was there all the time
                                nm.target = tk;
                                nm.target.markDirty();
                                nm.target.addMessage(nm);
                                final String title = nm.getTimeLabel() + " " + Resources.getFormattedString("NOTE_IN_MSG_KNOWN", tk.getName());
                                DisplayQueue.showError(title);
                            }

                            break;
                        case 200:
                            // A confirmed reply goes to the sender's address with its source as
                            // the title, as in the automatic case.
                            sendToNumber(nm.getAddress(), nm.getSource());
                            break;
                        default:
                            break;
                    }

                    return;
                }
            }
        }
    }

    public final void onReceiveError(final int code, final String msg) {
        log("Recv Error " + code + " : " + msg);
    }

    public final void onSendError(final int code, final String msg, final WaypointInfo details) {
        log("Send Error " + code + " : " + msg);
        if (details.getTitle().toString() == LocationTagBuilder.unknownTag()) {
            details.getWaypoint().markDirty();
        }
        // Only error codes 1, 10 and 100 raise a visible warning; all other codes are just logged.
        if (code == 1 || code == 10 || code == 100) {
            DisplayQueue.pushWarning(Resources.getFormattedString("ERROR_MESSAGE_SENDING", details.getDisplayName()));
        }
    }

    public final void onSendSuccess(final WaypointInfo details) {
        DisplayQueue.showNotice(Resources.getFormattedString("NOTE_MESSAGE_SENT", details.getDisplayName()));
    }

    private void playTone(final byte[] sequence) {
        ToneControl c;
        try {
            // The player and its tone sequence are set up only when no player exists, so a
            // sequence passed on a later call is not applied while p is kept.
            if (p == null) {
                /*
                 * Create a Player that plays tone sequences.
                 */
                p = Manager.createPlayer("device://tone");
                p.setLoopCount(1);
                p.realize();

                c = (ToneControl) p.getControl("javax.microedition.media.control.ToneControl");
                c.setSequence(sequence);
            }
            // Start the sound
            if (p == null) {
                return;
            }

            p.start();
        } catch (Exception ex) {
            ex.printStackTrace();
            if (p != null) {
                p.close();
                p = null;
            }
        }
    }

    /**
     * Uses the same capping and duplicate rules as incoming messages, but the entry is neither
     * counted as unread nor queued to the RMS engine, and listDirty is left unchanged.
     */
    public final void storeMessage(Message2 msg) {
        if (msg != null) {
            while (messageCount >= maxMessages) {
                messages.removeElementAt(maxMessages - 1);
                messageCount--;
            }
            if (!messages.contains(msg) && messages.size() < maxMessages) {
                messages.insertElementAt(msg, 0);
                messageCount++;
            }
        }
    }

    public final Message2 getMessage(int index) {
        // Returns null past the end of the list; the index must not be negative.
        if (messages != null && index < messages.size()) {
            return (Message2) messages.elementAt(index);
        }
        return null;
    }

    /**
     * Returns null when there are no messages. Each label starts with the sender and a time, which
     * is the clock time if the day and month match today and the day and month otherwise. A
     * newline and the time label follow, and a part message adds its index and count, for example
     * 2/3.
     */
    public final String[] getTitles() {
        String[] labels = null;
        if (messages != null) {
            int cnt = messages.size();
            if (cnt > 0) {
                labels = new String[cnt];
                Message2 msg = null;
                String timeString = null;
                String msn = null;
                for (int i = 0; i < labels.length; i++) {
                    if ((msg = (Message2) messages.elementAt(i)) != null) {
                        msn = "";
                        long t = Settings.toLocalTime(msg.timestamp);
                        if (MeasureFormat.formatDayMonth(t).equalsIgnoreCase(MeasureFormat.formatDayMonth(Settings.localNow()))) {
                            timeString = MeasureFormat.formatClock(t);
                        } else {
                            timeString = MeasureFormat.formatDayMonth(t);
                        }
                        // msn stays empty here, so a single space always follows the time label.
                        labels[i] = msg.getSender() + ' ' + timeString + '\n' + msg.getTimeLabel() + (msn.length() > 0 ? " (" + msn + ") " : " ") + (msg.partIndex != -1 && msg.partCount != -1 ? getPartMessageStatus(msg) : "");
                    }
                }
            }
            // Only a built, non-empty list clears the dirty flag, so an empty list leaves
            // hasChanged returning true.
            if (labels != null && labels.length > 0) {
                listDirty = false;
            }
        }
        return labels;
    }

    private String getPartMessageStatus(Message2 msg) {
        StringBuffer buf = new StringBuffer();
        buf.append(msg.partIndex);
        buf.append("/");
        buf.append(msg.partCount);
        return buf.toString();
    }

    /**
     * Entry i matches label i from getTitles; the method returns null when the list is empty.
     */
    public final boolean[] getReadFlags() {
        boolean[] flags = null;
        if (messages != null) {
            int cnt = messages.size();
            if (cnt > 0) {
                flags = new boolean[cnt];
                Message2 msg = null;

                for (int i = 0; i < flags.length; i++) {
                    if ((msg = (Message2) messages.elementAt(i)) != null) {
                        flags[i] = msg.handled;
                    }
                }
            }
        }
        return flags;
    }

    public final boolean hasChanged() {
        return listDirty;
    }
}
