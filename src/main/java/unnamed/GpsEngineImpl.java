/*
 * Runs a GPS connection as a state machine on its own background thread, moving from idle through
 * connecting, verifying and starting into streaming, with polling and stopping as side paths.
 * Callers such as connect2, stopGpsUpdate and onStreamError change the state and wake the thread,
 * and run() then does the receiver work and waits for a time chosen by the state. receiverData is
 * handed to the receiver in attach. refreshFix copies it into lastGpsData under that object's
 * lock, and notifyListeners merges it into currentGpsData and sends it in events. currentGpsData
 * is the one shared record given to listeners and returned by getCurrentGpsData.
 */
package unnamed;

public final class GpsEngineImpl extends BackgroundService implements Labeled, Runnable {
	/**
	 * Wait in milliseconds after a loop step, indexed by state: polling (5) retries every 60000
	 * ms, and streaming (6) without a receiver waits 1000 ms.
	 */
	private static final int[] STATE_DELAYS_MS = { 0, 1, 0, 1, 1, 60000, 1000, 0, 0 };

	/**
	 * Current state 0 to 6 as named in stateName; it is written both by the service thread and by
	 * callers such as connect2 and onStreamError.
	 */
	private int state = 0;

	/**
	 * Buffer handed to the receiver in attach; only refreshFix reads it, copying it into
	 * lastGpsData.
	 */
	private GpsState receiverData = new GpsState();

	/**
	 * Latest copy of receiverData, and also the lock shared by refreshFix and notifyListeners.
	 */
	private GpsState lastGpsData = new GpsState();

	/**
	 * The data last sent in an event, so notifyListeners can skip data that has not changed.
	 */
	private GpsState lastNotifiedGpsData = new GpsState();

	private GpsState currentGpsData = new GpsState();

	/**
	 * Counts fixes since the last own-position save; starting at 10 makes the very first fix
	 * trigger a save.
	 */
	private int retryCount = 10;

	private BaseModule gpsReceiver = null;

	private String receiverUrl = null;

	private String receiverParam = null;

	private int pendingRequestId = -1;

	/**
	 * When true, the stopping step also clears setting 13, which run() reads at start to decide
	 * whether to reconnect.
	 */
	private boolean stopRequested = false;

	/**
	 * Passed to the receiver's setActive on start, and selects a 2000 ms wait while streaming;
	 * each disconnect clears it.
	 */
	private boolean singleShot = false;

	/**
	 * Seconds returned by getTimeout; it is -1 until notifyListeners or setting 48 supplies a
	 * value.
	 */
	private long timeoutSeconds = -1L;

	/**
	 * Position ages in seconds; only nonzero entries count toward timeoutSeconds.
	 */
	private long[] fixIntervals = new long[10];

	private int pollCount = 0;

	public GpsEngineImpl(MessageHandler handler, int id) {
		super(handler, 8);
	}

	/**
	 * Returns 2 without starting when there is no app-folder engine; otherwise it resets to idle,
	 * starts the service thread and returns 1.
	 */
	public final int startEngine() {
		AppDataStore appFolder;
		if ((appFolder = EngineManager.getAppFolderEngine()) == null) {
			return 2;
		} else {
			this.state = 0;
			startThread(this);
			return 1;
		}
	}

	/**
	 * A position string is accepted only for the pending request and only on success; a string
	 * that GeoPoint.parse rejects is dropped.
	 */
	public final void onConfirmation(int requestId, boolean success, String data) {
		GeoPoint geo;
		if (requestId == this.pendingRequestId && success
				&& (geo = GeoPoint.parse(data, Settings.getInt(12))) != null) {
			onFix(geo);
		}
	}

	public final void setRunning(boolean running) {
		shutdown();
	}

	public final void setSuspended(boolean suspended) {
	}

	/**
	 * Every state except idle counts as active, including stopping and connecting.
	 */
	public final boolean isActive() {
		if (state != 0) {
			return true;
		} else {
			return false;
		}
	}

	public final int getState() {
		return this.state;
	}

	/**
	 * Starts only from idle. A null url falls back to the stored url and parameter, which lets
	 * run() reconnect to the last receiver. A url of two characters or fewer is ignored.
	 */
	public final void connect2(String url, String param, boolean single) {
		this.singleShot = single;
		if (state == 0) {
			if (url == null) {
				url = Settings.getString(15);
				param = Settings.getString(14);
			}
			if (url != null && url.length() > 2) {
				this.receiverUrl = url;
				this.receiverParam = param;
				this.setState(3, 0);
				wakeAll();
			}
		}
	}

	/**
	 * Acts only in the starting, verifying, polling or streaming states. A true stopRequested
	 * makes the stopping step clear setting 13, so no reconnect happens at the next start.
	 */
	public final void stopGpsUpdate() {
		this.log(new StringBuffer("GPSEngine.stopGpsUpdate() called in state ")
				.append(state).toString());
		if (state != 0 && state != 2 && state != 3) {
			this.stopRequested = true;
			this.setState(2, 0);
			wakeAll();
		}
	}

	/**
	 * Same as stopGpsUpdate, but it leaves setting 13 set, so run() reconnects on the next start.
	 */
	public final void stopGpsUpdateWithFlag(boolean flag) {
		this.log(new StringBuffer("GPSEngine.stopGpsUpdate() called in state ")
				.append(state).toString());
		if (state != 0 && state != 2 && state != 3) {
			this.stopRequested = false;
			this.setState(2, 0);
			wakeAll();
		}
	}

	/**
	 * Overwrites currentGpsData with a fix that has a position only: altitude, index and distance
	 * are zeroed with their flags cleared, the timestamp is set and the time data is reset.
	 * Because retryCount starts at 10, own-position saves happen on fixes 1, 12, 23 and so on,
	 * once every eleventh fix.
	 */
	private void applyFix(GeoPoint geo, long time) {
		currentGpsData.setFlag(1, true);
		currentGpsData.position.position.copyFrom(geo);
		this.currentGpsData.position.setFlag(3, true);
		this.currentGpsData.position.position.alt = 0.0D;
		this.currentGpsData.position.setFlag(4, false);
		this.currentGpsData.position.index = 0;
		this.currentGpsData.position.setFlag(8, false);
		this.currentGpsData.position.distance = 0.0D;
		this.currentGpsData.position.setFlag(16, false);
		this.currentGpsData.position.timestamp = time;
		this.currentGpsData.position.setFlag(32, true);
		currentGpsData.timeData.reset();
		currentGpsData.updateFixQuality();
		if (retryCount >= 10) {
			if (EngineManager.getTargetEngine() != null) {
				EngineManager.getTargetEngine().requestOwnPosSave();
			}
			this.retryCount = 0;
		} else {
			this.retryCount++;
		}
	}

	/**
	 * Stamps the fix with Settings.now() and sends event 206 at once, without waiting for the
	 * loop.
	 */
	public final void onFix(GeoPoint geo) {
		applyFix(geo, Settings.now());
		sendEvent(new TaggedEvent(206, currentGpsData));
	}

	/**
	 * Same as onFix, but keeps the point's own timestamp.
	 */
	public final void onFixData(TimedPoint point) {
		applyFix(new GeoPoint(point.lon, point.lat, point.alt), point.timestamp);
		sendEvent(new TaggedEvent(206, currentGpsData));
	}

	public final GpsState getCurrentGpsData() {
		return this.currentGpsData;
	}

	/**
	 * The outer loop catches any Throwable from a step, logs it and re-enters the inner loop, so a
	 * failing step does not end the thread; only shutdown does.
	 */
	public final void run() {
		// Setting 13 is set once a session reaches the starting state, so a receiver started in an
		// earlier run is reconnected with its stored url.
		if (Settings.getBoolean(13)) {
			connect2(null, null, false);
		}
		while (!this.shutdown) {
			try {
				GpsEngineImpl self = this;
				while (!self.shutdown) {
					switch (self.state) {
					case 0:
						self.log("STATE_IDLE");
						break;
					case 1:
						// Starting: the url and parameter are stored for the next launch, then the
						// state moves straight to streaming, and continue skips the wait.
						Settings.setBoolean(13, true);
						Settings.setString(15, self.receiverUrl);
						Settings.setString(14, self.receiverParam);
						// The last block of the previous receiver must not reach the new session's trip data.
						self.lastGpsData.reset();
						self.setState(6, 200);
						if (self.gpsReceiver != null) {
							self.gpsReceiver
									.setActive(self.singleShot);
						}
						SpeedTracker.clearStartPoint();
						continue;
					// Stopping: a true stopRequested, from stopGpsUpdate, clears setting 13. A
					// false one, from stopGpsUpdateWithFlag, keeps the setting and is then set
					// true.
					case 2:
						self.log(new StringBuffer(
								"service(): state ")
								.append(self.state).append(" >>>")
								.toString());
						if (self.stopRequested) {
							Settings.setBoolean(13, false);
						} else {
							self.stopRequested = true;
						}
						self.disconnectReceiver();
						self.log(new StringBuffer(
								"service(): state ")
								.append(self.state).append(" <<<")
								.toString());
						break;
					// Connecting: success leads to verifying and failure goes back to idle;
					// continue runs the next step with no wait.
					case 3:
						if (self.connectReceiver()) {
							self.setState(4, 202);
						} else {
							self.setState(0, 250);
						}
						continue;
					// Verifying: if the receiver is not ready, or there is no receiver, it is
					// disconnected and the engine returns to idle with event 251.
					case 4:
						if (self.gpsReceiver != null) {
							if (self.gpsReceiver.isReady()) {
								self.setState(1, 203);
							} else {
								self.log("Verify failed, disconnecting...");
								self.disconnectReceiver();
								self.setState(0, 251);
							}
						} else {
							self.log("Tried to verify without receiver, disconnecting...");
							self.disconnectReceiver();
							self.setState(0, 251);
						}
						continue;
					// Polling: retries the connection. On failure it sends event 205, and the
					// 60000 ms table delay runs before the next try.
					case 5:
						if (self.connectReceiver()) {
							self.setState(6, 204);
							if (self.gpsReceiver != null) {
								self.gpsReceiver
										.setActive(self.singleShot);
							}
							SpeedTracker.clearStartPoint();
						} else {
							self.sendEvent(new TaggedEvent(
									205, null));
						}
						break;
					case 6:
						self.notifyListeners();
						break;
					default:
						self.log("GPSEngineImpl default case!!");
					}
					// After a step the table delay is used unless the engine is streaming with a
					// receiver. In that case a receiver that is not running uses awaitSignal,
					// single-shot waits 2000 ms, and otherwise the wait is setting 32 in seconds,
					// so 5 gives 5000 ms.
					if (self.gpsReceiver == null
							|| self.state != 6) {
						self
								.waitFor((long) GpsEngineImpl.STATE_DELAYS_MS[self.state]);
					} else {
						if (!self.gpsReceiver.isRunning()) {
							self.awaitSignal();
						} else if (self.singleShot) {
							self.waitFor(2000L);
						} else {
							self
									.waitFor((long) (Settings
											.getInt(32) * 1000));
						}
					}
				}
			} catch (Throwable error) {
				this.log(new StringBuffer(
						"run()->service thrown: ").append(error.toString())
						.toString());
			}
		}
		// After shutdown the receiver is released and AppEvent 3 is fired.
		disconnectReceiver();
		this.fireEvent(new AppEvent(3, null));
		log("run(): completed.");
	}

	/**
	 * Logs the transition by name. An eventCode of 0 changes the state silently, and any positive
	 * code is sent with currentGpsData.
	 */
	private final void setState(int newState, int eventCode) {
		String previous = stateName();
		this.state = newState;
		this
				.log(new StringBuffer(String.valueOf(previous)).append(" -> ")
						.append(stateName()).toString());
		if (eventCode > 0) {
			sendEvent(new TaggedEvent(eventCode, currentGpsData));
		}
	}

	/**
	 * Sends event 208 and creates a receiver for the url; success requires that the receiver's
	 * handleCommand(url) accepts it. A null url fails without any event.
	 */
	private boolean connectReceiver() {
		log(new StringBuffer("connect(").append(receiverUrl).append(")...")
				.toString());
		boolean connected = false;
		if (receiverUrl != null) {
			sendEvent(new TaggedEvent(208, currentGpsData));
			if (createReceiver(receiverUrl)) {
				connected = gpsReceiver.handleCommand(receiverUrl);
			} else {
				connected = false;
			}
		}
		if (connected) {
			log("- connect() success");
		} else {
			log("- connect() failure");
		}
		return connected;
	}

	/**
	 * Calls start() on the receiver and drops it, then resets currentGpsData: its position, its
	 * time data, satellite slot 0 to 0 and slots 1 to 12 to -1, fix quality to 0 and flag 2.
	 */
	private void disconnectReceiver() {
		this.singleShot = false;
		log(new StringBuffer("disconnect(").append(receiverUrl)
				.append(") >>>").toString());
		if (this.gpsReceiver != null) {
			log("- gpsReceiver disconnecting...");
			sendEvent(new TaggedEvent(209, currentGpsData));
			this.gpsReceiver.start();
			this.gpsReceiver = null;
		}
		log("- gpsReceiver disconnected");
		this.currentGpsData.position.reset(28);
		currentGpsData.timeData.reset();
		for (int slot = 1; slot < 13; slot++) {
			currentGpsData.satelliteSlots[slot] = -1;
		}
		currentGpsData.satelliteSlots[0] = 0;
		this.currentGpsData.fixQuality = 0;
		this.currentGpsData.setFlag(2, false);
		log(new StringBuffer("disconnect(").append(receiverUrl)
				.append(") <<<").toString());
	}

	/**
	 * Same reset as disconnectReceiver, but the receiver is dropped without calling it or sending
	 * event 209; onStreamError uses it.
	 */
	private void forceDisconnect() {
		log(new StringBuffer("forceDisconnect() ").append(receiverUrl).append(
				") >>>").toString());
		this.singleShot = false;
		this.gpsReceiver = null;
		this.currentGpsData.position.reset(28);
		this.currentGpsData.timeData.reset();
		for (int slot = 1; slot < 13; slot++) {
			currentGpsData.satelliteSlots[slot] = -1;
		}
		currentGpsData.satelliteSlots[0] = 0;
		this.currentGpsData.fixQuality = 0;
		this.currentGpsData.setFlag(2, false);
		log(new StringBuffer("forceDisconnect() ").append(receiverUrl).append(
				") <<<").toString());
	}

	/**
	 * Returns early when lastGpsData equals what was last sent. Only this comparison holds the
	 * lock; the steps after it read lastGpsData without it.
	 */
	private void notifyListeners() {
		if (lastGpsData == null) {
			return;
		} else {
			synchronized (lastGpsData) {
				if (lastNotifiedGpsData != null
						&& lastNotifiedGpsData.equals(lastGpsData)) {
					log("lastNotifiedGpsData == lastGpsData");
					return;
				}
			}
			// Position flag 8 follows isGoodFix, and a poor fix also gets index 0. Without
			// position flag 1, only the time, quality, satellites and flag 2 are copied, so
			// currentGpsData keeps its previous position; with the flag, the whole record is
			// copied.
			try {
				if (lastGpsData.isGoodFix()) {
					this.lastGpsData.position.setFlag(8, true);
				} else {
					this.lastGpsData.position.setFlag(8, false);
					this.lastGpsData.position.index = 0;
				}
				if (state == 6) {
					SpeedTracker.addPoint(lastGpsData);
				}
				if (!lastGpsData.position.hasFlag(1)) {
					currentGpsData.timeData
							.copyFrom(lastGpsData.timeData);
					currentGpsData.fixQuality = lastGpsData.fixQuality;
					for (int i = 0; i < 13; i++) {
						currentGpsData.satelliteSlots[i] = lastGpsData.satelliteSlots[i];
					}
					if (lastGpsData.position.hasFlag(2)) {
						this.currentGpsData.setFlag(2, true);
					} else {
						this.currentGpsData.setFlag(2, false);
					}
				} else {
					currentGpsData.copyFrom(lastGpsData);
				}
			} catch (Throwable ignored) {
			}
			// Age of the position in seconds; for example, a timestamp 30000 ms old gives 30. It
			// is stored in fixIntervals[0] while within the bound.
			if (lastGpsData.position.timestamp > 0L) {
				long remaining = (System.currentTimeMillis()
						- lastGpsData.position.timestamp) / 1000L;
				GpsEngineImpl self = this;
				if (remaining <= 43200000L) {
					self.fixIntervals[0] = remaining;
				}
			}
			// Event 206 is sent when currentGpsData has flag 1, otherwise event 207 for flag 2.
			// lastNotifiedGpsData advances only when an event is sent, so data with neither flag
			// is processed again at the next step.
			if (currentGpsData.hasFlag(1)) {
				sendEvent(new TaggedEvent(206, currentGpsData));
				lastNotifiedGpsData.copyFrom(lastGpsData);
			} else if (currentGpsData.hasFlag(2)) {
				sendEvent(new TaggedEvent(207, currentGpsData));
				lastNotifiedGpsData.copyFrom(lastGpsData);
			}
			// timeoutSeconds is taken from fixIntervals and the count of its nonzero entries; when
			// every entry is zero it keeps its old value.
			GpsEngineImpl self = this;
			int count = 0;
			long total = 0L;
			for (int i = 0; i < 10; i++) {
				if (self.fixIntervals[i] != 0L) {
					total = self.fixIntervals[i];
					count++;
				}
			}
			if (count > 0) {
				self.timeoutSeconds = total / (long) count;
			}
		}
	}

	/**
	 * While idle and with no positive timeout, it falls back to setting 48; once the value is
	 * positive it is kept.
	 */
	public final long getTimeout() {
		if (!isActive() && timeoutSeconds <= 0L) {
			timeoutSeconds = Settings.getLong(48);
		}
		return timeoutSeconds;
	}

	/**
	 * Any existing receiver is disconnected first. file:/ and btspp:/ urls load BTGPSReceiver,
	 * locationAPI:/ urls load LocationReceiver, and other urls fail. Classes are loaded by name,
	 * so a missing class is caught here and returns false.
	 */
	private final boolean createReceiver(String url) {
		if (gpsReceiver != null) {
			log("Disconnecting previous receiver before creating new...");
			disconnectReceiver();
		}
		try {
			if (url.indexOf("file:/") != -1 || url.indexOf("btspp:/") != -1) {
				if (gpsReceiver == null) {
					gpsReceiver = (BaseModule) Class.forName("unnamed.BTGPSReceiver")
							.newInstance();
					if (gpsReceiver != null) {
						gpsReceiver.attach(receiverData, this);
						return true;
					}
				}
				return false;
			} else if (url.indexOf("locationAPI:/") == -1) {
				return false;
			} else {
				try {
					// Without the Location API class the user is told, and setting 13 and the
					// stored url are cleared so no reconnect follows. The thrown exception becomes
					// a false return in the outer catch.
					Class.forName("javax.microedition.location.Location");
				} catch (Exception notFound) {
					DisplayQueue
							.showNotice(Resources.getLocalisedString("NOTE_LOCAPI_DENIED"));
					Settings.setBoolean(13, false);
					Settings.setString(15, "");
					throw new Exception(
							"Location API called without permission");
				}
				if (gpsReceiver != null) {
					return false;
				} else {
					gpsReceiver = (BaseModule) Class.forName("unnamed.LocationReceiver").newInstance();
					if (gpsReceiver == null) {
						return false;
					} else {
						gpsReceiver.attach(receiverData, this);
						return true;
					}
				}
			}
		} catch (Exception e) {
			this.log(new StringBuffer("- Creating GPSReceiver failed: ")
					.append(e.toString()).toString());
			this.log(e.getMessage());
			return false;
		}
	}

	/**
	 * Copies receiverData into lastGpsData under its lock. It wakes the loop only when the
	 * receiver is not running or force is set; a running receiver's loop otherwise resumes when
	 * its timed wait ends.
	 */
	public final void refreshFix(boolean force) {
		synchronized (lastGpsData) {
			lastGpsData.copyFrom(receiverData);
		}
		if (this.gpsReceiver != null
				&& (!gpsReceiver.isRunning() || force)) {
			wakeAll();
		}
	}

	/**
	 * Errors are ignored after shutdown and while polling. The thread is woken in every case so it
	 * acts on any new state.
	 */
	public final void onStreamError(int errorCode) {
		if (!this.shutdown) {
			this.log(new StringBuffer("stream error: ").append(errorCode)
					.append(" state: ").append(state).toString());
			if (this.state != 5) {
				if (errorCode == -1) {
					// The receiver has closed its own stream (end of file or stop); drop it.
					forceDisconnect();
					setState(0, 201);
					DisplayQueue
							.showNotice(Resources.getLocalisedString("NOTE_GPS_STOPPED"));
				} else if (errorCode == -6 || errorCode == -7) {
					this.log("disconnect error timed out");
					forceDisconnect();
					setState(0, 201);
					DisplayQueue
							.showNotice(Resources.getLocalisedString("NOTE_GPS_STOPPED"));
				} else if (errorCode == -5) {
					this.log("Verify failed, disconnecting...");
					forceDisconnect();
					setState(0, 201);
				} else if (errorCode == -8 || errorCode == -9) {
					// these errors are ignored
				} else {
					// Other codes: while streaming, the receiver is dropped and the engine polls
					// with event 205. In any other state except stopping, the engine moves to
					// stopping. If it is already stopping, it is forced to idle with a notice.
					this.log("stream error - 3");
					if (this.state == 6) {
						this
								.log("Streaming error 1, disconnecting and starting polling...");
						disconnectReceiver();
						setState(5, 205);
					} else if (this.state != 2) {
						this.log("Streaming error 2, disconnecting...");
						setState(2, 0);
					} else if (errorCode != -1) {
						forceDisconnect();
						setState(0, 201);
						DisplayQueue
								.showNotice(Resources.getLocalisedString("NOTE_GPS_STOPPED"));
					}
				}
			}
		}
		wakeAll();
	}

	private final String stateName() {
		switch (state) {
		case 0:
			return "IDLE";
		case 1:
			return "STARTING";
		case 2:
			return "STOPPING";
		case 3:
			return "CONNECTING";
		case 4:
			return "VERIFYING";
		case 5:
			return "POLLING";
		case 6:
			return "STREAMING";
		default:
			return "";
		}
	}

	/**
	 * Localised status. While streaming it reflects fix quality 0 to 3, and any other quality
	 * reads as off.
	 */
	public final String text() {
		switch (state) {
		case 0:
			return Resources.getLocalisedString("GPS_STATE_OFF");
		case 1:
			return Resources.getLocalisedString("GPS_STATE_STARTING");
		case 2:
			return Resources.getLocalisedString("GPS_STATE_DISCONNECTING");
		case 3:
			return Resources.getLocalisedString("GPS_STATE_CONNECTING");
		case 4:
			return Resources.getLocalisedString("GPS_STATE_VERIFING");
		case 5:
			return Resources.getLocalisedString("GPS_STATE_POLLING");
		case 6:
			{
				GpsState gps;
				switch ((gps = currentGpsData).fixQuality) {
				case 0:
					return Resources.getLocalisedString("GPS_STATE_SEARCHING");
				case 1:
					return Resources.getLocalisedString("GPS_STATE_LOW");
				case 2:
					return Resources.getLocalisedString("GPS_STATE_MEDIUM");
				case 3:
					return Resources.getLocalisedString("GPS_STATE_GOOD");
				default:
					return Resources.getLocalisedString("GPS_STATE_OFF");
				}
			}
		default:
			return Resources.getLocalisedString("GPS_STATE_OFF");
		}
	}

	/**
	 * Sends event 255 when there is no receiver or the receiver is not busy.
	 */
	public final void checkReceiver() {
		boolean busy = false;
		if (gpsReceiver != null) {
			busy = gpsReceiver.isBusy();
		}
		if (!busy) {
			this.sendEvent(new TaggedEvent(255, null));
		}
	}

	/**
	 * Calls setActive(false) on the receiver only while the engine is active.
	 */
	public final void pauseReceiver() {
		if (isActive() && gpsReceiver != null) {
			gpsReceiver.setActive(false);
		}
	}
}
