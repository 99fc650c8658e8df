package unnamed;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.file.FileConnection;

/**
 * Keeps imported GPX lines in memory and mirrors each one as a file under the "lines/" folder;
 * loading runs on the service thread started by open().
 */
public final class LineManager extends BackgroundService implements Runnable {

	private AppDataStore dataSource = null;
	private PrintStream printer = null;
	private OutputStream outputStream = null;
	private FileConnection fc = null;
	private Vector lines = null;
	private int totalLength = 0;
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

	/**
	 * The second argument is never read; the 512 passed to the base class is fixed.
	 */
	public LineManager(MessageHandler paramMessageHandler, int paramInt) {
		super(paramMessageHandler, 512);
	}

	/**
	 * Returns 2 when no app folder engine is available, 1 once the loader thread has started.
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

	public final void setSuspended(boolean paramBoolean) {
	}

	public static boolean isFlagSet() {
		return Settings.getBoolean(30);
	}

	public static void setFlagSet(boolean paramBoolean) {
	    Settings.setBoolean(30, paramBoolean);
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
	 * Renames the first file that matches the old tag to the new tag and deletes any further
	 * matches, so one file per line remains.
	 */
	public final void relabelLine(Route track, int newTag) {
		if (track == null) {
			return;
		}
		// With the folder gone, the in-memory list is cleared to match the disk.
		if (!FileUtil.dirExists(folder)) {
			totalLength = 0;
			this.lines.removeAllElements();
			return;
		}
		String oldFileName =
		    track.getDescription() + "_" + track.getTag() + "T" + ".gpx";
		Enumeration localEnumeration = FileUtil.listFiles(folder, oldFileName);
		// Nothing is renamed when no file matches or no line is loaded.
		if ((!localEnumeration.hasMoreElements()) || (this.lines.size() < 1)) {
			return;
		}
		String newFileName =
		    track.getDescription() + "_" + newTag + "T" + ".gpx";
		String str = null;
		if (localEnumeration.hasMoreElements()){
		    str = (String) localEnumeration.nextElement();
		    FileUtil.renameFile(folder, str, newFileName, true);
		}
		while (localEnumeration.hasMoreElements()) {
			str = (String) localEnumeration.nextElement();
			FileUtil.deleteFile(folder + str);
		}
		track.setTag(newTag);
	}

	/**
	 * Type 1 selects route tables, 2 icon tables, 3 alt tables; any other value falls back to
	 * route.
	 */
	public static int[] getColors(int type) {
		switch (type) {
		    case 1: return routeColors;
		    case 2: return iconColors;
		    case 3: return altColors;
		    default: return routeColors;
		}
	}

	public static int[] getWidths(int paramInt) {
		switch (paramInt) {
		    case 1: return routeWidths;
		    case 2: return iconWidths;
		    case 3: return altWidths;
		    default:return routeWidths;
		}
	}

	public final Vector getLines() {
		return this.lines;
	}

	/**
	 * A route with the default name "Route" is renamed after its file: for "lines/abc.gpx" the
	 * name becomes "abc". The path must contain a '.' after the first '/'.
	 */
	public final void addRoute(String paramString1, String paramString2) {
		Route localRoute = null;
		Route localTrack = null;
		XmlDocumentParser localFileData = this.dataSource.loadXmlDocument(paramString1, false);
		GpxData localParseResult = GpxParser.parseGpx(localFileData);
		if ((localParseResult.hasFlag(1)) && (localParseResult.route != null)) {
			if (localParseResult.route.getName().equals("Route")) {
				String str1 = paramString1.substring(paramString1.indexOf('/') + 1);
				int i = str1.indexOf('.');
				String str2 = str1.substring(0, i);
				localParseResult.route.setName(str2);
			}
			localRoute = localParseResult.route;
		}
		localTrack = localRoute;
		if (localRoute == null) {
			return;
		}
		localTrack.setName(paramString2);
		localTrack.setDescription(paramString1);
		// Points across all lines are capped at 2000; a route that would pass the cap is dropped
		// with a notice.
		if((this.totalLength + localTrack.size()) > 2000) {
			DisplayQueue.showNotice(Resources.getLocalisedString("WARNING_LINE_TOOL_FULL"));
			return;
		}
		addLine(localTrack, parseLineType(paramString1), false);
	}

	/**
	 * Same flow as addRoute but for parsed tracks, converted with toTrack() before being stored.
	 */
	public final void addTrack(String paramString1, String paramString2)
	{
	    Route localTrack = null;
	    XmlDocumentParser localFileData = this.dataSource.loadXmlDocument(paramString1, false);
	    GpxData localParseResult = GpxParser.parseGpx(localFileData);
	    if ((localParseResult.hasFlag(2)) && (localParseResult.track != null)){
	        if (localParseResult.track.getName().equals("Track")){
	            String str1 = paramString1.substring(paramString1.indexOf('/') + 1);
	            int i = str1.indexOf('.');
	            String str2 = str1.substring(0, i);
	            localParseResult.track.setName(str2);
	        }
	        localTrack = localParseResult.track.buildTrack();
	    }
	    if (localTrack == null){
	        return;
	    }
	    localTrack.setName(paramString2);
	    localTrack.setDescription(paramString1);
	    // Same 2000-point cap as for routes.
	    if ((this.totalLength + localTrack.size()) > 2000){
	        DisplayQueue.showNotice(Resources.getLocalisedString("WARNING_LINE_TOOL_FULL"));
	        return;
	    }
	    addLine(localTrack, parseLineType(paramString1), false);
	}

	/**
	 * Matches on description, so the first line with that description is removed; the list entry
	 * is kept when the file delete fails.
	 */
	public final boolean removeLine(String paramString)
	{
	    Route localTrack = null;
	    if (this.lines.size() >= 1){
	        for (int i = 0;; i++){
	            if (i >= this.lines.size()){
	                localTrack = null;
	                break;
	            }
	            localTrack = (Route)this.lines.elementAt(i);
	            if ((localTrack != null) && (localTrack.getDescription() != null) && (localTrack.getDescription().equals(paramString))){
	                break;
	            }
	        }
	    }
	    // The file name is rebuilt as description_tagT.gpx, the same pattern exportLine writes.
	    if (localTrack != null){
	        String str = folder + localTrack.getDescription() + "_" + localTrack.getTag() + "T" + ".gpx";
	        if (!FileUtil.deleteFile(str)){
	            log("delete line:" + localTrack.getDescription() + " failed!");
	            return false;
	        }
	        this.lines.removeElement(localTrack);
	        this.totalLength -= localTrack.size();
	        return true;
	    }
	    return false;
	}

	/**
	 * Deletes every .gpx in the folder, then writes each listed line again. Because the list is
	 * emptied first, the export loop has nothing to write.
	 */
	public final void reloadLines()
	{
	    this.lines.removeAllElements();
	    this.totalLength = 0;
	    Object localObject;
	    if (FileUtil.dirExists(folder)) {
	        Enumeration localEnumeration = FileUtil.listFiles(folder, "*.gpx");
	        while (localEnumeration.hasMoreElements()) {
	            String str1 = (String)localEnumeration.nextElement();
	            String str2 = folder + str1;
	            if (!FileUtil.deleteFile(str2)) {
	                log("refreshGpxFolder(): Line delete failed: " + str2);
	            }
	        }
	    } else if (!FileUtil.createDir(folder)) {
	        log("refreshGpxFolder(): could not create folder: " + folder);
	        return;
	    }
	    for (int i = 0; i < this.lines.size(); i++) {
	        localObject = (Route)this.lines.elementAt(i);
	        if (localObject != null) {
	            exportLine(i, ((Route)localObject).getTag(), ((Route)localObject).getDescription());
	        }
	    }
	}

	/**
	 * Writes line paramInt1 to folder/description_tagT.gpx via a .txt file, renamed only after a
	 * complete write, so a failed write never leaves a partial .gpx.
	 */
	private boolean exportLine(int paramInt1, int paramInt2, String paramString)
	{
	    boolean bool = true;
	    // An index equal to size() passes this check.
	    if ((this.lines.size() < paramInt1) || (paramInt1 < 0)) {
	        return false;
	    }
	    if ((!FileUtil.dirExists(folder)) && (!FileUtil.createDir(folder))) {
	        log("doExportLine(): could not create folder: " + folder);
	        return false;
	    }
	    String str1 = new String(FileUtil.toUtf8Bytes(paramString));
	    int j;  int i = 0;
	    String str4;
	    // Find a description not yet used by another line
	    do
	    {
	        // Appends "_2", "_3" and so on until the description matches no line ignoring case;
	        // e.g. "walk" taken gives "walk_2".
	        i++;
	        str4 = str1 + (i > 1 ? new StringBuffer("_").append(String.valueOf(i)).toString() : "");
	    }
	    while (hasLineNamed(str4));
	    if (i > 1) {
	        str1 = str1 + "_" + i;
	    }
	    String str2 = str1 + "_" + paramInt2 + "T";
	    String str5 = folder + str2 + ".txt";

	    // A leftover .txt from an earlier failed export is removed before writing.
	    FileUtil.deleteFile(str5);
	    Object localObject;
	    try {
	        this.fc = FileUtil.openFile(str5, true, false);
	        if (this.fc == null)
	        {
	            bool = false;
	        }
	        else {
	            this.outputStream = this.fc.openOutputStream();
	            if (this.outputStream != null) {
	                this.printer = new PrintStream(this.outputStream);
	                if (this.printer == null) {
	                    bool = false;
	                }
	            }
	            else
	                bool = false;
	        }
	    }
	    catch (IOException localIOException1)
	    {
	        bool = false;
	    } finally {
	        // On any open failure every opened resource is closed here, since the write step below
	        // is reached regardless.
	        if (!bool) {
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
	            catch (Exception localException) {
	            }
	        }
	    }

	    // Write the line as GPX into the .txt file, renamed to .gpx on success
	    try {
	        localObject = (Route)this.lines.elementAt(paramInt1);
	        ((Route)localObject).setDescription(str1);
	        ((Route)localObject).setName(paramString);
	        GpxWriter.printTag(this.printer, 0, true);
	        GpxWriter.printTag(this.printer, 2, true);
	        this.printer.println("   <name>" + ((Route)localObject).getName() + "</name>");
	        for (j = 0; j < ((Route)localObject).size(); j++)
	        {
	            GpxWriter.printPoint(this.printer, 3, ((Route)localObject).getPoint(j));
	        }
	        GpxWriter.printTag(this.printer, 2, false);
	        GpxWriter.printTag(this.printer, 0, false);
	        this.printer.close();
	        this.printer = null;
	    } catch (Throwable localThrowable1) {
	        log("doExportLine() ERROR: " + localThrowable1.toString());
	        // The partial .txt is removed so the next export starts clean.
	        FileUtil.deleteFile(str5);
	        bool = false;
	    } finally {
	        try {
	            if (this.outputStream != null) {
	                Log2.write("Track outputStream.close();");
	                this.outputStream.close();
	            }
	            if (this.fc != null) {
	                Log2.write("Track fileConnection.close();");
	                this.fc.close();
	            }
	        } catch (Exception localException) {
	            log("out.close() or fc.close() exception");
	        }
	    }

	    if (bool) {
	        bool = FileUtil.renameFile(folder, str2 + ".txt", str2 + ".gpx", true);
	    }
	    return bool;
	}

	/**
	 * New lines start disabled; the size is counted before the type is clamped, and the tag keeps
	 * the unclamped value. Pass true when the file already exists on disk to skip exporting.
	 */
	private void addLine(Route paramTrack, int paramInt, boolean paramBoolean)
	{
	    paramTrack.setEnabled(false);
	    paramTrack.setTag(paramInt);
	    this.totalLength += paramTrack.size();
	    if ((paramInt < 1) || (paramInt > 3)) {
	        paramInt = 1;
	    }
	    this.lines.addElement(paramTrack);
	    if (!paramBoolean) {
	        exportLine(this.lines.size() - 1, paramInt, paramTrack.getName());
	    }
	}

	// Reads the line type digit just before "T.gpx" in a file name
	private static int parseLineType(String paramString)
	{
	    // Takes the single character before "T.gpx" and needs an '_' earlier in the name; e.g.
	    // "a_3T.gpx" gives 3. Out-of-range or missing digits give 1.
	    int i = 1;
	    int j = paramString.indexOf("T.gpx");
	    int k = paramString.indexOf("_");
	    if ((k <= 0) || (j <= 0) || (k >= j)) {
	        return i;
	    }
	    i = Integer.valueOf(paramString.substring(j - 1, j)).intValue();
	    if ((i < 1) || (i > 3)) {
	        i = 1;
	    }
	    return i;
	}

	/**
	 * Service loop: a Throwable from a task is logged and the loop resumes; only shutdown ends it,
	 * after which event 3 is fired.
	 */
	public final void run()
	{
	    while (!this.shutdown){
            try{
	            Object localObject1;
	            Object localObject3;
	            Object localObject5;
	            while (!this.shutdown){
	                PrioritizedItem localPrioritizedItem = nextTask();
	                if (localPrioritizedItem != null){
	                    localObject1 = localPrioritizedItem;
	                    int i = ((PrioritizedItem)localObject1).getCode();
	                    switch (i){
	                        // Task 701 loads every .gpx in the folder; each parsed route sends
	                        // event 500, and event 501 marks the end of loading.
	                        case 701:
	                            log("taskLoadLines() >> ");
	                            if (this.lines == null) {
	                                // The list is created lazily here, so methods that use lines
	                                // before the first load would fail on null.
	                                this.lines = new Vector(0, 1);
	                            }
	                            if (!FileUtil.dirExists(folder)) {
	                                this.totalLength = 0;
	                                this.lines.removeAllElements();
	                            }
	                            localObject3 = FileUtil.listFiles(folder, "*.gpx");
	                            if (localObject3 != null) {
	                                String str;
	                                while (((Enumeration)localObject3).hasMoreElements()) {
	                                    str = (String)((Enumeration)localObject3).nextElement();
	                                    localObject1 = this.dataSource.loadXmlDocument("lines/" + str, false);
	                                    if (localObject1 != null) {
	                                        localObject5 = GpxParser.parseGpx((XmlDocumentParser)localObject1);
	                                        if ((((GpxData)localObject5).hasFlag(1)) && (((GpxData)localObject5).route != null)) {
	                                            ((GpxData)localObject5).route.setEnabled(false);
	                                            int k = str.indexOf("_" + parseLineType("lines/" + str) + "T" + ".gpx");
	                                            if (k < 0) {
	                                                k = (str.lastIndexOf('.') < 0) ? str.length() : str.lastIndexOf('.');
	                                            }
	                                            ((GpxData)localObject5).route.setDescription(str.substring(0, k));
	                                            // Flagged true because the file already exists on
	                                            // disk.
	                                            addLine(((GpxData)localObject5).route, parseLineType("lines/" + str), true);
	                                            sendEvent(new MessageEvent(500, ((GpxData)localObject5).route));
	                                        }
	                                    } else {
	                                        // A file that could not be loaded is deleted.
	                                        FileUtil.deleteFile(folder + str);
	                                    }
	                                }
	                            }
	                            sendEvent(new MessageEvent(501, null));
	                            log("taskLoadLines() << ");
	                            break;
	                        }
	                }
	            }
	        }catch (Throwable localThrowable) {
	            log(localThrowable.toString());
	        }
	    }
	    fireEvent(new AppEvent(3, null));
	}

	public final void requestLoad() {
	    addTask(new PrioritizedItem(701, 1, null));
	}

	/**
	 * The argument is ignored; any call shuts the service down.
	 */
	public final void setRunning(boolean paramBoolean) {
		shutdown();
	}

	private boolean hasLineNamed(String paramString) {
		Route localTrack = null;
		for (int i = 0; i < this.lines.size(); i++) {
			localTrack = (Route) this.lines.elementAt(i);
			// Requires every stored line to have a non-null description.
			if ((localTrack != null) && (localTrack.getDescription().equalsIgnoreCase(paramString))) {
				return true;
			}
		}
		return false;
	}

	public final Route getLine(int paramInt) {
		if ((this.lines.size() > 0) && (paramInt >= 0) && (paramInt < this.lines.size())) {
			return (Route) this.lines.elementAt(paramInt);
		}
		return null;
	}
}
