/*
 * Keeps the program's waypoint targets and the special selected, navigation, mark, ownpos-mark and
 * POI targets, and stores each target as a GPX file. initialize() must run first: it gets storage,
 * loads or creates the own-position target, restores backup files, lists the saved names, starts
 * the service thread and queues the load task. Saving, deleting, POI search and loading are queued
 * as prioritized tasks with codes 301 to 317, which run() handles on that thread and reports
 * through CommandEvents. Most state is static and the static lookups reach the list through the
 * instance set by the constructor. setRunning can save synchronously, waiting on saveLock until
 * pendingSaves drops to zero, and always ends with shutdown().
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

public final class TargetManager
        extends BackgroundService
        implements Labeled, MessageHandler, Runnable
{

    /**
     * Written at the application root by saveOwnPosTarget, unlike other targets, which saveTarget
     * writes under TARGETS_DIR.
     */
    private static final String OWN_POS_TARGET_FILENAME = "OwnPosTarget.gpx";
    /**
     * Returned by getPoisFileName and resolved through the POI path by poisFileExists.
     */
    private static final String POIS_FILE_NAME = "pois.gpx";
    
    private static final String TARGETS_DIR = "targets/";
    
    /**
     * Queued once by initialize; run() treats it as the full target load, next to the literal task
     * codes 301 to 317.
     */
    private static final int STATE_LOAD_TARGETS = 315; 
       
    /**
     * Binary file read by loadTargetsFile as an int count followed by that many serialized
     * targets; it is resolved by device path, not app path.
     */
    private static final String TARGETS_DATA_FILE = "targets.dat";
    private static final String OLD_FORMAT_TARGETS_DATA_FILE = "oldFormatTargets.dat";
    /**
     * These fixed names give each mark target a single file that every save overwrites; run()
     * deletes both files on exit, and the load task rebuilds a mark when it finds a file with one
     * of these names.
     */
    private static final String PURE_NAME_MARK_TARGET = "markTarget";
    private static final String PURE_NAME_OWNPOS_MARK_TARGET = "ownposMarkTarget";
    
    /**
     * Resolved in initialize before loadRecentTargets, which checks each recent name's file under
     * this directory; the drop tasks also build file paths from it.
     */
    private static String targetsDir = null;
    
    /**
     * Set by the constructor; each static method reads the managed list through it, so a later
     * construction redirects all of them to the new manager.
     */
    private static TargetManager instance = null;
    
    /**
     * the Target objects currently managed by the program
     */
    private Vector targets = null;    
    
    /**
     * list of POI targets
     */
    private Vector poiTargets = null;
    
    // current target is the last selected or navigated one
    private static Target currentTarget = null;
    /**
     * Falls back to ownPosTarget when setSelectedTarget is given null.
     */
    private static Target selectedTarget = null;
    /**
     * When navigation is to a flag-16 target, this holds ownposMarkTarget, a copy, rather than
     * that target itself.
     */
    private static Target navTarget = null;
    private static Target markTarget = null;
    private static Target ownPosTarget = null;
    private static Target ownposMarkTarget = null;
    private static Target poiTarget = null;
    
    /**
     * application data storage
     */
    private AppDataStore storage = null;
    
    /**
     * list of saved target names
     */
    private Vector savedTargetNames = null;
    
    // list of recently selected target names
    private static Vector recentTargetNames = new Vector(0, 1);
    
    /**
     * Becomes true only when task 315 has finished; isLoaded reports it.
     */
    private boolean targetsLoaded = false;
    
    /**
     * Guards pendingSaves; setRunning waits on this monitor and onSaveCompleted notifies it.
     */
    private Object saveLock = new Object();
    private int pendingSaves = 0;
    /**
     * While true, each finished save decrements pendingSaves instead of sending event 802, and
     * saveTarget leaves the recent list unchanged.
     */
    private boolean saving = false;
    
    /**
     * A fixed 256 goes to the base service whatever maxCommands is.
     */
    public TargetManager(MessageHandler aParent, int maxCommands) {
        
        super(aParent, 256);
        instance = this;
    }    

    /**
     * Returns 2 when no app folder storage exists, before anything else is set up, and 1
     * otherwise.
     */
    public final int initialize() {

        storage = EngineManager.getAppFolderEngine();
        if (storage == null) {
            return 2;
        }
        
        targetsDir = AppDataStore.resolveAppPath("targets/");
        
        // load ownpos target
        this.loadOwnPosTarget();
        // With no file or a failed parse there is no own position yet: a fresh type-16 target is
        // made and task 317 queued, which can only run after the thread starts below.
        if (ownPosTarget == null) {
            ownPosTarget = new Target(16);
            ownPosTarget.setName(OWN_POS_TARGET_FILENAME);
            this.requestOwnPosSave();
        }
        
        // propagate the ownpos position to the other interested managers
        if (EngineManager.getGpsEngine() != null && ownPosTarget.hasPosition()) {
            EngineManager.getGpsEngine().onFixData(new TimedPoint(ownPosTarget.getPosition(), ownPosTarget.getTimestamp()));
        }
        
        // propagate the ownpos position to the other interested managers
        if (EngineManager.getMapEngine() != null) {
            // The map gets whatever getPosition returns, without the hasPosition check used for
            // the GPS engine above.
            EngineManager.getMapEngine().setTargetPosition(ownPosTarget.getPosition());
        }
        
        // normalize ownpos name
        ownPosTarget.setName(FileUtil.sanitizeName(Resources.getLocalisedText(2213)));
        ownPosTarget.setLabel(Resources.getLocalisedText(2213));
        this.addTarget(ownPosTarget, false);
        this.setSelectedTarget(ownPosTarget);
        
        // resume the SpeedTracker engine state.
        SpeedTracker.restoreState(
            Settings.getInt(20), 
            Settings.getInt(21), 
            Settings.getDouble(22), 
            Settings.getDouble(23), 
            Settings.getDouble(24)
        );
        
        // restore target backup files
        this.renameBackupFiles();
        
        // load saved target file names
        this.reloadSavedTargetNames();
        
        // register this service as a listener for events of interests
        this.addListener(this);
        // The thread starts before the load task is queued, and savedTargetNames, filled just
        // above after backups were restored, is the list that task reads.
        this.startThread(this);
        
        // queue loading of the targets
        this.addTask(new PrioritizedItem(STATE_LOAD_TARGETS, 0, null));
        
        // initialize the recent targets list 
        this.loadRecentTargets(Settings.getString(29));
        
        return 1;
    }

    /**
     * With hurry set, every pending save runs on the calling thread, and the call blocks until
     * pendingSaves reaches zero. The count starts at 1 for ownpos and adds 1 for each unsaved
     * type-7 target. For example, 3 unsaved targets give 4, and each completed save subtracts 1.
     */
    public final void setRunning(boolean hurry) {

        if (hurry) {
            
            // Set before any save so saveOwnPosTarget and saveTarget count down pendingSaves
            // instead of posting event 802.
            this.saving = true;
            
            // save ownpos
            synchronized (saveLock) {
                this.pendingSaves = 1;
            }
            
            // count how many targets have to be saved
            //
            Vector toSave = TargetManager.getTargetsByType(7);
            for (int i = 0; i < toSave.size(); i++) {
                if (((Target) toSave.elementAt(i)).isDirty()) {
                    synchronized (saveLock) {
                        ++this.pendingSaves;
                    }
                }
            }
            
            // first save the ownposTarget
            this.saveOwnPosTarget();
            
            // then save any other target 
            if (this.pendingSaves > 0) {
                for (int i = 0; i < toSave.size(); i++) {
                    Target t = (Target) toSave.elementAt(i);
                    if (t != null) {
                        if (t.isDirty()) {
                            this.saveTarget(t);
                        }
                    } else {
                        synchronized (saveLock) {
                            this.pendingSaves--;
                            this.onSaveCompleted();
                        }
                    }
                }
            }
        
            // wait for the saving operation to complete before to exit
            //
            if (pendingSaves > 0) {
                // The while re-check covers spurious wakeups and notifies that arrive while the
                // count is still above zero.
                synchronized(saveLock) {
                    while (pendingSaves > 0) {
                        try {
                            saveLock.wait();
                        } catch (InterruptedException ex) {
                        }
                    }
                }
            } 
        }
        
        // Reached whether or not hurry was set, so a call without hurry stops the service without
        // saving.
        this.shutdown();
    }

    public final void setSuspended(boolean hurry) {
    }

    /**
     * This service hears its own events; it leaves them to the other listeners.
     */
    public final boolean handle(AppEvent event) {
        return false;
    }
    
    /**
     * Returns the first target whose name matches ignoring case; failing that, the one whose id
     * (the track key, see TrackRecorder) is aName. A null aName or a null targets list gives null.
     */
    public final static Target getTargetByName(String aName) {
        
        if (TargetManager.instance.targets != null) {
            Target t = null;
            for (int i = 0; i < TargetManager.instance.targets.size(); i++) {
                t = (Target) TargetManager.instance.targets.elementAt(i);
                // equalsIgnoreCase(null) is false, so a null name never matches here, and
                // equals(null) never matches in the id pass below.
                if (t != null && t.getName() != null && t.getName().equalsIgnoreCase(aName)) {
                    return t;
                }
            }
            // A renamed target keeps its first name as the id, which its recorded track names.
            for (int i = 0; i < TargetManager.instance.targets.size(); i++) {
                t = (Target) TargetManager.instance.targets.elementAt(i);
                if (t != null && t.getId() != null && t.getId().equals(aName)) {
                    return t;
                }
            }
            return null;
        } else {
            return null;
        }
    }
    
    /**
     * Returns the last 10 characters, or the whole text when it has 10 or fewer; maxChars does not
     * change the cut. For example, "ABCDEFGHIJKL" (12 characters) gives "CDEFGHIJKL".
     */
    private static String lastTenChars(String text, int maxChars) {
        
        if (text.length() > 10) {
            return text.substring(text.length() - 10);
        } else {
            return text;
        }
    }
    
    /**
     * Looks up a managed target whose identifier ends with the same last ten characters
     * as the given suffix.
     */
    public final static Target findTargetBySuffix(String aSuffix) {
        
        Target t = null;
        
        if (TargetManager.instance.targets == null || aSuffix == null) {
            return null;
        } else {
            for (int i = 0; i < TargetManager.instance.targets.size(); i++) {
                t = (Target) TargetManager.instance.targets.elementAt(i);
                // Compares phone numbers, not ids: both sides are cut to their last 10 characters,
                // so "0012345678901" matches "12345678901" through "2345678901", while a suffix
                // shorter than 10 characters must equal the whole stored number.
                if (t.getPhoneNumber() != null && lastTenChars(t.getPhoneNumber(), 10).equals(lastTenChars(aSuffix, 10))) {
                    return t;
                }
            }
            return null;
        }
    }
    
    public static Target getOwnPosTarget() {
        return ownPosTarget;
    }
    
    public static Target getSelectedTarget() {
        return selectedTarget;
    }
    
    public static Target getNavTarget() {
        return navTarget;
    }
    
    public static Target getPoiTarget() {
        return poiTarget;
    }
    
    /**
     * @return the currentTarget
     */
    public final static Target getCurrentTarget() {
        return currentTarget;
    }
    
    /**
     * @param aTarget the target to select, or null for the own position target
     */
    public final void setSelectedTarget(Target aTarget) {
        
        // Clearing the selection falls back to ownpos without telling the SMS engine or touching
        // the recent list.
        if (aTarget != null) {
            selectedTarget = aTarget;
            if (EngineManager.getSmsEngine() != null) {
                EngineManager.getSmsEngine().targetSelected(aTarget);
            }
            TargetManager.rememberRecent(aTarget);
        } else {
            selectedTarget = ownPosTarget;
        }
        
        // Selecting always makes the selection the current target, replacing any navigation target
        // held there.
        currentTarget = selectedTarget;
        
        sendEvent(new CommandEvent(810, selectedTarget));
    }
    
    /**
     * also ownposMarkTarget has to be updated here
     * @param navT the target to navigate to
     */
    public final void setNavTarget(Target navT) {
        
        if (navT == null) {
            navTarget = null;
        } else if (navT.hasFlag(16)) {
            this.updateOwnposMarkTarget(navT);
            navTarget = ownposMarkTarget;
        } else {
            // Navigating elsewhere drops the ownpos mark and queues deletion of its file. If the
            // mark is the current navigation target, removeTarget calls setNavTarget(null)
            // re-entrantly, so listeners get an 811 with null before the one for navT.
            if (ownposMarkTarget != null && ownposMarkTarget != navT) {
                this.removeTarget(ownposMarkTarget, true);
            }
            navTarget = navT;
        }
        
        if (TargetManager.navTarget != null) {
            TargetManager.rememberRecent(TargetManager.navTarget);
        }
        
        // The current target follows navigation even when it is cleared to null.
        currentTarget = TargetManager.navTarget;
        
        sendEvent(new CommandEvent(811, TargetManager.navTarget));
    }
    
    /**
     * @param aTarget the markTarget to set
     */
    public final void setMarkTarget(Target aTarget) {
        
        if (markTarget != null) {
            // The old mark leaves the list without its file being deleted; the new mark takes the
            // same fixed name below, so its queued save overwrites that file.
            this.removeTarget(markTarget, false);
        }
        
        markTarget = aTarget;
        
        if (markTarget != null) {
            markTarget.setName(TargetManager.PURE_NAME_MARK_TARGET);
            this.addTarget(markTarget, true);
            TargetManager.rememberRecent(markTarget);
        }
        
        sendEvent(new CommandEvent(812, markTarget));
    }
    
    /**
     * @param aTarget the poiTarget to set
     */
    public final void setPoiTarget(Target aTarget) {
        
        if (poiTarget != null) {
            this.removeTarget(poiTarget, false);
        }
        
        poiTarget = aTarget;
        
        if (poiTarget != null) {
            // POI targets join the list but are never queued for saving.
            this.addTarget(poiTarget, false);
            TargetManager.rememberRecent(poiTarget);
        }
        
        sendEvent(new CommandEvent(813, poiTarget));
    }
    
    /**
     * Replaces the ownpos mark target with a new one taking the label and
     * position of the given target.
     */
    private void updateOwnposMarkTarget(Target target) {
        
        if (ownposMarkTarget != null) {
            // Removed without deleting the file; the replacement below takes the same fixed name
            // and its queued save overwrites the file.
            this.removeTarget(ownposMarkTarget, false);
        }
        
        ownposMarkTarget = new Target(8);
        // Label and position are copied into new objects, so later changes to the source target do
        // not move the mark.
        ownposMarkTarget.setLabel(new String(target.getLabel()));
        ownposMarkTarget.setIcon("target_icon_902");
        ownposMarkTarget.setPosition(new GeoPoint(target.getPosition()));
        
        if (ownposMarkTarget != null) {
            ownposMarkTarget.setName(PURE_NAME_OWNPOS_MARK_TARGET);
            this.addTarget(ownposMarkTarget, true);
        }
        
        // Event 817 is sent even when the mark comes from the load task.
        sendEvent(new CommandEvent(817, ownposMarkTarget));
    }

    /**
     * @param aTarget the currentTarget to set
     */
    public final static void setCurrentTarget(Target aTarget) {
        // Changes only the current target, with no event and no change to selection or navigation.
        TargetManager.currentTarget = aTarget;
    }
    
    /**
     * COUNT HOW MANY TARGETS  BELONG TO A GIVEN TYPE.
     */
    public final static int countTargetsByType (int targetType) {
        
        int ans = 0;
        
        if (TargetManager.instance.targets != null) {
            
            // 63 stands for all targets
            if (targetType == 63) {
                ans = TargetManager.instance.targets.size();
                return ans;
            }
            
            for (int i = 0; i < TargetManager.instance.targets.size(); i++) {
                Target t = (Target) TargetManager.instance.targets.elementAt(i);
                if (t.hasFlag(targetType)) {
                    ans++;
                }
            }
            
            return ans;
        } else {
            return ans;
        }
    }
    
    /**
     * count how many targets exist for each target type
     */
    public final static int[][] countTargetsByCategory() {
        
        // Each row holds {type, count}; only types 1, 2 and 4 are counted, and rows 0 and 3 stay
        // {0,0}. For example, two type-1 targets and one type-4 target give
        // {{0,0},{1,2},{2,0},{0,0},{4,1}}.
        int[][] ans = new int[][] {{0,0}, {1,0},{2,0},{0,0},{4,0}};
        
        if (TargetManager.instance.targets != null) {            
            Target t = null;
            for (int i = 0; i < TargetManager.instance.targets.size(); i++) {
                t = (Target) TargetManager.instance.targets.elementAt(i);
                switch (t.getType()) {
                    case 1: {
                        ans[1][1]++;
                        break;
                    }
                    case 2: {
                        ans[2][1]++;
                        break;
                    }                        
                    case 4: {
                        ans[4][1]++;
                        break;
                    }
                }
            }
            return ans;
        } else {
            return ans;
        }
    }
    
    /**
     * total number of points on targets
     */
    public final static int totalPoints() {
        
        int ans = 0;
        
        // Returns 0 before a manager exists or while no list has been built.
        if (TargetManager.instance == null || TargetManager.instance.targets == null) {
            return 0;
        }
        
        for (int i = 0; i < TargetManager.instance.targets.size(); i++) {
            ans += ((Target) TargetManager.instance.targets.elementAt(i)).getPointCount();
        }
        
        return ans;
    }
    
    /**
     * collect the targets that belong to a given type.
     */
    public final static synchronized Vector getTargetsByType (int targetType) {
        
        Vector ans = new Vector();
        
        if (TargetManager.instance.targets != null) {
            
            // 63 stands for all targets
            if (targetType == 63) {
                // For 63 the live managed list itself is returned, so any change a caller makes to
                // it changes the targets; every other type gets a new vector.
                return TargetManager.instance.targets;
            } else {
                Target t = null;
                for (int i = 0; i < TargetManager.instance.targets.size(); i++) {
                    t = (Target) TargetManager.instance.targets.elementAt(i);
                    if (t.hasFlag(targetType)) {
                        ans.addElement(t);
                    }
                }
                return ans;
            }
        } else {
            return ans;
        }
    }
    
    private void reloadSavedTargetNames() {
    
        this.log("doUpdateSavedTargetNames() >>");
        
        // list file names
        if (this.savedTargetNames == null) {
            this.savedTargetNames = new Vector();
        } else {
            this.savedTargetNames.removeAllElements();
        }
        
        Enumeration files = FileUtil.listFiles(AppDataStore.resolveAppPath(TARGETS_DIR), "*.gpx");
        if (files != null)  {            
            String fileName;
            while (files.hasMoreElements()) {
                fileName = (String) files.nextElement();
                // Cuts at the first ".gpx", so "home.gpx" is listed as "home"; a name without it
                // is kept whole.
                if (fileName.indexOf(".gpx") != -1) {
                    fileName = fileName.substring(0, fileName.indexOf(".gpx"));
                }
                this.savedTargetNames.addElement(fileName);
            }   
         }
        
        this.log("doUpdateSavedTargetNames() <<");
    }
    
    private void saveTarget(Target aTarget) {
        
        this.log("taskSaveTarget() >>");
        
        if ((aTarget == null) || (this.storage == null)) {
            this.log("taskSaveTarget(): aTarget / mce == null ");
        } else {            
            
            int targetCount = 0;
            
            // deal with the target name: avoid using duplicated ones,
            // they are used as file names.
            final String pureTName;
            
            // An unnamed target gets its sanitized label, tried bare first and then with _2, _3
            // and so on against the saved names, ignoring case. For example, label "Home" with
            // "home" and "Home_2" already saved: count 1 tests "Home" (taken), 2 tests "Home_2"
            // (taken), 3 gives "Home_3".
            if (aTarget.getName() == null) {
                String aName = null;
                do {
                    aName = new String(FileUtil.sanitizeName(aTarget.getLabel()));
                    ++targetCount;
                } while (this.hasSavedName(aName + ((targetCount > 1)? "_" + String.valueOf(targetCount) : "")));
                
                pureTName = aName + (((targetCount > 1)? "_" + String.valueOf(targetCount) : ""));
                
                aTarget.setName(pureTName);
                // During a shutdown save the recent list is left as it is.
                if (!this.saving) {
                    TargetManager.rememberRecent(aTarget);
                }
            } else {
                pureTName = aTarget.getName();
            }
            
            String targetFileName = TargetManager.TARGETS_DIR + pureTName + ".gpx";
           
            XmlDocumentParser doc = GpxWriter.buildWaypointGpx(aTarget);
            storage.saveXmlDocument(targetFileName, doc, false);
            aTarget.markSaved();
            
            // Refreshing the names lets the next unnamed save see this name as taken.
            this.reloadSavedTargetNames();
        }
        
        // This also runs when nothing was written because the target or storage was null, so a
        // shutdown waiting on the count is still released.
        if (this.saving) {
            synchronized (saveLock) {
                if (this.pendingSaves > 0) {
                    this.pendingSaves--;
                }
                this.onSaveCompleted();
            }
        } else {
            sendEvent(new CommandEvent(802, aTarget));
        }
        
        this.log("taskSaveTarget() <<");
    }    
    
    /**
     * The result is false in every case; a target already in the list, as Vector.contains finds it
     * by equals, is neither added again nor queued for saving.
     */
    public final boolean addTarget (Target aTarget, boolean save) {
        
        boolean st = false;
        
        if (this.targets == null) {
            this.targets = new Vector(0, 1);
        }
        
        if (!this.targets.contains(aTarget)) {
            this.targets.addElement(aTarget);
            
            if (save) {
                queueAdd(aTarget);
            }
        }
        
        return st;
    }    
    
    public final boolean removeTarget (Target aTarget, boolean restore) {
        
        boolean st = false;
        
        // Selection and navigation are cleared first, even for a target that is not in the list,
        // so neither keeps pointing at a removed target.
        if (TargetManager.selectedTarget == aTarget) {
            this.setSelectedTarget(null);
        }
        
        if (TargetManager.navTarget == aTarget) {
            this.setNavTarget(null);
        }
        
        if (aTarget != null && this.targets != null) {            
            // remove the target from the manager
            this.targets.removeElement(aTarget);
            
            // With restore set the file is deleted through task 303; without it only event 801 is
            // sent and the file stays on disk.
            if (restore) {
                this.queueTargetDrop(aTarget);
            } else {
                sendEvent(new CommandEvent(801, aTarget));
            }
            
            // The result is true whenever the target and the list exist, whether or not the target
            // was in the list.
            st = true;
        }
        return st;
    }
    
    public final void postPoiSearch(String filter) {
        // The filter reaches loadPoiTargets through task 305 on the service thread.
        this.addTask(new PrioritizedItem(305, 0, filter));
    }
    
    public final void queueAdd(Target aTarget) {
        this.addTask(new PrioritizedItem(301, 0, aTarget));
    }
    
    private void queueTargetDrop(Target aTarget) {
        this.addTask(new PrioritizedItem(303, 0, aTarget));
    }
    
    public final static String getPoisFileName() {
        
        return TargetManager.POIS_FILE_NAME;
    }
    
    public static boolean poisFileExists() {
        
        String poisFile = AppDataStore.resolveAppPath(AppDataStore.resolvePoisPath(TargetManager.getPoisFileName()));
        return FileUtil.exists(poisFile);
    }
    
    private final void loadPoiTargets(String searchFilter) {
        
        boolean parseDone = false;
        XmlDocumentParser doc = null;
        
        // The POI file is parsed only once; later calls reuse the cached list and only filter it.
        if (this.poiTargets == null) {            
            
            doc = this.storage.loadXmlDocument("pois/pois.gpx", false);
            
            if (doc != null) {
                if (this.poiTargets == null) {
                    this.poiTargets = new Vector();
                } else {
                    this.poiTargets.removeAllElements();
                }
                
                GpxData gpx = GpxParser.parseGpx(doc);
                // The list is replaced only when the GPX data has flag 4 and waypoints; otherwise
                // the empty vector made above stays.
                if (gpx.hasFlag(4)) {
                    if (gpx.waypoints != null) {
                        this.poiTargets = gpx.waypoints;
                    }
                }
                
                parseDone = true;
            } else {
                this.log("loadPOITargets(): error: doc == null");
            }
            
            // After a failed load event 804 is sent and poiTargets stays null, so the next search
            // tries the file again.
            if (!parseDone) {
                this.sendEvent(new CommandEvent(804, null));
                return;
            }
        } 
        
        // Keeps the searchable POIs whose labels start with the filter, ignoring case; the filter
        // "sta" matches "Station North" but not "Old Station".
        if (searchFilter != null && !searchFilter.equals("")) {
            
            Target aPoi = null;
            
            String lcFilter = searchFilter.toLowerCase();
            
            Vector foundPois = new Vector();
            
            if (this.poiTargets != null) {                                
                for (int i = 0; i < this.poiTargets.size(); i++) {
                    aPoi = (Target) this.poiTargets.elementAt(i);
                    if (aPoi.isSearchable() && aPoi.getLabel().toLowerCase().startsWith(lcFilter)) {
                        foundPois.addElement(aPoi);
                    }
                }
            }            
            sendEvent(new CommandEvent(803, foundPois));
        } else {
            // With no filter the cached list itself is sent, not a copy.
            sendEvent(new CommandEvent(803, this.poiTargets));
        }
    }
    
    private final void loadTargetsFile() {
        
        DataInputStream dosTargetsFile = null;
        Vector loadedTargets = null;
        
        int nbTargets = 0;
        
        try {
            
            byte[] fileContent = this.storage.loadFile(TARGETS_DATA_FILE, true, false);
            
            // A missing file is turned into an IOException so it takes the same logging path as a
            // read error.
            if (fileContent == null) {
                throw new IOException("file not exists");
            }
            
            dosTargetsFile = new DataInputStream(new ByteArrayInputStream(fileContent));
            
            // If an IOException stops the read part way, the targets already read are kept; with a
            // missing file the list ends up null.
            nbTargets = dosTargetsFile.readInt();
            loadedTargets = new Vector(30);
            
            for (int i = 0; i < nbTargets; i++) {
                loadedTargets.addElement(Target.readTarget(dosTargetsFile));
            }
            
            dosTargetsFile.close();
        } catch (IOException e) {
            this.log("Error loading targets " + TARGETS_DATA_FILE + " : " + e.getMessage());
            if (dosTargetsFile != null) {
                try {
                    dosTargetsFile.close();
                } catch (Exception ex) {
                }
            }
        }
        // Overwrites the whole targets list, including the ownpos entry added earlier, which the
        // load task adds again.
        this.targets = loadedTargets;
    }
    
    public final void run() {

        PrioritizedItem task = null;

        // The outer loop catches any Throwable from a task and re-enters the inner loop, so one
        // failing task does not stop the service.
        while (!this.shutdown) {

            try {

                this.log(">> service");
                
            
            while(!this.shutdown) { // LOOP 1

                // A null task just goes back to the shutdown check.
                task = this.nextTask();
                
                if (task == null) {
                    continue;
                }
                    
                switch (task.getCode()) {

                    // A binary targets.dat is treated as the old format. Each of its targets is
                    // queued to be saved as .gpx, and the file is renamed so the migration runs
                    // only once.
                    case STATE_LOAD_TARGETS: {
                        
                        this.log("taskLoadTargets() >>");
                        
                        boolean loadedOldFormatTargets = false;                            
                        String fileName = AppDataStore.resolveDevicePath(TARGETS_DATA_FILE);
                        this.log("taskLoadTargets() 1");
                        if (FileUtil.exists(fileName)) {
                            this.loadTargetsFile();
                            if (this.targets != null) {
                                for (int i = 0; i < this.targets.size(); i++) {
                                    // Every migrated target is queued for saving as a .gpx file,
                                    // and ownpos is added again because loadTargetsFile replaced
                                    // the whole list.
                                    this.queueAdd((Target) this.targets.elementAt(i));
                                }
                            }
                            this.addTarget(ownPosTarget, false);
                            loadedOldFormatTargets = true;
                            // Renaming the binary file keeps this branch from running on the next
                            // start.
                            FileUtil.renameFile(AppDataStore.resolveDevicePath((String) null), 
                                TARGETS_DATA_FILE, OLD_FORMAT_TARGETS_DATA_FILE, true);
                        }
                        
                        this.log("taskLoadTargets() 2");
                        
                        if (!loadedOldFormatTargets) {
                            
                            if (this.targets == null) {
                                this.targets = new Vector(0, 1);
                            }
                            
                            XmlDocumentParser document;                                
                            if (this.savedTargetNames != null) {                                    
                                for (int i = 0; i < this.savedTargetNames.size(); i++) {
                                    document = this.storage.loadXmlDocument(TargetManager.TARGETS_DIR + ((String) this.savedTargetNames.elementAt(i)) + ".gpx", false);
                                    if (document != null) {
                                        // Each file is parsed into a new type-4 target, whatever
                                        // kind it was when saved.
                                        Target waypoint = new Target(4);
                                        if (!GpxParser.parseWaypoint(document, waypoint)) {
                                            this.log("loadUserDefinedTargets(): error in gpx parsing");
                                            this.log("loadUserDefinedTargets(): deleting corrupted target file");
                                        } else {
                                            // The name is the file's base name, so a later save of
                                            // this target overwrites the same file.
                                            waypoint.setName((String) this.savedTargetNames.elementAt(i));
                                            this.addTarget(waypoint, false);
                                            // A saved mark is rebuilt as a new type-8 target
                                            // through setMarkTarget, which renames it and queues
                                            // its save; the loaded waypoint stays in the list as
                                            // well.
                                            if (waypoint.getName().compareTo(TargetManager.PURE_NAME_MARK_TARGET) == 0) {
                                                Target aMarkTarget = new Target(8);
                                                aMarkTarget.setPosition(waypoint.getPosition());
                                                this.setMarkTarget(aMarkTarget);
                                            }
                                            if (waypoint.getName().compareTo(TargetManager.PURE_NAME_OWNPOS_MARK_TARGET) == 0) {
                                                // updateOwnposMarkTarget makes a type-8 copy, so
                                                // setNavTarget takes its plain branch and, since
                                                // navT is the mark itself, keeps it instead of
                                                // removing it.
                                                this.updateOwnposMarkTarget(waypoint);
                                                this.setNavTarget(ownposMarkTarget);
                                            }
                                        }
                                        // Marked saved and announced with event 819 even when
                                        // parsing failed, one event per file read.
                                        waypoint.markSaved();
                                        this.sendEvent(new CommandEvent(819, waypoint));
                                    } else {
                                        this.log("loadUserDefinedTargets(): error in gpx parsing" + "#document");
                                        this.log("loadUserDefinedTargets(): deleting corrupted target file");
                                    }
                                }
                            }
                        }                            
                        // Messages are loaded only once the targets are in the list, and event 820
                        // then tells listeners that loading is complete.
                        EngineManager.getRmsEngine().requestMessageLoad();
                        this.targetsLoaded = true;

                        this.sendEvent(new CommandEvent(820, null));
                        
                        this.log("taskLoadTargets() 3");
                        
                        // Refreshes the names to include any files written or renamed during the
                        // load.
                        this.reloadSavedTargetNames();
                        
                        this.log("taskLoadTargets() <<");
                        break;
                    }                
                    // save a target
                    case 301: {

                        this.saveTarget((Target) task.getValue());
                        
                        break;
                    }             
                    
                    // save the ownpos target
                    case 317: {
                        this.saveOwnPosTarget();
                        break;
                    }
                    // drop a target
                    case 303: {         
                        
                        Target aTarget = (Target) task.getValue();
                        
                        // delete the target file                            
                        if (aTarget != null && this.storage != null) {
                            // The file path uses the target's current name, so the target must
                            // still carry the name it was saved under.
                            FileUtil.deleteFile(TargetManager.targetsDir + aTarget.getName() + ".gpx");
                            this.reloadSavedTargetNames();
                            this.sendEvent(new CommandEvent(801, null));
                            
                        }
                        
                        break;
                    }
                    // drop a target by name
                    case 307: {                        
                        
                        String aName = (String) task.getValue();
                        
                        // delete the target file
                        
                        if (aName != null && this.storage != null) {
                            
                            // Lookup is by name first and then by id, so a renamed target can
                            // still be found by its first name.
                            Target aTarget = TargetManager.getTargetByName(aName);
                            
                            FileUtil.deleteFile(TargetManager.targetsDir+ aTarget.getName() + ".gpx");
                            
                            this.reloadSavedTargetNames();
                            this.sendEvent(new CommandEvent(801, null));
                        }
                            
                        break;
                    }
                    // search the POIs
                    case 305: {
                        
                        try {
                            // Any Throwable from loading or filtering becomes event 805 instead of
                            // reaching the outer loop.
                            this.loadPoiTargets((String) task.getValue());
                        } catch(Throwable t) {                                
                            this.sendEvent(new CommandEvent(805, null));                                
                        }
                        break;
                    }
                    // forward the given values as events
                    case 309: {
                        // Codes 309, 311 and 313 forward their int arrays as events 814, 815 and
                        // 816; a null array sends nothing.
                        int[] values = (int[]) task.getValue();
                        if (values != null) {
                            this.sendEvent(new CommandEvent(814, values));
                        }
                        break;
                    }
                    case 311: {
                        int[] values = (int[]) task.getValue();
                        if (values != null) {
                            this.sendEvent(new CommandEvent(815, values));
                        }
                        break;
                    }
                    case 313: {
                        int[] values = (int[]) task.getValue();
                        if (values != null) {
                            this.sendEvent(new CommandEvent(816, values));
                        }
                        break;
                    }
                }
            } // LOOP 1
            
                this.log(">> service");
            }catch(Throwable t) {
                
                // The error is logged, and the outer loop runs again unless shutdown has been set.
                this.log(t.toString());
            }
        } // LOOP 2
        
        // Cleanup after shutdown: drop the POI cache, store the recent names, delete the mark
        // files, then fire event 3.
        if (this.poiTargets != null) {
            this.poiTargets.removeAllElements();
            this.poiTargets = null;
        }
        
        // save the recent targets list
        this.saveRecentTargets();
        
        // delete marker target if exists
        if (FileUtil.exists(targetsDir + PURE_NAME_MARK_TARGET + ".gpx")) {
            // Because both mark files are deleted here, the load task only finds a mark left by a
            // run that did not reach this point.
            FileUtil.deleteFile(targetsDir + PURE_NAME_MARK_TARGET + ".gpx");
        }
        // delete ownpos marker target if exists
        if (FileUtil.exists(targetsDir + PURE_NAME_OWNPOS_MARK_TARGET + ".gpx")) {
            FileUtil.deleteFile(targetsDir+ PURE_NAME_OWNPOS_MARK_TARGET + ".gpx");
        }
        this.fireEvent(new AppEvent(3, null));
    }
    
    public final String text() {

        // Shows the navigation target's label, or the localised no-target text when there is no
        // navigation target or label.
        return (TargetManager.navTarget != null && TargetManager.navTarget.getLabel() != null) ? TargetManager.navTarget.getLabel() : Resources.getLocalisedString("VALUE_NO_TARGET");
    }
    
    private boolean hasSavedName(String aName) {
        
        String t = null;
        
        for (int i = 0; i < this.savedTargetNames.size(); i++) {
            t = (String) this.savedTargetNames.elementAt(i);
            // Compares ignoring case and skips null entries, matching how saveTarget tests for
            // free file names.
            if (t != null && t.equalsIgnoreCase(aName)) {
                return true;
            }
        }
        
        return false;
    }
    
    private boolean hasTargetName(String aName) {
        
        Target t = null;
        
        for (int i = 0; i < this.targets.size(); i++) {
            t = (Target) this.targets.elementAt(i);
            // Compares labels, not names, and is case-sensitive, unlike hasSavedName.
            if (t != null && t.getLabel().compareTo(aName) == 0) {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * @param aTarget
     * @return 1 if selected target, 2 if navigation target, 4 if POI target, otherwise 0
     */
    public static int getTargetType(Target aTarget) {
        
        // The checks run in order, so a target that is both selected and navigated reports 1.
        if (aTarget == TargetManager.selectedTarget) {
            return 1;
        }
        
        if (aTarget == TargetManager.navTarget) {
            return 2;
        }
        
        if (aTarget == TargetManager.poiTarget) {
            return 4;
        }
        
        return 0;
    }
    
    private static void rememberRecent(Target aTarget) {
        
        if (TargetManager.recentTargetNames == null) {
            TargetManager.recentTargetNames = new Vector(0, 1);
        }

        // Only flag-7 targets with both a name and a label enter the list, which holds at most 5
        // names with the newest first.
        if (aTarget != null && 
                aTarget.hasFlag(7) && 
                aTarget.getName() != null &&
                aTarget.getLabel() != null) {
            // For example, with [a,b,c,d,e], remembering c removes it and inserts it at the front,
            // giving [c,a,b,d,e]; remembering a new f drops e and gives [f,a,b,c,d].
            if (TargetManager.recentTargetNames.size() > 0 && TargetManager.isRecent(aTarget.getName())) {
                TargetManager.recentTargetNames.removeElementAt(TargetManager.recentTargetNames.indexOf(aTarget.getName()));
            } else if (TargetManager.recentTargetNames.size() == 5) {
                TargetManager.recentTargetNames.removeElementAt(4);
            }
            
            if (TargetManager.recentTargetNames.size() < 5) {
                TargetManager.recentTargetNames.insertElementAt(aTarget.getName(), 0);
            }
        }
    }
    
    public static Enumeration getRecentTargets() {
        
        // The enumeration runs over the live vector, so changes to the list while it is being read
        // show through.
        return TargetManager.recentTargetNames.elements();
    }
    
    public static boolean isRecent(String targetName) {
        
        if (TargetManager.recentTargetNames != null && 
                TargetManager.recentTargetNames.size() > 0) {
            
            String n = null;
            for (Enumeration en = TargetManager.recentTargetNames.elements(); en.hasMoreElements();) {
                n = ((String) en.nextElement());
                // Matching is exact and case-sensitive, unlike the name checks used when saving.
                if (n != null && targetName != null && n.equals(targetName)) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }
    
    /**
     * load the recent targets list from the given comma separated target names
     * @param names
     */
    private void loadRecentTargets(String names) {
        
        if (names != null) {
            Tokenizer tk = new Tokenizer(names, ",");
            String token = null;
            for (int i = 0, count = tk.countTokens(); i < count; i++) {
                token = tk.nextToken();
                // Names whose .gpx file no longer exists under targetsDir are skipped.
                if (token != null && FileUtil.exists(TargetManager.targetsDir + token + ".gpx")) {
                    if (TargetManager.recentTargetNames == null) {
                        TargetManager.recentTargetNames = new Vector(0, 1);
                    }
                    if (TargetManager.recentTargetNames.size() > 0 && TargetManager.isRecent(token)) {
                        TargetManager.recentTargetNames.removeElementAt(TargetManager.recentTargetNames.indexOf(token));
                    } else if (TargetManager.recentTargetNames.size() == 5) {
                        TargetManager.recentTargetNames.removeElementAt(4);
                    }
                    if (TargetManager.recentTargetNames.size() < 5) {
                        // Each token goes to the front, so "a,b,c" gives the list [c,b,a]; the cap
                        // and duplicate handling are the same as in rememberRecent.
                        TargetManager.recentTargetNames.insertElementAt(token, 0);
                    }
                }
            }
        }
    }
    
    /**
     * persist the recent targets list in the application settings
     */
    private synchronized void saveRecentTargets() {
        
        if (TargetManager.recentTargetNames != null && 
                TargetManager.recentTargetNames.size() > 0) {
            
            String n = null;
            Enumeration en = TargetManager.recentTargetNames.elements();
            StringBuffer sb = new StringBuffer();
            int nbSelected = 0;
            while (en.hasMoreElements()) {
                n = (String) en.nextElement();
                // Joins the non-null names with commas, so [c,a] is stored as "c,a"; an empty list
                // leaves setting 29 unchanged.
                if (n != null) {
                    if (nbSelected > 0) {
                        sb.append(",");
                    }
                    sb.append(n);
                    nbSelected++;
                }
            }
            
            if (sb.length() > 0) {
                Settings.setString(29, sb.toString());
            }
        }
    }
    
    public final String generateTargetName(int aType) {
        
        int nbNames = 0;
        String prefix = null;
        
        switch (aType) {
            case 1: {
                // Types 1, 2 and 4 get a localised prefix; any other type uses a timestamp prefix.
                prefix = Resources.getLocalisedText(2210);
                break;
            }
            case 2: {
                prefix = Resources.getLocalisedText(2211);
                break;
            }
            case 4: {
                prefix = Resources.getLocalisedText(2212);
                break;
            }                
            default: {
                prefix = MeasureFormat.formatFileStamp(Settings.now());
            }
        }                
        
        // A numeric suffix is always added, starting at 1, and checked against existing labels:
        // with "P_1" and "P_2" taken the result is "P_3".
        do {            
            ++nbNames;
        } while (this.hasTargetName(prefix + "_" + String.valueOf(nbNames)));
        
        return prefix + "_" + String.valueOf(nbNames);
    }

    private void saveOwnPosTarget() {
        
        if (ownPosTarget != null && this.storage != null) {
            
            final String pureTName;
            
            pureTName = OWN_POS_TARGET_FILENAME;
            
            XmlDocumentParser doc = GpxWriter.buildWaypointGpx(ownPosTarget);
            // Written at the app root under the fixed file name, whatever the display name of the
            // target.
            this.storage.saveXmlDocument(pureTName, doc, false);
            ownPosTarget.markSaved();
        } else {
            this.log("saveOwnPosTarget(): ownposTarget / mce == null ");
        }
        
        // Stores the SpeedTracker figures under settings 20 to 24, the same keys initialize passes
        // to restoreState.
        Settings.setDouble(22, SpeedTracker.getAverageSpeed());
        Settings.setDouble(23, SpeedTracker.getMaxSpeed());
        Settings.setInt(21, SpeedTracker.getMovingTime());
        Settings.setInt(20, SpeedTracker.getStoppedTime());
        Settings.setDouble(24, SpeedTracker.getTotalDistance());
        
        // Counted down and notified exactly as in saveTarget, so setRunning's count of 1 for
        // ownpos is used up here.
        if (this.saving) {
            synchronized (saveLock) {
                if (this.pendingSaves > 0) {
                    --this.pendingSaves;
                }
                this.onSaveCompleted();
            }
        } else {
            sendEvent(new CommandEvent(802, ownPosTarget));
        }
    }
    
    private void loadOwnPosTarget() {
        
        try {
            if (this.storage != null && FileUtil.exists(AppDataStore.resolveAppPath(TargetManager.OWN_POS_TARGET_FILENAME))) {
                XmlDocumentParser doc;
                if ((doc = this.storage.loadXmlDocument(TargetManager.OWN_POS_TARGET_FILENAME, false)) != null) {
                    ownPosTarget = new Target(16);
                    // The file name is set first so it stays the id, as on the first run.
                    ownPosTarget.setName(TargetManager.OWN_POS_TARGET_FILENAME);
                    if (!GpxParser.parseWaypoint(doc, ownPosTarget)) {
                        this.log("loadOwnPosTarget(): error in gpx parsing");
                        ownPosTarget = null;
                    }
                } else {
                    this.log("loadOwnPosTarget(): error in gpx parsing");
                }
            }
        } catch (Exception ex) {
            this.log("loadOwnPosTarget(): error in gpx parsing");
            ownPosTarget = null;
        }
    }
    
    /**
     * Schedules saving of the own position target on the service thread.
     */
    public final void requestOwnPosSave() {
        
        // The save waits in the task queue and runs as task 317 on the service thread.
        this.addTask(new PrioritizedItem(317, 0, null));
    }
    
    /**
     * rename the target backup files (*.bak) stored in the targets directory
     * back to their original names.
     */
    private void renameBackupFiles() {
        
        Enumeration files;
        String fName;
        String newFileName;
        
        if ((files = FileUtil.listFiles(AppDataStore.resolveAppPath(TARGETS_DIR), "*.bak")) != null) {
            while (files.hasMoreElements()) {
                fName = (String) files.nextElement();
                // Only backups of GPX files are restored: "home.gpx.bak" is renamed back to
                // "home.gpx", and other .bak files stay as they are.
                if (fName.indexOf(".gpx") != -1) {
                    newFileName = fName.substring(0, fName.indexOf(".bak"));
                    if (FileUtil.renameFile(
                        AppDataStore.resolveAppPath(TARGETS_DIR), 
                        newFileName + ".bak", 
                        newFileName,
                        false)) {
                        this.log("renameBackupFiles() renamed target backup file " + newFileName + ".bak" + " to " + newFileName);
                    }
                }
            }
        }
    }
    
    public final boolean isLoaded() {
        
        return this.targetsLoaded;
    }

    private boolean onSaveCompleted() {
        
        // Callers hold saveLock when they call this, so the count read here cannot change before
        // notify.
        this.log("targetSavingCompleted() targetsToSave: " + this.pendingSaves);
                
        if (this.pendingSaves <= 0) {
            synchronized(saveLock) {
                // notify wakes a single waiter, the setRunning call blocked on saveLock.
                saveLock.notify();
            }
            return true;
        } else {
            return false;
        }
    }
}
