/*
 * Switchboard for the application's views and user commands. getInstance, called with the MIDlet,
 * records the MIDlet and its Display and starts a thread. That thread's run loop takes integer
 * commands queued by enqueueCommand and turns each into a panel opened on the current screen, a
 * switch between the main, info and menu views, or a call into an engine. All views share one
 * GameCanvas, and its current screen decides which view is active. initViews must run before
 * commands that use the views, and shutdown ends the loop.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public final class ViewManager extends Thread {

	/**
	 * Single running instance; the views and queue below are static and are used both by the
	 * command thread and by callers of the static methods.
	 */
	private static ViewManager instance = null;

	private static Display display = null;
	private static MIDlet midlet = null;

	/**
	 * Pending commands, created with size 20, filled by enqueueCommand and drained by run.
	 */
	private static IntRingBuffer commands = new IntRingBuffer(20);
	/**
	 * Set by shutdown; run checks it before each take.
	 */
	private static boolean stopped = false;

	private static RegistrationView overlay;
	private static GameCanvas viewStack;
	private static MainMenuScreen mainView;
	private static MapScreen infoView;
	private static CompassView menuView;

	/**
	 * Private so that instances come only from getInstance. Caches the shared GameCanvas that
	 * holds the current screen.
	 */
	private ViewManager() {
		viewStack = GameCanvas.getInstance();
	}

	/**
	 * Only the first call stores the MIDlet and Display and starts the command thread. Later calls
	 * return the same instance and ignore their argument.
	 */
	public static ViewManager getInstance(MIDlet midlet) {
		if (instance == null) {
			ViewManager.midlet = midlet;
			display = Display.getDisplay(midlet);
			instance = new ViewManager();
			instance.start();
		}
		return instance;
	}

	/**
	 * Creates all three views before initialising any of them. Until this runs the view getters
	 * return null, and commands that touch infoView or menuView throw NullPointerException, which
	 * run logs before moving on.
	 */
	public static void initViews() {
		mainView = new MainMenuScreen();
		menuView = new CompassView();
		infoView = new MapScreen();

		getMainView().initialize();
		infoView.initialize();
		menuView.initialize();
	}

	/**
	 * Makes run leave its loop the next time it checks the flag, and discards commands still
	 * queued.
	 */
	public static void shutdown() {
		if (mainView != null) {
			getMainView();
		}
		stopped = true;
		commands.clear();
	}

	public static MIDlet getMidlet() {
		return midlet;
	}

	/**
	 * Logs a note when called before initViews, and still returns null in that case.
	 */
	public static final MainMenuScreen getMainView() {
		if (mainView == null) {
			logMessage("getMainView() == null");
		}
		return mainView;
	}

	public static final MapScreen getInfoView() {
		return infoView;
	}

	public static final CompassView getMenuView() {
		return menuView;
	}

	/**
	 * Compares views by identity with the canvas's current screen; the two methods below use the
	 * same test.
	 */
	public static final boolean isInfoViewActive() {
		boolean active = false;
		if (viewStack.getScreen() == infoView) {
			active = true;
		}
		return active;
	}

	public static final boolean isMenuViewActive() {
		boolean active = false;
		if (viewStack.getScreen() == menuView) {
			active = true;
		}
		return active;
	}

	public static final boolean isMainViewActive() {
		boolean active = false;
		if (viewStack.getScreen() == mainView) {
			active = true;
		}
		return active;
	}

	public static final RegistrationView getOverlay() {
		return overlay;
	}

	/**
	 * Creates and initialises the overlay only on the first call. Later calls keep the existing
	 * overlay and ignore engine.
	 */
	public static final void showOverlay(EngineManager engine) {
		if (overlay == null) {
			overlay = new RegistrationView(engine);
			// Views are initialised once before they are first shown, as initViews does.
			overlay.initialize();
		}
	}

	public static final Displayable getCurrentDisplayable() {
		return display.getCurrent();
	}

	/**
	 * A null argument means the shared canvas. The outgoing displayable loses its command listener
	 * before the switch, so it stops receiving commands. A Canvas is repainted even when it was
	 * already current.
	 */
	public static final void setDisplayable(Displayable displayable) {
		Displayable oldDisplayable = display.getCurrent();

		if (displayable == null) {
			displayable = viewStack;
		}
		if (oldDisplayable != displayable) {
			if (oldDisplayable != null) {
				oldDisplayable.setCommandListener(null);
			}
			display.setCurrent(displayable);
		}
		if (displayable instanceof Canvas) {
			((Canvas) displayable).repaint();
		}
	}

	/**
	 * Switches app view.
	 * 
	 * @param view
	 *            View to switch the application to.
	 */
	public static final void switchAppView(ViewBase view) {
		// Stops the old screen, starts the new one, and only then installs it on the canvas. view
		// must be non-null. With no current screen, only onStart runs.
		logMessage("switchAppView >>");
		ViewBase oldView = viewStack.getScreen();
		logMessage("switchAppView " + oldView + " -> " + view);
		if (oldView != null) {
			oldView.onStop();
		}
		view.onStart();
		viewStack.setScreen(view);
		logMessage("switchAppView <<");
	}

	/**
	 * Sorts command codes into a navigation set here and an action set below; any other code gives
	 * false from both.
	 */
	public static final boolean isNavigationCommand(int command) {
		boolean isCommand = false;
		switch (command) {
		case 1060:
		case 1510:
		case 1530:
			isCommand = true;
			break;
		}
		return isCommand;
	}

	public static final boolean isActionCommand(int command) {
		boolean isCommand = false;
		switch (command) {
		case 1020:
		case 1070:
		case 1520:
		case 1540:
		case 10000:
			isCommand = true;
			break;
		}
		return isCommand;
	}

	/**
	 * Commands run later on the command thread, and only codes above 0 are handled there.
	 */
	public static final void enqueueCommand(int command) {
		commands.put(command);
	}

	/**
	 * Centres the info view on the point before switching to it; a null point does nothing.
	 */
	public static final void showInfo(GeoPoint p) {
		if (p != null) {
			infoView.centerOn(p);
			switchAppView(infoView);
		}
	}

	/**
	 * Dials only for targets with flag 7, and only once a MIDlet is known. A failing
	 * platformRequest is logged. A target with no number gets a notice naming it.
	 */
	public static final void callPhone(Target target) {
		if (target != null && target.hasFlag(7) && midlet != null) {
			if (target.hasPhoneNumber()) {
				try {
					midlet.platformRequest("tel:" + target.getPhoneNumber());
				} catch (Exception e) {
					logMessage(e.toString());
				}
			} else { // no phone number specified
				DisplayQueue.showNotice(Resources.getFormattedString("ERROR_TARGET_NO_PHONENR_CALL", target.getName()));
			}
		}
	}

	private static final void logMessage(String message) {
		Log2.log(new StringBuffer("ViewManager: ").append(message).toString());
	}

	/**
	 * Each positive command is handled inside one try. An OutOfMemoryError shows a warning and any
	 * other Throwable is logged, and either way the loop goes on to the next command. Values of 0
	 * or below from take are skipped.
	 */
	public final void run() {
		logMessage("Command handler started");
		while (stopped == false) {
			int command = -1;
			if ((command = commands.take()) > 0) {
				logMessage("runCommand " + Integer.toString(command));
				try {
					int cmd = command;
					// Panels open on whichever screen is current on the canvas when the command is
					// taken, not when it was queued.
					ViewBase view = viewStack.getScreen();
					switch (cmd) {
					case 9010:
						view.setActivePanel(AboutScreen.getInstance(view));
						break;
					case 9020:
						// Help opens in mode 1, 2 or 3 for the main, info or menu view; if none of
						// these is active, nothing opens.
						if (isMainViewActive()) {
							view.setActivePanel(HelpMenu.open(view, 1));
						} else if (isInfoViewActive()) {
							view.setActivePanel(HelpMenu.open(view, 2));
						} else if (isMenuViewActive()) {
							view.setActivePanel(HelpMenu.open(view, 3));
						}
						break;
					case 9030:
						view.setActivePanel(CoordSettingsMenu.getInstance(view));
						break;
					case 9040:
						view.setActivePanel(ToolsMenu.getInstance(view));
						break;
					case 9050:
						view.setActivePanel(GpsWaitScreen.create(view));
						break;
					case 9060:
						view.setActivePanel(MovingMapViewSettingsMenu.getInstance(view));
						break;
					// 9080 opens the target menu for the selected target, and 9090 for the current
					// target.
					case 9080: {
						Target target = EngineManager.getTargetEngine().getSelectedTarget();
						view.setActivePanel(TargetMenu.getInstance(view, target));
						break;
					}
					case 9090: {
						Target target = EngineManager.getTargetEngine().getCurrentTarget();
						view.setActivePanel(TargetMenu.getInstance(view, target));
						break;
					}
					case 9100:
						view.setActivePanel(MessageListScreen.openScreen(view));
						break;
					case 9160:
						view.setActivePanel(CardMenu.getInstance(view));
						break;
					case 9170:
						view.setActivePanel(
								TrackLogMenu.show(view, EngineManager.getTargetEngine()
										.getOwnPosTarget()));
						break;
					case 9180:
						BaseScreen3 routeScreen = RouteMenuItem.getInstance(view);
						if (routeScreen != null) {
							view.setActivePanel(routeScreen);
						}
						break;
					case 9200:
						view.setActivePanel(BrowseMenu
								.open(view, 1));
						break;
					case 9210:
						view.setActivePanel(MenuScreen2.openMode(view, 2));
						break;
					// With a selected target, its id is looked up as a track name. Without one,
					// the own-position target's id is looked up as a file name. Nothing opens if
					// no track is found.
					case 9220: {
						Target selTarget = EngineManager.getTargetEngine()
								.getSelectedTarget();
						if (selTarget != null) {
							TrackRecorder selectedTrack = EngineManager.getTrackLogEngine().findTrackByName(selTarget.getId());
							if (selectedTrack != null) {
								view.setActivePanel(MenuScreen2.openTrack(view, 0, selectedTrack));
							}
						} else {
							TrackRecorder gpsSample = EngineManager.getTrackLogEngine().findTrackByFileName(EngineManager.getTargetEngine().getOwnPosTarget().getId());
							if (gpsSample != null) {
								view.setActivePanel(MenuScreen2.openTrack(view, 0, gpsSample));
							}
						}
						break;
					}
					case 9230:
						view.setActivePanel(MenuScreen2.openMode(view, 1));
						break;
					case 9240:
						view.setActivePanel(MenuScreen2.openMode(view, 3));
						break;
					// Sends the map engine a request centred on the info view's current position,
					// filtered by the current zoom level.
					case 9300:
						Request request = new Request(infoView.currentPosition());
						request.requestId = 1;
						request.filter = ZoomLevel.getCurrent();
						request.enabled = true;
						EngineManager.getMapEngine().submit(request);
						break;
					case 9320:
						view.setActivePanel(ItemListScreen.openScreen(view, 3));
						break;
					case 10122:
						SpeedTracker.reset();
						break;
					case 13000:
						Target target = EngineManager.getTargetEngine().getCurrentTarget();
						if (target != null) {
							EngineManager.getSmsEngine().sendTarget(target);
						}
						break;
					// Removes the current target only when its type is 8, but clears the
					// navigation target in every case.
					case 10511:
						Target updatable = EngineManager.getTargetEngine().getCurrentTarget();
						if (updatable != null && updatable.getType() == 8) {
							EngineManager.getTargetEngine().removeTarget(updatable, false);
						}
						EngineManager.getTargetEngine().setNavTarget((Target) null);
						break;
					// For flag 16, navigation starts on the info view if it is active, otherwise
					// on the menu view, but only when setting 15 holds a non-empty string; without
					// it a waiting screen opens. Flags 32 or 4 centre the info view on unit A and
					// close the panels. Any other target is sent through the SMS engine and then
					// selected again.
					case 10520:
						Target selected = EngineManager.getTargetEngine().getSelectedTarget();
						if (selected != null) {
							if (selected.hasFlag(16)) {
								String verificationCode = Settings.getString(15);
								if (verificationCode != null
										&& verificationCode.length() > 0) {
									view.popAllPanels(true);
									if (isInfoViewActive()) {
										infoView.startNavigation();
									} else {
										menuView.startNavigation();
									}
								} else {
									view.setActivePanel(GpsWaitScreen.createWaiting(view, true));
								}
							} else if (selected.hasFlag(32) || selected.hasFlag(4)) {
								infoView.centerOnUnitA();
								view.popAllPanels(true);
							} else {
								EngineManager.getSmsEngine().sendTarget(selected);
								EngineManager.getTargetEngine().setSelectedTarget(selected);
							}
						}
						break;
					// Same branches as 10520, except that the sent target is not selected again
					// afterwards.
					case 13002:
						Target selected2 = EngineManager.getTargetEngine().getSelectedTarget();
						if (selected2 != null) {
							if (selected2.hasFlag(16)) {
								String verificationCode = Settings.getString(15);
								if (verificationCode != null
										&& verificationCode.length() > 0) {
									view.popAllPanels(true);
									if (isInfoViewActive()) {
										infoView.startNavigation();
									} else {
										menuView.startNavigation();
									}
								} else {
									view.setActivePanel(GpsWaitScreen.createWaiting(view, true));
								}
							} else if (selected2.hasFlag(32) || selected2.hasFlag(4)) {
								infoView.centerOnUnitA();
								view.popAllPanels(true);
							} else {
								EngineManager.getSmsEngine().sendTarget(selected2);
							}
						}
						break;
					// Clears the navigation target only while a current target exists.
					case 13010:
						Target ownPos = EngineManager.getTargetEngine().getCurrentTarget();
						if (ownPos != null) {
							EngineManager.getTargetEngine().setNavTarget((Target) null);
						}
						break;
					case 10491:
						if (view instanceof GpsMapScreen) {
							((GpsMapScreen) view).addWaypoint();
						}
						break;
					case 9530:
						view.setActivePanel(AddTargetWizard.create(view, 1, 4));
						break;
					case 10070:
						view.setActivePanel(ScreenFactory.create(view));
						break;
					case 9580:
						view.setActivePanel(LicenseMenuScreen
								.getInstance(view));
						break;
					case 9590:
						view.setActivePanel(MapPathMenu.getInstance(view));
						break;
					// Each code pair switches to its view, or, if that view is already active,
					// closes all its panels. The menu and main views below follow the same
					// pattern.
					case 10010:
					case 10160:
						if (isInfoViewActive() == false) {
							switchAppView(infoView);
						} else {
							infoView.popAllPanels(true);
						}
						break;
					case 10020:
					case 10170:
						if (isMenuViewActive() == false) {
							switchAppView(menuView);
						} else {
							menuView.popAllPanels(true);
						}
						break;
					case 10030:
					case 10040:
						if (isMainViewActive() == false) {
							switchAppView(mainView);
						} else {
							getMainView().popAllPanels(true);
						}
						break;
					case 1090:
						view.returnToParent();
						break;
					// Flips boolean setting 36, clears the current target and recentres the info
					// view.
					case 10421:
						Settings.setBoolean(36, !Settings.getBoolean(36));
						TargetManager.setCurrentTarget(null);
						infoView.recenter();
						break;
					case 10152:
						EngineManager.getTargetEngine().setSelectedTarget((Target) null);
						break;
					case 10180:
						callPhone(EngineManager.getTargetEngine().getSelectedTarget());
						break;
					case 1010:
						EngineManager.applicationExit2(0, "VM menu exit");
						break;
					case 13006:
						if (isInfoViewActive() == true) {
							ZoomLevel.beginSearch();
							infoView.recenter();
						}
						break;
					case 13008:
						if (isInfoViewActive() == true) {
							ZoomLevel.endSearch();
							infoView.recenter();
						}
						break;
					// Toggles drawing on the info view only while the device adapter is not
					// stopped and the info view is active.
					case 13012:
						if (EngineManager.getDeviceAdapter().isStopped() == false) {
							if (isInfoViewActive() == true) {
								infoView.setDrawingDisabled(!infoView.isDrawingDisabled());
							}
						}
						break;
					case 13014:
						if (isInfoViewActive() == true) {
							infoView.centerOnPlayer();
						}
						break;
					case 13016:
						if (isInfoViewActive() == true) {
							infoView.centerOnUnitA();
						}
						break;
					case 13018:
						if (isInfoViewActive() == true) {
							infoView.centerOnUnitB();
						}
						break;
					// Toggles setting 6 and shows a notice for each direction. Switching it on
					// also syncs the license and asks the map engine to refresh.
					case 13004:
						if (Settings.getBoolean(6) == true) {
							Settings.setBoolean(6, false);
							DisplayQueue.showNotice(Resources.getLocalisedString("MAP_LOADING_OFF"));
						} else {
							Settings.setBoolean(6, true);
							DisplayQueue.showNotice(Resources.getLocalisedString("HOTKEY_CMD_CHANGE_MAP_LOADING"));
							EngineManager.getLicenseEngine().syncLicense();
							EngineManager.getMapEngine().requestRefresh();
						}
						break;
					case 13020:
						menuView.locked = !menuView.locked;
						break;
					case 10620:
						GameCanvas.getInstance().snapshot();
						break;
					case 9331: {
						EngineManager.getRouteEngine().restartRoute();
						break;
					}
					case 9341: {
						EngineManager.getRouteEngine().promptPointNumber();
						break;
					}
					case 9351: {
						EngineManager.getRouteEngine().resetProgress();
						break;
					}
					case 9361: {
						EngineManager.getRouteEngine().announceDistance();
						break;
					}
					// Puts the info view in mode 1 before asking the route engine to close.
					case 9371: {
						infoView.setMode(1);
						EngineManager.getRouteEngine().requestClose();
						break;
					}
					case 9461: {
						RouteManager routeEngine = EngineManager.getRouteEngine();
						if (routeEngine != null) {
							routeEngine.reverseRoute();
						}
						break;
					}
					// Adds the active map screen's position, stamped with Settings.now(), to the
					// route. Other screens ignore this command.
					case 9451: {
						ViewBase activePanel = viewStack.getScreen();
						if (activePanel instanceof GpsMapScreen) {
							TimedPoint addToRoute = new TimedPoint(
									((GpsMapScreen) activePanel).currentPosition(), Settings.now());
							RouteManager routeEngine = EngineManager.getRouteEngine();
							if (routeEngine != null) {
								routeEngine.applyEdit(addToRoute);
							}
						}
						break;
					}
					// A route is saved only when it has more than one point, and the info view
					// goes to mode 1 first. A shorter route shows a notice instead.
					case 9441: {
						RouteManager routeEngine = EngineManager.getRouteEngine();
						Route route = routeEngine.getRoute();
						if (routeEngine != null && route.size() > 1) {
							infoView.setMode(1);
							routeEngine.requestSaveRoute(route);
						} else if (route.size() <= 1) {
							DisplayQueue.showNotice(Resources.getLocalisedString("NOTE_ROUTE_MUST_HAVE_TWO_WP"));
						}
						break;
					}
					}
					// Runs after every command, matched or not, and passes the last decimal digit:
					// 9451 gives 1 and 10010 gives 0.
					view.handleSystemKey(cmd % 10);
				} catch (OutOfMemoryError e) {
					logMessage("runCommand OutOfMemoryError: " + e.toString() + " " + e.getMessage());
					DisplayQueue.pushWarning(Resources.getLocalisedString("WARNING_OUT_OF_MEMORY"));
				} catch (Throwable e) {
					logMessage("runCommand: " + e);
				}
			}
		}
		logMessage("Command handler stopped");
	}
}
