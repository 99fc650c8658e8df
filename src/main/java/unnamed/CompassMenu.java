/*
 * Keeps one shared compass menu and, on each update, rebuilds its ten entry ids from the selected
 * target's flag 32 and the compass view's lock state before passing them to setItems.
 */
package unnamed;

/** The compass menu */
public final class CompassMenu extends SmartMenu {
	private static CompassMenu instance = null;
	private int[] statusIds = new int[10];
	private static final int[] menuIds = new int[] {
		10040,
		10010,
		9020,
		10520,
		10460,
		9080,
		9160,
		9170,
		9180,
		9050,
	};
	private CompassMenu(ViewBase view) { super(view,menuIds, Resources.getLocalisedString("MENUHEADER_COMPASS")); }
	/** Gets the singleton instance of this menu
	 *  @param view
	 *  - the parent view
	 *  @return the instance */
	public static BaseScreen3 getInstance(ViewBase view) {
		// Later calls reuse the same menu but rebind it to the given view.
		if(instance == null)
			instance = new CompassMenu(view);
		else
			instance.view = view;
		return instance;
	}

	public final void update() {
		super.update();
		EngineManager.getTargetEngine();
		Target target = TargetManager.getSelectedTarget();
		// Have a header and grab the selected target
		items2.setIconProvider(target);
		// Slots follow the menuIds order; only slots 3, 4 and 5 vary.
		for(int i=0;i<statusIds.length;i++) {
			switch(i) {
			case 0:statusIds[i] = 10040;break;
			case 1:statusIds[i] = 10010;break;
			case 2:statusIds[i] = 9020;break;
			case 3:
				// With flag 32 set, slot 3 becomes 9331 and slot 5 below becomes 0.
				if(target.hasFlag(32)) statusIds[i] = 9331;
				else statusIds[i] = 10520;
				break;
			case 4:
				// Requires the current view to be a CompassView, or the cast throws.
				if(((CompassView)view).locked) statusIds[i] = 10470;
				else statusIds[i] = 10460;
				break;
			case 5:
				if(target.hasFlag(32)) statusIds[i] = 0;
				else statusIds[i] = 9080;
				break;
			case 6:
				statusIds[i] = 9160;
				break;
			case 7:
				statusIds[i] = 9170;
				break;
			case 8:
				statusIds[i] = 9180;
				break;
			case 9:
				statusIds[i] = 9050;
				break;
			default:
				statusIds[i] = 0;
				break;
			}
		}
		setItems(statusIds);
	}
}
