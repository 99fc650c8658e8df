/*
 * Timer task flashing the display backlight for 500 ms each time it runs.
 */
package unnamed;

import java.util.TimerTask;

import javax.microedition.lcdui.Display;

final class BacklightFlashTask extends TimerTask {
	BacklightFlashTask(DeviceTracker tracker) {
	}

	public final void run() {
		Display display;
		(display = Display.getDisplay(ViewManager.getMidlet()))
				.flashBacklight(500);
	}
}
