package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * The Initializer implements a command listener that is hooked up to
 * a Displayable component and waits until a command is issued before
 * releasing the wait on its associated instance and detaching itself.
 * Useful to block execution until a button has been pressed.
 */
public final class Initializer implements CommandListener {

	/**
	 * Simply detach ourselves from the button and wake up the sleeping
	 * thread - the command ID is irrelevant.
	 */
	public final synchronized void commandAction (Command command, Displayable form) {
		// Detaching first means only the first command wakes the waiting thread; notify needs this
		// object's monitor, which the synchronized method holds.
		form.setCommandListener(null);
		notify();
	}

}
