package unnamed;

/** The map menu, opened by the map's Menu soft key (1090); the map counterpart of CompassMenu. */
public final class HeaderMenu extends SmartMenu {
	private static HeaderMenu instance = null;
	private static final int[] menuIds = new int[] {
		10030,
		10020,
		9020,
		10520,
		9080,
		9200,
		9130,
		9140,
		9150,
		9590,
		9300,
		9040,
		9190,
		9160,
		9170,
		9180,
		9050,
	};

	private HeaderMenu(ViewBase view) { super(view, menuIds); }

	/** Gets the single instance of this menu for the given view. */
	public static BaseScreen3 getInstance(ViewBase view) {
		if (instance == null)
			instance = new HeaderMenu(view);
		else
			instance.view = view;
		return instance;
	}

	public final void update() {
		super.update();
		// Entries 10520 and 9080 show the icon of the selected target.
		items2.setIconProvider(TargetManager.getSelectedTarget());
		// The icon provider is set before the items are rebuilt, so the entries show the target
		// that is selected now.
		setItems(menuIds);
	}
}
