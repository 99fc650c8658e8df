/*
 * Timer task that flashes the display backlight for 500 milliseconds each time it runs; the poller
 * argument is not kept.
 */
package unnamed;

import java.util.TimerTask;

import javax.microedition.lcdui.Display;

final class BacklightFlashTask2 extends TimerTask {

BacklightFlashTask2(DeviceIdPoller poller) {
}


	public final void run()
	{
		Display d = Display.getDisplay(ViewManager.getMidlet());
		d.flashBacklight(500);
	}

}
