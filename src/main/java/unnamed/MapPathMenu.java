/*
 * Singleton menu whose isCommandEnabled performs the chosen command instead of only testing it:
 * 9610 opens the trip menu, the 106xx codes write settings 19 and 18, and unknown codes return
 * false.
 */
package unnamed;

/**
 * This menu allows user to select navigation settings
 *
 */
public final class MapPathMenu extends SmartMenu {

	private static MapPathMenu instance = null;

	private MapPathMenu(ViewBase view, int[] cmds) {
		super(view, cmds, Resources.getLocalisedString("MENUHEADER_MAPPATH_SELECT"));
	}

	private static final int[] commandIds = {
		9610
		, 10641
		, 0
	};

	public static BaseScreen3 getInstance(ViewBase view) {
		if ( instance == null ) {
			instance = new MapPathMenu(view, commandIds);
		} else {
			// The single instance is kept but rebound to the latest view, because the commands act
			// on view.
			instance.view = view;
		}
		return instance;
	}

	// handle the menu commands
	public final boolean isCommandEnabled(int command) {
		switch ( command ) {
			case 9610:
				view.setActivePanel(TripMenuScreen.open(view));
				return true;
			case 10611:
				Settings.setBoolean(19, false);
				Settings.setInt(18, 2);
				return true;
			case 10621:
				Settings.setBoolean(19, false);
				Settings.setInt(18, 1);
				return true;
			case 10631:
				Settings.setBoolean(19, false);
				Settings.setInt(18, 3);
				return true;
			case 10641:
				Settings.setBoolean(19, true);
				// Only this case sets flag 19 true, stores the current zoom level and then
				// dispatches 10010.
				Settings.setInt(18, ZoomPresets.zoomLevel());
				this.dispatchCommand(10010);
				return true;
		}
		return false;
	}
}
