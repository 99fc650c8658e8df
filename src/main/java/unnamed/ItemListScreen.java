package unnamed;

import java.util.Vector;

/** Lists waypoints, routes, friends or tracks depending on the mode */
public final class ItemListScreen extends MenuScreen implements ActionHandler {
	private static ItemListScreen instance = null;
	/**
	 * Each menu id array has three slots; a zero slot holds no command, and only the
	 * loaded-waypoint variant fills all three.
	 */
	private static final int[] friendMenuIds = new int[] {0,9620,0};
	private static final int[] waypointMenuIds = new int[] {0,9530,0};
	private static final int[] waypointLoadedMenuIds = new int[] {9540,9530,9650};
	private static final int[] routeMenuIds = new int[] {0,9310,0};
	private static final int[] trackMenuIds = new int[] {0,16060,0};

	/** The active view type (waypoints, routes, friends or tracks) */
	private int mode = 0;
	/** The listed items, can be friends, way-points, routes or tracks */
	private Vector items4 = null;
	/** The id of the pending route name input query */
	private int pendingRouteNameId = -1;

	/**
	 * The friends menu and default title are used until onShow swaps in the commands and title for
	 * the current mode.
	 */
	private ItemListScreen(ViewBase view) { super(view,friendMenuIds,Resources.getLocalisedText(9060)); }

	/** Gets the singleton instance of this screen
	 *  @param view
	 *  - the parent view
	 *  @param viewId
	 *  - the mode to show
	 *  @return the instance */
	public static BaseScreen3 openScreen(ViewBase view, int viewId) {
		// One instance is shared; a later call only rebinds the view and mode, so state from an
		// earlier opening persists until onHide clears it.
		if(instance == null) {
			instance = new ItemListScreen(view);
		} else {
			instance.view = view;
		}
		// Set the mode (waypoints, routes, friends or tracks)
		instance.mode = viewId;
		return instance;
	}


	public final void onShow() {
		super.onShow();
		header2.saveState();
		header2.clearItems();
		// Load the header with correct data and set the correct menu type based on the mode
		switch(mode) {
		// - waypoints
		case 2:
			setTitle(Resources.getLocalisedText(2203));
			// The return value is discarded; the call is kept only for its side effect before the
			// static file check.
			EngineManager.getTargetEngine();
			if(!TargetManager.poisFileExists()) list.setItems(waypointMenuIds);
			else list.setItems(waypointLoadedMenuIds);
			// Read the waypoints
			items4 = TargetManager.getTargetsByType(4);
			header2.setEmptyText(Resources.getLocalisedString("TEXT_NO_WAYPOINTS"));
			String status = null;
			// Row i of the header must match element i of items4, because onCommand and getTarget
			// index items4 with the list position.
			for(int i=0;i<items4.size();i++) {
				Target target = (Target) items4.elementAt(i);
				header2.addItem(target.toString(),true);
				header2.setItemIcon(i,target.getIcon());
			}
			break;
		case 3:
			// - routes
			setTitle(Resources.getLocalisedText(2204));
			list.setItems(routeMenuIds);
			// Read the routes
			items4 = EngineManager.getRouteEngine().getRouteList();
			header2.setEmptyText(Resources.getLocalisedString("TEXT_NO_ROUTES"));
			for(int i=0;i<items4.size();i++) {
				// Each route entry is a string array whose element 1 is shown as the label;
				// onCommand passes elements 1 and 0 to the route menu.
				String[] route = (String[]) items4.elementAt(i);
				header2.addItem(route[1], true);
			}
			break;
		case 4:
			// - friends
			setTitle(Resources.getLocalisedText(2201));
			list.setItems(friendMenuIds);
			// Read the friends
			items4 = TargetManager.getTargetsByType(2);
			header2.setEmptyText(Resources.getLocalisedString("TEXT_NO_FRIENDS"));
			status = null;
			for(int i=0;i<items4.size();i++) {
				Target target = (Target) items4.elementAt(i);
				header2.addItem(target.toString(),true);
				header2.setItemIcon(i,target.getIcon());
				header2.setItemStatus(i,target.getStatus());
			}
			break;
		case 5:
			// - tracks
			setTitle(Resources.getLocalisedText(2208));
			list.setItems(trackMenuIds);
			// Read the tracks
			items4 = EngineManager.getTrackLogEngine().getTracks();
			header2.setEmptyText(Resources.getLocalisedString("TEXT_NO_TRACKS"));
			for(int i=0;i<items4.size();i++) {
				String[] track = (String[]) items4.elementAt(i);
				header2.addItem(track[1], true);
			}
			break;
		}
		// An unknown mode leaves the header empty and items4 unchanged, so the update is closed
		// only if it is still open.
		if(header2.isSaved()) header2.restoreState();
	}

	public final void onHide() {
		super.onHide();
		header2.clearItems();
		// Dropping the list here means onCommand must not run while hidden, since it reads
		// items4.size() without a null check.
		items4 = null;
	}

	/**
	 * Despite the name, this runs the command's action and returns true if the id was handled,
	 * false to let other handlers try it.
	 */
	public final boolean isCommandEnabled(int id) {
		switch(id) {
		case 9310:
			// Query for a route name
			this.pendingRouteNameId = DisplayQueue.pushTextBox(this,Resources.getLocalisedString("INPUTTEXT_ROUTE_NAME"),"",20,0,true);
			return true;
		case 9530:
			view.setActivePanel(AddTargetWizard.create(view,1,4));
			return true;
		case 9540:
			EngineManager.getTargetEngine();
			if(TargetManager.poisFileExists()) {
				view.setActivePanel(PoiSearchResultsMenu.getInstance(view));
			} else {
				DisplayQueue.pushWarning(Resources.getFormattedString("ERROR_LOADING_POIS_NO_FILE", TargetManager.getPoisFileName()));
			}
			return true;
		case 9620:
			view.setActivePanel(AddTargetWizard.create(view,1,2));
			return true;
		case 16060:
			view.setActivePanel(TrackListScreen.getInstance(view));
			return true;
		default: return false;
		}
	}

	public final void onCommand(int index) {
		// Out-of-range indexes, including -1 for no selection, are ignored.
		if(index < 0 || index >= items4.size()) return;
		String[] track = null;
		switch(mode) {
		case 2:
		case 4:
			// open the menu for the selected target
			view.setActivePanel(TargetMenu.getInstance(view,getTarget(index)));
			break;
		case 3:
			String[] route = (String[]) items4.elementAt(index);
			view.setActivePanel(RouteMenuScreen.getInstance(view, route[1], route[0]));
			break;
		case 5:
			track = (String[]) items4.elementAt(index);
			view.setActivePanel(TrackActions.create(view,track));
			break;
		}
	}
	private Target getTarget(int index) {
		Target target = null;
		// Routes are stored as string arrays, not Target objects, so mode 3 yields null instead of
		// a failed cast.
		if(mode != 3 && index >= 0 && index < items4.size())
			target = (Target) items4.elementAt(index);
		return target;
	}


	/** Called when the user has entered a route name */
	public final void onConfirmation(int queryId, boolean okCancel, String input) {
		if(queryId == pendingRouteNameId) {
			// Check we have a name since null was used for cancel
			if(okCancel && input != null) {
				EngineManager.getRouteEngine().requestNewRoute(input);
				ViewManager.getInfoView().setMode(2);
				dispatchCommand(10010);
			}
			// Cleared after any answer, including cancel, so a repeated result with the same id is
			// ignored.
			pendingRouteNameId = -1;
		}
	}
}
