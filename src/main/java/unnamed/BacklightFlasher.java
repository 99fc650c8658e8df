/*
 * TimerTask that flashes the backlight of the application's display for 500 ms each time a timer
 * runs it.
 */
package unnamed;

import java.util.TimerTask;

import javax.microedition.lcdui.Display;

final class BacklightFlasher extends TimerTask {

	BacklightFlasher(ImeiTracker imeiTracker) {
	}

	public final void run() {
		Display dm;
		(dm = Display.getDisplay(ViewManager.getMidlet())).flashBacklight(500);
	}

}
