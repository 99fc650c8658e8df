package unnamed;

/**
 * The icon picker of a target: a grid of the target icons; choosing one sets it on the target and
 * closes the panel.
 */
public final class NameScreen extends BaseScreen3 {
	/**
	 * One picker is reused. Each call to create rebinds its view and its target.
	 */
	private static NameScreen instance = null;
	private final ImageGrid icons = new ImageGrid();
	private Target target = null;

	private NameScreen(ViewBase view) {
		super(view, Resources.getLocalisedText(11590));
		addItem(icons);
	}

	/** Gets the picker for the icon of the given target. */
	public static BaseScreen3 create(ViewBase view, Target target) {
		if (instance == null)
			instance = new NameScreen(view);
		else
			instance.view = view;
		// target must not be null, because its icon name is read next.
		instance.target = target;
		// The current icon is selected when the grid gets the focus.
		instance.icons.setSelectedKey(target.getIconName());
		return instance;
	}

	protected final void onCommand(int index) {
		// The icon is set before command 10000 closes the panel.
		target.setIcon(icons.getSelectedItem());
		dispatchCommand(10000);
	}
}
