/*
 * Keeps a static stack of pending dialog entries and turns the top one into the view shown by
 * GameCanvas or ViewManager. Each push method adds an entry with a fresh id, rebuilds the view
 * from the top and returns that id. The dismiss methods remove the oldest entry of one kind, and
 * popEntry removes the top. Each entry is the command listener of the view built for it, so a key
 * press reaches that entry's commandAction, which passes the outcome, id and payload or typed text
 * to a ConfirmationThread.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Stack;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

public final class DisplayQueue implements CommandListener {
    /**
     * Entry kinds. Each create method builds a view only for the kinds it handles and returns null
     * for the rest, and the dismiss methods pick entries by these values; no constructor here
     * assigns DM_TYPE_MULTILINE_LIST or DM_TYPE_CHECKLIST.
     */
    private static final int DM_TYPE_WARNING = 1;
    private static final int DM_TYPE_INFO = 2;
    private static final int DM_TYPE_CONFIRMATION = 3;
    private static final int DM_TYPE_TEXTBOX = 4;
    private static final int DM_TYPE_GAUGE_IND = 5;
    private static final int DM_TYPE_GAUGE_DET = 6;
    private static final int DM_TYPE_LIST = 7;
    private static final int DM_TYPE_MULTILINE_LIST = 8;
    private static final int DM_TYPE_CHECKLIST = 9;

    /**
     * Each constructor takes this value and increments it, so ids count up from 0 in creation
     * order.
     */
    private static int idCounter;

    /**
     * Gets the yes/no/ok/cancel outcomes; it is null for title-only entries such as info notes.
     */
    private ActionHandler source;
    /**
     * Set only by the list constructor, which leaves source null.
     */
    private StateListener listSource;

    private String title;
    private String text;
    /**
     * Passed back unchanged on yes or no, so a warning can carry context to its handler.
     */
    private String payload;
    private int index = -1;
    private Enumeration elements;

    private int id;

    private int type;

    private int maxSize;
    private int constraints;

    /**
     * Created lazily and shared by all entries; commandAction compares commands by identity, so
     * each getter must keep returning the same instance.
     */
    private static Command yesCommand = null;
    private static Command noCommand = null;
    private static Command okCommand = null;
    private static Command cancelCommand = null;

    private static MessageAlert warningAlert = null;
    private static MessageAlert infoAlert = null;
    private static MessageAlert confirmAlert = null;
    /**
     * updateGauge drives only this alert; a DM_TYPE_GAUGE_DET alert is never stored here.
     */
    private static MessageAlert gaugeAlert = null;

    /**
     * commandAction reads typed text from here, which holds the text box built most recently.
     */
    private static TextBox textBox = null;

    private static SelectionListScreen listScreen = null;

    /**
     * Holds entries with the oldest at the bottom; only the top entry is turned into a view.
     */
    private static Stack stack;

    static {
        stack = new Stack();
        idCounter = 0;
    }

    private DisplayQueue(String title, int type) {
        this.source = null;
        this.title = title;
        this.payload = null;
        this.text = null;
        this.type = type;
        this.id = idCounter++;
    }

    private DisplayQueue(ActionHandler source, String title, String payload) {
        this.source = source;
        this.title = title;
        this.payload = payload;
        this.text = null;
        this.type = DM_TYPE_WARNING;
        this.id = idCounter++;
    }

    private DisplayQueue(ActionHandler source, String title, int type) {
        this.source = source;
        this.title = title;
        this.text = null;
        this.type = type;
        this.id = idCounter++;
    }

    private DisplayQueue(ActionHandler source, String title, String text, int maxSize, int constraints) {
        this.source = source;
        this.title = title;
        this.payload = null;
        this.text = text;
        this.type = DM_TYPE_TEXTBOX;
        this.maxSize = maxSize;
        this.constraints = constraints;
        this.id = idCounter++;
    }

    /**
     * The type argument is not stored and the entry is always DM_TYPE_LIST; pushListing passes its
     * own caller's type in the index position, so that value becomes the initial selection.
     */
    private DisplayQueue(StateListener listSource, String title, int type, int index, Enumeration elements) {
        this.listSource = listSource;
        this.title = title;
        this.payload = null;
        this.type = DM_TYPE_LIST;
        this.index = index;
        this.elements = elements;
        this.id = idCounter++;
    }

    /**
     * Yes and no report to source with payload. Ok reports true plus the typed text for a text
     * box, true and null for a confirmation, and a report with a null handler and id 0 for other
     * kinds. Cancel reports false plus the text for a text box, or false for a gauge that has a
     * handler, and is ignored otherwise.
     */
    public final void commandAction(Command command, Displayable displayable) {
        try {
            if (command == getYesCommand()) {
                new ConfirmationThread(this, this.source, this.id, true, this.payload).start();
                return;
            }
            if (command == getNoCommand()) {
                new ConfirmationThread(this, this.source, this.id, false, this.payload).start();
                return;
            }
            if (command == getOkCommand()) {
                if (this.type == DM_TYPE_TEXTBOX) {
                    new ConfirmationThread(this, this.source, this.id, true, textBox.getString()).start();
                    return;
                } else if (this.type == DM_TYPE_CONFIRMATION) {
                    new ConfirmationThread(this, this.source, this.id, true, null).start();
                    return;
                } else {
                    new ConfirmationThread(this, null, 0, false, null).start();
                    return;
                }
            }
            if (command != getCancelCommand()) {
                return;
            }
            if (this.type == DM_TYPE_TEXTBOX) {
                new ConfirmationThread(this, this.source, this.id, false, textBox.getString()).start();
            } else if ((this.type == DM_TYPE_GAUGE_IND || this.type == DM_TYPE_GAUGE_DET) && this.source != null) {
                new ConfirmationThread(this, this.source, this.id, false, null).start();
            }
        } catch (Exception exception) {
            // A failure while starting the thread is only logged, and no outcome is reported.
            Log.log(exception.toString());
        }
    }

    public static synchronized int pushAlert(ActionHandler source, String title, String payload) {
        // Read before the constructor increments the counter, so the returned value is the new
        // entry's id.
        int returnId = idCounter;
        stack.addElement(new DisplayQueue(source, title, payload));
        GameCanvas.getInstance().setDialog(currentAlert());
        return returnId;
    }

    /**
     * Shown directly on the canvas with no stack entry; the returned value is the id the next
     * entry will get.
     */
    public static int showNotice(String message) {
        int returnId = idCounter;
        GameCanvas.getInstance().showMessage(message);
        return returnId;
    }

    public static int showError(String errorMsg) {
        int returnId = idCounter;
        GameCanvas.getInstance().showAlert(errorMsg);
        return returnId;
    }

    public static synchronized int pushInfo(String message) {
        int returnId = idCounter;
        stack.addElement(new DisplayQueue(message, DM_TYPE_INFO));
        GameCanvas.getInstance().setDialog(currentAlert());
        return returnId;
    }

    /**
     * Builds a DM_TYPE_CONFIRMATION entry with no handler: it shows ok, and ok reports true to a
     * null source.
     */
    public static synchronized int pushWarning(String message) {
        int returnId = idCounter;
        stack.addElement(new DisplayQueue(message, DM_TYPE_CONFIRMATION));
        GameCanvas.getInstance().setDialog(currentAlert());
        return returnId;
    }

    public static synchronized int pushConfirm(ActionHandler source, String title) {
        int returnId = idCounter;
        stack.addElement(new DisplayQueue(source, title, DM_TYPE_CONFIRMATION));
        GameCanvas.getInstance().setDialog(currentAlert());
        return returnId;
    }

    /**
     * If type is not an alert kind, createAlert returns null and setDialog receives null.
     */
    public static synchronized int pushTypedAlert(ActionHandler source, String title, int type) {
        int returnId = idCounter;
        stack.addElement(new DisplayQueue(source, title, type));
        GameCanvas.getInstance().setDialog(currentAlert());
        return returnId;
    }

    public static synchronized int pushListing(StateListener source, String title, int type, Enumeration elements) {
        int returnId = idCounter;
        stack.addElement(new DisplayQueue(source, title, DM_TYPE_LIST, type, elements));
        // Lists go to the canvas overlay, not the dialog.
        GameCanvas.getInstance().setOverlay(currentList());
        return returnId;
    }

    /**
     * Walks from the oldest entry and removes the first gauge found, then rebuilds the dialog from
     * the top. Example: with [info, gauge A, gauge B] from bottom to top, A is removed and B still
     * shows. With no gauge present nothing is removed, but the dialog is still rebuilt.
     */
    public static synchronized void dismissAlert() {
        Enumeration entries;
        if (!stack.empty() && (entries = stack.elements()) != null) {
            DisplayQueue entry;
            do {
                if (!entries.hasMoreElements()) {
                    GameCanvas.getInstance().setDialog(currentAlert());
                    return;
                }
                entry = (DisplayQueue) entries.nextElement();
            } while (entry == null || !(entry.type == DM_TYPE_GAUGE_IND || entry.type == DM_TYPE_GAUGE_DET));
            stack.removeElement(entry);
        }
        GameCanvas.getInstance().setDialog(currentAlert());
    }

    /**
     * Removes the oldest list-kind entry and always clears the overlay, even if another list entry
     * remains.
     */
    public static void dismissList() {
        Enumeration entries;
        if (!stack.empty() && (entries = stack.elements()) != null) {
            DisplayQueue entry;
            do {
                if (!entries.hasMoreElements()) {
                    GameCanvas.getInstance().setOverlay((SelectionListScreen) null);
                    return;
                }
                entry = (DisplayQueue) entries.nextElement();
            } while (entry == null || entry.type != DM_TYPE_LIST && entry.type != DM_TYPE_MULTILINE_LIST && entry.type != DM_TYPE_CHECKLIST);
            stack.removeElement(entry);
        }
        GameCanvas.getInstance().setOverlay((SelectionListScreen) null);
    }

    /**
     * Removes the oldest DM_TYPE_INFO entry; hideNotify runs in every case.
     */
    public static void dismissInfo() {
        Enumeration entries;
        if (!stack.empty() && (entries = stack.elements()) != null) {
            DisplayQueue entry;
            do {
                if (!entries.hasMoreElements()) {
                    GameCanvas.getInstance().hideNotify();
                    return;
                }
                entry = (DisplayQueue) entries.nextElement();
            } while (entry == null || entry.type != DM_TYPE_INFO);
            stack.removeElement(entry);
        }
        GameCanvas.getInstance().hideNotify();
    }

    public static synchronized int pushTextBox(ActionHandler source, String title, String text, int maxSize, int constraints, boolean clearFirst) {
        if (clearFirst) {
            dismissAlert();
        }
        // TextBox rejects initial text longer than its capacity, so maxSize is widened. Example:
        // 12 characters of text with maxSize 10 gives 12.
        if (text != null && text.length() > maxSize) {
            maxSize = text.length();
        }
        int returnId = idCounter;
        stack.addElement(new DisplayQueue(source, title, text, maxSize, constraints));
        // A text box is a full-screen Displayable, so it goes to ViewManager instead of the canvas
        // dialog.
        ViewManager.setDisplayable(currentDisplayable());
        return returnId;
    }

    private static synchronized Displayable currentDisplayable() {
        if (!stack.empty()) {
            DisplayQueue top;
            if ((top = (DisplayQueue) stack.peek()) != null) {
                return createTextBox(top);
            }
        }
        return null;
    }

    /**
     * Null for an empty stack or a top entry that is not an alert kind; setDialog then receives
     * null, so a text box on top removes any dialog.
     */
    private static synchronized MessageAlert currentAlert() {
        if (!stack.empty()) {
            DisplayQueue top;
            if ((top = (DisplayQueue) stack.peek()) != null) {
                return createAlert(top);
            }
        }
        return null;
    }

    private static synchronized SelectionListScreen currentList() {
        if (!stack.empty()) {
            DisplayQueue top;
            if ((top = (DisplayQueue) stack.peek()) != null) {
                return createListScreen(top);
            }
        }
        return null;
    }

    private static synchronized SelectionListScreen createListScreen(DisplayQueue entry) {
        if (entry.type == DM_TYPE_LIST) {
            // The screen is opened with a fixed 5 as its second argument and is also kept in
            // listScreen.
            listScreen = SelectionListScreen.openScreen(entry.listSource, 5, entry.index, entry.title, entry.elements);
            return listScreen;
        }
        return null;
    }

    /**
     * Each branch obtains a MessageAlert, attaches the commands its kind needs and makes the entry
     * the listener. The number passed with each command is the key of that command's localised
     * label.
     */
    private static synchronized MessageAlert createAlert(DisplayQueue entry) {
        if (entry.type == DM_TYPE_WARNING) {
            warningAlert = MessageAlert.obtain(null, entry.title, null, AlertType.WARNING, 1);
            warningAlert.setCommand(getYesCommand(), 2103);
            warningAlert.setCommand(getNoCommand(), 2104);
            warningAlert.setCommandListener(entry);
            return warningAlert;
        }
        if (entry.type == DM_TYPE_INFO) {
            infoAlert = MessageAlert.obtain(null, entry.title, null, AlertType.INFO, 1);
            infoAlert.setCommand(getOkCommand(), 1530);
            infoAlert.setCommandListener(entry);
            return infoAlert;
        }
        if (entry.type == DM_TYPE_CONFIRMATION) {
            confirmAlert = MessageAlert.obtain(null, entry.title, null, AlertType.WARNING, 1);
            confirmAlert.setCommand(getOkCommand(), 1530);
            confirmAlert.setCommandListener(entry);
            return confirmAlert;
        }
        if (entry.type == DM_TYPE_GAUGE_IND) {
            gaugeAlert = MessageAlert.obtain(null, entry.title, null, AlertType.INFO, 2);
            // The gauge starts at 0; later values arrive through updateGauge.
            gaugeAlert.fireCommand(0);
            gaugeAlert.activate(true);
            // Without a handler no cancel command is added, so only dismissAlert or popEntry
            // removes the gauge.
            if (entry.source != null) {
                gaugeAlert.setCommand(getCancelCommand(), 1540);
                gaugeAlert.setCommandListener(entry);
            }
            return gaugeAlert;
        }
        if (entry.type == DM_TYPE_GAUGE_DET) {
            MessageAlert alert = MessageAlert.obtain(null, entry.title, null, AlertType.INFO, 1);
            alert.activate(true);
            if (entry.source != null) {
                alert.setCommand(getCancelCommand(), 1540);
                alert.setCommandListener(entry);
            }
            return alert;
        }
        return null;
    }

    private static synchronized Displayable createTextBox(DisplayQueue entry) {
        if (entry.type == DM_TYPE_TEXTBOX) {
            // A fresh TextBox is built from the entry's original text, so text typed into an
            // earlier box is lost when its entry reappears on top.
            textBox = new TextBox(entry.title, entry.text, entry.maxSize, entry.constraints);
            textBox.addCommand(getOkCommand());
            textBox.addCommand(getCancelCommand());
            textBox.setCommandListener(entry);
            return textBox;
        }
        return null;
    }

    private static Command getYesCommand() {
        if (yesCommand == null) {
            yesCommand = new Command(Resources.getLocalisedText(2103), Command.OK, 1);
        }
        return yesCommand;
    }

    private static Command getNoCommand() {
        if (noCommand == null) {
            noCommand = new Command(Resources.getLocalisedText(2104), Command.CANCEL, 1);
        }
        return noCommand;
    }

    private static Command getOkCommand() {
        if (okCommand == null) {
            okCommand = new Command(Resources.getLocalisedText(1530), Command.OK, 1);
        }
        return okCommand;
    }

    private static Command getCancelCommand() {
        if (cancelCommand == null) {
            cancelCommand = new Command(Resources.getLocalisedText(1540), Command.CANCEL, 1);
        }
        return cancelCommand;
    }

    public static void updateGauge(int value) {
        if (gaugeAlert != null) {
            gaugeAlert.fireCommand(value);
        }
    }

    /**
     * Removes the top entry. After a text box is popped, the dialog is cleared and ViewManager
     * gets the next text box, or null if the new top is another kind. After any other kind, the
     * dialog is rebuilt from the new top. An empty stack just clears the dialog.
     */
    static synchronized void popEntry() {
        DisplayQueue entry = null;
        if (!stack.empty()) {
            entry = (DisplayQueue) stack.peek();
            stack.pop();
        } else {
            GameCanvas.getInstance().setDialog((MessageAlert) null);
        }
        if (entry != null) {
            if (entry.type == DM_TYPE_TEXTBOX) {
                GameCanvas.getInstance().setDialog((MessageAlert) null);
                ViewManager.setDisplayable(currentDisplayable());
                return;
            }
            GameCanvas.getInstance().setDialog(currentAlert());
            return;
        }
        GameCanvas.getInstance().setDialog((MessageAlert) null);
    }
}
