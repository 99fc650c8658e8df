/*
 * Builds the application's background engines on demand, keeps each one in a field and tracks them
 * with two bit masks: one for engines that started and one for engines that reported a stop.
 * Startup runs as initDevice, startApp and startEngines in that order, after getInstance(midlet)
 * and setProgressListener. Each step advances the progress canvas and throws EngineException with
 * a code when a required part fails; most engine codes are the engine's bit negated. While the app
 * runs, the pause, stop, listener and lookup calls walk the same bit values from 1 to 1024.
 * Shutdown is driven by stop events in handle: once every started engine has reported a stop, the
 * logs are closed and the midlet is destroyed.
 */
package unnamed;

import fi.jalravia.myway.EngineException;
import fi.jalravia.myway.MyWay;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

/**
 * Creates engines and coordinates engine interaction
 */

public final class EngineManager implements ActionHandler, MessageHandler {
	
	/**
	 * Counts the engine-stopped events seen by handle; each one moves the shutdown gauge forward
	 * by about one eleventh, one step for each of the eleven engine bits.
	 */
	private static int engineEventCount;
	
	/**
	 * Master instance
	 */
	
	private static EngineManager instance;

	/**
	 * Midlet
	 */
	
	private static MyWay midlet;
	
	/**
	 * Running engines (bit field)
	 */
	
	private static int runningEngines;
	
	/**
	 * Stopped engines (bit field)
	 */
	
	private static int enabledEngines;
	
	/**
	 * Shutdown flag
	 */
	
	private static boolean shuttingDown;
	
	// The engines
	
	private BluetoothDiscovery bluetoothEngine;
	/**
	 * One field per engine, filled lazily by its static getter and reset to null when start fails;
	 * getEngine maps the bit values 1 through 1024 onto these fields.
	 */
	private GpsEngineImpl gpsEngine;
	private SmsService smsEngine;
	private MapEngine mapEngine;
	private AppDataStore appFolderEngine;
	private TrackLogEngine trackLogEngine;
	private RouteManager routeEngine;
	private TargetManager targetEngine;
	private LineManager lineEngine;
	private LicenseHandler licenseEngine;
	private RecordPersister rmsEngine;
	
	/**
	 * Properties to print at startup
	 */

	private static final String[] propertyNames = {
	    "microedition.platform",
	    "microedition.configuration",
	    "microedition.profiles",
	    "microedition.locale",
	    "microedition.io.file.FileConnection.version",
	    "bluetooth.api.version"
	};
	
	/**
	 * Time sampling window
	 */
	
	private static long[] clockSamples = new long[3];
	
	/**
	 * Confirm exit dialog id
	 */
	
	private static int confirmExitId;
	
	/**
	 * Available filescanning drives
	 */

	private static Vector availableDrives;
	
	/**
	 * Available filescanning folders
	 */

	private static Vector availableFolders;
	
	/**
	 * Startup log file path
	 */
	
	private static String logPath;
	
	/**
	 * Startup display (if any)
	 */
	
	private StartupCanvas progressListener;

	/**
	 * Public Log 4 File System
	 */
	
	private static OutputStream logStream;
	/**
	 * Holds the connection behind logStream; handle closes both once every started engine has
	 * reported a stop.
	 */
	private static FileConnection logConnection;

	/**
	 * Engine Message Log 4 File System
	 */
	
	private static OutputStream messageLogStream;
	/**
	 * Opened by startEngines so that writes append to messages.log; closed together with the other
	 * log handles in handle at final shutdown.
	 */
	private static FileConnection messageLogConnection;

	/**
	 * Platform-specific adapter chosen by initDevice; startApp, findAvailableFolders and
	 * applyDeviceMode read it, so initDevice must succeed before them.
	 */
	private static LocationSource deviceAdapter;
	
	static {
		
		// Initialize static members
		
		engineEventCount = 0;
		
		instance = null;
		midlet = null;
		
		runningEngines = 0;
		enabledEngines = 0;
		
		shuttingDown = false;
		
		// onConfirmation compares incoming request ids against this value, which applicationExit2
		// replaces with the id returned for the confirm-exit alert.
		confirmExitId = -1;
		
		availableDrives = null;
		availableFolders = null;
		
		logPath = null;
		
		logStream = null;
		logConnection = null;

		messageLogStream = null;
		messageLogConnection = null;

		deviceAdapter = null;
	}
	
	/**
	 * Constructor
	 */
	
	private EngineManager() {
		
		// Initialize members
		
		bluetoothEngine = null;
		gpsEngine = null;
		smsEngine = null;
		mapEngine = null;
		appFolderEngine = null;
		trackLogEngine = null;
		routeEngine = null;
		targetEngine = null;
		lineEngine = null;
		licenseEngine = null;
		rmsEngine = null;
	}
	
	/**
	 * Accessor for master instance
	 */
	
	public static EngineManager getInstance() {
		
		// Lazily creates the instance without touching midlet; a later getInstance(MyWay) call
		// still stores the midlet through its else branch.
		if (instance == null) {
			instance = new EngineManager();
		}
		
		return instance;
	}

	/**
	 * Initializer for master instance
	 */
	
	public static EngineManager getInstance(MyWay midlet) {
		// Both branches store the midlet, so a repeated call replaces that reference while keeping
		// the single instance and its engines.
		if (instance == null) {
			EngineManager.midlet = midlet;
			instance = new EngineManager();
		} else {
			EngineManager.midlet = midlet;
		}
		return instance;
	}
	
	/**
	 * Must be called before initDevice, startApp and startEngines, which call setProgress on this
	 * listener without a null check; startEngines drops it again after reaching 100 percent.
	 */
	public final synchronized void setProgressListener(StartupCanvas progressListener) {
		this.progressListener = progressListener;
	}

	public final void initDevice() throws EngineException {
		String devicePlatform;

		// The platform string is matched by substring in a fixed order, and the first hit wins.
		// When the property is absent, no adapter is built here. A constructor exception leaves
		// the adapter null, and a null adapter ends in EngineException -2051 below.
		if ((devicePlatform = System.getProperty("microedition.platform")) != null) {
			if (devicePlatform.indexOf("Nokia") != -1) {
				try {
					deviceAdapter = new DeviceInfo();
					Log2.log("device = Nokia");
				} catch (Exception e) {
					deviceAdapter = null;
				}
			} else if (devicePlatform.indexOf("SunMicrosystems") != -1) {
				try {
					deviceAdapter = new EmulatorDeviceAdapter();
					Log2.log("device = Emulator");
				} catch (Exception e) {
					deviceAdapter = null;
				}
			} else if (devicePlatform.indexOf("SonyEricsson") != -1) {
				try {
					deviceAdapter = new DeviceIdPoller();
					Log2.log("device = SonyEricsson");
				} catch (Exception e) {
					deviceAdapter = null;
				}
			} else if (devicePlatform.indexOf("Samsung") != -1) {
				try {
					deviceAdapter = new DeviceTracker();
					Log2.log("device = Samsung");
				} catch (Exception e) {
					deviceAdapter = null;
				}
			} else {
				try {
					deviceAdapter = new ImeiTracker();
					Log2.log("device = GeneralDevice");
				} catch (Exception e) {
					deviceAdapter = null;
				}
			}
		}
		
		if (deviceAdapter == null) {
			throw new EngineException("-2051");
		}

		progressListener.setProgress(5);
		
		// RMS Engine
		
		if (getRmsEngine() == null) {
			// The RMS engine is created here, so it is up before startApp runs. Its getter does
			// not check for a start failure, so this throws only when no instance exists or bit 1
			// is already in the stopped mask.
			throw new EngineException("-1");
		}
	}
	
	/**
	 * Loads settings and starts basic services
	 */
	
	public final void startApp() throws EngineException {
		
		String deviceSetting;
		String initialVersion;

		// Deviceadapter settings
		
		int deviceAdapterSetting = Settings.getInt(3);
		// Setting 3 selects the id mode and setting 4 holds the id. Mode 1 passes true as the
		// second argument, any other positive mode passes false, and zero or below leaves the
		// adapter's id untouched.
		deviceSetting = Settings.getString(4);
		if (deviceAdapterSetting > 0 && deviceSetting != null) {
			deviceAdapter.setDeviceId(deviceSetting, deviceAdapterSetting == 1);
		}

		// Device initialized
		
		progressListener.setProgress(10);
		
		// Check application version
		
		if ((initialVersion = Settings.getString(5)) != null) {
			initialVersion.equals(midlet.getAppProperty("MIDlet-Version"));
		}
		// Setting 5 is overwritten with the current MIDlet-Version on every start.
		Settings.setString(5, midlet.getAppProperty("MIDlet-Version"));
		
		// Check filesystem availability (AFTER RMS)

		if (listRoots() == null) {
			// If FileSystemRegistry gives no root list, or throws inside listRoots, startup aborts
			// with -2049.
			throw new EngineException("-2049");
		}

		progressListener.setProgress(15);

		boolean writeLog = false;
		
		// Setting 1 holds a log path, either entered by hand or saved by openLog after an earlier
		// folder probe. An empty or invalid value is cleared so that openLog skips the user path.
		if ((logPath = Settings.getString(1)) != null
				&& logPath.length() > 0
				&& FileUtil.isValidPath(logPath)) {
			writeLog = true;
		} else {
			logPath = null;
		}
		
		// Check for available drives / folders (if needed)
		
		if (writeLog) {
		
			openLog(true);
		
		} else {

			// Without a saved log path, the drives are scanned three levels deep, and finding no
			// usable folder aborts with -4. The scan result also feeds openLog's probing for
			// mwstart.log.
			if (findAvailableFolders(3) == null) {
				throw new EngineException("-4");
			}
			
			// Start logging to one of the available memory cards
			
			openLog(true);
			
			progressListener.setProgress(17);
			
			// Log available folders
			
			if (availableFolders != null) {
				
				Log2.log("Available folders:");
				
				for (int i = 0; i < availableFolders.size(); i++) {
					Log2.log(availableFolders.elementAt(i) + "");
				}
			}
		}

		// Record store names are logged for diagnostics only; a null list logs nothing.
		String[] stores = RecordStore.listRecordStores();
		
		for (int i = 0; stores != null && i < stores.length; i++) {
			Log2.log("RECORDSTORE " + (i + 1) + " - " + stores[i]);
		}
		
		progressListener.setProgress(20);
		
		// Start/Check Bluetooth if neccessary
		
		if (availableFolders != null) {
			
			Log2.log("Available folders:");
			
			for (int i = 0; i < availableFolders.size(); i++) {
				Log2.log(availableFolders.elementAt(i) + "");
			}
		}
		// Bluetooth is brought up when it is powered on, required by the adapter, or forced by
		// setting 26. Failure to start is fatal only in the last two cases.
		if (LocationSource.isBluetoothPowerOn2() || deviceAdapter.isDeviceRequired()
				||  Settings.getBoolean(26)) {
			logMessage("Bluetooth must be turned on!");
			if (getBluetoothEngine() == null
					&& (deviceAdapter.isDeviceRequired()
							||  Settings.getBoolean(26))) {
				throw new EngineException("-2");
			}
		}
		
		progressListener.setProgress(25);

		// AppFolder Engine
		
		if (getAppFolderEngine() == null) {
			// Created before the write-permission check; startEngines later throws -4 itself if
			// this engine is missing.
			throw new EngineException("-4");
		}
		
		progressListener.setProgress(30);

		// License Engine

		if (getLicenseEngine() == null) {
			// The license getter does not check initialize, so -1024 arises only when no instance
			// exists or bit 1024 is already in the stopped mask.
			throw new EngineException("-1024");
		}
		
		progressListener.setProgress(35);
		
		// Check for file write permissions
		
		if (!checkFileWritePermission2()) {
			// Writes a small probe file into the application path; if the file cannot be created
			// or written, startup aborts with -2050.
			throw new EngineException("-2050");
		}

		progressListener.setProgress(40);

		// Free available folders vector
		
		if (availableFolders != null) {
			// Scan results are dropped once logging and the app folder are settled. A later
			// listFolders call rebuilds both the drive list and the folder list from scratch.
			availableFolders.removeAllElements();
			availableFolders = null;
		}

		// Free available drives vector
		
		if (availableDrives != null) {
			availableDrives.removeAllElements();
			availableDrives = null;
		}
	}

	public final void startEngines() throws EngineException {

		AppDataStore appFolderEngine;
		String path;
		
		// Restart log on appfolder
		
		openLog(false);

		// Message logging
		
		try {
			// By this point the startup log has been moved to the app folder; the message log is
			// opened next, at messages.log in the same folder.
			if (FileUtil.isValidPath(
					path = AppDataStore.resolveAppPath("messages.log"))) {
				Log2.log("Logging to: " + path);
				messageLogConnection = FileUtil.openFile(path, true, true);
				// Opening the output stream at the current file size appends to messages.log
				// instead of overwriting it. Any failure disables Log and closes whatever was
				// opened.
				messageLogStream = messageLogConnection.openOutputStream
					(messageLogConnection.fileSize());
				if (messageLogStream != null && messageLogConnection != null) {
					Log.setOutput(messageLogStream);
				} else {
					Log.disable();
				}
			} else {
				Log.disable();
			}
		} catch (Exception ex) {
			Log.disable();
			try {
				if (messageLogStream != null) {
					messageLogStream.close();
				}
				if (messageLogConnection != null) {
					messageLogConnection.close();
				}
			} catch (Exception ioex) {}
		}
		
		// Invalid registration data resets data & key
		
		if ((appFolderEngine = getAppFolderEngine()) != null) {
		
			// Key and data are removed before the frozen check, so the reset applies on both
			// branches below.
			if (appFolderEngine.loadRegistrationData() == false) {
				appFolderEngine.removeRegistrationKey();
				appFolderEngine.removeRegistrationData();
			}
			
			// Settings frozen
			
			if (Settings.isFrozen()) {

				// Remove own position target file
				
				if (getAppFolderEngine() != null
						&& (path = AppDataStore
								.resolveAppPath("OwnPosTarget.gpx")) != null) {
					FileUtil.deleteFile(path);
				}

				// Frozen settings end startup here: shutdown is requested instead of creating the
				// remaining engines, and the progress listener stays set on this path.
				midlet.shutdown(false, true);
				
			} else {
				
				// Initialize static members
				
				MeasureFormat.setUnitSystem(Settings.getInt(11));
				// Unit system, zoom presets and fonts are read from settings 11, 25 and 35 before
				// ViewManager.initViews is reached below.
				ZoomPresets.parseCsv(Settings.getString(25));
				UiResources.initFonts(Settings.getInt(35));

				// Settings initialized
				
				progressListener.setProgress(45);
				
				// Check the system clock
				
				long now = Settings.now();

				// Three calls with the same timestamp fill the three-slot sample window. Starting
				// from the initial zeroed window, the first two calls return true without any
				// check, and the third sets every slot to now, so refClock equals now and the
				// expiry and drift tests then decide.
				checkClock2(now);
				checkClock2(now);
				checkClock2(now);

				// Start engines
				
				try {
					// Engines are created in this fixed order. A null result and an exception from
					// the getter both yield the same code, the negated engine bit (GPS is bit 8,
					// hence -8).
					if (getGpsEngine() == null) {
						throw new EngineException("-8");
					}
				} catch (Exception e) {
					throw new EngineException("-8");
				}
				progressListener.setProgress(50);
				
				try {
					if (getMapEngine() == null) {
						throw new EngineException("-32");
					}
				} catch (Exception e) {
					throw new EngineException("-32");
				}
				progressListener.setProgress(55);
				
				try {
					if (getSmsEngine() == null) {
						throw new EngineException("-16");
					}
				} catch (Exception e) {
					throw new EngineException("-16");
				}
				progressListener.setProgress(60);

				try {
					if (getTargetEngine() == null) {
						throw new EngineException("-256");
					}
				} catch (Exception e) {
					throw new EngineException("-256");
				}
				progressListener.setProgress(70);

				try {
					if (getTrackLogEngine() == null) {
						throw new EngineException("-128");
					}
				} catch (Exception e) {
					throw new EngineException("-128");
				}
				progressListener.setProgress(80);
				
				try {
					if (getRouteEngine() == null) {
						throw new EngineException("-64");
					}
				} catch (Exception e) {
					throw new EngineException("-64");
				}
				progressListener.setProgress(90);

				try {
					if (getLineEngine() == null) {
						throw new EngineException("-512");
					}
				} catch (Exception e) {
					throw new EngineException("-512");
				}
				progressListener.setProgress(95);

				// Activate mainview
				
				ViewManager.initViews();

				progressListener.setProgress(100);
				
				// Switches the main view in and then clears the direct displayable, so the view
				// canvas replaces the startup canvas.
				ViewManager.switchAppView(ViewManager.getMainView());
				ViewManager.setDisplayable((Displayable) null);

				// Release license app info
				
				MyWay.releaseAppInfo();
				
				// Free startup display
				
				progressListener = null;
				
				// Runs after the license app info and the startup canvas reference have been
				// released.
				System.gc();
			}
		} else {
			// A missing app folder engine at this point aborts with -4, the same code startApp
			// uses for it.
			throw new EngineException("-4");
		}
	}

	/**
	 * Opens startup/runtime Log 4 Filesystem
	 */
	
	private static void openLog(boolean startup) {
		
		String logFile;

		// Startup mode tries the user path from setting 1 first and then probes the scanned
		// folders. Runtime mode opens a log named after the data folder, inside the app folder.
		if (startup) {
			
			// Initial logging, check for user-defined path
			
			if (logPath != null && logPath.length() > 0) {
			
				// Start logging to user-defined path
				
				try {
					// The stream is opened without an offset, so the user log is written from the
					// start of the file. A failure closes whichever of the pair was opened.
					logConnection = FileUtil.openFile(logPath, true, false);
					logStream = logConnection.openOutputStream();
				} catch (Exception ex2) {
					
					try {
						if (logStream != null) {
							logStream.close();
						}
						if (logConnection != null) {
							logConnection.close();
						}
					} catch (Exception ioex) {}
				}
			}

			// Start logging probing available folders
			
			if (logStream == null && logConnection == null && availableFolders != null) {

				// Folders are probed only when startApp has scanned them, which it does only on
				// the scan branch.
				for (int i = 0; i < availableFolders.size(); i++) {
					// Folders are tried in scan order (largest drive first, then shallower folders
					// before deeper ones), and the first folder that yields both a connection and
					// a stream is used.
					String folderName = (String)(availableFolders.elementAt(i));
					logFile = folderName + "mwstart.log";
					try {
						logConnection = FileUtil.openFile(logFile, true, false);
						logStream = logConnection.openOutputStream();
					} catch (Exception ex) {
						try {
							if (logStream != null) {
								logStream.close();
							}
							if (logConnection != null) {
								logConnection.close();
							}
							continue;
						} catch (Exception ioex) {
							continue;
						}
					}
					if (logStream != null && logConnection != null) {
						// The chosen path is saved as setting 1, so the next startApp reads it as
						// a user log path and skips the folder scan.
						Settings.setString(1, logFile);
						break;
					}
				}
			}
			
			if (logStream != null) {
				// Log2 gets the stream with true in startup mode and is disabled when there is no
				// stream; the startup banner is logged in either case.
				Log2.getInstance().setOutput(logStream, true);
			} else {
				Log2.getInstance().disable();
			}

			logStartup();
			
		} else {
			
			// Try to get startup logfile full path
			
			try {
				// The runtime log file name is the data folder name plus .log, resolved under the
				// app path.
				if (FileUtil.isValidPath(
						logFile = AppDataStore.resolveAppPath(AppDataStore.dataFolderName + ".log"))) {
					Log2.log("Logging to: " + logFile);
					logConnection = FileUtil.openFile(logFile, true, false);
					logStream = logConnection.openOutputStream();
					if (logStream != null && logConnection != null) {
						// startup is false on this branch, so Log2 receives false where the
						// startup branch passed true.
						Log2.getInstance().setOutput(logStream, startup);
					} else {
						Log2.getInstance().disable();
					}
				} else {
					Log2.getInstance().disable();
				}
			} catch (Exception ex) {
				Log2.getInstance().disable();
				try {
					if (logStream != null) {
						logStream.close();
					}
					if (logConnection != null) {
						logConnection.close();
					}
				} catch (Exception ioex) {}
			}

		}
	}
	
	/**
	 * Sets the pause state of the engines
	 */
	
	public final static synchronized void pauseEngines(boolean pause) {
		
		// Once stopEngines has set shuttingDown, pause requests are ignored.
		if (instance != null && !shuttingDown) {
			
			BackgroundService engine = null;
			// Starts one bit above the highest engine because the shift happens before each
			// lookup, so the eleven iterations visit 1024, 512 and so on down to 1.
			int engineType = 2048;
			
			for (int i = 0; i < 11; i++) {
				if ((engine = EngineManager.getEngine(engineType = engineType >> 1)) != null) {
					engine.setSuspended(pause);
				}
			}
			
			// Run garbage collection
			
			System.gc();
		}
	}
	
	/**
	 * Stops the engines
	 */
	
	public final static synchronized void stopEngines(boolean suspend) {
		
		// GPS updates are stopped first, and only when the engine reports itself active, before
		// the shutdown flag is set and the alert is shown.
		if (instance != null
				&& instance.gpsEngine != null && instance.gpsEngine.isActive()) {
			instance.gpsEngine.stopGpsUpdateWithFlag(false);
		}
		
		// From here on pauseEngines ignores every call.
		shuttingDown = true;
		
		DisplayQueue.pushTypedAlert(null,
				Resources.getLocalisedString("PROGRESS_SHUTDOWN"), 5);
		
		Log2.log("GPS TIME CORRECTION " + Settings.getInt(48));
		
		if (instance != null) {
			
			BackgroundService engine = null;
			int engineType = 2048;
			
			// Each existing engine gets setRunning(suspend). handle expects a type-3 event
			// carrying each engine's bit, which it adds to the stopped mask until that mask
			// matches the running mask.
			for (int i = 0; i < 11; i++) {
				if ((engine = EngineManager.getEngine(engineType = engineType >> 1)) != null) {
					engine.setRunning(suspend);
				}
			}
		}
	}
	
	/**
	 * Invoked by applications ui to shut down the application
	 * 
	 * @param reason the reason for application exit
	 * @param explanation explanatory text
	 */
	
	public static void applicationExit2(int reason, String explanation) {
		
		if (explanation != null) {
			logMessage("applicationExit("
				+ reason + "): " + explanation);
		} else {
			logMessage("applicationExit("
				+ reason + ")");
		}
		
		// Reason 0 asks for confirmation when an instance exists and otherwise shuts down at once.
		// Reason 1 shuts down without confirmation, reason 3 expires the app, and any other reason
		// is only logged.
		switch (reason) {
		case 0:
			if (instance != null) {
				confirmExitId = DisplayQueue.pushAlert(instance,
						Resources.getFormattedString("CONFIRM_EXIT_APP", AppDataStore.appProductName),
						null);
			} else {
				midlet.shutdown(true, false);
			}
			break;
		case 1:
			midlet.shutdown(false, false);
			break;
		case 3:
			expireApp();
			break;
		}
	}

	/**
	 * Callback handler for viewmanager dialogues
	 */
	
	public final void onConfirmation(int requestId, boolean status, String input) {
		// Shutdown follows only a positive answer to the confirm-exit alert; other dialogs routed
		// here are ignored.
		if (requestId == confirmExitId && status) {
			midlet.shutdown(true, false);
		}
	}

	/**
	 * Handle incoming event
	 * 
	 * @return always <code>false</code>
	 */
	
	public final boolean handle(AppEvent event) {

		// The snapshot lets the shutdown test below fire only on the event that changed the
		// stopped mask, not on every later event.
		int prevEnabledEngines = enabledEngines;

		// Events whose result code is 0 are skipped entirely. For type 3, the result code is the
		// bit of the engine that stopped.
		if (event.getResultCode() != 0) {
			switch (event.getType()) {
			case 3:
				// Integer division runs before 0.5 is added, so the cast truncates. The first stop
				// gives 100/11 = 9 (9.5 cast to 9), and the eleventh gives 1100/11 = 100. A
				// twelfth event would give 109, which the range check keeps off the gauge.
				int percentage = (int)(((engineEventCount += 1) * 100) / 11 + 0.5);
				if (percentage >= 0 && percentage <= 100) {
					DisplayQueue.updateGauge(percentage);
				}
				enabledEngines |= event.getResultCode();
				logMessage(EngineManager.getEngineName(event.getResultCode()) + " engine stopped");
				break;
			case 1015:
				if (midlet != null) {
					midlet.stopEngine();
				}
				break;
			case 1017:
			case 1101:
				// Types 1017 and 1101 carry the status text as a String payload, which is ignored
				// once startEngines has cleared the listener.
				if (progressListener != null) {
					progressListener.setStatusText((String)(event.getPayload()));
				}
				break;
				default:
					logMessage(event.toString());
				break;
			}
		}

		// Example: with RMS, memcard and GPS running, runningEngines is 1|4|8 = 13, and stop
		// events for 1, 4 and 8 raise enabledEngines to 13, so the third event triggers the exit.
		// An engine that never started never set its running bit, so nothing waits for it.
		if (prevEnabledEngines != enabledEngines && enabledEngines == runningEngines) {
			
			// The order is: dispatcher stopped, final message written, both loggers disabled, all
			// four log handles closed, then the alert dismissed and the midlet destroyed.
			EventDispatcher.shutdown();

			logMessage("Exiting.");
			Log2.getInstance().disable();
			Log.disable();
			try {
				if (logStream != null) {
					logStream.close();
				}
				if (logConnection != null) {
					logConnection.close();
				}
				if (messageLogStream != null) {
					messageLogStream.close();
				}
				if (messageLogConnection != null) {
					messageLogConnection.close();
				}
			} catch (Exception ex) {}

			DisplayQueue.dismissAlert();

			midlet.notifyDestroyed();
		}

		return false;
	}

	/**
	 * Accessor for bluetooth engine
	 */
	
	public static BluetoothDiscovery getBluetoothEngine() {

		BluetoothDiscovery engine = null;
		
		if (instance != null) {
			// The engine is created only when the field is empty and bit 2 is not in the stopped
			// mask, so an engine that has reported a stop is never recreated. A start result other
			// than 1 logs the failure and clears the field, so a later call can try again.
			if ((engine = instance.bluetoothEngine) == null
					&& (enabledEngines & 2) != 2) {
				instance.bluetoothEngine = engine = new BluetoothDiscovery(instance, 2);
				if (engine.start() == 1) {
					runningEngines |= 2;
					logMessage(EngineManager.getEngineName(2)
							+ " engine running");
				} else {
					logMessage(getEngineName(2)
							+ " engine init failed");
					engine = instance.bluetoothEngine = null;
				}
			}
		}

		return engine;
	}
	
	/**
	 * Checks for Bluetooth availability ONLY (does NOT create the engine)
	 */
	
	public static boolean isBluetoothReady() {
		
		// Does not create the engine: returns true only when one already exists and Bluetooth
		// power is reported on.
		if (instance != null && instance.bluetoothEngine != null
				&& LocationSource.isBluetoothPowerOn2()) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Accessor for gps engine
	 */
	
	public static GpsEngineImpl getGpsEngine() {

		GpsEngineImpl engine = null;
		
		if (instance != null) {
			// Same lazy pattern with bit 8; startEngine must return 1, otherwise the field is
			// reset and null is returned.
			if ((engine = instance.gpsEngine) == null
					&& (enabledEngines & 8) != 8) {
				instance.gpsEngine = engine = new GpsEngineImpl(instance, 8);
				if (engine.startEngine() == 1) {
					runningEngines |= 8;
					logMessage(EngineManager.getEngineName(8)
							+ " engine running");
				} else {
					logMessage(getEngineName(8)
							+ " engine init failed");
					engine = instance.gpsEngine = null;
				}
			}
		}

		return engine;
	}

	/**
	 * Accessor for rms engine
	 */
	
	public static RecordPersister getRmsEngine() {

		RecordPersister engine = null;
		
		if (instance != null) {
			// Unlike most getters, this one does not check the result of initialize: bit 1 is
			// marked running as soon as the engine is built.
			if ((engine = instance.rmsEngine) == null
					&& (enabledEngines & 1) != 1) {
				instance.rmsEngine = engine = new RecordPersister(instance, 1);
				engine.initialize();
				runningEngines |= 1;
				logMessage(EngineManager.getEngineName(1)
						+ " engine running");
			}
		}

		return engine;
	}

	/**
	 * Accessor for sms engine
	 */
	
	public static SmsService getSmsEngine() {

		SmsService engine = null;
		
		if (instance != null) {
			if ((engine = instance.smsEngine) == null
					&& (enabledEngines & 16) != 16) {
				instance.smsEngine = engine = new SmsService(instance, 16);
				if (engine.start() == 1) {
					runningEngines |= 16;
					logMessage(EngineManager.getEngineName(16)
							+ " engine running");
				} else {
					logMessage(getEngineName(16)
							+ " engine init failed");
					engine = instance.smsEngine = null;
				}
			}
		}

		return engine;
	}

	/**
	 * Accessor for map engine
	 */
	
	public static MapEngine getMapEngine() {

		MapEngine engine = null;
		
		if (instance != null) {
			if ((engine = instance.mapEngine) == null
					&& (enabledEngines & 32) != 32) {
				instance.mapEngine = engine = new MapEngine(instance, 32);
				if (engine.initialize() == 1) {
					runningEngines |= 32;
					logMessage(EngineManager.getEngineName(32)
							+ " engine running");
				} else {
					logMessage(getEngineName(32)
							+ " engine init failed");
					engine = instance.mapEngine = null;
				}
			}
		}

		return engine;
	}

	/**
	 * Accessor for appfolder engine
	 */
	
	public static AppDataStore getAppFolderEngine() {

		AppDataStore engine = null;
		
		if (instance != null) {
			// Bit 4, logged as MEMCARD; initialize2 must return 1 for the engine to be kept.
			if ((engine = instance.appFolderEngine) == null
					&& (enabledEngines & 4) != 4) {
				instance.appFolderEngine = engine = new AppDataStore(instance, 4);
				if (engine.initialize2() == 1) {
					runningEngines |= 4;
					logMessage(EngineManager.getEngineName(4)
							+ " engine running");
				} else {
					logMessage(getEngineName(4)
							+ " engine init failed");
					engine = instance.appFolderEngine = null;
				}
			}
		}

		return engine;
	}

	/**
	 * Accessor for tracklog engine
	 */
	
	public static TrackLogEngine getTrackLogEngine() {

		TrackLogEngine engine = null;
		
		if (instance != null) {
			if ((engine = instance.trackLogEngine) == null
					&& (enabledEngines & 128) != 128) {
				instance.trackLogEngine = engine = new TrackLogEngine(instance, 128);
				if (engine.start() == 1) {
					runningEngines |= 128;
					logMessage(EngineManager.getEngineName(128)
							+ " engine running");
				} else {
					logMessage(getEngineName(128)
							+ " engine init failed");
					engine = instance.trackLogEngine = null;
				}
			}
		}

		return engine;
	}

	/**
	 * Accessor for route engine
	 */
	
	public static RouteManager getRouteEngine() {

		RouteManager engine = null;
		
		if (instance != null) {
			if ((engine = instance.routeEngine) == null
					&& (enabledEngines & 64) != 64) {
				instance.routeEngine = engine = new RouteManager(instance, 64);
				if (engine.initialize() == 1) {
					runningEngines |= 64;
					logMessage(EngineManager.getEngineName(64)
							+ " engine running");
				} else {
					logMessage(getEngineName(64)
							+ " engine init failed");
					engine = instance.routeEngine = null;
				}
			}
		}

		return engine;
	}

	/**
	 * Accessor for target engine
	 */
	
	public static TargetManager getTargetEngine() {

		TargetManager engine = null;
		
		if (instance != null) {
			if ((engine = instance.targetEngine) == null
					&& (enabledEngines & 256) != 256) {
				instance.targetEngine = engine = new TargetManager(instance, 256);
				if (engine.initialize() == 1) {
					runningEngines |= 256;
					logMessage(EngineManager.getEngineName(256)
							+ " engine running");
				} else {
					logMessage(getEngineName(256)
							+ " engine init failed");
					engine = instance.targetEngine = null;
				}
			}
		}

		return engine;
	}

	/**
	 * Accessor for line engine
	 */
	
	public static LineManager getLineEngine() {

		LineManager engine = null;
		
		if (instance != null) {
			// Bit 512; here success means open() returned 1.
			if ((engine = instance.lineEngine) == null
					&& (enabledEngines & 512) != 512) {
				instance.lineEngine = engine = new LineManager(instance, 512);
				if (engine.open() == 1) {
					runningEngines |= 512;
					logMessage(EngineManager.getEngineName(512)
							+ " engine running");
				} else {
					logMessage(getEngineName(512)
							+ " engine init failed");
					engine = instance.lineEngine = null;
				}
			}
		}
		
		return engine;
	}

	/**
	 * Accessor for license engine
	 */
	
	public static LicenseHandler getLicenseEngine() {

		LicenseHandler engine = null;
		
		if (instance != null) {
			// Like the RMS getter, this marks bit 1024 running without checking initialize.
			if ((engine = instance.licenseEngine) == null
					&& (enabledEngines & 1024) != 1024) {
				instance.licenseEngine = engine = new LicenseHandler(instance, 1024);
				engine.initialize();
				runningEngines |= 1024;
				logMessage(EngineManager.getEngineName(1024)
						+ " engine running");
			}
		}

		return engine;
	}

	/**
	 * Utility method to add a listener to multiple engines
	 * 
	 * @param handler the listener
	 * @param flags flags bitmask
	 */
	
	public static void addListener(MessageHandler handler, int flags) {
		
		if (instance != null) {
			BackgroundService engine = null;
			// Walks the single bits 1 through 1024. Each bit set in flags attaches the handler to
			// that engine if it exists, and missing engines are not created. Example: flags 8|32 =
			// 40 reaches only GPS and map.
			for (int i = 1; i < 2048;
					i = i << 1) {
				if ((flags & i) == i) {
					if ((engine = EngineManager.getEngine(i)) != null) {
						engine.addListener(handler);
					}
				}
			}
		}
	}
	
	/**
	 * Utility method to remove a listener from multiple engines
	 * 
	 * @param handler the listener
	 * @param flags flags bitmask
	 */
	
	public static void removeListener(MessageHandler handler, int flags) {
		
		if (instance != null) {
			BackgroundService engine = null;
			// Mirror of addListener; engines that do not exist are skipped, so flags may include
			// bits of absent engines.
			for (int i = 1; i < 2048;
					i = i << 1) {
				if ((flags & i) == i) {
					if ((engine = EngineManager.getEngine(i)) != null) {
						engine.removeListener(handler);
					}
				}
			}
		}
	}
	
	/**
	 * Returns an engine specified by type
	 * 
	 * @param type engine type bit
	 * @return engine specified in <code>type</code> or <code>null</code>
	 */
	
	public final static BackgroundService getEngine(int type) {
		BackgroundService ret = null;
		// Any type that is not a single engine bit, including combined masks such as 3, returns
		// null.
		switch (type) {
		case 1:
			ret = instance.rmsEngine;
			break;
		case 2:
			ret = instance.bluetoothEngine;
			break;
		case 4:
			ret = instance.appFolderEngine;
			break;
		case 8:
			ret = instance.gpsEngine;
			break;
		case 16:
			ret = instance.smsEngine;
			break;
		case 32:
			ret = instance.mapEngine;
			break;
		case 64:
			ret = instance.routeEngine;
			break;
		case 128:
			ret = instance.trackLogEngine;
			break;
		case 256:
			ret = instance.targetEngine;
			break;
			case 512:
			ret = instance.lineEngine;
			break;
		case 1024:
			ret = instance.licenseEngine;
			break;
		}
		return ret;
	}

	/**
	 * Resolves engine names
	 */
	
	public final static String getEngineName(int type) {
		String ret = "";
		// Unknown types give an empty string; the result goes into the log lines of the getters
		// and handle.
		switch (type) {
		case 1:
			ret = "RMS";
			break;
		case 2:
			ret = "BLUETOOTH";
			break;
		case 4:
			ret = "MEMCARD";
			break;
		case 8:
			ret = "GPS";
			break;
		case 16:
			ret = "SMS";
			break;
		case 32:
			ret = "MAP";
			break;
		case 64:
			ret = "ROUTE";
			break;
		case 128:
			ret = "TRACKLOG";
			break;
		case 256:
			ret = "TARGET";
			break;
			case 512:
				ret = "LINE";
			break;
		case 1024:
			ret = "LICENSE";
			break;
		}
		return ret;
	}

	/**
	 * Returns the state label of the gps engine
	 */
	
	public final static String getEngineState(int type) {
		
		String ret = null;
		BackgroundService engine;
		
		// Reads the engine at bit 8 (GPS). Returns its Labeled text, ENGINESTATE-NA if it is not
		// Labeled, or ENGINE-NA if it does not exist.
		if ((engine = getEngine(8)) != null) {
			if (engine instanceof Labeled) {
				ret = ((Labeled)engine).text();
			} else {
				ret = "ENGINESTATE-NA";
			}
		} else {
			ret = "ENGINE-NA";
		}
		
		return ret;
	}
	
	/**
	 * Pretty printer
	 */
	
	public final String toString() {
		return "EngineManager";
	}

	/**
	 * Accessor for available drives
	 */
	
	public final static Vector getAvailableDrives() {
		return availableDrives;
	}

	/**
	 * Accessor for available folders
	 */
	
	public final static Vector getAvailableFolders() {
		return availableFolders;
	}

	/**
	 * Any exception from FileSystemRegistry is swallowed and reported as null, which startApp
	 * turns into -2049.
	 */
	private static Enumeration listRoots() {
		 Enumeration roots = null;
		try {
			roots = FileSystemRegistry.listRoots();
		} catch (Exception e) {}

		return roots;
	}
	
	/**
	 * Verifies the clocking mechanism of the handset
	 * 
	 * @param clock a reference timestamp
	 * @return <code>false</code> IFF application should be shut down
	 */
	
	public final static boolean checkClock2(long clock) {
		
		boolean ret = true;
		
		Log2.log("checkClock >>");
		
		//--------------------------------------------------------------------
		
		long localClock = Settings.now();
		long refClock = 0L;
		
		// Samples shift one slot per call and the oldest is dropped, so the window holds the last
		// three clock arguments. Until three positive values have been seen, the method returns
		// true without checking anything.
		clockSamples[2] = clockSamples[1];
		clockSamples[1] = clockSamples[0];
		clockSamples[0] = clock;
		
		if (clockSamples[0] > 0
				&& clockSamples[1] > 0
				&& clockSamples[2] > 0) {
			
			// The reference is the sample closest to the local clock. Example: a local clock of
			// 1000 and samples 990, 400 and 1200 give diffs of 10, 600 and 200, so 990 is chosen.
			long diffFirst = Math.abs(localClock - clockSamples[0]);
			long diffSecond = Math.abs(localClock - clockSamples[1]);
			long diffThird = Math.abs(localClock - clockSamples[2]);
			
			if (diffFirst <= diffSecond && diffFirst <= diffThird) {
				refClock = clockSamples[0];
			} else if (diffSecond <= diffFirst && diffSecond <= diffThird) {
				refClock = clockSamples[1];
			} else if (diffThird <= diffSecond && diffThird <= diffFirst) {
				refClock = clockSamples[2];
			}
			
			if (refClock > ExpiryDate.getExpiryTime()) {
				logClockCheck(localClock, refClock);
				ret = false;
				expireApp();
				Log2.log("checkClock() 1. Reference time has passed the expiration date");
			}
			
			// 172800000 ms equals 2 × 24 × 3600 × 1000, and a gap in either direction counts.
			if (Math.abs(localClock - refClock) > 172800000L) { // 2 days

				logClockCheck(localClock, refClock);
				ret = false;
				expireApp();
				Log2.log("checkClock() 2. Local time should never differ more than 2 days from the reference time");
			}

			Log2.log("checkClock <<");
			
			return ret;
		}
		
		//--------------------------------------------------------------------
		
		return true;
	}

	/**
	 * Stops gps and notifies the license engine
	 */
	
	private static void expireApp() {
		// Goes through the getters, so a GPS or license engine not created yet is built here
		// first; setting 6 is cleared in between.
		getGpsEngine().stopGpsUpdate();
		Settings.setBoolean(6, false);
		getLicenseEngine().notifyUnregistered(true);
	}
	
	/**
	 * Dumps clocking info
	 */
	
	private static void logClockCheck(long localClock, long refClock) {
		
		logMessage("------------------- checkClockLog --------------------------");
		logMessage("localClck:     " + MeasureFormat.formatFileStamp(localClock));
		logMessage("clckMedium[0]: " + MeasureFormat.formatFileStamp(clockSamples[0]));
		logMessage("clckMedium[1]: " + MeasureFormat.formatFileStamp(clockSamples[1]));
		logMessage("clckMedium[2]: " + MeasureFormat.formatFileStamp(clockSamples[2]));
		logMessage("refClck:       " + MeasureFormat.formatFileStamp(refClock));
		logMessage("expClck:       " + MeasureFormat.formatFileStamp(ExpiryDate.getExpiryTime()));
		logMessage("------------------------------------------------------------");
	}
	
	/**
	 * Checks for write permissions on the filesystem
	 */
	
	private static boolean checkFileWritePermission2() {
		
		// The probe file is the lowercased product name with the suffix .1, placed in the app
		// path, and it holds that same lowercased name.
		String path = AppDataStore.resolveAppPath(AppDataStore.appProductName.toLowerCase() + ".1");
		
		OutputStream os = null;
		FileConnection fc = null;
		
		try {
			if ((fc = FileUtil.openFile(path, true, false)) != null) {
				if ((os = fc.openOutputStream()) == null) {
					throw new IOException("getting outputstream failed");
				}
				os.write(AppDataStore.appProductName.toLowerCase().getBytes());
				os.flush();
				os.close();
				// Returning true inside try still runs the finally block, which closes the
				// connection.
				return true;
			}
		} catch (Exception e) {
			logMessage("checkFileWritePermission() Could not create a file for checking file write permissions: "
					+ e.toString());
			logMessage(e.getMessage());
		} finally {
			try {
				if (os != null) {
					os.close();
				}
				if (fc != null) {
					fc.close();
				}
			} catch (Exception iex) {}
		}
		return false;
	}

	/**
	 * List folders matching op system restraints, always searching three folder levels deep
	 * 
	 * @param maxFolderDepth not used
	 * @return Vector containing Strings specifying candidate folders
	 */
	
	public final static Vector listFolders(int maxFolderDepth) {
		// The argument is ignored and 3 is passed on. A non-empty cached folder list is returned
		// as-is without rescanning.
		return instance.findAvailableFolders(3);
	}

	/**
	 * Recursively collects subfolders, one vector per depth level
	 */

	private void scanFolders(String fileName,
			int currentDepth, int maxFolderDepth, Vector availableFolders) {
		
		if (availableFolders == null) {
			return;
		}
		
		// Here availableFolders is the per-depth list built by findAvailableFolders, holding
		// maxFolderDepth+1 vectors, and children found at currentDepth go into slot currentDepth.
		// Recursion stops once currentDepth reaches maxFolderDepth, so the last slot stays empty.
		// Example with depth 3: a folder three levels below the root lands in slot 2.
		Vector parentDirs = (Vector)(availableFolders.elementAt(currentDepth));
		
		if (currentDepth < maxFolderDepth) {
			

			Enumeration files = FileUtil.listFiles(fileName, "*");
			if (files != null) {

				while (files.hasMoreElements()) {
					
					String description = (String)(files.nextElement());
					
					// Names containing a dot are skipped. Only folders that FileUtil accepts are
					// recorded and descended into, so a folder it rejects hides its whole subtree.
					if (description.indexOf('.') == -1) {
						if (FileUtil.isUsableFolder(fileName + description)) {
							/*
							 * Go through subtree only if this folder was OK
							 */
							if (parentDirs != null) {
								parentDirs.addElement(fileName + description);
							}
							scanFolders(fileName + description, currentDepth + 1,
									maxFolderDepth, availableFolders);
						}
					}
				}
			}
		}
	}

	/**
	 * Convenience log method for class instances
	 */
	
	private final static void logMessage(String description) {
		if (instance != null) {
			// The bracket shows engines that have started and not yet reported a stop: running 13
			// with stopped 4 prints 9. Nothing is logged before an instance exists.
			Log2.log(instance + "[" +
				(runningEngines & ~enabledEngines) + "]: " + description);
		}
	}

	/**
	 * Startup logger
	 */
	
	private final static void logStartup() {

        if (midlet != null) {
        	logMessage(midlet.getAppProperty("MIDlet-Name") + " version "
        		+ midlet.getAppProperty("MIDlet-Version") + " started");
        } else {
        	logMessage("MyWay started");
        }

        // Absent properties appear as null through string concatenation.
        for (int i = 0; i < propertyNames.length; i++) {
        	logMessage(propertyNames[i] + ": " + System.getProperty(propertyNames[i]));
        }
	}

	/**
	 * Probes for available folders on locally attached drives
	 */
	
	private Vector findAvailableFolders(int maxFolderDepth) {
		
    	// A non-empty folder list from an earlier scan is reused; an empty or null list triggers a
    	// scan.
    	if (availableFolders != null && availableFolders.size() > 0) {
    		
    		// we have found some folders
    		
			return availableFolders;
    	}

		try {
	    	MapFileInfo info = null;

	    	if (availableDrives == null) {
				availableDrives = new Vector();
	    	}
	    	
	    	int availableDrivesSize;
	    	// The drive list is built only when it is empty, so drives found earlier are not
	    	// rescanned.
	    	if ((availableDrivesSize = availableDrives.size()) <= 0) {
	    		
	    		Enumeration roots = null;
	    		String rootName = null;
	    		
	    		roots = FileSystemRegistry.listRoots();
	    		while (roots.hasMoreElements()) {

    				rootName = (String)(roots.nextElement());

					/*
					 * on GPS type adapters only roots containing ":/" are used
					 */
					
					if (deviceAdapter.getType() == LocationSource.TYPE_GPS
							&& (rootName.indexOf(":/") < 0 || rootName.indexOf(":/") >= rootName.length())) {
						continue;
					}

    				info = new MapFileInfo(this);
    				info.name = "file:///" + rootName;

    				/*
					 *  Memory card or external memory devices must
					 *  have at least 1MB storage
					 */

    				if ((info.sizeKb = FileUtil.freeSpace(info.name) / 1024) >= 1024) {
	    				int j;
	    				// Insertion keeps drives sorted by free space, largest first, because j
	    				// stops at the first entry that is not larger than the new one. Example:
	    				// for the list [8192, 2048] KB, a new 4096 KB drive stops at j = 1, giving
	    				// [8192, 4096, 2048].
	    				for (j = 0; j < availableDrives.size(); j++) {
		    				if (((MapFileInfo)
		    						(availableDrives.elementAt(j))).sizeKb > info.sizeKb) {
	    					
		    					// place of this info later in list
		    					
		    					continue;
		    				}
	    					break;
	    				}
	    				logMessage("updateAvailableDrives(): " + info);

	    				// place of this info before next one
	    				
	    				availableDrives.insertElementAt(info, j);
	    			}
        		}

	    		for (int i = 0; i < availableDrives.size(); i++) {
    				info = (MapFileInfo)(availableDrives.elementAt(i));
    				if (info.name.toLowerCase().indexOf("file:///e:/") >= 0) {
    					availableDrives.removeElementAt(i);
    					availableDrives.insertElementAt(info, 0);
    					break;
    				}
				}

				availableDrivesSize = availableDrives.size();
	    	}
	    	
	    	// When no drive qualifies, the folder list is cleared and null is returned, which
	    	// startApp reports as -4.
	    	if (availableDrivesSize == 0) {
				
				logMessage("doGetAvailableFolders(): No available drives found!!!");
				availableFolders = null;

				return null;
	    	}
    		if (availableFolders == null) {
    			availableFolders = new Vector();
    		}
    		if (availableFolders != null && availableFolders.size() > 0) {
    			return availableFolders;
    		}

	    	// initialize filescanner

    		MapFileInfo mapFileInfo = null;
    		
	    	// For each drive in order, the drive URL comes first, followed by its subfolders
	    	// flattened level by level, so shallower folders come before deeper ones.
	    	for (int i = 0; i < availableDrives.size(); i++) {
	    		
				mapFileInfo = (MapFileInfo)(availableDrives.elementAt(i));
	    		availableFolders.addElement(mapFileInfo.name);

	    		Vector tmpAvailableFolders = new Vector();
	    		for (int j = 0; j < maxFolderDepth + 1; j++) {
		    		
	    			tmpAvailableFolders.addElement(new Vector());
	    		}
	    		Vector subFolders = null;

	    		scanFolders(mapFileInfo.name, 0, maxFolderDepth, tmpAvailableFolders);
	    		
	    		for (int j = 0; j < tmpAvailableFolders.size(); j++) {

	    			subFolders = (Vector)(tmpAvailableFolders.elementAt(j));
	    			for (int k = 0; k < subFolders.size(); k++) {
	    				availableFolders.addElement((String)(subFolders.elementAt(k)));
	    			}
	    			subFolders.removeAllElements();
	    		}
	    		tmpAvailableFolders.removeAllElements();
	    	}
	    	
	    	// An empty result becomes null, so callers only need to test for null.
	    	if (availableFolders.size() == 0) {
	    		
	    		availableFolders = null;
	    	}

		} catch (Exception e) {
			
			// Any exception discards the folder results and returns null; drives found so far stay
			// in the drive list.
			if (availableFolders != null) {
	    		availableFolders.removeAllElements();
			}
			availableFolders = null;
			logMessage("doGetAvailableFolders(): ex: " + e);
		}
		
	    return availableFolders;
	}

	/**
	 * Does nothing while no adapter has been chosen, for example before initDevice.
	 */
	public static void applyDeviceMode(int deviceMode) {
		if (deviceAdapter != null) {
			// Modes 1 and 2 set priority 50 or 100 and start the backlight polling. Any other mode
			// sets priority 0 and stops it.
			switch (deviceMode) {
			case 1:
				deviceAdapter.setPriority(50);
				deviceAdapter.setPolling(true);
				break;
			case 2:
				deviceAdapter.setPriority(100);
				deviceAdapter.setPolling(true);
				break;
			default:
				deviceAdapter.setPriority(0);
				deviceAdapter.setPolling(false);
			}
		}
	}

	/**
	 * Null until initDevice manages to build an adapter.
	 */
	public static LocationSource getDeviceAdapter() {
		return deviceAdapter;
	}
}
