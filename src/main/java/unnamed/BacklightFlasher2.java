/*
 * Timer task that, on each run, flashes the backlight of the display owned by the application's
 * MIDlet for 500 milliseconds.
 */
package unnamed;

import java.util.TimerTask;

import javax.microedition.lcdui.Display;

final class BacklightFlasher2 extends TimerTask {
	BacklightFlasher2(EmulatorDeviceAdapter emDeviceAdapter) {
	}

	public final void run() {
		Display display = Display.getDisplay(ViewManager.getMidlet());
		display.flashBacklight(500);
	}
}
