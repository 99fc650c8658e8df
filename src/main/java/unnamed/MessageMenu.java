package unnamed;

/** A menu to display options for messaging */
public final class MessageMenu extends SmartMenu {
	private static MessageMenu instance = null;
	/**
	 * The three entries are the command ids shown in this menu, in display order.
	 */
	private static final int[] menuIds = new int[] {10160,10170,9110};

	private MessageMenu(ViewBase view) { super(view,menuIds, Resources.getLocalisedString("MENUHEADER_MESSAGES")); }

	/** Gets the singleton instance of this menu
	 *  @param view
	 *  - the parent view
	 *  @return the instance */
	public static BaseScreen3 openScreen(ViewBase view) {
		if(instance == null) {
			instance = new MessageMenu(view);
		} else {
			instance.view = view;
		}
		return instance;
	}

	/** The entries act on the message chosen in the list below (MessageListScreen runs them). */
	public final boolean isCommandEnabled(int id) {
		return getParent() != null && getParent().isCommandEnabled(id);
	}
}
