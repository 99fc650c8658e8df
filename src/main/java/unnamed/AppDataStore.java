package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Image;

/**
 * This class provides methods for storage for Preferences, Xml files such as way points and routes.
 */
public final class AppDataStore extends BackgroundService implements Runnable {
    /**
     * Minimum interval between memory checks (1 minute) in ms
     */
    private final static long MEMORY_CHECK_INTERVAL = 1000 * 60;

    /**
     * Keeps reference to MapEngine object
     */
    private MapEngine listener = null;

    public static String appServerName = "MyWayOutdoor";
    public static String appProductName = "MyWayOutdoor";

    public static String dataFolderName = "mywayOutdoor";
    private static String liteFolderName = "mywayLite";

    private static String registrationKeyPath = dataFolderName + ".key";
    private static String registrationDataPath = dataFolderName + ".dat";
    private static String appRootPath = "";
    private static String deviceDirPath = "";

    /**
     * Time the device was last checked for free memory
     */
    private static long lastMemoryCheckTime = 0L;

    /**
     * Creates the storage service; appState is not used.
     */
    public AppDataStore(MessageHandler eventHandler, int appState) {
        // 4 is handed unchanged to BackgroundService.
        super(eventHandler, 4);
    }

    /**
     * Tries to search for application data folder on available drives.
     * @return 1 if the application data folder was found and prepared, otherwise 2 (startup wizard is needed)
     */
    public final int initialize2() {
        try {
            LocationSource deviceAdapter = EngineManager.getDeviceAdapter();

            // Startup wizard is needed when the adapter requires an external device but no
            // Bluetooth engine exists.
            if (deviceAdapter.isDeviceRequired() && EngineManager.getBluetoothEngine() == null)
                return 2;

            // check if FileConnection API is supported
            String versionStr = System.getProperty("microedition.io.file.FileConnection.version");
            if (versionStr == null)
                return 2;

            // load app descriptor properties
            appServerName = Resources.getStringProperty2("application.server.appname");
            appProductName = Resources.getStringProperty2("application.productname");
            dataFolderName = Resources.getStringProperty2("application.datafolder");

            // consistency check from jar
            if (appServerName == null || appServerName.length() == 0 || appProductName == null || appProductName.length() == 0 ||
                    dataFolderName == null || dataFolderName.length() == 0) {
                log("initialize(): Invalid application parameters: " + appServerName + " | " + appProductName + " | " + dataFolderName + " - using defaults!");
                appServerName = "MyWayJava";
                appProductName = "MyWay";
                dataFolderName = "myway";
            }

            // redefine keystore file names
            registrationKeyPath = dataFolderName + ".key";
            registrationDataPath = dataFolderName + ".dat";

            // convert Lite app root path
            renameOldAppRoot();

            // search existing app root
            if (searchAppRoot() == null && createAppRoot2() == null) {
                if (Log2.getInstance().isEnabled() && EngineManager.getAvailableDrives() != null) {
                    log("availableFolders:");
                    for (int i = 0; i < EngineManager.getAvailableFolders().size(); i++) {
                        log((String) EngineManager.getAvailableFolders().elementAt(i));
                    }
                    log("-----------------");
                }
                return 2;
            } else {
                // device specific app data directory
                int idMethod = Settings.getInt(3);
                String deviceId = Settings.getString(4);
                // A stored device ID is accepted only when longer than 10 characters; method 1 and
                // 2 differ only in the flag passed to setDeviceId, any other positive method
                // discards the stored ID.
                if (idMethod > 0 && deviceId != null && deviceId.length() > 10) {
                    // method of device ID generation
                    switch (idMethod) {
                        case 1:
                            deviceAdapter.setDeviceId(deviceId, true);
                            break;
                        case 2:
                            deviceAdapter.setDeviceId(deviceId, false);
                            break;
                        default:
                            deviceAdapter.setDeviceId(null, true);
                            break;
                    }

                    deviceDirPath = deviceAdapter.getDeviceId() + "/";
                } else {
                    // device specific directory must be derived from other information
                    // search for <root>/<appdir>/ or search for <root>/<bt-address>/
                    if (deviceAdapter.getImei() != null && FileUtil.exists(resolveAppPath(deviceAdapter.getImei() + "/"))) {
                        deviceDirPath = deviceAdapter.getImei() + "/";
                        deviceAdapter.setDeviceId(deviceAdapter.getImei(), false);
                    } else if (deviceAdapter.getLocationString(true) != null && FileUtil.exists(resolveAppPath(deviceAdapter.getLocationString(true) + "/"))) {
                        deviceDirPath = deviceAdapter.getLocationString(true) + "/";
                        deviceAdapter.setDeviceId(deviceAdapter.getLocationString(true), true);
                    } else
                        deviceDirPath = null;
                }

                log("device specific dir set to: " + deviceDirPath);

                // create directories, if necessary
                if (deviceDirPath != null && deviceDirPath.length() > 10 && !checkAppDirectories())
                    return 2;
            }

            Resources.initLocale();
            Resources.initZoomPresets();

            // start the service thread
            startThread(this);
            return 1;
        } catch (Exception e) {
            return 2;
        }
    }


    /**
     * Shuts the service down.
     */
    public final void setRunning(boolean on) {
        // Any call shuts the service down, whatever the argument.
        shutdown();
    }

    public final void setSuspended(boolean suspended) {
        if (suspended) {
            UiResources.resetCache();
        }
    }

    /**
     * Resolves path to applciation data folder.
     * @param path to resolve.
     * @return resolved path to application data folder.
     */
    public final static String resolveAppPath(String path) {
        return (path != null) ? appRootPath + path : appRootPath;
    }

    /**
     * Resolves path to device specific data directory
     * @param path
     * @return resolved path.
     */
    public final static String resolveDevicePath(String path) {
        // Returns null while no device directory is known, which callers then concatenate into
        // paths.
        return (deviceDirPath != null) ? ((path != null) ? appRootPath + deviceDirPath + path : appRootPath + deviceDirPath) : null;
    }

    /**
     * Resolves path to localisation directory.
     * @param path
     * @return resolved path
     */
    public final static String resolveLocalisationPath(String path) {
        return (path != null) ? "localisations/" + path : "localisations/";
    }

    /**
     * Resolves path to resources directory.
     * @param path
     * @return resolved path
     */
    public final static String resolveResourcePath(String path) {
        return "resources/" + path;
    }

    /**
     * Resolves path to pois directory.
     * @param path
     * @return resolved path
     */
    public final static String resolvePoisPath(String path) {
        return "pois/" + path;
    }

    /**
     * Resolves path to tracks directory.
     * @param path
     * @return resolved path
     */
    public final static String resolveTracksPath(String path) {
        return (path != null) ? "tracks/" + path : "tracks/";
    }

    /**
     * Resolves path to screenshots directory.
     * @param path
     * @return resolved path
     */
    public final static String resolveScreenshotsPath(String path) {
        return (path != null) ? "screenshots/" + path : "screenshots/";
    }

    /**
     * Resolves path to desired directory.
     * @param isSpecial If <code>true</code> resolves to devicePathDDir else to APPROOT
     * @param path to resolve.
     * @return Resolved path to desired directory.
     */
    private static String resolvePath(boolean isSpecial, String path) {
        String resolvedPath;
        if (isSpecial) {
            resolvedPath = resolveDevicePath(path);
        } else {
            // Unlike resolveAppPath, a null path here yields the root followed by "null".
            resolvedPath = resolveAppPath(null) + path;
        }
        return resolvedPath;
    }

    /**
     * Tries to find the application data folder: first the internally stored root, then under the available folders.
     *
     * @return pathname to application data folder or <code>null</code> if search was unsuccesful.
     */
    private String searchAppRoot() {
        // check internally stored root
        appRootPath = Settings.getString(2);
        // A stored root is trusted and recreated if missing, without checking it against the
        // available folders.
        if (appRootPath != null && appRootPath.length() >= 1) {
            if (!FileUtil.exists(appRootPath)) {
                FileUtil.createDir(appRootPath);
            }
            return appRootPath;
        }

        // search desired directory under available folders
        if (EngineManager.getAvailableFolders() == null && EngineManager.listFolders(3) == null) {
            log("searchAppRoot(): No available folders");
            return null;
        }

        String candidate = null;
        String apps;
        for (int i = 0; i < EngineManager.getAvailableFolders().size(); i++) {
            candidate = (String) EngineManager.getAvailableFolders().elementAt(i);
            apps = "/" + dataFolderName.toLowerCase() + "/";
            // The match must be after position 0, so a candidate starting directly with the folder
            // name is not accepted; the comparison ignores case.
            if (candidate.toLowerCase().indexOf(apps) > 0) {
                appRootPath = candidate;
                log("searchAppRoot(): Found APPROOT: " + appRootPath);
                Settings.setString(2, appRootPath);
                return appRootPath;
            }
        }

        log("searchAppRoot(): APPROOT Not Found");
        return null;
    }

    /**
     * Searches for the old Lite application data folder and moves its content into the new data folder.
     */
    private void renameOldAppRoot() {
        // search desired directory under available folders
        if (EngineManager.getAvailableFolders() == null) {
            log("renameOldAppRoot(): No available folders");
            return;
        }

        String candidate = null;
        String apps;
        for (int i = 0; i < EngineManager.getAvailableFolders().size(); i++) {
            candidate = (String) EngineManager.getAvailableFolders().elementAt(i);
            apps = "/" + liteFolderName + "/";

            // Unlike searchAppRoot this match is case-sensitive; only the first Lite folder found
            // is migrated.
            if (candidate.indexOf(apps) > 0) {
                // rename folders dialog begins
                sendEvent(new TaggedObject(1101, "MyWay Navigator Lite -> MyWay Outdoor"));

                // create new datafolder
                String newRoot = candidate.substring(0, candidate.indexOf(liteFolderName)) + dataFolderName + "/";
                if (!FileUtil.exists(newRoot)) {
                    FileUtil.createDir(newRoot);
                }
                // rename key files
                FileUtil.renameFile(candidate + EngineManager.getDeviceAdapter().getLocationString(true) + "/", liteFolderName + ".dat", dataFolderName + ".dat", true);
                FileUtil.renameFile(candidate + EngineManager.getDeviceAdapter().getLocationString(true) + "/", liteFolderName + ".key", dataFolderName + ".key", true);

                // rename tproxy files
                FileUtil.renameFile(candidate, "tproxy_" + liteFolderName.toLowerCase() + ".1", "tproxy_" + dataFolderName.toLowerCase() + ".1", true);

                // migrate data files
                migrateFiles(candidate.substring(0, candidate.indexOf(liteFolderName)), liteFolderName, dataFolderName);

                log("renameOldAppRoot(): Found OLD APPROOT: " + candidate);
                // rename folders dialog ends
                sendEvent(new TaggedObject(1101, null));
                return;
            }
        }
    }

    /**
     * Tries to create application data folder under each available folder.
     *
     * @return pathname to application data folder or <code>null</code> if creation failed.
     */
    private String createAppRoot2() {
        // search desired directory under available folders
        if (EngineManager.getAvailableFolders() == null) {
            log(" createAppRoot(): No available folders");
            return null;
        }

        String candidate = null;
        String newRoot = null;
        for (int i = 0; i < EngineManager.getAvailableFolders().size(); i++) {
            candidate = (String) EngineManager.getAvailableFolders().elementAt(i);
            newRoot = tryCreateAppRoot(candidate, dataFolderName);
            if (newRoot != null) {
                appRootPath = newRoot;
                log("createAppRoot(): created APPROOT: " + appRootPath);
                Settings.setString(2, appRootPath);
                return appRootPath;
            }
        }
        log("createAppRoot(): could not create APPROOT!");
        return null;
    }

    /**
     * Tries to create application data folder under drive as in driveletter:/
     *
     * @param drivePath of a drive.
     * @param appDataFolderName name of the application specific data folder.
     * @return pathname to application data folder or <code>null</code> if creation failed.
     */
    private String tryCreateAppRoot(String drivePath, String appDataFolderName) {
        String tmpAppRoot = null;
        String tmp = null;

        if (drivePath != null) {
            tmpAppRoot = drivePath + appDataFolderName + "/";
            log("tryCreateAppRoot(): Trying to create: " + tmpAppRoot);
            if (FileUtil.createDir(tmpAppRoot)) {
                tmp = tmpAppRoot;
                log("tryCreateAppRoot(): - SUCCESS");
            } else {
                log("tryCreateAppRoot(): - FAILED");
            }
        }
        return tmp;
    }

    /**
     * Loads file from the jar resources or from the file system.
     * @param fileName name of the file to load.
     * @param isSpecial if <code>true</code> file is loaded from device dependent data directory else from application data directory.
     * @param isRes if <code>true</code> the jar resources are tried first, else the file system.
     * @return binary data of the file.
     */
    public final synchronized byte[] loadFile(String fileName, boolean isSpecial, boolean isRes) {
        byte[] data = null;
        String fullFileName = null;

        try {
            if (isRes) {
                // With isRes the jar resource is tried first and the file system only if no
                // resource data came back.
                try {
                    data = FileUtil.readResource(fileName);
                } catch (IOException ioe) {
                    data = null;
                }
                if (data == null) {
                    fullFileName = resolvePath(isSpecial, fileName);
                    if (isSpecial) {
                        data = LicenseStore.decrypt(FileUtil.readFile(fullFileName));
                    } else {
                        data = FileUtil.readFile(fullFileName);
                    }
                }
            } else {
                fullFileName = resolvePath(isSpecial, fileName);
                try {
                    if (isSpecial) {
                        data = LicenseStore.decrypt(FileUtil.readFile(fullFileName));
                    } else {
                        data = FileUtil.readFile(fullFileName);
                    }
                } catch (IOException ioe) {
                    data = null;
                }
                if (data == null) {
                    // Without isRes the file system wins and the jar resource is the fallback;
                    // exceptions from this fallback are caught by the outer handler and give null.
                    data = FileUtil.readResource(fileName);
                }
            }
        } catch (Exception e) {
            log("loadFile(): Error loading " + fullFileName + " : " + e);
        }
        fullFileName = null;
        return data;
    }

    /**
     * Lists files in directory.
     * @param dirName name of the directory to list.
     * @param fileMask search mask in the form of <code>*.dat</code> or <code>*trk*</code>
     * @param isSpecial if <code>true</code> file is loaded from device dependent data directory else from application data directory.
     * @return Enumeration of fileNames from directory,
     */
    public final synchronized Enumeration listFiles(String dirName, String fileMask, boolean isSpecial) {
        // The mask is cut after the first '*', so "*.png" becomes ".png" for FileUtil.findFiles;
        // the file system is listed only if that returns null.
        Enumeration files = FileUtil.findFiles(dirName, fileMask.substring(fileMask.indexOf("*") + 1));
        if (files == null) {
            files = FileUtil.listFiles(resolvePath(isSpecial, dirName), fileMask);
        }
        return files;
    }

    /**
     * Stores file permanently in desired directory.
     * @param fileName name of the file to store.
     * @param data binary data to store into fileName.
     * @param isSpecial if <code>true</code> file is loaded from device dependent data directory else from application data directory.
     * @return <code>true</code> if file was succesfully stored else <code>false</code>.
     */
    public final synchronized boolean storeFile(String fileName, byte[] data, boolean isSpecial) {
        FileConnection connection = null;
        OutputStream output = null;
        boolean saveFile = false;

        if (data == null)
            return false;

        // offset is 0 when the name has no '/', so the whole name is the file and the directory
        // part is empty.
        int offset = fileName.lastIndexOf('/') + 1;
        String fullFileDirName = resolvePath(isSpecial, fileName.substring(0, offset));
        String fullFileName = fileName.substring(offset);
        String tmpFileName = fullFileName + ".bak";

        if (FileUtil.exists(fullFileDirName + fullFileName)) {
            Log2.log("storeFile() file already exists: " + fullFileDirName + fullFileName);
        }

        try {
            // Data is written to a ".bak" file first and renamed over the target only after a full
            // write, so a failed write does not corrupt an existing file.
            connection = FileUtil.openFile(fullFileDirName + tmpFileName, true, false);
            if (connection == null) {
                saveFile = false;
            } else {
                if ((output = connection.openOutputStream()) == null) {
                    throw (new IOException("getting outputstream failed"));
                }
                // Device-specific files are always encoded with LicenseStore, matching the decode
                // in loadFile.
                if (isSpecial) {
                    output.write(LicenseStore.encrypt(data));
                } else {
                    output.write(data);
                }
                output.flush();
                output.close();
                connection.close();
                saveFile = FileUtil.renameFile(fullFileDirName, tmpFileName, fullFileName, true);
            }
        } catch (Exception e) {
            saveFile = false;
            log("storeFile(): Error storing " + fullFileDirName + fullFileName + " : " + e);
        } finally {
            try {
                if (output != null) {
                    output.close();
                }
                if (connection != null) {
                    connection.close();
                }
            } catch (Exception e) {
            }
        }

        return saveFile;
    }

    /**
     * Renames directory and sub directories and copies its content tot the new directory.
     *
     * @param rootPath
     * @param oldDirectoryName
     * @param newDirectoryName
     */
    private void migrateFiles(final String rootPath, final String oldDirectoryName, final String newDirectoryName) {
        String source;
        int rootLength = 0;
        int maxDepth = 5;
        Vector allDirs = new Vector();
        // One list per level 0..maxDepth; collectDirectories indexes this vector by level, so it
        // must have maxDepth + 1 entries.
        for (int i = 0; i < maxDepth + 1; i++) {
            allDirs.addElement(new Vector());
        }

        // Directories are collected per depth level, up to five levels below the old folder;
        // deeper ones are neither copied nor deleted.
        collectDirectories(rootPath + oldDirectoryName + "/", 0, maxDepth, allDirs);
        ((Vector) allDirs.elementAt(0)).addElement(rootPath + oldDirectoryName + "/");
        FileUtil.createDir(rootPath + newDirectoryName);

        String newDirPath = null;
        Vector dirsAtLevel;
        Enumeration enGlob;
        String pathToFile;
        for (int i = 0; i < maxDepth; i++) {
            dirsAtLevel = (Vector) allDirs.elementAt(i);
            for (Enumeration en = dirsAtLevel.elements(); en.hasMoreElements();) {
                source = (String) en.nextElement();
                rootLength = source.indexOf(rootPath + oldDirectoryName);
                // The relative part after rootPath + oldDirectoryName is appended to the new root,
                // keeping the same subtree layout.
                newDirPath = rootPath + newDirectoryName + source.substring(rootLength + rootPath.length() + oldDirectoryName.length());
                FileUtil.createDir(newDirPath);

                // if directory exists
                if (FileUtil.exists(newDirPath) && FileUtil.exists(source)) {
                    enGlob = FileUtil.listFiles(source, "*.*");
                    if (enGlob != null) {
                        // copy files into the new directory
                        while (enGlob.hasMoreElements()) {
                            pathToFile = (String) enGlob.nextElement();
                            byte[] data = loadFile(source + pathToFile, false, false);
                            if (data != null) {
                                storeFile(newDirPath + pathToFile, data, false);
                            }
                            // A source file is deleted only once its copy exists, so a failed copy
                            // leaves the original in place.
                            if (FileUtil.exists(newDirPath + pathToFile)) {
                                FileUtil.deleteFile(source + pathToFile);
                            }
                        }
                    }
                }
            }
        }
        // delete all old dirs ( with content)
        String dirToDelete;
        // Levels are deleted deepest first so each directory is already empty of subfolders when
        // it is removed.
        for (int i = maxDepth - 1; i >= 0; i--) {
            dirsAtLevel = (Vector) allDirs.elementAt(i);
            for (Enumeration en = dirsAtLevel.elements(); en.hasMoreElements();) {
                dirToDelete = (String) en.nextElement();
                FileUtil.deleteDir(dirToDelete);
            }
        }
    }

    /**
     * Moves all *.dat files from the device directory oldPath + oldFileMask to oldPath + newFileMask.
     * @param oldPath common parent path of both directories
     * @param oldFileMask name of the old directory
     * @param newFileMask name of the new directory
     * @return true if the new directory exists afterwards
     */
    public final boolean renameAndMoveFiles2(String oldPath, String oldFileMask, String newFileMask) {
        log("renameAndMoveFiles() >>");

        final String sourceDirSlash = oldPath + oldFileMask + '/';
        final String sinkDirSlash = oldPath + newFileMask + '/';
        
        String oldDir = resolveDevicePath(sourceDirSlash);
        String newDir = resolveDevicePath(sinkDirSlash);

        // Nothing is done when the old directory is missing; when the new one already exists files
        // are not moved and true is returned.
        if (FileUtil.exists(oldDir) == false) {
            log("renameAndMoveFiles() oldDir " + oldDir + " doesn't exist");
            return false;
        }
        if (!FileUtil.exists(newDir)) {
            FileUtil.createDir(newDir);
            // if directory exists
            if (FileUtil.exists(newDir) && FileUtil.exists(oldDir)) {
                Enumeration enGlob = FileUtil.listFiles(oldDir, "*.dat");
                // move files into the new directory
                String pathToFile = null;
                byte[] data = null;
                while ((enGlob != null) && enGlob.hasMoreElements()) {
                    pathToFile = (String) enGlob.nextElement();
                    if (pathToFile != null) {
                        // Paths are relative to the device directory because loadFile and
                        // storeFile resolve them with isSpecial true.
                        data = loadFile(sourceDirSlash + pathToFile, true, false);
                        storeFile(sinkDirSlash + pathToFile, data, true);
                        if (FileUtil.exists(newDir + pathToFile)) {
                            FileUtil.deleteFile(oldDir + pathToFile);
                        }
                    } else {
                        log("renameAndMoveFiles() filename = null");
                    }
                }
            }
            // now the old directory should be empty, delete it
            FileUtil.deleteDir(oldDir);
        }
        log("renameAndMoveFiles() <<");
        if (FileUtil.exists(newDir)) {
            return true;
        }
        return false;
    }

    /**
     * Renames map tiles
     * @param entryAddress the tile entry, which has path and name.
     * @param tileName the text to set the name of the tile.
     * @return true on success
     */
    public final boolean saveMapTile(RouteEntry entryAddress, String tileName) {
        log("renameMapTileSync() >>");
        boolean saveFile = false;
        if (entryAddress != null && tileName != null) {
            synchronized (entryAddress) {
                String name = entryAddress.getPath();

                // The new name bytes are set before loading so they become the header of the
                // rewritten tile; for kind 5 tiles rawData is not reloaded and must already be
                // present.
                entryAddress.setNameBytes(tileName.getBytes());

                // load tile data
                if (entryAddress.owner.getSource().getTheme() != 5) {
                    entryAddress.rawData = loadFile(name, true, false);
                }

                if (entryAddress.rawData != null) {
                    // drop a name header already stored in front of the tile
                    if (entryAddress.rawData.length > LocalMapStore.cacheLimit) {
                        byte[] png = new byte[3];
                        System.arraycopy(entryAddress.rawData, 1, png, 0, png.length);
                        if (!isPngData(png)) {
                            byte[] tile = new byte[entryAddress.rawData.length - LocalMapStore.cacheLimit];
                            System.arraycopy(entryAddress.rawData, LocalMapStore.cacheLimit, tile, 0, tile.length);
                            entryAddress.rawData = tile;
                        }
                    }
                    // copy name to the array, insert it before tile itself
                    byte[] data = new byte[entryAddress.rawData.length + entryAddress.getNameBytes().length];
                    System.arraycopy(entryAddress.getNameBytes(), 0, data, 0, entryAddress.getNameBytes().length);
                    System.arraycopy(entryAddress.rawData, 0, data, entryAddress.getNameBytes().length, entryAddress.rawData.length);

                    // The old file is deleted before storing; if storeFile then fails the tile is
                    // lost.
                    if (FileUtil.exists(resolveDevicePath(name))) {
                        FileUtil.deleteFile(resolveDevicePath(name));
                    }
                    saveFile = storeFile(name, data, true);
                    entryAddress.rawData = null;
                    entryAddress.icon = null;
                }
                // check if new name is saved
                if (saveFile) {
                    Log2.log("renameMapTileSync(): Saved tile " + name);
                } else {
                    Log2.log("renameMapTileSync(): Error saving tile " + name);
                }
            }
        }
        log("renameMapTileSync() <<");
        return saveFile;
    }

    /**
     * Collects all directories and starts collecting the names in File Store.
     * @param path Path to be expolored under File Store.
     * @param level Actual level of the exploring hierarchy
     * @param maxLevel Maximum level that should be checked
     * @param dirsVector Vector for storing directory names
     */
    private static void collectDirectories(String path, int level, int maxLevel, Vector dirsVector) {
        if (dirsVector == null) {
            return;
        }
        // when maximal hierarchy was not acchived
        Vector fileList = (Vector) dirsVector.elementAt(level);
        Enumeration en;
        String name;
        // Recursion stops at maxLevel; an entry counts as a directory when path + name exists.
        if (level < maxLevel && (en = FileUtil.listFiles(path, "*")) != null) {
            while (en.hasMoreElements()) {
                name = (String) en.nextElement();
                // If the file is a directory include it in the process
                if (FileUtil.exists(path + name)) {
                    if (fileList != null) {
                        fileList.addElement(path + name);
                    }
                    collectDirectories(path + name, level + 1, maxLevel, dirsVector);
                }
            }
        }
    }

    /**
     * Loads preferences from resource file whose name is as given in parameter.
     * @param fileName
     * @return hashtable containing preferences.
     */
    public final synchronized Hashtable loadProperties2(String fileName, boolean isSpecial) {
        Hashtable ht = null;
        try {
            // isSpecial is passed as the isRes argument of loadFile, so it selects jar-first
            // loading, not the device directory.
            byte[] data = loadFile(fileName, false, isSpecial);
            if (data == null) {
                throw new IOException("file not exists");
            }
            ht = new Hashtable(100);
            ByteArrayInputStream is = new ByteArrayInputStream(data);
            char[] prefsData = FileUtil.readChars(is);
            Tokenizer tok = new Tokenizer(prefsData, "\n\r");
            int separator = 0; // character '=' between keyname and datavalues
            String line = null;
            while ((line = tok.nextToken()) != null) {
                separator = line.indexOf('=');
                // Lines without '=' or starting with '=' are skipped; '|' in a value stands for a
                // newline; a repeated key keeps the last value.
                if (separator > 0) {
                    ht.put(line.substring(0, separator).trim(), line.substring(separator + 1).trim().replace('|', '\n'));
                }
            }
        } catch (Exception e) {
            log("loadProperties(): Error loading property " + fileName + " : " + e);
        }
        return ht;
    }

    private synchronized boolean loadRegistrationKey() {
        DataInputStream dis = null;
        boolean loadOK = true;
        try {
            byte[] data = loadFile(registrationKeyPath, true, false);
            if (data == null) {
                throw new IOException("file not exists");
            }
            dis = new DataInputStream(new ByteArrayInputStream(data));
            ExpiryDate.readKey(dis);
            if (dis != null) {
                dis.close();
            }
        } catch (Exception e) {
            loadOK = false;
            log("loadRegistrationInfo(): Error loading registration " + registrationKeyPath + " : " + e);
        } finally {
            try {
                if (dis != null) {
                    dis.close();
                }
            } catch (Exception e) {
            }
        }
        return loadOK;
    }

    public final synchronized void saveRegistrationKey() {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        DataOutputStream dos = null;
        try {
            dos = new DataOutputStream(os);
            ExpiryDate.writeKey(dos);
            dos.flush();
            dos.close();
            if (!storeFile(registrationKeyPath, os.toByteArray(), true)) {
                throw new IOException("storing failed");
            }

        } catch (Exception e) {
            log("saveRegistrationInfo(): Error saving registration " + registrationKeyPath + " : " + e);
            try {
                if (dos != null) {
                    dos.close();
                }
            } catch (Exception ex) {
            }
        } finally {
            try {
                if (os != null) {
                    os.close();
                }
            } catch (Exception e) {
            }
        }
    }

    public final synchronized boolean loadRegistrationData() {
        DataInputStream dis = null;
        boolean loadOK = true;
        try {
            byte[] data = loadFile(registrationDataPath, true, false);
            if (data == null) {
                throw new IOException("file not exists");
            }
            dis = new DataInputStream(new ByteArrayInputStream(data));
            ExpiryDate.readState(dis);
            if (dis != null) {
                dis.close();
            }
        } catch (Exception e) {
            loadOK = false;
            log("loadRegistrationInfo(): Error loading registration " + registrationDataPath + " : " + e);
        } finally {
            try {
                if (dis != null) {
                    dis.close();
                }
            } catch (Exception e) {
            }
        }
        return loadOK;
    }

    public final synchronized void saveRegistrationData() {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        DataOutputStream dos = null;
        try {
            dos = new DataOutputStream(os);
            ExpiryDate.writeState(dos);
            dos.flush();
            dos.close();
            if (!storeFile(registrationDataPath, os.toByteArray(), true)) {
                throw new IOException("storing failed");
            }

        } catch (Exception e) {
            log("saveRegistrationInfo(): Error saving registration " + registrationDataPath + " : " + e);
            try {
                if (dos != null) {
                    dos.close();
                }
            } catch (Exception ex) {
            }
        } finally {
            try {
                if (os != null) {
                    os.close();
                }
            } catch (Exception e) {
            }
        }
    }

    public final synchronized void removeRegistrationKey() {
        try {
            ExpiryDate.setKey(null);
            String path = resolvePath(true, registrationKeyPath);
            FileUtil.deleteFile(path);
        } catch (Exception e) {
            log("removeRegistrationInfo(): Error removing registration " + registrationKeyPath + " : " + e);
        }
    }

    public final synchronized void removeRegistrationData() {
        try {
            ExpiryDate.setToken(null);
            ExpiryDate.setExpiry(-1L);
            String path = resolvePath(true, registrationDataPath);
            FileUtil.deleteFile(path);
        } catch (Exception e) {
            log("removeRegistrationInfo(): Error removing registration " + registrationDataPath + " : " + e);
        }
    }

    /**
     *
     * @param fileName
     * @return parsed XML document tree, <code>null</code> if an error occurred.
     */
    public final synchronized XmlDocumentParser loadXmlDocument(String fileName, boolean isSpecial) {
        log("loadXMLFile() >> " + fileName);
        XmlDocumentParser document = null;
        InputStreamReader xmlData = null;
        ByteArrayInputStream bais = null;
        try {
            byte[] b = loadFile(fileName, isSpecial, false);
            if (b != null) {
                bais = new ByteArrayInputStream(b);
                xmlData = new InputStreamReader(new ByteArrayInputStream(b), "ISO-8859-1");
                org.kxml2.io.KXmlParser dataReader = new org.kxml2.io.KXmlParser();
                dataReader.setInput(xmlData);
                document = new XmlDocumentParser();
                document.parse(dataReader);
                document.getRootElement(); // check if the parsing succeeded
            }
        } catch (Exception e) {
            log("loadXMLFile(): Error loading/parsing XML " + fileName + " : " + e);
            try {
                // document is null if loadFile or the constructor failed, so this throws
                // NullPointerException, which is caught and leaves document null.
                document.getRootElement();
            } catch (RuntimeException re) {
                document = null;
            }
        } finally {
            try {
                if (xmlData != null) {
                    xmlData.close();
                }
            } catch (Exception e) {
            }
            try {
                if (bais != null) {
                    bais.close();
                }
            } catch (Exception e) {
            }
        }
        log("loadXMLFile() <<");
        return document;
    }

    /**
     * Parses and returns xml document.
     * @param fileName
     * @param isGPX which format of gpx files is expected
     * @return vector with the first identifying whether if end of gpx and the second with parsed document,
     * <code>null</code> if an error occurred.
     */
    public final synchronized Vector parseXmlDocument(String fileName, boolean isGPX) {
        XmlDocumentParser document = null;
        InputStreamReader xmlData = null;
        ByteArrayInputStream bais = null;
        String isGPXData = "false";
        Vector ret = null;
        try {
            byte[] b = loadFile(fileName, false, false);
            if (b != null) {
                bais = new ByteArrayInputStream(b);
                xmlData = new InputStreamReader(new ByteArrayInputStream(b), "ISO-8859-1");
                org.kxml2.io.KXmlParser dataReader = new org.kxml2.io.KXmlParser();
                dataReader.setInput(xmlData);
                document = new XmlDocumentParser();
                document.parse(dataReader);
                document.getRootElement(); // check if the parsing succeeded
            }
        } catch (org.xmlpull.v1.XmlPullParserException pe) {
            log("loadXMLFile(): Error parsing XML " + fileName + " line: " + pe.getLineNumber() + " column: " + pe.getColumnNumber() + " : " + pe.getMessage());
            // isGPXData becomes "true" only when the message mentions trkseg, END_TAG and
            // position:END_DOCUMENT together, that is an unclosed track at end of file.
            if (!((pe.getMessage().indexOf("trkseg") == -1) || (pe.getMessage().indexOf("END_TAG") == -1) || (pe.getMessage().indexOf("position:END_DOCUMENT") == -1))) {
                isGPXData = "true";
            }
            try {
                document.getRootElement();
            } catch (RuntimeException re) {
                document = null;
            }
        } catch (Exception e) {
            log("loadXMLFile(): Error loading/parsing XML " + fileName + " : " + e);
            try {
                document.getRootElement();
            } catch (RuntimeException re) {
                document = null;
            }
        } finally {
            try {
                if (xmlData != null) {
                    xmlData.close();
                }
            } catch (Exception e) {
            }
            try {
                if (bais != null) {
                    bais.close();
                }
            } catch (Exception e) {
            }
        }

        // The result always has two elements, the flag string and the document, which may be null.
        ret = new Vector(2);
        ret.addElement(isGPXData + "");
        ret.addElement(document);
        return ret;
    }

    /**
     * Saves into given file xml document
     * @param fileName
     * @param doc
     */
    public final synchronized void saveXmlDocument(String fileName, XmlDocumentParser doc, boolean encryptFile) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try {
            org.kxml2.io.KXmlSerializer writer = new org.kxml2.io.KXmlSerializer();
            writer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
            writer.setOutput(os, "ISO-8859-1");
            doc.write2(writer);
            writer.endDocument();
            if (!storeFile(fileName, os.toByteArray(), false)) {
                throw new IOException("storing failed");
            }
        } catch (Exception e) {
            log("saveXMLFile(): Error saving XML " + fileName + " : " + e);
        } finally {
            try {
                if (os != null) {
                    os.close();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Loads optional images from resources
     * @param dirName
     * @param imageTable to store images in.
     */
    public final void loadImages(String dirName, Hashtable imageTable) {
        String fullName = null;
        String baseName = null;

        // load optional images
        Enumeration en = listFiles(resolveResourcePath(dirName), "*.png", false);
        if (en != null) {
            while (en.hasMoreElements()) {
                fullName = (String) en.nextElement();
                baseName = fullName.substring(0, fullName.lastIndexOf('.'));
                synchronized (imageTable) {
                    if (!imageTable.containsKey(baseName)) {
                        byte[] imageData = loadFile(resolveResourcePath(dirName) + fullName, false, true);
                        if (imageData != null) {
                            Image image = null;
                            try {
                                image = Image.createImage(imageData, 0, imageData.length);
                            } catch (Exception e) {
                            }
                            if (image != null) {
                                imageTable.put(baseName, image);
                                image = null;
                            }
                            imageData = null;
                        }
                    }
                }
            }
        }
    }

    /**
     * Loads a png image from application resources.
     * @param dirName
     * @param fileName
     * @return loaded image or <code>null</code> if no image was loaded.
     */
    public final Image loadImage(String dirName, String fileName) {
        byte[] imageData = null;
        Image image = null;

        // load optional images
        String fullPath = fileName + ".png";
        if ((imageData = loadFile(resolveResourcePath(dirName) + fullPath, false, true)) != null) {
            try {
                image = Image.createImage(imageData, 0, imageData.length);
                imageData = null;
            } catch (Exception e) {
                // safely skip image loading if there was an error
            } catch (Throwable e) {
            }
            imageData = null;
        }
        return image;
    }

    // // // // // // Background Service implementation // // // // // //
    /**
     * Processes queued tasks and periodically checks free storage and memory.
     */
    public final void run() {
        while (shutdown == false) {
            try {
                PrioritizedItem item;
                while ((shutdown == false) && (item = nextTask()) != null) {
                    // process a task
                    switch (item.getCode()) {
                        case 407: { // delete file
                            String name = (String) item.getValue();
                            if (FileUtil.deleteFile(name)) {
                                sendEvent(new TaggedObject(1103, null));
                            } else {
                                sendEvent(new TaggedObject(1105, null));
                            }
                            name = null;
                            break;
                        }
                        case 413: // load map tile
                            loadMapTile((Request) item.getValue());
                            break;
                        case 415: // save map tile
                            storeMapTile((Request) item.getValue());
                            break;
                        case 417: // direct map tile request
                            loadMapTileDirect((RouteEntry) item.getValue());
                            break;
                    }
                }
                long mem;
                // if the elapsed time is longer than interval between memory check, collect garbage
                if ((mem = System.currentTimeMillis()) >= (lastMemoryCheckTime + MEMORY_CHECK_INTERVAL)) {
                    lastMemoryCheckTime = mem;
                    long freeSpace = FileUtil.freeSpace(appRootPath) / 1024L;
                    log("free space " + freeSpace + "Kb");
                    // freeSpace is in KB, so the warning appears below 1 MB free, for example 900
                    // KB.
                    if (freeSpace < 1024L) {
                        DisplayQueue.showNotice(Resources.getLocalisedString("WARNING_MEMCARD_LOW"));
                    }
                    // Log for testing/benchmarking
                    String memory = System.getProperty("com.nokia.memoryramfree");
                    long prefree = 0;
                    if (memory != null) {
                        // A non-numeric property value throws here and the check is abandoned
                        // until the next interval.
                        prefree = Integer.valueOf(memory).intValue();
                    } else {
                        prefree = Runtime.getRuntime().freeMemory();
                    }
                    System.gc();
                    memory = System.getProperty("com.nokia.memoryramfree");
                    if (memory == null) {
                        memory = String.valueOf(Runtime.getRuntime().freeMemory());
                    }
                    log("run(): free ram memory: " + memory);
                    if (prefree != -1) {
                        String postf = System.getProperty("com.nokia.memoryramfree");
                        if (postf != null) {
                            long postfree = Long.parseLong(postf);
                            long delta = prefree - postfree;
                            log("service(): gc() call freed: " + delta + " (com.nokia.memoryramfree)");
                        } else {
                            long delta = prefree - Runtime.getRuntime().freeMemory();
                            log("service(): gc() call freed: " + delta + " (Runtime.getRuntime().freeMemory())");
                        }
                    }
                }
            } catch (Throwable e) {
                log("run() ex:" + e.toString());
            }
        }
        // Event 3 is fired only after the loop ends on shutdown.
        fireEvent(new AppEvent(3, null));
    }
    // // // // // // Service thread interface methods // // // // // //

    public final boolean checkAppDirectories() {
        boolean ok = true;
        LocationSource deviceAdapter = EngineManager.getDeviceAdapter();

        if (deviceAdapter.hasDevice() && deviceDirPath == null) {
            deviceDirPath = deviceAdapter.getDeviceId() + "/";
        } else if (!deviceAdapter.hasDevice() && deviceDirPath == null) {
            if (deviceAdapter.getImei() != null) {
                deviceDirPath = deviceAdapter.getImei() + "/";
                deviceAdapter.setDeviceId(deviceAdapter.getImei(), false);
            } else if (deviceAdapter.getLocationString(true) != null) {
                deviceDirPath = deviceAdapter.getLocationString(true) + "/";
                deviceAdapter.setDeviceId(deviceAdapter.getLocationString(true), true);
            }
        }

        // A device path of 10 characters or fewer is treated as unusable and makes the whole check
        // fail.
        if (deviceDirPath != null && deviceDirPath.length() > 10) {
            // prepare storage directories
            if (!FileUtil.createDir(resolveDevicePath(null))) {
                log("checkSubDirectories(): failed to create: " + resolveDevicePath(null));
                ok = false;
            } else if (!FileUtil.createDir(resolveDevicePath("maps/"))) {
                log("checkSubDirectories(): failed to create: " + resolveDevicePath("maps/"));
                ok = false;
            } else if (!FileUtil.createDir(resolveAppPath("routes/"))) {
                log("checkSubDirectories(): failed to create: " + resolveAppPath("routes/"));
                ok = false;
            } else if (!FileUtil.createDir(resolveAppPath("targets/"))) {
                log("checkSubDirectories(): failed to create: " + resolveAppPath("targets/"));
                ok = false;
            } else if (!FileUtil.createDir(resolveAppPath("pois/"))) {
                log("checkSubDirectories(): failed to create: " + resolveAppPath("pois/"));
                ok = false;
            } else if (!FileUtil.createDir(resolveAppPath("tracks/"))) {
                log("checkSubDirectories(): failed to create: " + resolveAppPath("tracks/"));
                ok = false;
            } else if (!FileUtil.createDir(resolveAppPath("screenshots/"))) {
                log("checkSubDirectories(): failed to create: " + resolveAppPath("screenshots/"));
                ok = false;
            }

            if (ok == false) {
                return false;
            }

            // init secure storage encryption
            // initalize encryption
            try {
                // The codec is first keyed from an empty registration key so that the encoded key
                // file can be read at all.
                String encr = ExpiryDate.deriveKey("");
                LicenseStore.setKey(encr.getBytes());
            } catch (Exception e) {
                log("Cannot initialize encryption codec");
                return false;
            }

            // load stored registration key
            if (loadRegistrationKey() == false) {
                removeRegistrationKey();
                removeRegistrationData();
            } else {
                // re-initalize encryption
                try {
                    // After a valid key is loaded the codec is re-keyed from it; registration data
                    // and all later special-path files are encoded with this key.
                    String encr = ExpiryDate.deriveKey(ExpiryDate.getKey());
                    LicenseStore.setKey(encr.getBytes());
                } catch (Exception e) {
                    log("Cannot initialize encryption codec");
                    return false;
                }
            }

            // load stored registration data
            if (loadRegistrationData() == false) {
                removeRegistrationKey();
                removeRegistrationData();
                // re-initalize encryption
                try {
                    String encr = ExpiryDate.deriveKey("");
                    LicenseStore.setKey(encr.getBytes());
                } catch (Exception e) {
                    log("Cannot initialize encryption codec");
                    return false;
                }
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * Adds item into the queue for deletion.
     * @param fileName
     */
    public final void enqueueFileDelete(final String fileName) {
        // Delete requests get priority 1, tile loads 2 and tile stores 3.
        addTask(new PrioritizedItem(407, 1, fileName));
    }

    /**
     * Adds map tile request into the queue.
     * @param entry wrapper.
     */
    public final void enqueueTileRequest(final RouteEntry entry) {
        addTask(new PrioritizedItem(417, 2, entry));
    }

    /**
     * Adds map tile load request into the queue.
     * @param item wrapper.
     */
    public final void enqueueTileLoad(final Request item) {
        addTask(new PrioritizedItem(413, 2, item));
    }

    /**
     * Adds map tile save request into the queue.
     * @param item
     */
    public final void enqueueTileStore(final Request item) {
        addTask(new PrioritizedItem(415, 3, item));
    }

    /**
     * Loads map tile
     * @param item request for loading icons from storage.
     */
    private final void loadMapTile(final Request item) {
        if (item.preferences != null && !item.preferences.hasIcon()) {
            synchronized (item.preferences) {
                String path = item.preferences.getPath();
                int dataOffset = 0;

                Log2.log("loadMapTileSync(): Load tile " + path);
                // Kind 5 tiles are loaded from jar resources first, other kinds from the device
                // directory only.
                if (item.preferences.owner.getSource().getTheme() == 5) {
                    item.preferences.rawData = loadFile(path, true, true);
                } else {
                    item.preferences.rawData = loadFile(path, true, false);
                }
                if (item.preferences.rawData != null) {
                    byte[] pngSegment = new byte[3];
                    // A stored tile either starts with 'P','N','G' at offset 1 (a plain PNG, whose
                    // signature byte 0 is 0x89) or carries a name header first; only bytes 1..3
                    // are compared, so rawData must be at least 4 bytes long or this throws.
                    System.arraycopy(item.preferences.rawData, 1, pngSegment, 0, pngSegment.length);
                    if (!isPngData(pngSegment)) {
                        // Tiles without the PNG signature at offset 1 are taken to start with a
                        // 100-byte name header written by storeMapTile or saveMapTile; the image
                        // is decoded from LocalMapStore.cacheLimit onwards, so that offset must
                        // match the header length.
                        item.preferences.setNameBytes(readHeader(item.preferences.rawData));
                        dataOffset = LocalMapStore.cacheLimit;
                    }
                    if (item.preferences.rawData != null) {
                        try {
                            item.preferences.icon = Image.createImage(item.preferences.rawData, dataOffset, item.preferences.rawData.length - dataOffset);
                        } catch (Exception e) {
                            log("Couldn't create image of tile: " + item.preferences.name + " Exception = " + e.toString() + " msg = " + e.getMessage());
                            item.preferences.icon = null;
                        } catch (OutOfMemoryError t) {
                            log("Couldn't create image of tile: " + item.preferences.name + " Throwable = " + t.toString() + " msg = " + t.getMessage());
                            DisplayQueue.pushWarning(Resources.getLocalisedString("WARNING_OUT_OF_MEMORY"));
                        } catch (Throwable t) {
                            log("Couldn't create image of tile: " + item.preferences.name + " Throwable = " + t.toString() + " msg = " + t.getMessage());
                            item.preferences.icon = null;
                        } finally {
                            System.gc();
                        }
                    }
                    item.preferences.rawData = null;
                }
                // Only tiles that decoded into an icon are cached; the raw bytes are dropped
                // either way to keep memory low.
                if (item.preferences.icon != null) {
                    LocalMapStore.cacheTile(item.preferences);
                } else {
                    System.gc();
                }
                // The listener is told in every case, also when no icon could be built.
                if (listener != null) {
                    listener.onImageLoaded(item);
                }
            }
        }
    }

    /**
     * Saves tile.
     * @param item request for saving tile into storage.
     */
    private void storeMapTile(final Request item) {
        byte[] name;
        if (item.preferences == null || item.preferences.rawData == null || (name = item.preferences.getNameBytes()) == null) {
            return;
        }

        boolean saveFile = false;

        synchronized (item.preferences) {
            String path = item.preferences.getPath();
            // copy name to the array, insert it before tile itself
            if (item.preferences.rawData != null) {
                // The name header is prepended to the PNG bytes, so a later loadMapTile sees the
                // header first and no longer finds the PNG signature at offset 1.
                byte[] data = new byte[item.preferences.rawData.length + name.length];
                System.arraycopy(name, 0, data, 0, name.length);
                System.arraycopy(item.preferences.rawData, 0, data, name.length, item.preferences.rawData.length);
                saveFile = storeFile(path, data, true);
                if (saveFile) {
                    try {
                        // The icon is built from rawData without the header, so dataOffset stays 0
                        // here unlike in loadMapTile.
                        item.preferences.icon = Image.createImage(item.preferences.rawData, 0, item.preferences.rawData.length);
                    } catch (Exception e) {
                        log("Couldn't create image of tile: " + item.preferences.name + " Exception = " + e.toString() + " msg = " + e.getMessage());
                        item.preferences.icon = null;
                    } catch (OutOfMemoryError t) {
                        log("Couldn't create image of tile: " + item.preferences.name + " Throwable = " + t.toString() + " msg = " + t.getMessage());
                        DisplayQueue.pushWarning(Resources.getLocalisedString("WARNING_OUT_OF_MEMORY"));
                    } catch (Throwable t) {
                        log("Couldn't create image of tile: " + item.preferences.name + " Throwable = " + t.toString() + " msg = " + t.getMessage());
                        item.preferences.icon = null;
                    } finally {
                        System.gc();
                    }
                }
                item.preferences.rawData = null;
            }

            if (item.preferences.icon != null) {
                LocalMapStore.cacheTile(item.preferences);
            } else {
                System.gc();
            }

            if (listener != null) {
                listener.onImageSaved(item);
            }
        }
    }

    /**
     * Loads the name header of a tile and reports it.
     * @param item an instance of RouteEntry which will hold an image and icon.
     */
    private final void loadMapTileDirect(final RouteEntry item) {
        // Kind 5 tiles are skipped because their data is read from jar resources in loadMapTile;
        // entries that already carry name bytes need no file read.
        if (item != null && !item.hasNameBytes() && item.owner.getSource().getTheme() != 5) {
            synchronized (item) {
                item.rawData = loadFile(item.getPath(), true, false);
                if (item.rawData != null) {
                    byte[] png = new byte[3];
                    System.arraycopy(item.rawData, 1, png, 0, png.length);
                    if (!isPngData(png)) {
                        item.setNameBytes(readHeader(item.rawData));
                    }
                    item.rawData = null;
                }
            }
            sendEvent(new TaggedObject(1107, item.owner.getSource().getName() + "\n" + item.getName()));
        } else if (item != null) {
            sendEvent(new TaggedObject(1107, item.owner.getSource().getName() + "\n" + item.getName()));
        } else {
            // This branch runs only when item is null, so item.getName() throws
            // NullPointerException here.
            sendEvent(new TaggedObject(1107, item.getName()));
        }
    }

    /**
     * Checks whether the first 3 bytes of the array spell 'PNG'.
     * @param data to check
     * @return <code>true</code> if data can be considered image data, else <code>false</code>.
     */
    private static boolean isPngData(final byte[] data) {
        // 80, 78 and 71 are the ASCII codes of 'P', 'N' and 'G'.
        if (data[0] != 80 || data[1] != 78 || data[2] != 71) {
            return false;
        }
        return true;
    }

    /**
     * Reads the first 100 bytes of the data.
     * @param data
     * @return header of the tile data.
     */
    private static byte[] readHeader(final byte[] data) {
        byte[] name = new byte[100];
        // Throws if data is shorter than 100 bytes; the header is always copied at a fixed 100
        // bytes regardless of the name length stored in it.
        System.arraycopy(data, 0, name, 0, 100);
        return name;
    }

    public final void setListener(final MapEngine listener) {
        this.listener = listener;
    }

    /**
     * Removes all queued direct map tile requests.
     */
    public final synchronized void requestShutdown() {
        // delete all background loading calls, so no notifying is done
        purgeTasks(417);
    }
}
