/*
 * Base for labels that show GPS state. On entering, a view registers with the engine manager under
 * code 264, takes the engine's current GPS data and redraws. Events passed to handle replace that
 * data when they carry a payload and then trigger refresh. onExit removes the registration.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public abstract class BaseView extends TextLabel implements MessageHandler {

	protected GpsState data = null;

	public BaseView(Font font, int color) {
		super(font, color);
	}

	public void onEnter(int descriptor, Object data) {
		EngineManager.addListener(this, 264);
		this.data = EngineManager.getGpsEngine().getCurrentGpsData();
		refresh();
	}

	public void onExit() {
		EngineManager.removeListener(this, 264);
	}

	/**
	 * Reacts to event types 200 to 209, 250 and 251. An event with a null payload keeps the
	 * previous data but still refreshes. The result is false for every event.
	 */
	public boolean handle(AppEvent event) {
		boolean handled = false;
		switch (event.getType()) {
		case 200:
		case 201:
		case 202:
		case 203:
		case 204:
		case 205:
		case 206:
		case 207:
		case 208:
		case 209:
		case 250:
		case 251:
			if (event.getPayload() != null) {
				this.data = (GpsState) event.getPayload();
			}
			refresh();
			break;
		}
		return handled;
	}

	protected abstract void refresh();
}
