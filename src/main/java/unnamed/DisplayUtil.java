/*
 * Helpers for changing what the MIDlet shows: show() makes a Displayable current on the Display of
 * the stored midlet, and showMessage() builds a Form from localized strings and passes it to
 * show().
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

public final class DisplayUtil {
	/**
	 * Must be set before show() or showMessage() is called, because Display.getDisplay takes it.
	 */
	public static MIDlet midlet = null;

	public static Command cmdBack;

	public static Command cmdOk;

	public static Command cmdExit;

	public static Command cmdMenu;

	public static void show(Displayable paramDisplayable) {
		Display localDisplay = Display.getDisplay(midlet);
		localDisplay.setCurrent(paramDisplayable);
	}

	/**
	 * Title and content are localized before display; the form gets only the OK command, which
	 * goes to the listener.
	 */
	public static void showMessage(final String title, final String content, final CommandListener listener) {
		String str = Resources.getLocalisedString(title);
		String msg = Resources.getLocalisedString(content);
		Form localForm = null;
		localForm = new Form(str);
		localForm.append(msg);
		localForm.addCommand(cmdOk);
		localForm.setCommandListener(listener);
		show(localForm);
	}
}
