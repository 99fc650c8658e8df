/*
 * One shared track tools menu. getInstance rebinds it to the view and shows the full item list for
 * mode 1, or the shorter list otherwise. isCommandEnabled carries out three commands: 9220 opens a
 * panel for the current track, while 10290 and 16070 post a track-log request, pop all panels and
 * return true.
 */
package unnamed;

public final class TrackToolMenu extends SmartMenu {
	private static TrackToolMenu instance = null;

	private static final int[] trackMenuIds = { 9130, 9140, 9220, 10290, 0, 0 };

	private static final int[] altMenuIds = { 16070, 9130, 9140 };

	private TrackToolMenu(ViewBase view) {
		super(view, trackMenuIds, Resources.getLocalisedString("MENUITEM_TRACK_TOOL"));
	}

	public static BaseScreen3 getInstance(ViewBase view, int mode) {
		if (instance == null) {
			instance = new TrackToolMenu(view);
		} else {
			instance.view = view;
		}
		if (mode == 1) {
			instance.setItems(trackMenuIds);
		} else {
			instance.setItems(altMenuIds);
		}
		return instance;
	}

	public final boolean isCommandEnabled(int command) {
		switch (command) {
		case 9220:
			{
				TrackRecorder track;
				// With no current track the view is left unchanged, and the call returns false.
				if ((track = EngineManager.getTrackLogEngine().getCurrentTrack()) != null) {
					view.setActivePanel(MenuScreen2.openTrack(view, 0,
							track));
				}
				break;
			}
		case 10290:
			EngineManager.getTrackLogEngine().postUnloadTrack();
			view.popAllPanels(true);
			return true;
		case 16070:
			EngineManager.getTrackLogEngine().postClearDisplayed();
			view.popAllPanels(true);
			return true;
		default:
			break;
		}
		return false;
	}
}
