/*
 * Shows the commands for one selected track as a context menu that is reused across calls. show
 * stores the view and target and titles the menu. update registers for engine events and picks a
 * command set from the track state, and onClose unregisters again. isCommandEnabled carries out
 * the chosen command at once. Rename and clear open a text box or an alert whose answer returns
 * through onConfirmation, and handle switches the command set or closes panels when the engine
 * reports track changes.
 */
package unnamed;

/**
 * Context menu for track log handling
 */
public final class TrackLogMenu extends SmartMenu 
		implements ActionHandler, MessageHandler {
	private static TrackLogMenu instance = null;
	
	private int inputRequestId = -1; // used for name input
	private int clearConfirmRequestId = -1; // used for clear confirmation
	
	// command ids: 9220 open, 10290 clear, 10300 pause, 10310 resume,
	// 10320 add, 10330 stop, 10340 rename
	private final static int[] commandsNone = { 
			0, 
			10320,
			0
		}; 
	private final static int[] commandsSingle = { 
			9220, 
			10300, 
			10330 
		}; 
	private final static int[] commandsBulk = { 
			9220, 
			10310, 
			10330 
		}; 

	private final static int[] commandsEmpty = { 
		0, 
		10290,
		0
	};
	
	private final static int[] commandsWithName = { 
		9220, 
		10290, 
		10340
	};

	private TrackLogEngine trackLogStore = null;
	private Target selectedTrack = null;	
	
	private TrackLogMenu(ViewBase parent) {
		super(parent, commandsNone, Resources.getLocalisedString(
				"MENUHEADER_TRACK_LOG_CMDS"));
	}
	
	/**
	 * Initialize menu for a track point
	 */
	public static BaseScreen3 show(ViewBase parent, Target point) {		
		// A null point returns null, but the shared instance still takes the new view.
		if (instance == null) {
			instance = new TrackLogMenu(parent); 
		} else {
			instance.view = parent;
		}
		if (point != null) {
			instance.selectedTrack = point;
			instance.setTitle(Resources.getLocalisedString(
					"MENUHEADER_TRACK_LOG_CMDS") + " " 
					+ point.getLabel());
		} else {
			return null;
		}
		return instance;
	}


	/**
	 * Listener mask 128 is added here and removed in onClose. Track states 1, 2 and 4 offer open,
	 * pause and stop, and state 3 offers resume instead of pause. State 5 offers open, clear and
	 * rename when the track has more than one point, and otherwise only clear; any other state
	 * offers only add.
	 */
	public final void update() {		
		EngineManager.addListener(this, 128);
		super.update();
		trackLogStore = EngineManager.getTrackLogEngine();			
		if (trackLogStore != null) {
			
			switch (trackLogStore.getTrackState(selectedTrack.getId())) {
			case 1:
			case 2:
			case 4:
				setItems(commandsSingle);
				break;
			case 3:
				setItems(commandsBulk);
				break;
			case 5:
				if (selectedTrack != null) {
					TrackRecorder trackLog = TrackLogEngine.findTrackByName(
							selectedTrack.getId());
					if ((trackLog != null) && (trackLog.countPoints() > 1)) {
						setItems(commandsWithName);
					} else {
						setItems(commandsEmpty);
					}
				}
				break;
			default:
				setItems(commandsNone);
				break;
			}
		}
	}


	public final void onClose() {
		EngineManager.removeListener(this, 128);
		super.onClose();
	}
	
	
	/**
	 * Each recognised id is executed at once and returns true, while unknown ids return false.
	 * Engine actions are skipped while update has not found the track log engine.
	 */
	public final boolean isCommandEnabled(int command) {
		TrackRecorder trackLog = null;
		boolean futureCommand = false;
		switch (command) {
		case 9220:
			if (selectedTrack != null) {
				trackLog = TrackLogEngine.findTrackByName(
						selectedTrack.getId());				
				if (trackLog != null) {
					view.setActivePanel(MenuScreen2.openTrack(
							view, 0, trackLog));
				}
			}
			futureCommand = true;	
			break;
		case 10320:
			if (trackLogStore != null) {
				trackLogStore.addTrack(selectedTrack);
			}
			futureCommand = true;
			break;
		case 10300:
			if (trackLogStore != null) {
				trackLogStore.pauseTrack(selectedTrack.getId());
			}
			futureCommand = true;
			break;
		case 10310:
			if (trackLogStore != null) {
				trackLogStore.resumeTrack(selectedTrack.getId());
			}
			futureCommand = true;
			break;
		case 10330:
			if (trackLogStore != null) {
				trackLogStore.stopTrack(selectedTrack.getId());
			}
			futureCommand = true;
			break;
		case 10340:
			if ((trackLogStore != null) && (selectedTrack != null)) {
				trackLog = TrackLogEngine.findTrackByName(
						selectedTrack.getId());
				if (trackLog != null) {
					// The request id is kept so onConfirmation can tell this text box from the
					// clear confirmation.
					inputRequestId = DisplayQueue.pushTextBox(this, 
							Resources.getLocalisedString("INPUTTEXT_TRACK_NAME"), 
							trackLog.getName(), 20, 0, true);
				}
			}
			futureCommand = true;
			break;
		case 10290:
			if ((trackLogStore != null) && (selectedTrack != null)) {
				trackLog = TrackLogEngine.findTrackByName(
						selectedTrack.getId());
				if (trackLog != null) {
					clearConfirmRequestId = DisplayQueue.pushAlert(this, 
							Resources.getFormattedString(
							"CONFIRM_CLEAR_TRACKLOG", 
							trackLog.getName()), null);
				}
			}
			futureCommand = true;
			break;
		default:
			break;
		}
		return futureCommand;
	}

	/**
	 * Event 650 resets to the add-only set. 600 selects the pause set only when the payload names
	 * this track. 601 picks the rename set or the clear-only set, and for clear-only it also sends
	 * key 3 to the item list. 602 selects the resume set, and 604 and 605 close all panels.
	 * Returning true marks the event as handled.
	 */
	public final boolean handle(AppEvent event) {
		switch (event.getType()) {
		case 650:
			setItems(commandsNone);
			return true;
		case 600:
			String name = (String) event.getPayload();
			if ((name != null) && name.equals(selectedTrack.getId())) {
				setItems(commandsSingle);
			}
			return true;
		case 601:
			if (selectedTrack != null) {				
				TrackRecorder trackLog = TrackLogEngine.findTrackByName(
						selectedTrack.getId());
				if ((trackLog != null) && (trackLog.countPoints() > 1)) {
					setItems(commandsWithName);
				} else {
					setItems(commandsEmpty);
					items2.onKeyPressed(3);
				}
			}
			return true;
		case 602:
			setItems(commandsBulk);
			return true;
		case 604:
			// return to default menu
			view.popAllPanels(true);
			return true;
		case 605:
			view.popAllPanels(true);
			return true;
		default:
			break;
		}
		return false;
	}



	/**
	 * Answers are matched against the stored request ids, which are reset to -1 afterwards so a
	 * later reply cannot match again. A confirmed name is set on the track log before
	 * postTrackStart, and a confirmed clear calls postTrackClear. Nothing happens while the engine
	 * is unset.
	 */
	public final void onConfirmation(int requestId, boolean OK, String text) {
		if (trackLogStore != null) {
			if (requestId == inputRequestId) {				
				if (OK) {
					TrackRecorder trackLog = TrackLogEngine.findTrackByName(
							selectedTrack.getId());
					if (trackLog != null) {						
						trackLog.setName(text);
						trackLogStore.postTrackStart(trackLog);
					}
				}
				inputRequestId = -1;
			} else if (requestId == clearConfirmRequestId) {
				if (OK) {
					TrackRecorder trackLog = TrackLogEngine.findTrackByName(
							selectedTrack.getId());
					if (trackLog != null) {						
						trackLogStore.postTrackClear(trackLog);
					}
				}
				clearConfirmRequestId = -1;
			}
		}
	}	
}
