package unnamed;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Test helper of the licence tests: reads what the phone shows (the canvas dialog of DisplayQueue, or
 * a Form/List/Alert on the Display) and answers it as the user's soft keys do.
 */
final class LicenceUi {

    private LicenceUi() {
    }

    /**
     * o is null for static fields.
     */
    private static Object field(Class c, Object o, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    // ---- canvas dialogs (DisplayQueue -> GameCanvas) ----

    private static CommandForm shown() throws Exception {
        // The canvas keeps the one shown dialog in this field; null when none is shown.
        return (CommandForm) field(GameCanvas.class, GameCanvas.getInstance(), "dialog");
    }

    /** The text of the dialog the canvas shows, or null. */
    static String shownText() throws Exception {
        CommandForm d = shown();
        if (d == null) {
            return null;
        }
        // Paragraphs are joined without separators, so callers match with indexOf, never equals.
        Vector p = (Vector) field(WrappedTextView.class, field(CommandForm.class, d, "statusField"), "paragraphs");
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < p.size(); i++) {
            b.append((char[]) p.elementAt(i));
        }
        return b.toString();
    }

    /** The queued dialogs and the shown one, for failure messages. */
    static String dump() throws Exception {
        Stack s = (Stack) field(DisplayQueue.class, null, "stack");
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < s.size(); i++) {
            b.append(field(DisplayQueue.class, s.elementAt(i), "title")).append(" | ");
        }
        return b.toString() + " shown: " + shownText();
    }

    /** Waits until the canvas shows a dialog with the text of the given key. */
    static void waitForDialog(String key) throws Exception {
        // Matched by containment, since a dialog may show several texts.
        String text = Resources.getLocalisedString(key);
        // 20-second limit, polled every 50 ms; the failure message lists the queue.
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            String t = shownText();
            if (t != null && t.indexOf(text) >= 0) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting for dialog \"" + text + "\"; now: " + dump());
            }
            Thread.sleep(50);
        }
    }

    static void waitForNoDialog() throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (shown() != null) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting for the dialog to close; now: " + dump());
            }
            Thread.sleep(50);
        }
    }

    /** Answers the dialog on the canvas as its soft keys do (yes/OK or no). */
    static void answer(boolean yes) throws Exception {
        CommandForm d = shown();
        // Needs a shown dialog. command6 answers yes/OK and command7 no; the listener gets no
        // Displayable.
        d.commandListener.commandAction(yes ? d.command6 : d.command7, null);
    }

    /** Answers "no" to the dialogs left from the start (the registration prompt, "go to the map?"). */
    static void clearDialogs() throws Exception {
        // Ends after 3 quiet seconds at first, or 1 second after the last answer; dialogs without
        // a listener are left alone.
        long quietUntil = System.currentTimeMillis() + 3000;
        while (System.currentTimeMillis() < quietUntil) {
            CommandForm d = shown();
            if (d != null && d.commandListener != null) {
                answer(false);
                quietUntil = System.currentTimeMillis() + 1000;
            }
            Thread.sleep(100);
        }
    }

    /**
     * Opening the licence menu syncs the licence; with none, the buy-or-insert question may come again
     * over the menu (how soon depends on the reply). Answers it "no" until it stays away for a second.
     */
    static void declineRepeatedQuestion() throws Exception {
        String text = Resources.getLocalisedString("NOTE_LICENSE_BUY_OR_INSERT");
        long quietUntil = System.currentTimeMillis() + 1500;
        while (System.currentTimeMillis() < quietUntil) {
            String t = shownText();
            if (t != null && t.indexOf(text) >= 0) {
                answer(false);
                waitForNoDialog();
                // Each answer restarts the 1.5-second window.
                quietUntil = System.currentTimeMillis() + 1500;
            }
            Thread.sleep(50);
        }
    }

    /** Types into the text box the program opened and presses OK. */
    static void type(String text) throws Exception {
        final Stack s = (Stack) field(DisplayQueue.class, null, "stack");
        App.waitFor(new App.Condition() {
            public boolean met() throws Exception {
                // The text box is a static shared by DisplayQueue, so an entry of type 4 must be
                // on top of the stack before it is filled.
                return !s.isEmpty() && ((Integer) field(DisplayQueue.class, s.peek(), "type")).intValue() == 4;
            }
        }, 10000, "a text box");
        TextBox box = (TextBox) field(DisplayQueue.class, null, "textBox");
        box.setString(text);
        Method ok = DisplayQueue.class.getDeclaredMethod("getOkCommand");
        // getOkCommand is private and static, hence invoke(null); its command goes to the top
        // entry, as the OK key would.
        ok.setAccessible(true);
        ((DisplayQueue) s.peek()).commandAction((Command) ok.invoke(null), box);
    }

    // ---- screens on the Display (the purchase forms and lists) ----

    static Displayable screen() {
        return ViewManager.getCurrentDisplayable();
    }

    /** Waits until the phone shows a screen titled with the text of the key (or the literal title). */
    static Displayable waitForScreen(String key) throws Exception {
        // A key with '_' after its first character is a resource key; titles such as "Visa" are
        // matched literally.
        final String title = key.indexOf('_') > 0 ? Resources.getLocalisedString(key) : key;
        App.waitFor(new App.Condition() {
            public boolean met() {
                return screen() != null && title.equals(screen().getTitle());
            }
        }, 20000, "the screen \"" + title + "\"");
        return screen();
    }

    private static CommandListener listener(Displayable d) throws Exception {
        Method m = Displayable.class.getDeclaredMethod("getCommandListener");
        m.setAccessible(true);
        return (CommandListener) m.invoke(d);
    }

    /** Chooses a row of the shown list. */
    static void choose(int index) throws Exception {
        List list = (List) screen();
        // Selects first, then sends SELECT_COMMAND, as an implicit list does when a row is picked.
        list.setSelectedIndex(index, true);
        listener(list).commandAction(List.SELECT_COMMAND, list);
    }

    /** Presses the soft key labelled with the text of the key on the shown screen. */
    static void press(String key) throws Exception {
        Displayable d = screen();
        Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        Vector v = (Vector) m.invoke(d);
        String label = Resources.getLocalisedString(key);
        for (int i = 0; i < v.size(); i++) {
            Command c = (Command) v.elementAt(i);
            // The first command whose label equals the key's text exactly is pressed.
            if (c.getLabel().equals(label)) {
                listener(d).commandAction(c, d);
                return;
            }
        }
        throw new AssertionError("no soft key " + label + " on " + d.getTitle());
    }

    /** The rows of the shown list, joined with ", ". */
    static String rows() {
        List list = (List) screen();
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < list.size(); i++) {
            b.append(i > 0 ? ", " : "").append(list.getString(i));
        }
        return b.toString();
    }

    /** The text of the shown form. */
    static String formText() {
        Form f = (Form) screen();
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < f.size(); i++) {
            Item item = f.get(i);
            if (item instanceof StringItem) {
                // Other items add an empty line, so each item keeps a line of its own.
                b.append(((StringItem) item).getText());
            }
            b.append('\n');
        }
        return b.toString();
    }

    /** Fills the text fields of the shown form in order. */
    static void fill(String[] values) {
        Form f = (Form) screen();
        // Assumes the first values.length items are TextFields in this order.
        for (int i = 0; i < values.length; i++) {
            ((TextField) f.get(i)).setString(values[i]);
        }
    }
}
