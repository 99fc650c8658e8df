/*
 * One shared browse screen whose mode picks its content: 1 recent and special targets, 2
 * categories with counts, 3 waypoints, 4 routes, 5 friends, 6 lines, 7 tracks. open reuses the
 * single instance and sets the mode, and onShow then fills both the list body and items6, so a row
 * index passed to onCommand looks up the object behind that row in items6. Going deeper pushes the
 * current mode onto a static history stack and the back key pops it. A final choice clears the
 * history and dispatches command 10000. Loading a route over one already loaded goes through a
 * confirmation whose answer arrives in onConfirmation.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Stack;
import java.util.Vector;

public final class BrowseMenu extends PanelScreen implements ActionHandler
{
	private BrowseMenu(ViewBase app)
	{
		super(app, Resources.getLocalisedString("MENUHEADER_SHOW"), false);
		// The right soft key sends 10610, which isCommandEnabled treats as "back".
		rightSoftKey = 10610;
	}

	
	/**
	 * Reuses the one instance, rebinding its view and mode; the list itself is only rebuilt when
	 * onShow runs.
	 */
	public static BaseScreen3 open(ViewBase app, int mode)
	{
		if (instance == null)
			instance = new BrowseMenu(app);
		else
			instance.view = app;
		
		instance.mode = mode;
		return instance;
	}

	

	public final void onShow()
	{
		super.onShow();
		
		body.clearItems();
		if (items6 != null) {
			items6 = null;
		} else {
			items6 = new Vector(0, 1);
		}
		
		switch (mode)
		{

		case 1:

			// Targets
			setTitle(Resources.getLocalisedText(2207));
			// The own-position target is always row 0, which the setItemIcon call below relies on.
			items6.addElement(EngineManager.getTargetEngine().getOwnPosTarget());
			Enumeration en = TargetManager.getRecentTargets();
			
			Target poi = EngineManager.getTargetEngine().getPoiTarget();
			if (poi != null)
				items6.addElement(poi);
			
			Target nav = EngineManager.getTargetEngine().getNavTarget();
			// The navigation target is listed only with flag 32 or 8, and not when it is the same
			// object as the POI target, so one target never shows twice.
			if (nav != null && (nav.hasFlag(32)
					|| nav.hasFlag(8)) && nav != poi)
				items6.addElement(nav);
			
			String name = null;
			Target t6 = null;
			while (en.hasMoreElements())
			{
				name = (String)en.nextElement();
				if (name != null) 
				{
					t6 = TargetManager.getTargetByName(name);
					if (t6 != null)
					{
						items6.addElement(t6);
					}
				}
			}
			
			// Row i is built from items6 element i, so onCommand can index items6 with the row
			// number.
			for (int i = 0; i < items6.size(); i++)
			{
				Target t = (Target)items6.elementAt(i);
				if (t != null) 
				{
					body.addItem(t.toString(), true);
					body.setItemIcon(i, t.getIcon());
					body.setItemSelectedIcon(i, t.getSelectedIcon());
				}
			}
			
			setItemIcon(EngineManager.getTargetEngine().getOwnPosTarget(), 0);

			// This row sits after the targets at index items6.size(); onCommand sends that index
			// to the categories mode. With three targets, rows 0 to 2 are targets and row 3 opens
			// categories.
			body.addItem(Resources.getLocalisedText(2206), true);

			break;
			
		case 2:

			// Categories
			setTitle(Resources.getLocalisedText(2206));
			
			// Row order here is fixed and onCommand mode 2 depends on it: 0 own position, 1
			// friends (type 2), 2 waypoints (type 4), 3 routes, 4 lines, 5 tracks.
			body.addItem(Resources.getLocalisedText(10481), true);
			body.setItemIcon(0, EngineManager.getTargetEngine().getOwnPosTarget()
					.getIcon());
			setItemIcon(EngineManager.getTargetEngine().getOwnPosTarget(), 0);
		
			body.addItem(new StringBuffer().append(
					Resources.getLocalisedText(2201)).append(" (").append(
							TargetManager.countTargetsByType(2)).append(")")
								.toString(), true);
			
			body.addItem(new StringBuffer().append(
					Resources.getLocalisedText(2203)).append(" (").append(
							TargetManager.countTargetsByType(4)).append(")")
								.toString(), true);
			
			body.addItem(new StringBuffer().append(
					Resources.getLocalisedText(2204)).append(" (").append(
							EngineManager.getRouteEngine().getRouteList().size()).append(")")
								.toString(), true);
			
			body.addItem(new StringBuffer().append(
					Resources.getLocalisedText(2205)).append(" (").append(
							EngineManager.getLineEngine().getLineCount()).append(")")
								.toString(), true);
			
			body.addItem(new StringBuffer().append(
					Resources.getLocalisedText(2208)).append(" (").append(
							EngineManager.getTrackLogEngine().getTrackCount()).append(")")
								.toString(), true);
			
			break;
			
		case 3:

			// Waypoints
			setTitle(Resources.getLocalisedText(2203));
			// items6 is replaced by the returned list, so rows map straight to its elements.
			items6 = TargetManager.getTargetsByType(4);
			body.setEmptyText(Resources.getLocalisedString("TEXT_NO_WAYPOINTS"));
		
			for (int i = 0; i < items6.size(); i++)
			{
				Target t = (Target)items6.elementAt(i);
				body.addItem(t.toString(), true);
				body.setItemIcon(i, t.getIcon());
			}
			
			break;

		case 4:

			// Routes
			setTitle(Resources.getLocalisedText(2204));
			items6 = EngineManager.getRouteEngine().getRouteList();
			body.setEmptyText(Resources.getLocalisedString("TEXT_NO_ROUTES"));
			
			for (int i = 0; i < items6.size(); i++)
			{
				// Each route entry is a String array: element 0 is what requestLoadRoute takes,
				// element 1 is the shown name.
				String[] r = (String[])items6.elementAt(i);
				body.addItem(r[1], true);
			}

			break;
			
		case 5:

			// Friends
			setTitle(Resources.getLocalisedText(2201));
			items6 = TargetManager.getTargetsByType(2);
			body.setEmptyText(Resources.getLocalisedString("TEXT_NO_FRIENDS"));
		
			for (int i = 0; i < items6.size(); i++)
			{
				Target t = (Target)items6.elementAt(i);
				body.addItem(t.toString(), true);
				body.setItemIcon(i, t.getIcon());
				body.setItemSelectedIcon(i, t.getSelectedIcon());
			}
			
			break;
			
		case 6:

			// Lines
			setTitle(Resources.getLocalisedText(2205));
			items6 = EngineManager.getLineEngine().getLines();
			body.setEmptyText(Resources.getLocalisedText(9815));
			
			for (int i = 0; i < items6.size(); i++)
			{
				Route t = (Route)items6.elementAt(i);
				body.addItem(t.getName(), true);
			}
			
			break;
			
		case 7:

			// Tracks
			setTitle(Resources.getLocalisedText(2208));
			items6 = EngineManager.getTrackLogEngine().getTracks();
			body.setEmptyText(Resources.getLocalisedString("TEXT_NO_TRACKS"));
			
			for (int i = 0; i < items6.size(); i++)
			{
				String[] r = (String[])items6.elementAt(i);
				body.addItem(r[1], true);
			}
			
			break;
		}
	}

	/**
	 * Drops rows and the backing list, so nothing from this mode outlives the screen being hidden.
	 */
	public final void onHide()
	{
		super.onHide();
		
		body.clearItems();
		items6 = null;
	}


	/**
	 * For 10610 this does more than report: it pops the previous mode and navigates there,
	 * returning true; with empty history it dispatches 10000 and returns false.
	 */
	public final boolean isCommandEnabled(int cmdID)
	{
		switch (cmdID)
		{

		// return to previous menu
		case 10610:
			String i = null;
			int m = 0;
			if (history.size() > 0)
				i = (String) history.pop();
			if (i != null) { // pop a previous mode
				// Entries are the decimal strings written by pushMode, e.g. "2" gives mode 2.
				m = Integer.parseInt(i);
			}
			
			if (m == 0) // history empty?
			{
				dispatchCommand(10000);
				return false;
			}
			
			view.setActivePanel(BrowseMenu.open(view, m));
			return true;
		}
		return false;
	}


	public final void onCommand(int cmdID)
	{
		switch (mode)
		{
		case 1:
			// A row index below items6.size() is a target; the one row past the end is the
			// categories entry.
			if (items6 != null && cmdID < items6.size())
			{
				Target t = (Target)items6.elementAt(cmdID);
				if (t != null) {
					// A final choice forgets the back path before leaving the menu.
					BrowseMenu.history.removeAllElements();
					EngineManager.getTargetEngine().setSelectedTarget(t);
					dispatchCommand(10000);
					return;
				}
				
			} else {
				
				pushMode(1);
				view.setActivePanel(BrowseMenu.open(view, 2));
			}
			break;
			
		case 2:
			
			switch (cmdID)
			{
			
			// Row 0 is the own-position entry; choosing it clears the selected target.
			case 0:
				EngineManager.getTargetEngine().setSelectedTarget((Target) null);
				dispatchCommand(10000);
				break;
				
			case 1:
				pushMode(mode);
				view.setActivePanel(BrowseMenu.open(view, 5));
				break;
				
			case 2:
				pushMode(mode);
				view.setActivePanel(BrowseMenu.open(view, 3));
				break;
				
			case 3:
				pushMode(mode);
				view.setActivePanel(BrowseMenu.open(view, 4));
				break;
				
			case 4:
				pushMode(mode);
				view.setActivePanel(BrowseMenu.open(view, 6));
				break;
				
			case 5:
				pushMode(mode);
				view.setActivePanel(BrowseMenu.open(view, 7));
				break;
				
			case 6:
				pushMode(mode);
				view.setActivePanel(BrowseMenu.open(view, 1));
				break;
			}
			break;
			
		case 3:
		case 5:
			if (items6 != null && cmdID < items6.size())
			{
				BrowseMenu.history.removeAllElements();
				Target target = (Target)items6.elementAt(cmdID);
				EngineManager.getTargetEngine().setSelectedTarget(target);
				dispatchCommand(10000);
					
			}
			break;
			
		case 4:
			
			String[] r = (String[])items6.elementAt(cmdID);
			BrowseMenu.history.removeAllElements();
			if (EngineManager.getRouteEngine().isRouteLoaded())
			{
				// The route identifier travels with the alert and comes back as routeFile in
				// onConfirmation.
				DisplayQueue.pushAlert(this, Resources.getFormattedString("CONFIRM_ROUTE_LOADED",
						EngineManager.getRouteEngine().getRoute().getName()),
							r[0]);
			} else {
				EngineManager.getRouteEngine().requestLoadRoute(r[0]);
				dispatchCommand(10000);
			}
			break;
				
			
		case 6:
			
			BrowseMenu.history.removeAllElements();
			Route t = (Route)items6.elementAt(cmdID);
			if (t != null && t.size() > 0)
			{
				// Lines are shown by their first point, copied into a GeoPoint; a line with no
				// points does nothing.
				TimedPoint tp = t.getPoint(0);
				GeoPoint p = new GeoPoint();
				p.alt = tp.alt;
				p.lat = tp.lat;
				p.lon = tp.lon;
				EngineManager.getLineEngine().setFlagSet(true);
				ViewManager.showInfo(p);
			}
			break;
			
		case 7:
			
			String[] r1 = (String[])items6.elementAt(cmdID);
			BrowseMenu.history.removeAllElements();
			EngineManager.getTrackLogEngine().postLoadTrack(r1[0]);
			dispatchCommand(10000);
			break;
		}
		
	}


	/**
	 * Only a confirmed answer in routes mode loads the route carried with the alert.
	 */
	public final void onConfirmation(int id, boolean confirmed, String routeFile)
	{
		if (mode == 4 && confirmed) {
			EngineManager.getRouteEngine().requestLoadRoute(routeFile);
			dispatchCommand(10000);
		}
	}


	/**
	 * Modes are stored as strings, e.g. 2 becomes "2", and parsed back when going back.
	 */
	private static void pushMode(int mode) {
		BrowseMenu.history.addElement(new StringBuffer().append(mode).toString());
	}
	
	/**
	 * Sets the selected icon of row 0 from the target's status: 1, 2 or 4 give the record image, 3
	 * pause, 5 stop, and any other status a transparent image.
	 */
	private void setItemIcon(Target t, int index) {
		switch (t.getStatus())
		{
		
		case 1:
		case 2:
		case 4:

			body.setItemSelectedIcon(0, UiResources.getRecordImage());
			break;
		case 3:
			
			body.setItemSelectedIcon(0, UiResources.getPauseImage());
			break;
		case 5:
			
			body.setItemSelectedIcon(0, UiResources.getStopImage());
			break;
		default:
			
			body.setItemSelectedIcon(0, UiResources.getTransparentImage());
			break;
	
		}
	}

	
	/**
	 * Created on the first open and shared by every later call.
	 */
	private static BrowseMenu instance = null;
	
	/**
	 * Objects behind the current rows, in row order; null while hidden.
	 */
	private Vector items6 = null;
	private int mode = 1;
	
	/**
	 * Static, so the back path is shared across opens of the screen.
	 */
	private static Stack history = new Stack();
}
