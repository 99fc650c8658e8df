package unnamed;

/**
 * This menu/info screen is displayed when selecting a track file to act upon
 * it (show, import, follow, delete)
 */
public final class TrackActions extends SmartMenu implements ActionHandler {

	// Command ids offered by this screen
	private static final int[]	commandIds	= new int[] {
												16010,	// import as route
												16020,	// import track
												0,
												9220,	// show track
												16030,	// follow on map
												16040 };	// delete track

	private static TrackActions	instance	= null;

	// The title of the track
	private String		trackTitle		= null;
	private String		trackFileName	= null;
	private int			pendingDeleteId	= -1;

	/**
	 * Create private constructor for singleton class, use create() member
	 * function to instantiate the class
	 */
	private TrackActions (ViewBase context) {
		super(context, commandIds, Resources.getLocalisedText(2208));
	}

	/**
	 * Create an instance of this class.
	 */
	public static BaseScreen3 create (ViewBase context, String[] record) {
		// Create singleton instance
		if (instance == null) instance = new TrackActions(context);
		else instance.view = context;
		// record must hold at least two entries: file name at 0, title at 1. The singleton is
		// reused, with view replaced on each call.
		instance.trackTitle = record[1];
		instance.trackFileName = record[0];
		return instance;
	}

	public final void update () {
		super.update();

		// Update the title
		setTitle(trackTitle);
	}

	/**
	 * Runs the command as well as answering it. The imports return false once they switch panel
	 * and true when the engine is missing.
	 */
	public final boolean isCommandEnabled (int cmdId) {
		switch (cmdId) {
			case 9220: // show track
				view.setActivePanel(MenuScreen2.openTrack(view, 0, EngineManager.getTrackLogEngine().loadTrackFromFile(trackFileName)));
				return true;
			case 16020: { // import track
				LineManager le = EngineManager.getLineEngine();
				if (le != null) {
					le.addTrack("tracks/" + trackFileName + ".gpx", trackTitle);
					view.setActivePanel(RouteListScreen.getInstance(view));
					return false;
				}
				return true;
			}
			case 16010: { // import as route
				RouteManager re = EngineManager.getRouteEngine();
				if (re != null) {
					re.importTrack(trackFileName, trackTitle);
					view.setActivePanel(RouteMenuScreen.getInstance(view, trackFileName, trackTitle));
					return false;
				}
				return true;
			}
			case 16030: // follow on map
				ViewManager.switchAppView(ViewManager.getInfoView());
				EngineManager.getTrackLogEngine().postLoadTrack(trackFileName);
				return true;
			case 16040: // delete track
				// The alert id is kept so onConfirmation reacts only to this alert.
				pendingDeleteId = DisplayQueue.pushAlert(
					this,
					Resources.getFormattedString("CONFIRM_DELETE_TRACK", trackTitle),
					trackFileName);
				return true;
		}
		return false;
	}

	public final void onConfirmation(int elementId, boolean state, String userData) {
		if (elementId == pendingDeleteId) {
			if (state)
				EngineManager.getTrackLogEngine().deleteTrack(trackFileName);
			// Cleared so a repeated answer for the same alert is ignored; 10000 is dispatched
			// whether or not the delete was confirmed.
			pendingDeleteId = -1;
			dispatchCommand(10000);
		}
	}

}
