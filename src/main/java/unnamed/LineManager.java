/*
 * Keeps a list of Route lines, each mirrored by a GPX file named description_typeT.gpx in the
 * app's lines/ folder. open() resolves the folder and starts the worker thread. requestLoad()
 * queues task 701, which run() handles by parsing each .gpx file there into the list and sending
 * event 500 per line and 501 when done. addRoute() and addTrack() parse a GPX document and check a
 * 2000-point cap across all lines; addLine() then stores the line and writes it to disk through
 * exportLine(). The list is created by the first load task, and only getLineCount() allows for it
 * not existing yet.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.file.FileConnection;

public final class LineManager extends BackgroundService implements Runnable {

	private AppDataStore dataSource = null;
	private PrintStream printer = null;
	private OutputStream outputStream = null;
	private FileConnection fc = null;
	private Vector lines = null;
	/**
	 * Sum of size() over the stored lines; addRoute and addTrack compare it with the 2000-point
	 * cap.
	 */
	private int totalLength = 0;
	/**
	 * Static, so shared by all instances; set in open() to the resolved lines/ path and used as
	 * the prefix for file paths.
	 */
	private static String folder = null;
	// Colour and width tables, selected by line type (1..3)
	private static int[] routeColors = new int[] {
	        ((Integer) new Integer(0x00FF0000)).intValue(),
	        ((Integer) new Integer(0x00FF0000)).intValue(),
	        ((Integer) new Integer(0x00FF0000)).intValue(),
	        ((Integer) new Integer(0x00FF0000)).intValue(),
	        0, 0,
	        -1,
	        -1,
	        -1,
	        -1
	};
	/**
	 * Index-aligned with routeColors: width 1 where a colour is set, 0 and -1 where the colour
	 * entry is 0 and -1; altWidths lines up with altColors the same way.
	 */
	private static int[] routeWidths = new int[] {1, 1, 1, 1, 0, 0, -1, -1, -1, -1};
	private static int[] iconColors = new int[] {
	        ((Integer) new Integer(0x00FF0000)).intValue(),
	        0,
	        ((Integer) new Integer(0x00FF0000)).intValue()
	};
	private static int[] iconWidths = new int[] {0, 0, 0};
	private static int[] altColors = new int[] {
	        -1,
	        -1,
	        -1,
	        -1,
	        0, 0,
	        ((Integer) new Integer(0x00FF0000)).intValue(),
	        ((Integer) new Integer(0x00FF0000)).intValue(),
	        ((Integer) new Integer(0x00FF0000)).intValue(),
	        ((Integer) new Integer(0x00FF0000)).intValue()
	};
	private static int[] altWidths = new int[]  {-1, -1, -1, -1, 0, 0, 1, 1, 1, 1};

	public LineManager(MessageHandler handler, int id) {
		super(handler, 512);
	}

	/**
	 * Returns 2 and starts no thread when no app folder data store exists; otherwise sets folder,
	 * starts run() through startThread and returns 1.
	 */
	public final int open() {
	    this.dataSource = EngineManager.getAppFolderEngine();
		if (this.dataSource == null) {
			return 2;
		}
		folder = AppDataStore.resolveAppPath("lines/");
		startThread(this);
		return 1;
	}

	public final void setSuspended(boolean suspended) {
	}

	/**
	 * Backed by boolean setting 30, which setFlagSet writes.
	 */
	public static boolean isFlagSet() {
		return Settings.getBoolean(30);
	}

	public static void setFlagSet(boolean flag) {
	    Settings.setBoolean(30, flag);
	}

	public final int getLineCount() {
		if(this.lines != null) {
			return this.lines.size();
		}
		return 0;
	}

	public final int getTotalLength() {
		return this.totalLength;
	}

	/**
	 * Changes a line's type tag by renaming its file and then setting the tag on track. Example:
	 * description Walk, tag 1 and newTag 3 rename Walk_1T.gpx to Walk_3T.gpx. If folder is
	 * missing, the list and total are reset instead. Nothing happens when no file matches or the
	 * list is empty.
	 */
	public final void relabelLine(Route track, int newTag) {
		if (track == null) {
			return;
		}
		if (!FileUtil.dirExists(folder)) {
			totalLength = 0;
			this.lines.removeAllElements();
			return;
		}
		String oldFileName =
		    track.getDescription() + "_" + track.getTag() + "T" + ".gpx";
		Enumeration files = FileUtil.listFiles(folder, oldFileName);
		if ((!files.hasMoreElements()) || (this.lines.size() < 1)) {
			return;
		}
		String newFileName =
		    track.getDescription() + "_" + newTag + "T" + ".gpx";
		String fileName = null;
		if (files.hasMoreElements()){
		    fileName = (String) files.nextElement();
		    // The first match is renamed, and any further matches are deleted below.
		    FileUtil.renameFile(folder, fileName, newFileName, true);
		}
		while (files.hasMoreElements()) {
			fileName = (String) files.nextElement();
			FileUtil.deleteFile(folder + fileName);
		}
		track.setTag(newTag);
	}

	/**
	 * Unknown types fall back to the route tables, so type 0 or 4 gives routeColors; getWidths
	 * follows the same rule.
	 */
	public static int[] getColors(int type) {
		switch (type) {
		    case 1: return routeColors;
		    case 2: return iconColors;
		    case 3: return altColors;
		    default: return routeColors;
		}
	}

	public static int[] getWidths(int type) {
		switch (type) {
		    case 1: return routeWidths;
		    case 2: return iconWidths;
		    case 3: return altWidths;
		    default:return routeWidths;
		}
	}

	/**
	 * Returns the live list, so callers see and can change the stored lines; it is null before the
	 * first load.
	 */
	public final Vector getLines() {
		return this.lines;
	}

	/**
	 * Only documents with flag 1 and a parsed route are accepted; anything else returns silently.
	 * The route then takes name as its name and path as its description. With totalLength 1900, a
	 * 150-point route gives 2050 > 2000 and is rejected with a notice instead of being added.
	 */
	public final void addRoute(String path, String name) {
		Route route = null;
		XmlDocumentParser document = this.dataSource.loadXmlDocument(path, false);
		GpxData gpx = GpxParser.parseGpx(document);
		if ((gpx.hasFlag(1)) && (gpx.route != null)) {
			if (gpx.route.getName().equals("Route")) {
				// The default name Route is replaced by the file base name: files/Walk.gpx gives
				// Walk, the text after the first slash up to the first dot.
				String fileName = path.substring(path.indexOf('/') + 1);
				int dot = fileName.indexOf('.');
				String baseName = fileName.substring(0, dot);
				gpx.route.setName(baseName);
			}
			route = gpx.route;
		}
		if (route == null) {
			return;
		}
		route.setName(name);
		route.setDescription(path);
		if((this.totalLength + route.size()) > 2000) {
			DisplayQueue.showNotice(Resources.getLocalisedString("WARNING_LINE_TOOL_FULL"));
			return;
		}
		addLine(route, parseLineType(path), false);
	}

	/**
	 * Same flow as addRoute but for parsed tracks, converted with buildTrack() before being stored.
	 */
	public final void addTrack(String path, String name)
	{
	    Route line = null;
	    XmlDocumentParser document = this.dataSource.loadXmlDocument(path, false);
	    GpxData gpx = GpxParser.parseGpx(document);
	    // Flag 2 marks a parsed track, and buildTrack() turns it into the Route that is stored.
	    if ((gpx.hasFlag(2)) && (gpx.track != null)){
	        if (gpx.track.getName().equals("Track")){
	            String fileName = path.substring(path.indexOf('/') + 1);
	            int dot = fileName.indexOf('.');
	            String baseName = fileName.substring(0, dot);
	            gpx.track.setName(baseName);
	        }
	        line = gpx.track.buildTrack();
	    }
	    if (line == null){
	        return;
	    }
	    line.setName(name);
	    line.setDescription(path);
	    if ((this.totalLength + line.size()) > 2000){
	        DisplayQueue.showNotice(Resources.getLocalisedString("WARNING_LINE_TOOL_FULL"));
	        return;
	    }
	    addLine(line, parseLineType(path), false);
	}

	/**
	 * Finds the first line whose description equals description and deletes its file folder +
	 * description_tagT.gpx. Only when that delete succeeds is the line dropped from the list and
	 * its size subtracted from totalLength. Returns false, with the list unchanged, when no line
	 * matches or the delete fails.
	 */
	public final boolean removeLine(String description)
	{
	    Route line = null;
	    if (this.lines.size() >= 1){
	        for (int i = 0;; i++){
	            if (i >= this.lines.size()){
	                // Reaching the end without a match leaves line null, so nothing below runs.
	                line = null;
	                break;
	            }
	            line = (Route)this.lines.elementAt(i);
	            if ((line != null) && (line.getDescription() != null) && (line.getDescription().equals(description))){
	                break;
	            }
	        }
	    }
	    if (line != null){
	        String path = folder + line.getDescription() + "_" + line.getTag() + "T" + ".gpx";
	        if (!FileUtil.deleteFile(path)){
	            log("delete line:" + line.getDescription() + " failed!");
	            return false;
	        }
	        this.lines.removeElement(line);
	        this.totalLength -= line.size();
	        return true;
	    }
	    return false;
	}

	/**
	 * Empties the list and total, then deletes each .gpx file in folder, logging any that fail. If
	 * folder is missing it is created instead, and the method returns early if that fails.
	 */
	public final void reloadLines()
	{
	    this.lines.removeAllElements();
	    this.totalLength = 0;
	    Route line;
	    if (FileUtil.dirExists(folder)) {
	        Enumeration files = FileUtil.listFiles(folder, "*.gpx");
	        while (files.hasMoreElements()) {
	            String fileName = (String)files.nextElement();
	            String path = folder + fileName;
	            if (!FileUtil.deleteFile(path)) {
	                log("refreshGpxFolder(): Line delete failed: " + path);
	            }
	        }
	    } else if (!FileUtil.createDir(folder)) {
	        log("refreshGpxFolder(): could not create folder: " + folder);
	        return;
	    }
	    for (int i = 0; i < this.lines.size(); i++) {
	        line = (Route)this.lines.elementAt(i);
	        if (line != null) {
	            exportLine(i, line.getTag(), line.getDescription());
	        }
	    }
	}

	/**
	 * Writes line index to folder/description_tagT.gpx via a .txt file, renamed only after a
	 * complete write, so a failed write never leaves a partial .gpx.
	 */
	private boolean exportLine(int index, int tag, String description)
	{
	    boolean success = true;
	    if ((this.lines.size() < index) || (index < 0)) {
	        return false;
	    }
	    if ((!FileUtil.dirExists(folder)) && (!FileUtil.createDir(folder))) {
	        log("doExportLine(): could not create folder: " + folder);
	        return false;
	    }
	    // description goes through FileUtil.toUtf8Bytes and back to a String with the default
	    // charset.
	    String newDescription = new String(FileUtil.toUtf8Bytes(description));
	    int j;  int suffix = 0;
	    String candidate;
	    // Find a description not yet used by another line
	    do
	    {
	        suffix++;
	        candidate = newDescription + (suffix > 1 ? new StringBuffer("_").append(String.valueOf(suffix)).toString() : "");
	    }
	    while (hasLineNamed(candidate));
	    // Example: if another line already has description Walk (compared ignoring case), suffix
	    // reaches 2, newDescription becomes Walk_2 and, for tag 1, the base name is Walk_2_1T.
	    if (suffix > 1) {
	        newDescription = newDescription + "_" + suffix;
	    }
	    String baseName = newDescription + "_" + tag + "T";
	    String tempPath = folder + baseName + ".txt";

	    // Removes a .txt left by an earlier failed export before a fresh one is opened.
	    FileUtil.deleteFile(tempPath);
	    Route line;
	    try {
	        this.fc = FileUtil.openFile(tempPath, true, false);
	        if (this.fc == null)
	        {
	            success = false;
	        }
	        else {
	            this.outputStream = this.fc.openOutputStream();
	            if (this.outputStream != null) {
	                this.printer = new PrintStream(this.outputStream);
	                if (this.printer == null) {
	                    success = false;
	                }
	            }
	            else
	                success = false;
	        }
	    }
	    catch (IOException e)
	    {
	        success = false;
	    } finally {
	        // On an open failure, whatever was opened is closed here and close errors are ignored.
	        if (!success) {
	            if (this.printer != null)
	            {
	                this.printer.close();
	                this.printer = null;
	            }
	            try {
	                if (this.outputStream != null) {
	                    Log2.write("Track outputStream.close();");
	                    this.outputStream.close();
	                }
	                if (this.fc != null) {
	                    Log2.write("Track fileConnection.close();");
	                    this.fc.close();
	                }
	            }
	            catch (Exception e) {
	            }
	        }
	    }

	    // Write the line as GPX into the .txt file, renamed to .gpx on success
	    try {
	        // The stored line takes the de-duplicated description and keeps the name passed in, so
	        // its description matches the file name written.
	        line = (Route)this.lines.elementAt(index);
	        line.setDescription(newDescription);
	        line.setName(description);
	        GpxWriter.printTag(this.printer, 0, true);
	        GpxWriter.printTag(this.printer, 2, true);
	        this.printer.println("   <name>" + line.getName() + "</name>");
	        for (j = 0; j < line.size(); j++)
	        {
	            GpxWriter.printPoint(this.printer, 3, line.getPoint(j));
	        }
	        GpxWriter.printTag(this.printer, 2, false);
	        GpxWriter.printTag(this.printer, 0, false);
	        this.printer.close();
	        this.printer = null;
	    } catch (Throwable t) {
	        // A failure while writing removes the .txt, so no partial file remains.
	        log("doExportLine() ERROR: " + t.toString());
	        FileUtil.deleteFile(tempPath);
	        success = false;
	    } finally {
	        // Stream and connection are closed whether or not writing succeeded.
	        try {
	            if (this.outputStream != null) {
	                Log2.write("Track outputStream.close();");
	                this.outputStream.close();
	            }
	            if (this.fc != null) {
	                Log2.write("Track fileConnection.close();");
	                this.fc.close();
	            }
	        } catch (Exception e) {
	            log("out.close() or fc.close() exception");
	        }
	    }

	    if (success) {
	        // Renaming to .gpx is the last step, and its result becomes the return value.
	        success = FileUtil.renameFile(folder, baseName + ".txt", baseName + ".gpx", true);
	    }
	    return success;
	}

	/**
	 * Disables line, stores type as its tag, adds its size to totalLength and appends it. When
	 * onDisk is false the line is written to folder at once; loading from folder passes true
	 * because the file already exists.
	 */
	private void addLine(Route line, int type, boolean onDisk)
	{
	    line.setEnabled(false);
	    line.setTag(type);
	    this.totalLength += line.size();
	    if ((type < 1) || (type > 3)) {
	        type = 1;
	    }
	    this.lines.addElement(line);
	    if (!onDisk) {
	        exportLine(this.lines.size() - 1, type, line.getName());
	    }
	}

	// Reads the line type digit just before "T.gpx" in a file name
	private static int parseLineType(String fileName)
	{
	    int type = 1;
	    int markerIndex = fileName.indexOf("T.gpx");
	    int underscoreIndex = fileName.indexOf("_");
	    // Example: lines/Walk_2T.gpx has its first underscore before T.gpx, so the digit 2 is
	    // read. A path with no underscore before the marker, or with one at position 0, gives 1.
	    if ((underscoreIndex <= 0) || (markerIndex <= 0) || (underscoreIndex >= markerIndex)) {
	        return type;
	    }
	    // Only the single character before T.gpx is read; a non-digit there makes Integer.valueOf
	    // throw NumberFormatException.
	    type = Integer.valueOf(fileName.substring(markerIndex - 1, markerIndex)).intValue();
	    if ((type < 1) || (type > 3)) {
	        type = 1;
	    }
	    return type;
	}

	/**
	 * Worker loop that handles queued tasks until shutdown is set. A Throwable from a task is
	 * logged and the outer loop re-enters the task loop, so the thread keeps running. After
	 * shutdown it fires AppEvent 3.
	 */
	public final void run()
	{
	    while (!this.shutdown){
            try{
	            XmlDocumentParser document;
	            Enumeration files;
	            GpxData gpx;
	            while (!this.shutdown){
	                PrioritizedItem task = nextTask();
	                if (task != null){
	                    int code = task.getCode();
	                    switch (code){
	                        case 701:
	                            log("taskLoadLines() >> ");
	                            if (this.lines == null) {
	                                this.lines = new Vector(0, 1);
	                            }
	                            // With folder missing, the list and total are cleared, and the
	                            // null check on files below covers the listing.
	                            if (!FileUtil.dirExists(folder)) {
	                                this.totalLength = 0;
	                                this.lines.removeAllElements();
	                            }
	                            files = FileUtil.listFiles(folder, "*.gpx");
	                            if (files != null) {
	                                String fileName;
	                                while (files.hasMoreElements()) {
	                                    fileName = (String)files.nextElement();
	                                    document = this.dataSource.loadXmlDocument("lines/" + fileName, false);
	                                    if (document != null) {
	                                        gpx = GpxParser.parseGpx(document);
	                                        if ((gpx.hasFlag(1)) && (gpx.route != null)) {
	                                            gpx.route.setEnabled(false);
	                                            // Strips the _typeT.gpx suffix to get the
	                                            // description: Walk_2T.gpx gives Walk. A name
	                                            // without that suffix loses only its extension.
	                                            int nameEnd = fileName.indexOf("_" + parseLineType("lines/" + fileName) + "T" + ".gpx");
	                                            if (nameEnd < 0) {
	                                                nameEnd = (fileName.lastIndexOf('.') < 0) ? fileName.length() : fileName.lastIndexOf('.');
	                                            }
	                                            gpx.route.setDescription(fileName.substring(0, nameEnd));
	                                            // true because the file is already in folder, so
	                                            // addLine does not write it again.
	                                            addLine(gpx.route, parseLineType("lines/" + fileName), true);
	                                            sendEvent(new MessageEvent(500, gpx.route));
	                                        }
	                                    } else {
	                                        // Files the data store cannot load as a document are
	                                        // deleted from folder.
	                                        FileUtil.deleteFile(folder + fileName);
	                                    }
	                                }
	                            }
	                            sendEvent(new MessageEvent(501, null));
	                            log("taskLoadLines() << ");
	                            break;
	                        }
	                }
	            }
	        }catch (Throwable t) {
	            log(t.toString());
	        }
	    }
	    fireEvent(new AppEvent(3, null));
	}

	/**
	 * Queues task 701, which the worker thread handles by reloading the list from folder.
	 */
	public final void requestLoad() {
	    addTask(new PrioritizedItem(701, 1, null));
	}

	public final void setRunning(boolean running) {
		// Calls shutdown() whatever the argument, so run() leaves its loops and fires AppEvent 3.
		shutdown();
	}

	private boolean hasLineNamed(String description) {
		Route line = null;
		for (int i = 0; i < this.lines.size(); i++) {
			line = (Route) this.lines.elementAt(i);
			// Case-insensitive, so Walk and WALK count as the same description.
			if ((line != null) && (line.getDescription().equalsIgnoreCase(description))) {
				return true;
			}
		}
		return false;
	}

	public final Route getLine(int index) {
		// Returns null for an empty list or an out-of-range index instead of throwing.
		if ((this.lines.size() > 0) && (index >= 0) && (index < this.lines.size())) {
			return (Route) this.lines.elementAt(index);
		}
		return null;
	}
}
