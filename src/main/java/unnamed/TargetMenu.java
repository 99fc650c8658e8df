package unnamed;

/**
 * The options of one target: navigate to it (or stop navigating), show it on the map or compass,
 * call it or ask its position by SMS, open its track log, edit it in the wizard, or delete it.
 */
public final class TargetMenu extends SmartMenu implements ActionHandler {
	/**
	 * One menu object is shared; getInstance rebinds its view and target on every call, so it
	 * shows the target passed last.
	 */
	private static TargetMenu instance = null;
	private final int[] itemIds = new int[8];
	private Target target = null;
	private int deleteDialogId = -1;

	private TargetMenu(ViewBase view) { super(view, new int[0], Resources.getLocalisedText(9090)); }

	/** Gets the menu for the given target, or null with no target. */
	public static BaseScreen3 getInstance(ViewBase view, Target target) {
		if (target == null)
			return null;
		if (instance == null)
			instance = new TargetMenu(view);
		else
			instance.view = view;
		instance.target = target;
		return instance;
	}

	public final void update() {
		super.update();
		setTitle(target.getName());
		items2.setIconProvider(target);
		boolean phone = target.hasPhoneNumber();
		// An id is 0 where the target has no position or phone number; item 0 is "stop" when this
		// target is already the navigation target.
		itemIds[0] = target == TargetManager.getNavTarget() ? 10511 : (target.hasPosition() ? 10502 : 0);
		itemIds[1] = target.hasPosition() ? 10160 : 0;
		itemIds[2] = target.hasPosition() ? 10170 : 0;
		itemIds[3] = phone ? 10180 : 0;
		itemIds[4] = phone ? 10200 : 0;
		itemIds[5] = 9170;
		itemIds[6] = 10190;
		itemIds[7] = 9550;
		setItems(itemIds);
	}

	/**
	 * Runs the command as well as answering; false is returned for 10160, 10170, 10511 and unknown
	 * ids.
	 */
	public final boolean isCommandEnabled(int command) {
		switch (command) {
			case 10502:
				EngineManager.getTargetEngine().setNavTarget(target);
				view.popAllPanels(true);
				return true;
			case 10160:
			case 10170:
			case 10511:
				// The view manager shows the selected target or stops the navigation.
				EngineManager.getTargetEngine().setSelectedTarget(target);
				return false;
			case 10180:
				ViewManager.callPhone(target);
				return true;
			case 10200:
				EngineManager.getSmsEngine().sendTarget(target);
				return true;
			case 9170:
				view.setActivePanel(TrackLogMenu.show(view, target));
				return true;
			case 9550:
				view.setActivePanel(AddTargetWizard.createFromTarget(view, 1, target));
				return true;
			case 10190:
				// The alert id is kept so onConfirmation acts only on the answer to this alert.
				deleteDialogId = DisplayQueue.pushAlert(this, Resources.getLocalisedText(10190) + " " + target.getName() + "?", null);
				return true;
			default:
				return false;
		}
	}

	public final void onConfirmation(int id, boolean yes, String text) {
		if (id == deleteDialogId) {
			// Cleared before acting, so a second answer with the same id does nothing.
			deleteDialogId = -1;
			if (yes) {
				EngineManager.getTargetEngine().removeTarget(target, true);
				view.popPanel();
			}
		}
	}
}
