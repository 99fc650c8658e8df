/*
 * Shows one shared context menu for a single route line, offering delete, showing its first point,
 * and cycling its tag. open reuses the one instance and rebinds it to the view and route. update
 * fetches the line engine and onHide drops it. isCommandEnabled carries out the chosen command and
 * refreshes the menu, and deletion finishes in onConfirmation after the user agrees.
 */
package unnamed;

public final class RouteLineMenu extends SmartMenu implements ActionHandler {
	private static RouteLineMenu instance = null;

	/**
	 * Shared by all uses; updateMenu rewrites slot 2 to match the route's tag.
	 */
	private static int[] menuIds = { 9800, 9801, 9810 };

	private Route menuTarget = null;

	/**
	 * Id of the pending delete confirmation, or -1 when there is none.
	 */
	private int pendingDeleteId = -1;

	private LineManager routeData = null;

	private RouteLineMenu(ViewBase view) {
		super(view, menuIds, Resources.getLocalisedText(9260));
	}

	public static BaseScreen3 open(ViewBase view, Route track) {
		if (instance == null) {
			instance = new RouteLineMenu(view);
		} else {
			instance.view = view;
		}
		instance.menuTarget = track;
		return instance;
	}

	public final void onShow() {
		super.onShow();
	}

	public final void onHide() {
		super.onHide();
		this.routeData = null;
	}

	public final void update() {
		super.update();
		this.routeData = EngineManager.getLineEngine();
		updateMenu(false);
	}

	private void updateMenu(boolean refresh) {
		if (routeData != null && menuTarget != null) {
			// Slot 2 shows an item matching the track tag; an unknown tag is first relabelled to
			// tag 1.
			switch (menuTarget.getTag()) {
			case 1:
				menuIds[2] = 9810;
				break;
			case 2:
				menuIds[2] = 9820;
				break;
			case 3:
				menuIds[2] = 9830;
				break;
			default:
				routeData.relabelLine(menuTarget, 1);
				menuIds[2] = 9810;
				break;
			}
			items2.setItems(menuIds);
			setTitle(Resources.getFormattedString("MENUITEM_LINE_MENU",
					menuTarget.getName()));
			if (refresh) {
				view.requestRepaint();
			}
		}
	}

	/**
	 * Returns false without a line engine or with no lines. 9800 asks for delete confirmation.
	 * 9801 shows the route's first point and returns false. 9810 to 9830 cycle the tag through 1,
	 * 2, 3 and back to 1.
	 */
	public final boolean isCommandEnabled(int command) {
		boolean enabled = false;
		if (routeData == null) {
			return false;
		} else if (routeData.getLineCount() <= 0) {
			return false;
		} else {
			switch (command) {
			case 9800:
				if (menuTarget != null) {
					pendingDeleteId = DisplayQueue.pushAlert(this,
							Resources.getFormattedString(
									"CONFIRM_DELETE_SINGLE_LINE", menuTarget
											.getName()), null);
				}
				enabled = true;
				break;
			case 9801:
				if (menuTarget != null && menuTarget.size() > 0) {
					TimedPoint point = menuTarget.getPoint(0);
					GeoPoint geo = new GeoPoint();
					geo.alt = point.alt;
					geo.lat = point.lat;
					geo.lon = point.lon;
					LineManager.setFlagSet(true);
					ViewManager.showInfo(geo);
					return false;
				} else {
					enabled = true;
				}
				break;
			case 9810:
			case 9820:
			case 9830:
				if (routeData.getLineCount() > 0) {
					switch (menuTarget.getTag()) {
					case 1:
						routeData.relabelLine(menuTarget, 2);
						break;
					case 2:
						routeData.relabelLine(menuTarget, 3);
						break;
					case 3:
						routeData.relabelLine(menuTarget, 1);
						break;
					default:
						routeData.relabelLine(menuTarget, 1);
						break;
					}
					enabled = true;
				}
				break;
			default:
				break;
			}
			// Redraws so slot 2 shows the item for the new tag.
			updateMenu(true);
			return enabled;
		}
	}

	/**
	 * Only the stored confirmation is honoured, and only once. A confirmed delete removes the line
	 * by its description and dispatches command 10000.
	 */
	public final void onConfirmation(int requestId, boolean confirmed,
			String s) {
		if (requestId == this.pendingDeleteId) {
			this.pendingDeleteId = -1;
			if (confirmed) {
				routeData = EngineManager.getLineEngine();
				if (routeData != null && menuTarget != null) {
					routeData.removeLine(menuTarget.getDescription());
					dispatchCommand(10000);
				}
			}
		}
	}
}
