package unnamed;

/**
* Menu listing command to start various tools
*/
public final class ToolsMenu
extends SmartMenu {
	
	/**
	 * One shared menu instance; later calls only swap in the new view.
	 */
	private static ToolsMenu instance = null;

	/** Ids of commands shown on the menu. */
	private static final int[] commandIds = {
			9100,
			10050,
			9180,
			10491,
			9190,
			0
	};
	
	/**
	 * The command list is passed to SmartMenu together with the localised header.
	 */
	private ToolsMenu(final ViewBase viewBase) {
		super(viewBase, commandIds, Resources.getLocalisedString("MENUHEADER_TOOLS"));
	}
	
	public static BaseScreen3 getInstance(final ViewBase viewBase) {
		if (instance == null) {
		  instance = new ToolsMenu(viewBase);
		} else {
		  instance.view = viewBase;
		}
		return instance;
	}
}
