/*
 * Records, resumes, saves and displays GPX track logs for targets, using one worker thread that
 * takes coded tasks from a queue and a set of dialog callbacks. Public post methods queue tasks
 * that run() dispatches by code, while addTrack, pauseTrack, resumeTrack and stopTrack change
 * recorder state directly and send events. Recording tracks live in the shared static loadedTracks
 * list, and saved tracks are files under "tracks/" that trackFiles mirrors. start() must run
 * first, because it sets fileStore and builds trackFiles. On shutdown, setRunning walks the user
 * through a save-or-clear dialog chain for each loaded track, blocking on saveLock until
 * checkSaveComplete releases it.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Timer;
import java.util.Vector;

/**
 * Queued task codes and event codes are bare integers here; each post method pairs with exactly
 * one case in run().
 */
public final class TrackLogEngine extends BackgroundService implements ActionHandler, Runnable{
	
	/**
	 * Static, so every instance and the static lookup methods share one list of recorders
	 * currently being recorded or paused; it is created lazily by the first add, import or remove.
	 */
	private static Vector loadedTracks=null;//current tracks
	/**
	 * Each element is a String[2]: [0] is the file name without ".gpx" and [1] is the name read
	 * from inside the file; trackNameExists and the save naming loop rely on [0].
	 */
	private Vector trackFiles=null; //track list
	
	/**
	 * Scheduled at most once while it is null; the accessors below let other package code read and
	 * reset it.
	 */
	private static OwnerRefreshTask timerTask;
	private static Timer timer = new Timer();
	private TrackRecorder currentTrack = null;
	/**
	 * Holds the tracks picked for display by loadTrackList; case 615 clears it.
	 */
	private Vector displayTracks=null; //temporary, used for display
	private AppDataStore fileStore = null;

	/**
	 * Each id holds the handle of the open dialog of that kind, or -1 when none is open;
	 * onConfirmation compares its identifier against them to know which dialog answered.
	 */
	private int hugeWarningDialogId = -1;
	private int renameDialogId = -1;
	private int clearPromptDialogId = -1;
	private int confirmSaveDialogId = -1;
	private int confirmClearDialogId = -1;
	
	/**
	 * A copy of the target that a dialog is about to rename, carried from one dialog callback to
	 * the next.
	 */
	private Object pendingTrack = null;
	private Object saveLock = new Object();
	/**
	 * -1 means the shutdown save pass has not started; otherwise it counts the loaded tracks still
	 * to be asked about, and it doubles as the index (plus one) of the next track to prompt for.
	 */
	private int tracksToSave = -1;
	/**
	 * Set by loadTracks to the number of imports queued; each importTrack run lowers it and
	 * dismisses the loading alert once it drops below one.
	 */
	private int pendingLoads = 0;

	public TrackLogEngine(MessageHandler eventHandler, int priority){
		super(eventHandler, 128);
	}
	
	//////////////////////////////// BackgroundService ////////////////////////////////
	
	public final int start(){
		
		// fileStore must be set before refreshTrackList, which reads each gpx file through it;
		// without it start returns 2 and no thread is started.
		fileStore = EngineManager.getAppFolderEngine();
		if(fileStore==null)
			return 2;
		
		refreshTrackList();
		startThread(this);
		
		return 1;
	}
	
	/**
	 * With v true, the save dialogs run first and this thread waits on saveLock until
	 * checkSaveComplete notifies it; shutdown() is then called whether v is true or false.
	 */
	public final void setRunning(boolean v) {
		if (v) {
			promptSaveNextTrack();
			if (tracksToSave>0) {
				synchronized(saveLock) {
					try {
						// Released only by the notify in checkSaveComplete, which runs once
						// tracksToSave reaches zero or below.
						saveLock.wait();
					} catch (InterruptedException ie) {}
				}
			}
		}
		shutdown();
	}
	
	public final void setSuspended(boolean v){}
	
	/**
	 * Each loop takes one queued item and dispatches on its code; any Throwable is logged so that
	 * one failing task does not end the loop.
	 */
	public final void run() {
		while (!shutdown) {
			try {
				PrioritizedItem pi = nextTask();
				if (pi != null) {
					switch (pi.getCode()) {	
					// Closes the recorder's output without the flag used by stop, then writes it
					// as a permanent gpx file.
					case 601: {
						TrackRecorder tl = (TrackRecorder) pi.getValue();
						tl.closeFile(false);
						saveTrack(tl);
						break;
					}
					case 605: {
						clearTrack((TrackRecorder) pi.getValue());						
						break;
					}
					// Sends 607 with null only when something was displayed, so repeated clear
					// requests produce a single event.
					case 615: {
						if (displayTracks != null) {
							displayTracks = null;
							sendEvent(new CommandEvent2(607, null));
						}
						break;
					}
					// Loads "tracks/<name>.gpx" as the current track; event 611 is sent after
					// every attempt, even when parsing fails and currentTrack is unchanged.
					case 609: {
						String name = (String) pi.getValue();
						if (name != null && fileStore != null) {
							DisplayQueue.pushTypedAlert(null,
									Resources.getLocalisedString("PROGRESS_LOADING_PLEASE_WAIT"),
									6);
							XmlDocumentParser xdp = fileStore.loadXmlDocument(
									"tracks/" + name + ".gpx", false);
							GpxData gpx = GpxParser.parseGpx(xdp);
							if (gpx.hasFlag(2)) {
								TrackRecorder tr = gpx.track;
								if (tr != null) {
									currentTrack = tr;
									sendEvent(new SimpleEvent(606, currentTrack));
								}
							}
							// Sent even when no track was found, so listeners can close the
							// loading alert.
							sendEvent(new CommandEvent2(611, null));
						}
						break;
					}
					case 613: {
						Enumeration selections = (Enumeration) pi.getValue();
						loadTrackList(selections);
						break;
					}
					// Drops the current track only if one is set, matching the guard in
					// postUnloadTrack.
					case 611: {
						if (hasCurrentTrack()) {
							currentTrack = null;
							sendEvent(new CommandEvent2(606, null));
						}
						break;
					}
					// Needs an open output file and a target whose name matches the recorder's
					// source path; otherwise the task does nothing.
					case 607: {
						// append the target's new positions to the open track file
						TrackRecorder tr = (TrackRecorder) pi.getValue();
						Target target;
						if (tr.output != null
								&& (target = TargetManager.getTargetByName(tr.getSourcePath())) != null) {
							TrackPoint2 fix = null;
							TrackPoint2 previous = new TrackPoint2();
							if (target.hasHistory()) {
								FixHistory history = target.getHistory();
								int count = history.size();
								// Walks the history from its last index down to 0 and stops at the
								// first fix with no timestamp or at 0,0, so only the run of valid
								// fixes at the high end is used.
								for (int i = count - 1; i >= 0; i--) {
									if (fix != null)
										previous.copyFrom(fix);
									fix = history.elementAt(i).getFix();
									if (fix.timestamp <= 0L
											|| fix.position.lat == 0.0 && fix.position.lon == 0.0)
										break;
									TimedPoint point = new TimedPoint(fix.position, fix.timestamp);
									// Only points that insertPoint accepts are written and
									// flushed, so the temp file matches the in-memory track point
									// for point.
									if (tr.insertPoint(point)) {
										GpxWriter.printPoint(tr.output, 6, point);
										tr.output.flush();
										sendEvent(new SimpleEvent(603, tr));
									}
									// a full track log is closed so that it gets saved
									if (tr.countPoints() >= 2000) {
										// requestSave closes the file and queues nothing itself;
										// the break stops adding more points to a track that is
										// now closed.
										requestSave(tr);
										DisplayQueue.pushWarning(Resources.getFormattedString(
												"WARNING_TRACK_LOG_FULL", tr.getName()));
										break;
									}
								}
							} else {
								// Without history only the last fix is tried, under the same
								// timestamp and 0,0 checks.
								TrackPoint2 last = target.getLastFix();
								if (last != null && last.timestamp > 0L
										&& (last.position.lat != 0.0 || last.position.lon != 0.0)) {
									TimedPoint point = new TimedPoint(last.position, last.timestamp);
									if (tr.insertPoint(point)) {
										GpxWriter.printPoint(tr.output, 6, point);
										tr.output.flush();
										sendEvent(new SimpleEvent(603, tr));
									}
									if (tr.countPoints() >= 2000) {
										requestSave(tr);
										DisplayQueue.pushWarning(Resources.getFormattedString(
												"WARNING_TRACK_LOG_FULL", tr.getName()));
									}
								}
							}
						}
						break;
					}
					// Codes 617, 619 and 621 rebuild a track from a target's temp file: plain
					// import, import that skips the size check, and import followed by an
					// immediate save.
					case 617: {
						Target target = (Target) pi.getValue();
						importTrack(target);
						break;						
					}
					case 619: {
						Target target = (Target) pi.getValue();
						importTrackIfNew(target);
						break;						
					}
					case 621: {
						Target target = (Target) pi.getValue();
						importAndSaveTrack(target);
						break;						
					}
					}
				}
			} catch (Throwable t) {
				// Logged rather than rethrown so the worker keeps serving tasks.
				log(t.toString());
			}
		}
		// Runs once the loop exits: every loaded recorder's file is closed before the final
		// AppEvent is fired.
		stopAllTracks();
		fireEvent(new AppEvent(3, null));
	}
	
	/**
	 * Starts recording a track for the target unless its track is already loaded,
	 * continuing from an existing temp file if there is one.
	 * @param target
	 */
	public final void addTrack(Target target){
		//if the trkTarget does not currently exist then add it, note it may be stopped but not saved.
		boolean isnew = false;
		// isnew becomes true when a loaded recorder already has this target's id as its source
		// path, and in that case nothing is added.
		if (loadedTracks != null) {
			TrackRecorder r;
			for (int x=0; x< loadedTracks.size(); x++) {
				r = (TrackRecorder)loadedTracks.elementAt(x);
				if (r != null) {
					if (r.getSourcePath().equals(target.getId()))
						isnew = true;
				}
			}
		} else {
			loadedTracks = new Vector(0,1);
		}
		
		// State 1 is set before any file work, so a recorder that fails below ends in state 0.
		if (!isnew) {
			TrackRecorder trackRecord = new TrackRecorder(target);
			trackRecord.setWidth(1);
			
			// An existing temp file means an earlier recording; its segments are copied in, then
			// state 4 is set and a display task is queued to append the target's current
			// positions.
			if (FileUtil.exists(AppDataStore.resolveAppPath(trackRecord.getTempPath()))) {				
				GpxData gpx = GpxParser.parseGpx(EngineManager.getAppFolderEngine().
						loadXmlDocument(trackRecord.getTempPath(), false));
				if (gpx.hasFlag(2) && gpx.track != null) {
					if (trackRecord.openFile(true)) {
						int q = gpx.track.getSegmentCount();
						for (int i=0; i<q; i++)
							trackRecord.insertSegment(gpx.track.getSegmentFromEnd(i));
						trackRecord.updateStoredTrack();

						trackRecord.setWidth(4);
						loadedTracks.addElement(trackRecord);
						postTrackDisplay(trackRecord);
						
						sendEvent(new SimpleEvent(600,
								trackRecord.getSourcePath()));
						
						// The refresh task is scheduled once, 15000 ms later, and only while
						// timerTask is null, however many tracks start.
						if (timerTask == null) {
							timerTask = new OwnerRefreshTask(this);
							timer.schedule(timerTask, 15000);
						}
						return;
					}
				}
				// Reached when the temp file cannot be parsed as a track or reopened: the file is
				// deleted and the recorder is dropped in state 0 without sending an event.
				FileUtil.deleteFile(AppDataStore.resolveAppPath(trackRecord.getTempPath()));
				trackRecord.setWidth(0);				
				return;
			} else {
				// With no temp file a new file is opened; if that fails, event 650 reports it and
				// the recorder is not kept.
				if (trackRecord.openFile(false)) {
					trackRecord.setWidth(4);	
					loadedTracks.addElement(trackRecord);
					sendEvent(new SimpleEvent(600,
							trackRecord.getSourcePath()));
					
					if (timerTask == null) {
						timerTask = new OwnerRefreshTask(this);
						timer.schedule(timerTask, 15000);
					}
				} else {
					trackRecord.setWidth(0);
					sendEvent(new SimpleEvent(650,
							trackRecord.getSourcePath()));
				}
			}			
		}	
	}
	
	/**
	 * Only a recorder in state 4 can pause: it moves to state 3 and its current segment ends, so
	 * points after resume go into a new segment.
	 */
	public final void pauseTrack(String path) {
		TrackRecorder tr = findTrackByName(path);
		if (tr != null) {
			if (tr.getWidth() == 4) {
				tr.setWidth(3);
				tr.stopSegment();
				sendEvent(new SimpleEvent(602,
						tr.getSourcePath()));
			}
		}
	}
	
	/**
	 * The reverse of pauseTrack: only state 3 moves back to 4, and a new segment is started.
	 */
	public final void resumeTrack(String path) {
		TrackRecorder tr = findTrackByName(path);
		if (tr != null) {
			if (tr.getWidth() == 3) {
				tr.setWidth(4);
				tr.startSegment();
				sendEvent(new SimpleEvent(600,
						tr.getSourcePath()));
			}
		}
	}
	
	/**
	 * Any non-zero state moves to 5 after closeFile(true); state 5 is what clearTrack requires
	 * before it deletes the temp file.
	 */
	public final void stopTrack(String path) {
		TrackRecorder tr = findTrackByName(path);
		if (tr != null) {
			if (tr.getWidth() != 0) {
				tr.closeFile(true);
				tr.setWidth(5);	
				sendEvent(new SimpleEvent(601,
						tr.getSourcePath()));
			}
		}
	}
	
	/**
	 * Same steps as stopTrack but takes the recorder itself; it is used at the 2000-point limit
	 * and before clearing on shutdown.
	 */
	private void requestSave(TrackRecorder track) {
		if (track != null) {
			if (track.getWidth() != 0) {
				track.closeFile(true);
				track.setWidth(5);
				sendEvent(new SimpleEvent(601,
						track.getSourcePath()));
			}
		}
	}
	
	/**
	 * Returns true if the current track title is in use in keypair[0] of 
	 * the trackFiles 
	 * @param checkTitle
	 */
	private boolean trackNameExists(String checkTitle) {
		String[] keypair;
		// Assumes trackFiles is not null, which holds once start or getTracks has run; matching
		// ignores case, so "Walk" blocks "walk".
		for (int i = 0; i < trackFiles.size(); i++) {
			keypair = (String[]) trackFiles.elementAt(i);
			if (keypair != null)
				if (keypair[0].equalsIgnoreCase(checkTitle)) return true;
		}
		return false;
	}
	
	/**
	 * Matches on source path (the target id), not on file path; returns null when nothing is
	 * loaded or nothing matches.
	 */
	public static TrackRecorder findTrackByName(String name) {
		TrackRecorder temp;
		if (loadedTracks!=null){
			for (int i = 0; i < loadedTracks.size(); i++) {
				temp = (TrackRecorder) loadedTracks.elementAt(i); 
				if (temp != null)
					if (temp.getSourcePath().compareTo(name) == 0) {
						return temp;
					}
			}
			return null;
		}else{
			return null;
		}
	}
	
	/**
	 * Matches on getPath(), which saveTrack changes to the saved file name.
	 */
	public static TrackRecorder findTrackByFileName(String path) {
		TrackRecorder temp;
		if (loadedTracks!=null){
			for (int i = 0; i < loadedTracks.size(); i++) {
				temp = (TrackRecorder) loadedTracks.elementAt(i); 
				if (temp != null) {
					if (temp.getPath().compareTo(path) == 0) {
						return temp;
					}
				}
			}
			return null;
		} else {
			return null;
		}
	}
	
	/**
	 * Returns the recorder's width value, or 0 when no recorder is loaded for this path, the same
	 * value a saved or dropped recorder holds.
	 */
	public final int getTrackState(String path){
		TrackRecorder tl = findTrackByName(path);
		if(tl!=null){
			return(tl.getWidth());
		}
		return 0;
	}

	public final int getTrackCount(){
		if(trackFiles!=null)
			return trackFiles.size();
		return 0;
	}
	
	/**
	 * Queues an import for the own position target and every display track target.
	 */
	public final void loadTracks() {
		if(loadedTracks==null) {
 			Enumeration e = TargetManager.getTargetsByType(7).elements();
			if( e !=null){
				// One import per type-7 target plus one for the own position target; importTrack
				// decrements this as each finishes.
				pendingLoads = (TargetManager.getTargetsByType(7).size()+1);
				EngineManager.getTargetEngine();
				Target trgt = TargetManager.getOwnPosTarget();
				if(trgt!=null)
					postImportTrack(trgt);
				while(e.hasMoreElements()){
					trgt = (Target)e.nextElement();
					if(trgt!=null){
						postImportTrack(trgt);
					}
				}
				if (pendingLoads < 1)
					DisplayQueue.dismissAlert();
			}
		}
	}
	
	/**
	 * Reloads a track from its temp file; an oversized temp file prompts the user first.
	 * @param target
	 */
	private void importTrack(Target target) {
		boolean isnew=false;
		//if the trkTarget does not currently exist then add it, note it may be stopped but not saved.
		if(loadedTracks!=null){
			TrackRecorder r;
			for(int x=0; x< loadedTracks.size(); x++){
				r = (TrackRecorder)loadedTracks.elementAt(x);
				if(r!=null){
					if(r.getSourcePath().equals(target.getId()))
						isnew=true;
				}
			}
		}else{
			loadedTracks = new Vector(0,1);
		}

		if(!isnew){
			TrackRecorder trackRecord = new TrackRecorder(target);
			boolean bStartTrack=false;
			if(FileUtil.exists(AppDataStore.resolveAppPath(trackRecord.getTempPath()))){
				Log2.getInstance().log("TrackLogEngine() "+trackRecord.getTempPath()+" Size: "+FileUtil.fileSize(AppDataStore.resolveAppPath(trackRecord.getTempPath())));
				// Temp files larger than 100 are not loaded here: the user is asked first, and
				// onConfirmation queues either a size-free import (619) or a rename and save
				// (621).
				if(FileUtil.fileSize(AppDataStore.resolveAppPath(trackRecord.getTempPath()))>100){
					sendEvent(new SimpleEvent(608, target));
					Target trgt = TargetManager.getTargetByName(trackRecord.getSourcePath());
					if(trgt!=null){
						hugeWarningDialogId = DisplayQueue.pushAlert(this,
								Resources.getFormattedString("TEXT_TRACK_FILE_IS_HUGE", trgt.getLabel()), trgt.getId());
					}
				}else{
					// Element 0 is a string flag and element 1 the parser; "true" in element 0
					// means recording restarts (state 4), otherwise the track is loaded paused
					// (state 3).
					Vector resultOfParse = EngineManager.getAppFolderEngine().parseXmlDocument(trackRecord.getTempPath(), false);

					XmlDocumentParser xdp = (XmlDocumentParser)resultOfParse.elementAt(1);
					// If true then we need to restart this track
					String resultOfParse2= (String)resultOfParse.elementAt(0);
					if(resultOfParse2!=null && resultOfParse2.equalsIgnoreCase("true")){
						bStartTrack=true;
						trackRecord.setWidth(1);
					}
					if(xdp!=null){
						GpxData gpx = GpxParser.parseGpx(xdp);
						if (gpx.hasFlag(2) && gpx.track != null && trackRecord.openFile(true)) {
							int q = gpx.track.getSegmentCount();
							for (int i=0; i<q; i++)
								trackRecord.insertSegment(gpx.track.getSegmentFromEnd(i));
							trackRecord.updateStoredTrack();

							if (bStartTrack) {
								trackRecord.setWidth(4);
								loadedTracks.addElement(trackRecord);
								postTrackDisplay(trackRecord);
								sendEvent(new SimpleEvent(600,
										trackRecord.getSourcePath()));
								sendEvent(new SimpleEvent(603,
										trackRecord));
								if (timerTask == null) {
									timerTask = new OwnerRefreshTask(this);
									timer.schedule(timerTask, 15000);
								}								
							}else {
								// A paused import is kept and announced but gets no display task
								// and no refresh timer.
								trackRecord.setWidth(3);
								loadedTracks.addElement(trackRecord);
								sendEvent(new SimpleEvent(602,
										trackRecord.getSourcePath()));
								sendEvent(new SimpleEvent(603,
										trackRecord));
							}
						} else {
							FileUtil.deleteFile(AppDataStore.resolveAppPath(trackRecord.getTempPath()));
							trackRecord.setWidth(0);
						}
					}
				}
			}
		}
		// Reached on every path, including the oversize path and a duplicate target, so the
		// loading alert is dismissed once all queued imports have run.
		pendingLoads--;
		if (pendingLoads < 1)
			DisplayQueue.dismissAlert();
	}
	
	/**
	 * Same as the temp-file branch of addTrack but skips the size check and does nothing when no
	 * temp file exists; a null target is ignored.
	 */
	private void importTrackIfNew(Target target) {
		boolean isnew = false;
		if (target != null) {
			//if the trkTarget does not currently exist then add it, note it may be stopped but not saved.
			if(loadedTracks != null){
				TrackRecorder r;
				for(int x=0; x< loadedTracks.size(); x++){
					r = (TrackRecorder)loadedTracks.elementAt(x);
					if(r!=null){
						if(r.getSourcePath().equals(target.getId()))
							isnew=true;
					}
				}
			}else{
				loadedTracks = new Vector(0,1);
			}

			if(!isnew){
				TrackRecorder trackRecord = new TrackRecorder(target);
				trackRecord.setWidth(1);
				if(FileUtil.exists(AppDataStore.resolveAppPath(trackRecord.getTempPath()))){
					Log2.getInstance().log("TrackLogEngine() "+trackRecord.getTempPath()+" Size: "+FileUtil.fileSize(AppDataStore.resolveAppPath(trackRecord.getTempPath())));
					GpxData gpx = GpxParser.parseGpx(EngineManager.getAppFolderEngine().
							loadXmlDocument(trackRecord.getTempPath(), false));
					if (gpx.hasFlag(2) && gpx.track != null) {
						if (trackRecord.openFile(true)) {
							int q = gpx.track.getSegmentCount();
							for (int i=0; i<q; i++)
								trackRecord.insertSegment(gpx.track.getSegmentFromEnd(i));
							trackRecord.updateStoredTrack();

							trackRecord.setWidth(4);
							loadedTracks.addElement(trackRecord);
							postTrackDisplay(trackRecord);
							sendEvent(new SimpleEvent(600,
									trackRecord.getSourcePath()));
							sendEvent(new SimpleEvent(603,
									trackRecord));
							if (timerTask == null) {
								timerTask = new OwnerRefreshTask(this);
								timer.schedule(timerTask, 15000);
							}
							return;
						}
					}
					FileUtil.deleteFile(AppDataStore.resolveAppPath(trackRecord.getTempPath()));
					trackRecord.setWidth(0);
				}
			}
		}
	}

	/**
	 * Writes the track to a uniquely named gpx file and removes its temp file.
	 */
	private void saveTrack(TrackRecorder track) {
		
		if (track == null || fileStore == null)
			return;
		
		DisplayQueue.pushTypedAlert(null, Resources.getLocalisedString("PROGRESS_SAVING_PLEASE_WAIT"),
				6);


		String oldPath = track.getPath();
		String name;
		int c = 0;
		// Tries the plain sanitized name, then "_2", "_3" and so on; for example, with "Walk" and
		// "Walk_2" already listed, c reaches 3 and the file becomes "Walk_3".
		do {
			name = new String(FileUtil.sanitizeName(track.getName()));
			c++;
		} while (trackNameExists(name + (c>1?("_"+String.valueOf(c)):"")));
		if (c > 1) {
			name = name + ("_" + String.valueOf(c));
		}
		// The path is changed before removeTrack, so removal matches on the new name; the old path
		// is kept to delete the temp file.
		track.setPath(name);
		
		String path = "tracks/" + name + ".gpx";
		XmlDocumentParser doc = GpxWriter.buildTrackGpx(track);
		fileStore.saveXmlDocument(path, doc, false);

		// Rescanning after the write lets the next save's name check see this file.
		refreshTrackList();

		removeTrack(track);
		track.setWidth(0);
		// The temp file is found from the path held before renaming.
		FileUtil.deleteFile(AppDataStore.resolveAppPath(
				AppDataStore.resolveTracksPath(oldPath + ".tmp")));
		
		sendEvent(new SimpleEvent(603, track));
		
		// Sent with the source path after the recorder is already in state 0 and off the loaded
		// list.
		sendEvent(new SimpleEvent(605, track.getSourcePath()));
		
		DisplayQueue.showNotice(Resources.getFormattedString("NOTE_TRACKLOG_SAVED", track.getName()));
	}

	/**
	 * Matches by file path and removes the matching element from the shared list; when there is no
	 * list yet, an empty one is created.
	 */
	private static void removeTrack(TrackRecorder track) {
		TrackRecorder temp;
		if (loadedTracks != null) {
			for (int i = 0; i < loadedTracks.size(); i++) {
				temp = (TrackRecorder) loadedTracks.elementAt(i);
				if (temp != null)
					if (temp.getPath().equals(track.getPath())) {
						loadedTracks.removeElementAt(i);
					}
			}
		} else {
			loadedTracks = new Vector(0,1);
		}
	}
	
	
	/**
	 * Rescans the 'tracks' directory and rebuilds the list of track files
	 */
	private void refreshTrackList() {
		if(trackFiles==null){
			trackFiles = new Vector();
		}else{
			trackFiles.removeAllElements();
		}
		
		Enumeration enumeration = FileUtil.listFiles(AppDataStore.resolveAppPath(
				"tracks/"), "*.gpx");
		String trackTitle = null;
		if(enumeration!=null) {
			while (enumeration.hasMoreElements()) {
				String container = (String) enumeration.nextElement();
				// For names containing ".gpx" the title is read from the file and the extension is
				// cut off, giving the [0] entry that save names are checked against.
				if (container.indexOf(".gpx") != -1) {
					trackTitle = GpxParser.getRouteName(fileStore
							.loadXmlDocument("tracks/" + container, false));
					container = container.substring(0, container
							.indexOf(".gpx"));
				}
				String[] keypair = new String[2];
				keypair[0]=container;
				keypair[1]=trackTitle;
				trackFiles.addElement(keypair);
			}
		}
	}
	
	/**
	 * Returns a vector of String[] where [0] is the file name, [1] is the name read from the file
	 */
	public final Vector getTracks() {
		// Builds the list on first use; later calls return the same Vector, which each refresh
		// empties and refills.
		if (trackFiles == null) {
			refreshTrackList();
		}
		return trackFiles;
	}

	/**
	 * Queues code 601, which run() handles by closing and saving the recorder.
	 */
	public final void postTrackStart(TrackRecorder trackRecorder){
		addTask(new PrioritizedItem(601, 0, trackRecorder));
	}
	
	public final TrackRecorder getCurrentTrack(){
		return currentTrack;
	}

	public final void postTrackClear(TrackRecorder trackRecorder) {
		addTask(new PrioritizedItem(605, 0, trackRecorder));
		
	}
	
	public final void postClearDisplayed(){
		addTask(new PrioritizedItem(615, 0, null));
	}

	public final void postTrackDisplay(TrackRecorder trackRecorder) {
		addTask(new PrioritizedItem(607, 0, trackRecorder));
	}
	
	private void postImportTrack(Target target){
		addTask(new PrioritizedItem(617, 0, target));
	}
	
	private void clearTrack(TrackRecorder trackRecord) {
		if (trackRecord != null) {
			// Only a recorder in state 5 (stopped) is cleared: its file is closed, the temp file
			// deleted, and it leaves the loaded list in state 0 with event 604.
			if (trackRecord.getWidth() == 5) {
				trackRecord.closeFile(false);
				FileUtil.deleteFile(AppDataStore.resolveAppPath(trackRecord.getTempPath()));
				removeTrack(trackRecord);
				trackRecord.setWidth(0);				
				sendEvent(new SimpleEvent(604,
						trackRecord.getSourcePath()));
				DisplayQueue.showNotice(
						Resources.getFormattedString("NOTE_TRACKLOG_CLEARED", trackRecord.getName()));
			}
		}
	}

	/**
	 * Closes files without saving; recorders stay in the list and their temp files remain for
	 * import next time.
	 */
	private static void stopAllTracks() {
		if (loadedTracks != null) {
			TrackRecorder r;
			for (int x = 0; x < loadedTracks.size(); x++) {
				r = (TrackRecorder) loadedTracks.elementAt(x);
				if (r != null)
						r.closeFile(false);
			}
		}
	}

	/**
	 * These three load and unload requests are queued with priority 1, unlike the priority 0 used
	 * by the other post methods.
	 */
	public final void postLoadTrack(String trackName) {
		if (trackName != null) 
			addTask(new PrioritizedItem(609, 1, trackName));	
	}
	
	public final void postLoadTracks(Enumeration enumeration){
		if (enumeration != null)
			addTask(new PrioritizedItem(
					613, 1, enumeration));		
	}
	
	public final void postUnloadTrack(){
		if (hasCurrentTrack())
			addTask(new PrioritizedItem(611, 1, null));
	}
	
	/**
	 * Returns true if there is a current track.
	 */
	private boolean hasCurrentTrack(){
		if(currentTrack!=null)
			return true;
		return false;
	}

	/**
	 * Parses a saved track and returns it without changing currentTrack or sending events; null
	 * for a null name, no fileStore, or a file that is not a track.
	 */
	public final synchronized TrackRecorder loadTrackFromFile(String trackName) {
		if (trackName != null && fileStore != null) {
			XmlDocumentParser xdp = fileStore.loadXmlDocument(
					"tracks/" + trackName + ".gpx", false);
			GpxData gpx = GpxParser.parseGpx(xdp);
			if (gpx.hasFlag(2)) {
				if (gpx.track != null) {
					return gpx.track;
				}
			}
		}
		return null;
	}
		
	public final void deleteTrack(String name) {
		if (name != null) {
			String temp = name;
			if (temp != null) {
				FileUtil.deleteFile(AppDataStore.resolveAppPath("tracks/" + temp + ".gpx"));
				refreshTrackList();
			}
		}
	}
	
	public final boolean hasTrack(String name){
		if (name != null) {
			TrackRecorder temp = findTrackByName(name);
			if (temp != null)
				return true;
		}
		return false;		
	}
	
	private void loadTrackList(Enumeration selections){
		if ( selections == null || fileStore == null)
			return;
		
		DisplayQueue.pushTypedAlert(null, Resources.getLocalisedString("PROGRESS_LOADING_PLEASE_WAIT"),
				6);
		
		GpxData gpx;
		XmlDocumentParser xdp;
		String[] keypair;
		
		Vector tmp = new Vector(0,1);
		// Counts only tracks that parse, so colours and selected indexes run 1, 2, 3 without gaps;
		// if the second of three files fails, the tracks get 1 and 2.
		int trackCount = 0;
		while (selections.hasMoreElements()) {
			keypair = (String[]) selections.nextElement();
			if (keypair != null) {
				xdp = fileStore.loadXmlDocument("tracks/" + keypair[0] + ".gpx",
						false);
				if (xdp != null) {
					gpx = GpxParser.parseGpx(xdp);
					if (gpx.hasFlag(2)) {
						if (gpx.track != null) {
							trackCount++;
							gpx.track.setColor(UiResources
									.paletteColor(trackCount));
							gpx.track.setSelectedIndex(trackCount);
							tmp.addElement(gpx.track);
						}
					}
				}
			}
		}
		// displayTracks is replaced only when at least one track loaded; event 610 follows in
		// every case.
		if (tmp.size() > 0) {
			displayTracks = tmp;
			sendEvent(new SimpleEvent(607,
					displayTracks));
			
		}
		sendEvent(new SimpleEvent(610, null));
	}
	
	/**
	 * Rebuilds the recorder from its temp file and saves it at once under the target's current
	 * name, which onConfirmation has set from the rename box.
	 */
	private void importAndSaveTrack(Target target) {
		TrackRecorder trackRecord = new TrackRecorder(target);
		if (FileUtil.exists(AppDataStore.resolveAppPath(
				trackRecord.getTempPath()))) {
			GpxData gpx = GpxParser.parseGpx(EngineManager
					.getAppFolderEngine().loadXmlDocument(
							trackRecord.getTempPath(), false));
			if (gpx.hasFlag(2) && gpx.track != null) {
				if (trackRecord.openFile(true)) {
					int q = gpx.track.getSegmentCount();
					for (int i = 0; i < q; i++)
						trackRecord.insertSegment(gpx.track
								.getSegmentFromEnd(i));
					// The segment is ended and the file closed before saveTrack writes the gpx
					// file and deletes the temp file.
					trackRecord.stopSegment();
					trackRecord.closeFile(false);
					saveTrack(trackRecord);
				}
			}
		}
	}

	/**
	 * Asks about one track per call, from the end of loadedTracks backward; with three tracks it
	 * asks about indexes 2, 1, then 0 as tracksToSave drops.
	 */
	private void promptSaveNextTrack() {
		if (loadedTracks != null) {
			// The first call fixes the count from the list size; later calls reuse the decremented
			// value.
			if (tracksToSave == -1)
				tracksToSave = loadedTracks.size();
			if (tracksToSave <= 0) {
				checkSaveComplete();
				return;
			}
			// Looks up the target by the recorder's path; if the element or target is missing no
			// dialog opens, and with no further answer the waiting thread is not released by this
			// call.
			TrackRecorder temp = (TrackRecorder) loadedTracks
					.elementAt(tracksToSave - 1);
			if (temp != null) {
				Target trgt = TargetManager.getTargetByName(temp.getPath());
				if (trgt != null) {
					confirmSaveDialogId = DisplayQueue.pushAlert(this,
							Resources.getFormattedString(
									"CONFIRM_SAVE_TRACKLOG", trgt
											.getLabel()),
							(trgt.getId()));
				}
			}
		} else {
			tracksToSave = 0;
			checkSaveComplete();
		}
	}	
	
	/**
	 * Dispatches on which stored dialog id matches; each branch resets its id to -1 so a stale
	 * answer cannot match again.
	 */
	public final void onConfirmation(int identifier, boolean clickedPositive, String input) {
		if (identifier == hugeWarningDialogId) {
			Target trgt = TargetManager.getTargetByName(input);
			if (clickedPositive) {
				if (trgt != null) {
					// A copy is renamed, so the original target's name is untouched while the
					// rename box is open.
					pendingTrack = trgt.copy();
					renameDialogId = DisplayQueue.pushTextBox(this,
						Resources.getLocalisedString("INPUTTEXT_TRACK_NAME"),
								trgt.getLabel(), 20, 0,
								true);
				}
			} else if (trgt != null) {
				// Declining the rename still imports the large file, through the path that skips
				// the size check.
				EngineManager.getTrackLogEngine().addTask(
						new PrioritizedItem(
								619, 0,
								trgt));
			}
			hugeWarningDialogId = -1;
		} else if (identifier == renameDialogId) {
			Target trgt = (Target) pendingTrack;
			if (trgt != null && clickedPositive) {
				trgt.setName(input);
				EngineManager.getTrackLogEngine().addTask(
						new PrioritizedItem(
								621, 0, trgt));
			}
			renameDialogId = -1;
		} else if (identifier == clearPromptDialogId) {
			clearPromptDialogId = -1;
			Target trgt = (Target) pendingTrack;
			if (trgt != null) {
				if (clickedPositive) {
					DisplayQueue.pushTypedAlert(null, Resources.getLocalisedString("PROGRESS_SAVING_PLEASE_WAIT"),
							6);
					trgt.setName(input);
					
					TrackRecorder tr = findTrackByName(trgt.getId());
					//this will only work if the track is in the loaded tracks list
					if (tr != null) {
						tr.stopSegment();
						tr.closeFile(false);
						// Saving this track counts as one handled track; the name loop and file
						// steps below match saveTrack, but no 603 or 605 events are sent.
						if (tracksToSave > 0)
							tracksToSave--;
						if (tr != null && fileStore != null) {
							tr.setName(input);
							String oldPath = tr.getPath();
							String name;
							int c = 0;
							do {
								name = new String(FileUtil.sanitizeName(tr.getName()));
								c++;
							} while (trackNameExists(name + (c>1?("_"+String.valueOf(c)):"")));
							if (c > 1) {
								name = name + ("_" + String.valueOf(c));
							}
							tr.setPath(name);

							String path = "tracks/" + name + ".gpx";
							XmlDocumentParser doc = GpxWriter.buildTrackGpx(tr);
							fileStore.saveXmlDocument(path, doc, false);

							refreshTrackList();

							removeTrack(tr);
							tr.setWidth(0);
							FileUtil.deleteFile(AppDataStore.resolveAppPath(
									AppDataStore.resolveTracksPath(oldPath + ".tmp")));

							DisplayQueue.dismissAlert();
						}
						// Either releases the waiting shutdown thread or moves on to the next
						// track's prompt.
						if (!checkSaveComplete()) {
							promptSaveNextTrack();
						}						
					}
				} else {
					// A cancelled name box leaves tracksToSave unchanged, so the same track is
					// asked about again.
					promptSaveNextTrack();
				}
			}
		} else if (identifier == confirmSaveDialogId) {
			if (clickedPositive) {
				Target trgt = TargetManager.getTargetByName(input);
				if (trgt != null) {
					pendingTrack = trgt.copy();
					clearPromptDialogId = DisplayQueue.pushTextBox(
							this, Resources.getLocalisedString("INPUTTEXT_TRACK_NAME"),
							trgt.getLabel(), 20, 0, false);
				} else {
					// Without a matching target the track is skipped and counted as handled.
					tracksToSave--;
					if (!checkSaveComplete()) {
						promptSaveNextTrack();
					}					
				}
			} else {
				// Declining the save counts the track as handled, then asks whether to clear it;
				// declining the clear keeps its temp file.
				tracksToSave--;
				Target trgt = TargetManager.getTargetByName(input);
				if (trgt != null) {
					confirmClearDialogId = DisplayQueue.pushAlert(this,
							Resources.getFormattedString(
									"CONFIRM_CLEAR_TRACKLOG_SHUTDOWN", trgt
											.getLabel()),
							(trgt.getId()));					
				}
			}
			confirmSaveDialogId = -1;
		} else if (identifier == confirmClearDialogId) {
			if (clickedPositive) {
				TrackRecorder tr = findTrackByName(input);
				if (tr != null) {
					// requestSave puts the recorder into state 5, which clearTrack needs before it
					// deletes the temp file.
					requestSave(tr);
					clearTrack(tr);
				}
			}
			if (!checkSaveComplete()) {
				promptSaveNextTrack();
			}
			confirmClearDialogId = -1;				
		}
	}

	/**
	 * Returns true and wakes the thread waiting in setRunning once no tracks remain; until then it
	 * returns false and notifies nothing.
	 */
	private boolean checkSaveComplete() {
		log("trackSavingCompleted() tracksToSave:"+tracksToSave);
		if (tracksToSave <= 0) {
			synchronized(saveLock) {
				saveLock.notify();
			}
			return true;
		}
		return false;
	}

	/**
	 * Package-level access to the shared static list, refresh task and timer.
	 */
	static Vector getLoadedTracks() {
		return loadedTracks;
	}

	static OwnerRefreshTask getTimerTask() {
		return timerTask;
	}

	static void setTimerTask(OwnerRefreshTask task) {
		timerTask = task;
	}

	static Timer getTimer() {
		return timer;
	}

}
