package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;

/**
* Progression gauge.
*/
public final class ProgressScreen
implements CommandListener {
	
	/** Managed Form. */
	private Form form = null;
	
	/** Progress gauge. */
	private Gauge gauge = null;

	/** Build the progress bar shown while connecting. */
	public ProgressScreen() {
		form = new Form(Resources.getLocalisedString("T_CONNECTING"));
		// The gauge is indefinite and starts idle; activate switches it to running.
		gauge = new Gauge(Resources.getLocalisedString("S_CONNECTING"), false, Gauge.INDEFINITE, Gauge.CONTINUOUS_IDLE);
		form.append(gauge);
	}

	/** Build the progress bar for the specified Transfer. */
	public ProgressScreen(final Transfer transfer) {
		form = new Form(Resources.getLocalisedString("T_SENDING"));
		gauge = new Gauge(Resources.getLocalisedString("S_SENDING"), false, Gauge.INDEFINITE, Gauge.CONTINUOUS_IDLE);
		form.append(gauge);
	}

	/** Shows this screen. */
	public final Form activate() {
		gauge.setValue(Gauge.CONTINUOUS_RUNNING);
		return form;
	}

	/** Invoked when the user clicks on a command. */
	public final void commandAction(Command c, Displayable d) {
	}
	
}
