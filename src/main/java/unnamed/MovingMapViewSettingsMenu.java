package unnamed;

/** The Targets menu (9060): friends, waypoints, routes and tracks, each opening its list. */
public final class MovingMapViewSettingsMenu extends SmartMenu {
	private static MovingMapViewSettingsMenu instance = null;
	/**
	 * Parallel to modes: both arrays must keep the same length and order.
	 */
	private static final int[] menuIds = new int[] {
		2201,
		2203,
		2204,
		2208,
	};
	/** The ItemListScreen mode of each entry of menuIds. */
	private static final int[] modes = new int[] { 4, 2, 3, 5 };

	private MovingMapViewSettingsMenu(ViewBase view) { super(view, menuIds, Resources.getLocalisedText(9060)); }

	/** Gets the single instance of this menu for the given view. */
	public static BaseScreen3 getInstance(ViewBase view) {
		// One shared instance. A later call only rebinds it to the view passed in.
		if (instance == null)
			instance = new MovingMapViewSettingsMenu(view);
		else
			instance.view = view;
		return instance;
	}

	/**
	 * An entry opens its list here, not in isCommandEnabled: there the last digit of 2201 (1)
	 * would close every panel again.
	 */
	public final void dispatchCommand(int command) {
		for (int i = 0; i < menuIds.length; i++) {
			if (menuIds[i] == command) {
				view.setActivePanel(ItemListScreen.openScreen(view, modes[i]));
				return;
			}
		}
		// Any command that is not an entry is handled by the base menu as usual.
		super.dispatchCommand(command);
	}
}
