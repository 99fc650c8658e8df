package unnamed;

import java.util.Enumeration;

/** A list screen that reports the selection to a state listener */
public final class SelectionListScreen extends BaseScreen2 {
	private static SelectionListScreen instance = null;
	/** The items to populate the list */
	private Enumeration items5 = null;
	private int startIndex = 0;
	private int displayMode = 1;
	private boolean[] selectionFlags = null;

	private SelectionListScreen(StateListener listener, String title) {
		super(listener,title);
	}

	/** Gets the singleton instance of this screen
	 *  @param listener
	 *  - the listener for the selection
	 *  @param uiId
	 *  - the user interface type
	 *  @param startIndex
	 *  - the selected item id
	 *  @param title
	 *  - the title of the list
	 *  @param items
	 *  - the items to populate the list
	 *  @return the instance */
	public static SelectionListScreen openScreen(StateListener listener, int uiId, int startIndex, String title, Enumeration items) {
		if(instance == null)
			instance = new SelectionListScreen(listener,title);
		else
			instance.owner = listener;
		
		instance.setCaption(title);
		instance.items5 = items;
		instance.startIndex = startIndex;
		// Always mode 5, whatever the caller asked for; the uiId argument is not used.
		instance.displayMode = 5;
		return instance;
	}

	public final void onShow() {
		super.onShow();
		titleBar.setMode(displayMode);
		// Set the bar themes based on the list mode
		switch(titleBar.getMode()) {
		case 2:
			this.primaryKey = 1510;
			this.secondaryKey = 1510;
			// Mode 3 and the default share the same themes; only mode 2 uses a different alternate
			// bottom theme.
			this.tertiaryKey = 1030;
			break;
		case 3:
			this.primaryKey = 1510;
			this.secondaryKey = 1510;
			this.tertiaryKey = 1540;
			break;
		default:
			this.primaryKey = 1510;
			this.secondaryKey = 1510;
			this.tertiaryKey = 1540;
			break;
		}
		titleBar.clear();
		titleBar.setItems(items5,startIndex);
		// Select the start item
		if(titleBar.getMode() == 3) {
			// The start item is marked as selected only in mode 3.
			titleBar.setItemChecked(startIndex, true);
		}
		// Set location based on setting
		switch(Settings.getInt(33)) {
		case 1:
		case 2:
			// Centre the list with spacing at the sides
			layout(UiResources.getSpacing(),GameCanvas.getInstance().getHeight() / 2 - GameCanvas.getInstance().getHeight() / 4,GameCanvas.getInstance().getWidth() - 2 * UiResources.getSpacing(),GameCanvas.getInstance().getHeight() / 2,UiResources.textFont.getHeight() + (UiResources.getMarginSmall() << 1));
			break;
		default:
			// Use the lower half of the screen
			layout(0,GameCanvas.getInstance().getHeight() / 2,GameCanvas.getInstance().getWidth(),GameCanvas.getInstance().getHeight() / 2,UiResources.textFont.getHeight() + (UiResources.getMarginSmall() << 1));
			break;
		}
	}

	public final void onHide() {
		super.onHide();
		titleBar.clear();
		items5 = null;
		// Set title to empty in case we are a reused instance and somebody does not tell us
		setCaption("");
	}

	/**
	 * Modes 1 and 3 report the current selection to the listener; mode 2 only toggles the pressed
	 * item, and other modes do nothing.
	 */
	public final void onSelect(int keyIndex) {
		boolean state = false;
		switch(titleBar.getMode()) {
		case 1:
			owner.onStateChanged(true,titleBar.getValue());
			break;
		case 2:
			state = titleBar.isItemChecked(keyIndex);
			titleBar.setItemChecked(keyIndex,!state);
			break;
		case 3:
			owner.onStateChanged(true,titleBar.getValue());
			break;
		}
	}
}
