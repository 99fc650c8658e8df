/*
 * Background service that holds the one current route and a list of saved route files. Request
 * methods called from the UI either act at once or queue coded tasks with addTask, and run() takes
 * them with nextTask and loads, unloads, saves or checks position on the service thread. If a
 * modified route would be replaced, a confirmation alert is shown first, and onConfirmation
 * matches the reply by its stored request id and turns it into a combined save-then-act task.
 * initialize must succeed first, since it sets the file store, the GPS engine and the routes path
 * and starts the thread.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

public final class RouteManager extends BackgroundService implements Labeled, MessageHandler, Runnable
{
	/**
	 * Absolute routes directory resolved in initialize; only deleteRoute uses it, while the other
	 * file operations pass the relative "routes/" to fileStore.
	 */
	private static String routesPath = null;
	private GpsEngineImpl locator = null;
	private AppDataStore fileStore = null;
	private Route currentRoute = null;
	/**
	 * Elements are String[2]: the file name without ".gpx", then the route title read from that
	 * GPX file.
	 */
	private Vector routeList = null;
	/**
	 * Each request field holds the id DisplayQueue returned for a pending dialog, or -1 when none
	 * is pending; onConfirmation compares incoming refs with them.
	 */
	private int pointInputRequest = -1;
	private int distanceInputRequest = -1;
	private int saveNewRequest = -1;
	private int saveRenameRequest = -1;
	private int saveConfirmRequest = -1;
	/**
	 * Timestamp of the last fix that was checked against the route; setting it to 0 makes the next
	 * position task check again even if the fix is unchanged.
	 */
	private long lastFixTime = 0L;
	private int skipRequest = -1;


	public RouteManager(MessageHandler s, int dpl)
	{
		super(s, 64);
	}

	/**
	 * Returns 2 if either engine is missing and 1 on success. fileStore must be set before
	 * reloadRouteList, or the list stays empty.
	 */
	public final int initialize()
	{
		fileStore = EngineManager.getAppFolderEngine();

		if(fileStore == null)
		{
			return 2;
		}

		locator = EngineManager.getGpsEngine();

		if(locator == null)
		{
			return 2;
		}

		routesPath = AppDataStore.resolveAppPath("routes/");
		reloadRouteList();
		startThread(this);

		return 1;
	}

	public final void setRunning(boolean run)
	{
		shutdown();
	}

	public final void setSuspended(boolean pause)
	{
	}

	public final boolean isRouteLoaded()
	{
		if(currentRoute != null)
		{
			return true;
		}

		return false;
	}

	public final Route getRoute()
	{
		return currentRoute;
	}

	public final Vector getRouteList()
	{
		if(routeList == null)
		{
			reloadRouteList();
		}

		return routeList;
	}

	public final void applyEdit(TimedPoint p)
	{
		if(isRouteLoaded() == true)
		{
			currentRoute.addPoint(p);
		}
		else
		{
			String err = Resources.getLocalisedString("ERROR_ROUTE_NOT_LOADED");

			DisplayQueue.pushWarning(err);
		}
	}

	public final void reverseRoute()
	{
		if(isRouteLoaded() == true)
		{
			currentRoute.removeLast();
		}
		else
		{
			String err = Resources.getLocalisedString("ERROR_ROUTE_NOT_LOADED");

			DisplayQueue.pushWarning(err);
		}
	}

	/**
	 * With no route loaded or no unsaved edits, the route unloads at once through task 502;
	 * otherwise the save alert's answer becomes task 507 (save, then unload) or 502.
	 */
	public final void requestClose()
	{
		if(isRouteLoaded() == false ||
				currentRoute.modified == false)
		{
			// unload route
			addTask(new PrioritizedItem(502, 1, null));
			return;
		}

		String str = Resources.getFormattedString("CONFIRM_SAVE_ROUTE", currentRoute.getName());
		saveConfirmRequest = DisplayQueue.pushAlert(this, str, null);
	}

	/**
	 * The new name rides along as the alert payload and comes back as the confirmation text, from
	 * which onConfirmation builds the Route for task 506 or 501.
	 */
	public final void requestNewRoute(String name)
	{
		if(isRouteLoaded() == false ||
				currentRoute.modified == false)
		{
			addTask(new PrioritizedItem(501, 1, new Route(name)));
			return;
		}

		String str = Resources.getFormattedString("CONFIRM_SAVE_ROUTE", currentRoute.getName());
		saveNewRequest = DisplayQueue.pushAlert(this, str, name);
	}

	/**
	 * Same pattern as requestNewRoute, with the file name as payload, leading to task 508 or 503.
	 */
	public final void requestLoadRoute(String path)
	{
		if(path == null)
		{
			return;
		}

		if(isRouteLoaded() == false ||
				currentRoute.modified == false)
		{
			addTask(new PrioritizedItem(503, 1, path));
			return;
		}

		String str = Resources.getFormattedString("CONFIRM_SAVE_ROUTE", currentRoute.getName());
		saveRenameRequest = DisplayQueue.pushAlert(this, str, path);
	}

	public final void requestSaveRoute(Route r)
	{
		if(r == null)
		{
			return;
		}

		addTask(new PrioritizedItem(504, 1, r));
	}

	public final void requestDeleteRoute(String path)
	{
		if(path == null)
		{
			return;
		}

		// Deletes on the calling thread rather than through the queued 505 task.
		deleteRoute(path);
	}

	public final void restartRoute()
	{
		if(isRouteLoaded() == true)
		{
			currentRoute.advance();
			sendEvent(new CommandEvent2(702, currentRoute));
		}
		else
		{
			String err = Resources.getLocalisedString("ERROR_ROUTE_NOT_LOADED");

			DisplayQueue.pushWarning(err);
		}
	}

	/**
	 * The prompt shows a 1-based point number; onConfirmation subtracts 1 before storing it.
	 */
	public final void promptPointNumber()
	{
		if(isRouteLoaded() == true)
		{
			String entry = Resources.getLocalisedString("INPUTTEXT_ROUTE_POINTNR");
			String def = String.valueOf(currentRoute.getCurrentIndex() + 1);

			pointInputRequest = DisplayQueue.pushTextBox(
					this,
					entry,
					def,
					4,
					2,
					true);
		}
		else
		{
			String err = Resources.getLocalisedString("ERROR_ROUTE_NOT_LOADED");

			DisplayQueue.pushWarning(err);
		}
	}

	/**
	 * idx is 1-based and is stored as the alert payload, then parsed back from the confirmation
	 * text.
	 */
	public final void promptSkipToPoint(int idx)
	{
		String msg = Resources.getFormattedString("ROUTENAVMENU_SKIP_TO_POINT", String.valueOf(idx));

		skipRequest = DisplayQueue.pushAlert(this, msg, String.valueOf(idx));
	}

	public final void resetProgress()
	{
		if(isRouteLoaded() == true)
		{
			// lastFixTime is cleared so that the next fix is checked against the changed route
			// even if its timestamp matches the last one.
			currentRoute.toggleDirection();
			lastFixTime = 0L;
		}
		else
		{
			String err = Resources.getLocalisedString("ERROR_ROUTE_NOT_LOADED");

			DisplayQueue.pushWarning(err);
		}
	}

	public final void setTracking(boolean active)
	{
		if(isRouteLoaded() == true)
		{
			currentRoute.setEnabled(active);
		}
		else
		{
			String err = Resources.getLocalisedString("ERROR_ROUTE_NOT_LOADED");

			DisplayQueue.pushWarning(err);
		}
	}

	public final void announceDistance()
	{
		if(isRouteLoaded() == false)
		{
			String err = Resources.getLocalisedString("ERROR_ROUTE_NOT_LOADED");

			DisplayQueue.pushWarning(err);
			return;
		}

		double d = currentRoute.getDistance();
		String msg = MeasureFormat.formatDistanceAndUnit(d);

		DisplayQueue.pushInfo(msg);
	}

	public final String getDistanceText()
	{
		if(isRouteLoaded() == false)
		{
			return null;
		}

		double d = currentRoute.getDistance();
		return MeasureFormat.formatDistanceAndUnit(d);
	}

	/**
	 * Reuses the same Vector, so a reference from getRouteList sees the refreshed contents. Each
	 * .gpx file is parsed once here to read its route title.
	 */
	private void reloadRouteList()
	{
		if(routeList == null)
		{
			routeList = new Vector();
		}
		else
		{
			routeList.removeAllElements();
		}

		if(fileStore != null)
		{
			Enumeration rList = fileStore.listFiles("routes/", "*.gpx", false);

			if(rList != null)
			{
				String title = null;
				XmlDocumentParser xp = null;
				String fn = null;

				while(rList.hasMoreElements() == true)
				{
					fn = (String)rList.nextElement();

					int itemIdx = fn.indexOf(".gpx");

					if(itemIdx != -1)
					{
						xp = fileStore.loadXmlDocument("routes/" + fn, false);
						title = GpxParser.getRouteName(xp);
						fn = fn.substring(0, fn.indexOf(".gpx"));
					}

					String[] pair = new String[2];
					pair[0] = fn;
					pair[1] = title;

					routeList.addElement(pair);
				}
			}
		}
	}

	/**
	 * The route is wrapped in a Target and set as both the navigation and the selected target. It
	 * is marked unmodified, so replacing it without edits skips the save prompt.
	 */
	private void loadRoute(Route r)
	{
		if(r != null)
		{
			Target t = new Target(32);
			t.setRoute(r);

			EngineManager.getTargetEngine().setNavTarget(t);
			EngineManager.getTargetEngine().setSelectedTarget(t);

			currentRoute = r;
			currentRoute.modified = false;
			lastFixTime = 0L;

			sendEvent(new CommandEvent2(702, currentRoute));
		}
	}

	/**
	 * Event 702 carries null here, so listeners learn that no route is loaded.
	 */
	private void unloadRoute()
	{
		if(isRouteLoaded() == true)
		{
			EngineManager.getTargetEngine().setNavTarget(null);
			EngineManager.getTargetEngine().setSelectedTarget(null);

			currentRoute.clear();
			currentRoute = null;
			lastFixTime = 0L;

			sendEvent(new CommandEvent2(702, currentRoute));
		}
	}

	/**
	 * A GPX route is preferred over a track, because flag 1 is checked before flag 2; a track is
	 * turned into a route with buildTrack. Event 705 is sent whether or not anything loaded.
	 */
	private void openRoute(String path)
	{
		if(path != null &&
				fileStore != null)
		{
			String progress = Resources.getLocalisedString("PROGRESS_LOADING_PLEASE_WAIT");

			DisplayQueue.pushTypedAlert(null, progress, 6);

			String fullPath = "routes/" + path + ".gpx";
			XmlDocumentParser xp = fileStore.loadXmlDocument(fullPath, false);

			GpxData gpx = GpxParser.parseGpx(xp);

			if(gpx.hasFlag(1) == true &&
					gpx.route != null)
			{
				loadRoute(gpx.route);
			}
			else if(gpx.hasFlag(2) == true &&
					gpx.track != null)
			{
				loadRoute(gpx.track.buildTrack());
			}

			sendEvent(new CommandEvent2(705, null));
		}
	}

	/**
	 * The description serves as the file base name, so once set, later saves overwrite the same
	 * file. Without one, a unique name is made from the sanitized route name.
	 */
	private void saveRoute(Route r)
	{
		if(r != null &&
				fileStore != null)
		{
			String title = null;
			int tries = 0;

			if(r.getDescription() == null)
			{
				title = new String(FileUtil.sanitizeName(r.getName()));

				// find the first free name: title, title_2, title_3, ...
				do
				{
					++tries;
				}
				while(routeNameExists(title + ((tries > 1) ? "_" + String.valueOf(tries) : "")));

				// Example: with Home and Home_2 taken, tries reaches 3, "Home_3" is free, and the
				// title becomes Home_3.
				if(tries > 1)
				{
					title = title + "_" + String.valueOf(tries);
				}

				// Updates the list entry first so that later routeNameExists checks within this
				// run see the new file name.
				renameRouteEntry(r.getName(), title);
				r.setDescription(title);
			}
			else
			{
				title = r.getDescription();
			}

			String fullPath = "routes/" + title + ".gpx";
			XmlDocumentParser xp = GpxWriter.buildRouteGpx(r);

			fileStore.saveXmlDocument(fullPath, xp, false);
			r.modified = false;
			reloadRouteList();
		}
	}

	private void deleteRoute(String path)
	{
		if(path != null)
		{
			String fullPath = routesPath + path + ".gpx";

			FileUtil.deleteFile(fullPath);

			reloadRouteList();
			sendEvent(new CommandEvent2(701, null));
		}
	}

	/**
	 * The inner loop runs inside try, so a Throwable from one task is logged and the outer loop
	 * goes back to processing. On shutdown the listener is removed and AppEvent 3 is fired.
	 */
	public final void run()
	{
		EngineManager.addListener(this, 8);

		while(shutdown == false)
		{
			try
			{
				while(shutdown == false)
				{
					GpsState fix = null;
					PrioritizedItem req = nextTask();

					if(req != null)
					{
						switch(req.getCode())
						{
						case 501: // new route
						{
							Route n = (Route)req.getValue();
							loadRoute(n);
							break;
						}

						case 503: // load route by name
						{
							String path = (String)req.getValue();
							openRoute(path);
							break;
						}

						case 502: // unload route
						{
							unloadRoute();
							break;
						}

						case 505: // delete route
						{
							String path = (String)req.getValue();
							deleteRoute(path);
							break;
						}

						case 504: // save route
						{
							Route s = (Route)req.getValue();
							saveRoute(s);
							break;
						}

						case 507: // save current route, then close it
						{
							saveRoute(currentRoute);
							unloadRoute();
							break;
						}

						case 506: // save current route, then open a new one
						{
							saveRoute(currentRoute);
							unloadRoute();

							Route u = (Route)req.getValue();
							loadRoute(u);
							break;
						}

						case 508: // save current route, then load one by name
						{
							// No unloadRoute here; openRoute replaces currentRoute only if the
							// file yields a route or track.
							saveRoute(currentRoute);

							String path2 = (String)req.getValue();
							openRoute(path2);
							break;
						}

						case 510: // position update
						{
							if(isRouteLoaded() == false)
							{
								break;
							}

							fix = locator.getCurrentGpsData();

							// handle can queue several 510 tasks for the same fix; matching
							// timestamps skip the repeats.
							if(lastFixTime == fix.position.timestamp)
							{
								break;
							}

							lastFixTime = fix.position.timestamp;

							// A non-zero result means progress, so 702 is sent first; 1 then adds
							// a point-visited notice and 2 a route-completed message.
							int nor = currentRoute.segmentIndexOf(fix.position.position);

							if(nor != 0)
							{
								sendEvent(new CommandEvent2(702, currentRoute));
							}

							switch(nor)
							{
							case 1:
							{
								sendEvent(new CommandEvent2(703, currentRoute));

								String msg = Resources.getFormattedString("NOTE_ROUTE_POINT_VISITED", new StringBuffer(String.valueOf(currentRoute.getCurrentIndex())).append("/").append(currentRoute.size()).toString());
								DisplayQueue.showNotice(msg);
								break;
							}

							case 2:
							{
								String msg = Resources.getLocalisedString("NOTE_ROUTE_COMPLETED");
								sendEvent(new CommandEvent2(704, currentRoute));
								DisplayQueue.pushInfo(msg);
								break;
							}
							}

							break;
						}
						}
					}
				}
			}
			catch(Throwable e)
			{
				log(e.toString());
			}
		}

		EngineManager.removeListener(this, 8);
		fireEvent(new AppEvent(3, null));
	}

	/**
	 * Each branch resets its request id to -1 so that one reply is acted on once. Text that is not
	 * a number is ignored in the point and distance branches.
	 */
	public final void onConfirmation(int ref, boolean ok, String text)
	{
		if(ref == pointInputRequest)
		{
			if(ok == true)
			{
				try
				{
					int jumpTo = Integer.parseInt(text);

					if(isRouteLoaded() == true)
					{
						// Converts the 1-based entry to a 0-based index: entering 5 selects index
						// 4.
						currentRoute.setCurrentIndex(jumpTo - 1);
						lastFixTime = 0L;
						sendEvent(new CommandEvent2(702, currentRoute));
					}
				}
				catch(NumberFormatException e)
				{
				}
			}

			pointInputRequest = -1;
		}
		else if(ref == distanceInputRequest)
		{
			if(ok == true)
			{
				try
				{
					double d = Double.parseDouble(text);
					// Turns the entered display-unit value into the route's base unit: if one base
					// unit shows as 2.0, entering 10 stores 5.
					d /= MeasureFormat.toUnitLength(1.0D);

					if(isRouteLoaded() == true)
					{
						currentRoute.setHitRadius(d);
						lastFixTime = 0L;
					}
				}
				catch(NumberFormatException e)
				{
				}
			}

			distanceInputRequest = -1;
		}
		else if(ref == saveConfirmRequest)
		{
			if(ok == true)
			{
				addTask(new PrioritizedItem(507, 1, null));
			}
			else
			{
				addTask(new PrioritizedItem(502, 1, null));
			}

			saveConfirmRequest = -1;
		}
		else if(ref == saveNewRequest)
		{
			if(ok == true)
			{
				// text is the name sent as the alert payload in requestNewRoute.
				addTask(new PrioritizedItem(506, 1, new Route(text)));
			}
			else
			{
				addTask(new PrioritizedItem(501, 1, new Route(text)));
			}

			saveNewRequest = -1;
		}
		else if(ref == saveRenameRequest)
		{
			if(ok == true)
			{
				addTask(new PrioritizedItem(508, 1, text));
			}
			else
			{
				addTask(new PrioritizedItem(503, 1, text));
			}

			saveRenameRequest = -1;
		}
		else if(ref == skipRequest)
		{
			if(ok == true)
			{
				int idx = Integer.parseInt(text);

				// Only points 1 to size are accepted, and each is stored 0-based.
				if(isRouteLoaded() == true &&
						idx > 0 &&
						idx <= currentRoute.size())
				{
					try
					{
						currentRoute.setCurrentIndex(idx - 1);
						lastFixTime = 0L;
						sendEvent(new CommandEvent2(702, currentRoute));
					}
					catch(NumberFormatException e)
					{
						log("skip2PointXConfirmed(" + idx + ") failed: " + e);
					}
				}
			}

			skipRequest = -1;
		}
	}

	/**
	 * Always returns false. Position events queue task 510 at priority 2, while UI requests use
	 * priority 1.
	 */
	public final boolean handle(AppEvent event)
	{
		// 206: position update
		if(isRouteLoaded() == true &&
				event.getType() == 206)
		{
			addTask(new PrioritizedItem(510, 2, null));
		}

		return false;
	}

	public final String text()
	{
		if(currentRoute != null &&
				currentRoute.size() > 0)
		{
			// Shows a 1-based position: index 2 of 5 points gives "3/5".
			return Resources.getFormattedString("ROUTE_STATE_LOADED", new StringBuffer(String.valueOf(currentRoute.getCurrentIndex() + 1)).append("/").append(currentRoute.size()).toString());
		}

		return Resources.getLocalisedString("ROUTE_STATE_IDLE");
	}

	/**
	 * Compares file base names without regard to case, so "home" counts as taken when Home.gpx is
	 * listed.
	 */
	private boolean routeNameExists(String rName)
	{
		String[] pair = new String[2];
		pair[0] = "";
		pair[1] = "";

		for(int index = 0; index < routeList.size(); ++index)
		{
			pair = (String[])routeList.elementAt(index);

			if(pair != null &&
					pair[0].equalsIgnoreCase(rName) == true)
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * Matches on the title, pair[1], and changes the file name of the first match only.
	 */
	private void renameRouteEntry(String currentName, String newName)
	{
		if(routeList != null)
		{
			for(int index = 0; index < routeList.size(); ++index)
			{
				String[] pair = (String[])routeList.elementAt(index);

				if(pair[1].equals(currentName) == true)
				{
					pair[0] = newName;
					routeList.setElementAt(pair, index);
					break;
				}
			}
		}
	}

	/**
	 * Runs on the calling thread. A track still named "Track" takes the file's base name instead:
	 * "tracks/Walk.gpx" is cut after '/' and before '.', giving "Walk". The description is cleared
	 * so that saveRoute picks a fresh, unique file name.
	 */
	public final void importTrack(String trackTitle, String newTitle)
	{
		Route r = null;
		String path = "tracks/" + trackTitle + ".gpx";
		XmlDocumentParser xp = fileStore.loadXmlDocument(path, false);
		GpxData gpx = GpxParser.parseGpx(xp);

		if(gpx.hasFlag(2) == true &&
				gpx.track != null)
		{
			if(gpx.track.getName().equals("Track") == true)
			{
				int idx = path.indexOf(47) + 1;
				String title = path.substring(idx);
				int dotPos = title.indexOf(46);
				title = title.substring(0, dotPos);
				gpx.track.setName(title);
			}

			r = gpx.track.buildTrack();
		}

		if(r != null)
		{
			r.setName(newTitle);
			r.setDescription(null);

			saveRoute(r);
		}
	}
}
