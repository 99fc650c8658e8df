package unnamed;

/**
 * <p>Screen for editing the custom map path presets.</p>
 */
public final class TripMenuScreen extends BaseScreen3 {
    /** The single instance of this screen. */
    private static TripMenuScreen instance = null;
    
    /**
     * The list holds a working copy of the presets, which update reloads each time.
     */
    private CellGridWidget list;

    /**
     * Creates an instance of the screen.
     */
    private TripMenuScreen(ViewBase application) {
        super(application, Resources.getLocalisedString("MENUHEADER_MAPPATH_CUSTOM"));
	list = new CellGridWidget();
	middleSoftKey = 1030;
	this.addItem(list);
    }
    
    public static BaseScreen3 open(ViewBase application) {
        if (TripMenuScreen.instance == null) {
            TripMenuScreen.instance = new TripMenuScreen(application);
        } else {
            TripMenuScreen.instance.view = application;
	}
	return TripMenuScreen.instance;
    }
            
    /**
     * <p>Loads the current presets into the list.</p>
     */
    public void update() {
        super.update();
	// A copy is edited, so the current presets stay unchanged until the save command runs.
	list.setCellData(ZoomPresets.copyCurrent());
    }

    public boolean isCommandEnabled(int command) {
        switch (command) {
	case 1030:
	    // Saving stores the presets as CSV and resets two related settings. Then command 10010 is
	    // dispatched.
	    ZoomPresets.setCurrent(list.getCellData());
	    Settings.setString(25, ZoomPresets.toCsv());
	    Settings.setBoolean(19, false);
	    Settings.setInt(18, 0);
	    dispatchCommand(10010);
	return true;
	default:
	return false;
        }
    }
    
    /**
     * <p>Toggles the selected cell.</p>
     *
     * @param   command     A command.
     */
    public void onCommand(int command) {
	list.toggleCell();
    }

    /**
     * <p>Toggles the cell under the pointer.</p>
     *
     * @param   x   The horizontal coordinate of the pointer location.
     * @param   y   The vertical coordinate of the pointer location.
     * @return  True if the list handled the pointer, false otherwise.
     */
    public boolean pointerDragged(int x, int y) {
	// The pointer-up goes to the list as a release. The cell is toggled only when the list
	// accepts the point.
	boolean catched = this.list.onPointerReleased(x, y);
	if (catched) {
	    list.toggleCell();
	    return true;
	}
	return false;
    }
}
