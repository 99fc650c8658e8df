package unnamed;

import javax.microedition.lcdui.Image;

/** Lists the stored messages */
public final class MessageListScreen extends PanelScreen implements MessageHandler {
	private static MessageListScreen instance = null;

	/** A cached message service instance */
	private SmsService messageStore = null;
	/** An array of message titles */
	private String[] messageTitles = null;

	private MessageListScreen(ViewBase view) {
		super(view,Resources.getLocalisedString("MENUHEADER_MESSAGES"),true);
		body.setEmptyText(Resources.getLocalisedText(2170));
	}

	/** Gets the singleton instance
	 *  @param view
	 *  - the parent view
	 *  @return the instance */
	public static BaseScreen3 openScreen(ViewBase view) {
		// A single shared instance; a later call only rebinds the view.
		if(instance == null) instance = new MessageListScreen(view);
		else instance.view = view;
		return instance;
	}

	public final void update() {
		// Listen for message status changes
		EngineManager.addListener(this,16);
		// messageStore stays null until update runs, and loadMessages shows nothing while it is
		// null.
		messageStore = EngineManager.getSmsEngine();
		super.update();
	}

	public final void onClose() {
		EngineManager.removeListener(this,16);
		super.onClose();
	}

	public final void onShow() {
		super.onShow();
		loadMessages();
	}

	public final void onHide() {
		super.onHide();
		body.clearItems();
	}

	public final boolean isCommandEnabled(int id) {
		Message2 message = getMessageAt(body.getValue());
		switch(id) {
		case 10160:
		case 10170:
			// With no selection or no sender, the command is reported as handled without doing
			// anything; otherwise it returns false after selecting the sender's target.
			if(message == null || message.getSender() == null) return true;
			EngineManager.getTargetEngine().setSelectedTarget(message.target);
			break;
		case 1090:
			view.setActivePanel(MessageMenu.openScreen(view));
			return true;
		case 9110:
			view.setActivePanel(MessageScreenFactory.create(view, message));
			return true;
		default: return false;
		}
		return false;
	}

	public final void onCommand(int key) {
		view.setActivePanel(MessageScreenFactory.create(view, getMessageAt(key)));
	}

	/** Gets the message at a list position
	 *  @param messageId
	 *  - the message id i.e. the array index
	 *  @return the instance of the message requested or null if out of range */
	private Message2 getMessageAt(int messageId) {
		// The bound is the cached title count, so messageTitles must be loaded before any lookup.
		if(messageId >= 0 && messageId < messageTitles.length) {
			return EngineManager.getSmsEngine().getMessage(messageId);
		}
		return null;
	}

	/** @see MessageHandler#handle(AppEvent) */
	public final boolean handle(AppEvent e) {
		if(e.getType() == 301) {
			body.saveState();
			loadMessages();
			body.restoreState();
			view.requestRepaint();
			return true;
		}
		return false;
	}

	/** Loads the message titles and icons into the body of the screen as a list */
	private void loadMessages() {
		leftSoftKey = -1;
		body.clearItems();
		boolean[] messageReadFlags = null;
		if(messageStore != null) {
			// Titles are fetched again only when the store has changed, with a wait alert shown
			// around the load; otherwise the cached titles are reused.
			boolean indicatorOn = messageStore.hasChanged();
			if(indicatorOn) {
				DisplayQueue.pushTypedAlert(null, Resources.getLocalisedString("PROGRESS_LOADING_PLEASE_WAIT"), 6);
				messageTitles = messageStore.getTitles();
			}
			messageReadFlags = messageStore.getReadFlags();
			if(messageTitles != null && messageTitles.length > 0) {
				leftSoftKey = 1090;
				Image oldMessageIcon = UiResources.getTopbarImage("Messages_ind_old");
				Image newMessageIcon = UiResources.getTopbarImage("Messages_ind_new");
				for(int i=0;i<messageTitles.length;i++) {
					body.addItem(messageTitles[i],true);
					// Assumes the read-flags array is at least as long as the titles array.
					if(messageReadFlags[i]) body.setItemIcon(i,oldMessageIcon);
					else body.setItemIcon(i,newMessageIcon);
				}
			}
			if(indicatorOn) {
				DisplayQueue.dismissAlert();
			}
		}
	}
}
