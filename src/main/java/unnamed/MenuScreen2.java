/*
 * A single shared statistics screen with four modes: 0 shows a recorded track, 1 the odometer, 2
 * the navigation target and 3 the route. openMode or openTrack reuses the one instance and sets
 * its mode; openTrack also sets the track and the trip target. onShow then reloads the trip and
 * the route, measures the unit text, sets the title, the info menu and the middle soft key, and
 * registers for events at 200 until onHide. layout reads the unit widths that onShow stored, so
 * onShow must run before it. layout places four stacked cells above a three-box bottom panel, and
 * paint draws into those bounds.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * <p>Screen showing the statistics of a track, the odometer, the navigation
 * target or the route.</p>
 */
public final class MenuScreen2 extends BaseScreen3 implements MessageHandler {
    /** Target whose position and speed the statistics refer to. */
    private Target trip;
    /** Track shown in track mode. */
    private TrackRecorder track;
    /** Item ids of the info menus. */
    private static final int[] odometerStats;
    /**
     * Item ids for the route info menu, passed whole to SmartMenu when onShow runs in mode 3.
     */
    private static final int[] routeStats;
    /**
     * Item ids for the target info menu, passed whole to SmartMenu when onShow runs in mode 2.
     */
    private static final int[] targetStats;
    /** Display mode: 0 track, 1 odometer, 2 target, 3 route. */
    private int mode;
    /** Cell labels per mode. */
    private String[][] cellLabels;
    /** Labels of the bottom panel boxes. */
    private String[] rowLabels;
    /** Speed unit name. */
    private String headerText;
    /** Short unit name. */
    private String unitText;
    /** Width of the speed unit name. */
    private int headerWidth = -1;
    /** Width of the speed unit name part before the slash, or -1 if there is no slash. */
    private int slashWidth = -1;
    /** Widths of the bottom panel boxes. */
    private int colWidth3 = -1;
    /**
     * Middle bottom box width: the larger of a three-digit value plus its distance unit, or its
     * label, each with gaps around it; layout then adds a share of any spare panel width.
     */
    private int colWidth2 = -1;
    /**
     * Left bottom box width: the larger of a value like 99.9 plus the unit text, or its label.
     * When the unit contains a slash, only the part before the slash is counted, because paint
     * stacks it as a fraction.
     */
    private int colWidth1 = -1;
    /** Minimum width of the content. */
    private int totalWidth = -1;
    /** Height of the content. */
    private int totalHeight = -1;
    /** Margin between the boxes and gap inside the boxes. */
    private int margin = UiResources.getMarginLarge();
    /**
     * Starts at the small margin; setMargins replaces it and margin during each layout.
     */
    private int gap = UiResources.getMarginSmall();
    /** Whether the cell labels have to be shortened to fit on the screen. */
    private boolean narrow = false;
    /** Bounding boxes of the four cells. */
    private int[][] cellBounds = new int[4][4];
    /** Bounding box of the bottom panel. */
    private int panelX = 0;
    private int panelY = 0;
    private int panelWidth = 0;
    private int panelHeight = 0;
    /**
     * Route used by mode 3. onShow reloads it and event 702 replaces it; it may be null, and then
     * the route cells show zero.
     */
    private Route calc;
    /**
     * Menu that command 1090 opens; onShow builds it again each time, and sets it to null in track
     * mode.
     */
    private SmartMenu infoHeader = null;
    private String title = null;
    private String subtitle = null;
    
    /**
     * The one screen object that openMode and openTrack create on first use and hand out after
     * that.
     */
    private static MenuScreen2 instance;

    static {
	// The three menu id tables that onShow hands to SmartMenu for modes 1, 3 and 2.
	odometerStats = new int[] { 9050, 10122, 0 };
	routeStats = new int[] { 9050, 9180, 9320 };
	targetStats = new int[] { 9050, 9090, 10511 };
	instance = null;
    }
    
    /**
     * Creates an instance of the statistics screen.
     */
    private MenuScreen2(ViewBase application) {
        // No title is given here; onShow writes the mode's title into the header each time the
        // screen is shown.
        super(application, null);
	trip = null;
	track = null;
	calc = null;
	// Odometer mode is the default, but openMode and openTrack overwrite it before the instance is
	// returned.
	mode = 1;
        this.autoSize = false;
	// Labels are indexed [mode][cell], so paint picks cellLabels[mode][i] for cell i. setMargins
	// scans all sixteen labels, so the narrow width does not depend on the current mode.
	this.cellLabels = new String[4][4];
	this.rowLabels = new String[3];

	this.cellLabels[0][0] = Resources.getLocalisedText(2701);
	this.cellLabels[0][1] = Resources.getLocalisedText(2702);
	this.cellLabels[0][2] = Resources.getLocalisedText(2703);
	this.cellLabels[0][3] = Resources.getLocalisedText(2704);
	// The odometer row uses the same first label text as the track row, because both show an
	// average speed in cell 0.
	this.cellLabels[1][0] = Resources.getLocalisedText(2701);
	this.cellLabels[1][1] = Resources.getLocalisedText(2705);
	this.cellLabels[1][2] = Resources.getLocalisedText(2706);
	this.cellLabels[1][3] = Resources.getLocalisedText(2707);
	this.cellLabels[2][0] = Resources.getLocalisedText(2708);
	this.cellLabels[2][1] = Resources.getLocalisedText(2709);
	this.cellLabels[2][2] = Resources.getLocalisedText(2710);
	this.cellLabels[2][3] = Resources.getLocalisedText(2711);
	this.cellLabels[3][0] = Resources.getLocalisedText(2712);
	this.cellLabels[3][1] = Resources.getLocalisedText(2713);
	this.cellLabels[3][2] = Resources.getLocalisedText(2714);
	this.cellLabels[3][3] = Resources.getLocalisedText(2715);

	// Labels of the three bottom boxes, which paint fills in order with the trip's speed, altitude
	// and bearing.
	this.rowLabels[0] = Resources.getLocalisedText(2716);
	this.rowLabels[1] = Resources.getLocalisedText(2717);
	this.rowLabels[2] = Resources.getLocalisedText(2718);
    }
    
    /**
     * Configures the screen for the given mode and returns its instance.
     * @return  The instance. 
     */
    public static BaseScreen3 openMode(ViewBase application, int mode) {
        // On first use the trip stays null, and onShow then falls back to the own-position target.
        if (MenuScreen2.instance == null) {
            MenuScreen2.instance = new MenuScreen2(application);
        } else {
            MenuScreen2.instance.view = application;
	    MenuScreen2 self = MenuScreen2.instance;
	    EngineManager.getTargetEngine();
	    // When the screen is reused, the trip is reset to the own-position target, which replaces
	    // any track target left by an earlier openTrack.
	    self.trip = TargetManager.getOwnPosTarget();
        }
	// The mode must be 0 to 3, because paint indexes cellLabels by it. Other values leave the
	// title and info menu from the previous showing.
	MenuScreen2.instance.mode = mode;
	return MenuScreen2.instance;
    }

    /**
     * Configures the screen for the given track and returns its instance.
     * @return  The instance, or null if there is no track. 
     */
    public static BaseScreen3 openTrack(ViewBase application, int index, TrackRecorder track) {
        if (MenuScreen2.instance == null) {
            MenuScreen2.instance = new MenuScreen2(application);
        } else {
            MenuScreen2.instance.view = application;
	}
	// Track mode is set before the null check, so a null track still leaves the shared instance in
	// mode 0 while the method returns null.
	MenuScreen2.instance.mode = 0;
	if (track != null) {
	    MenuScreen2.instance.track = track;
	    // The trip is found by the track's source path used as a target name; if no target
	    // matches, onShow falls back to the own-position target.
	    MenuScreen2.instance.trip = TargetManager.getTargetByName(track.getSourcePath());
	    return MenuScreen2.instance;
	} else {
	    return null;
	}
    }

    /**
     * Refreshes the displayed data and the title when the screen is shown.
     */
    public void onShow() {
	// A new object for the same name is fetched so that position and speed are current; with no
	// trip yet, the own-position target is used.
	if (trip != null) {
	    this.trip = TargetManager.getTargetByName(this.trip.getName());
	} else {
	    EngineManager.getTargetEngine();
	    this.trip = TargetManager.getOwnPosTarget();
	}
	// Takes the route once on show; later changes arrive through event 702 in handle.
	this.calc = EngineManager.getRouteEngine().getRoute();
        // The listener is registered at 200 here and removed at the same id in onHide, so events
        // reach handle only while the screen is shown.
        EngineManager.addListener(this, 200);
	MenuScreen2 self = this;
	self.headerText = MeasureFormat.unitName();
	self.headerWidth = UiResources.textFont.stringWidth(self.headerText);
	self.unitText = MeasureFormat.shortUnitName();
	// -1 marks a unit text without a slash. For a name such as "km/h", slashWidth becomes the
	// width of "km", which layout and paint use for the fraction drawing.
	self.slashWidth = -1;
	int index = 0;
	if ((index = self.headerText.indexOf('/')) != -1) {
	    self.slashWidth = UiResources.textFont.stringWidth(self.headerText.substring(0, index));
	}
	int mode = this.mode;
	MenuScreen2 self1 = this;
	this.mode = mode;
	// Sets the title and info menu for each mode; track mode gets no info menu.
	switch (mode) {
	    case 0:
		self1.title = Resources.getLocalisedString("MENUITEM_TRACK_STAT");
		self1.infoHeader = null;
	    break;
	    case 1:
		self1.title = Resources.getLocalisedString("MENUITEM_ODOMETER_STAT");
		self1.infoHeader = new SmartMenu(self1.view, MenuScreen2.odometerStats, Resources.getLocalisedString("MENUHEADER_INFO_ODOMETER"));
	    break;
	    case 2: {
		EngineManager.getTargetEngine();
		Target target;
		// The target's label becomes the title only if a navigation target exists and has a
		// position; otherwise localised text 2172 is used.
		if ((target = TargetManager.getNavTarget()) != null && target.hasPosition()) {
		    self1.title = target.getLabel();
		} else {
		    self1.title = Resources.getLocalisedText(2172);
		}
		self1.infoHeader = new SmartMenu(self1.view, MenuScreen2.targetStats, Resources.getLocalisedString("MENUHEADER_INFO_TARGET"));
	    break;
	    }
	    case 3:
		self1.title = Resources.getLocalisedString("MENUITEM_ROUTE_STAT");
		self1.infoHeader = new SmartMenu(self1.view, MenuScreen2.routeStats, Resources.getLocalisedString("MENUHEADER_INFO_ROUTE"));
	    break;
	    default:
	    break;
	}
	self1.header.content.setText(self1.title + "");
	// Track mode has no info menu, so the middle key is switched off; every other mode gets 1090,
	// which isCommandEnabled turns into opening infoHeader.
	if (this.mode == 0) {    
	    middleSoftKey = -1;
	} else {    
	    middleSoftKey = 1090;
	}
    }
    
    /**
     * Stops listening for updates.
     */
    public void onHide() {
        // Mirrors the registration in onShow so that no events reach a hidden screen.
        EngineManager.removeListener(this, 200);
    }
    
    /**
     * Handles an event message.
     *
     * @param   message     An event message.
     * @return  True if handled, false otherwise.
     */
    public boolean handle(AppEvent message) {
        switch (message.getType()) {
        // These types are claimed as handled without any change of state.
        case 201:
        case 206:
        case 207:
        break;
   	case 603:
	    // A track event replaces the shown track only when the names match, so updates for other
	    // tracks are ignored; nothing happens while no track is set.
	    TrackRecorder trackTmp = (TrackRecorder) message.getPayload();
	    if (trackTmp != null && track != null) {
		if (track.getName().equals(trackTmp.getName())) {
		    track = trackTmp;
		}
	    }
	break;
	case 702:
	    // The payload replaces the route as given, including null.
	    this.calc = (Route) message.getPayload();
	break;
        default:
        // Any other type is reported as not handled.
        return false;
        }
        return true;
    }

    /** 
     * <p>Handles a command.<p>
     *
     * @param   command     A command.
     * @return  True if the command was handled, false otherwise.
     */
    public boolean isCommandEnabled(int command) {
        switch (command) {
	case 1090:
            // Track mode has no info menu, so nothing is opened there, yet the command is still
            // reported as handled.
            if (this.mode != 0) {
                this.view.setActivePanel(this.infoHeader);
            }
	    return true;
	default:
	break;
        }
	return false;
    }

    /**
     * Handles a pointer event. In target mode, a pointer on the third cell
     * shows the position of the navigation target.
     * 
     * @param   x   The horizontal coordinate of the pointer location.
     * @param   y   The vertical coordinate of the pointer location.
     * @return  Always true.
     */
    public boolean pointerDragged(int x, int y) {
	MenuScreen2 self = this;
	// Strict comparisons count only points inside the third cell, not on its border. Inside it,
	// the touch is consumed in every mode; points outside go to the base class.
	if (x > self.cellBounds[2][0] && y > self.cellBounds[2][1] &&
	    x < self.cellBounds[2][0] + self.cellBounds[2][2] && y < self.cellBounds[2][1] + self.cellBounds[2][3]) {

	    // Only target mode reacts, and only when a navigation target exists; it then shows info
	    // for that target's position.
	    switch (self.mode) {
		case 2:
		    EngineManager.getTargetEngine();
		    Target navTarget;
		    if ((navTarget = TargetManager.getNavTarget()) != null) {
			ViewManager.showInfo(navTarget.getPosition());
		    }
		break;
		default:
		break;
	    }
	} else {
	    super.pointerDragged(x, y);
	}
	return true;
    }

    /**
     * <p>Position and size the control.</p>
     *
     * @param   left    Left edge.
     * @param   top     Top edge.
     * @param   width   Allocated width.
     * @param   height  Allocated height.
     */
    public void layout(int left, int top, int width, int height) {
	super.layout(left, top, width, height);
	
	MenuScreen2 self = this;
	// Determine minimum size of text fields
	self.colWidth3 = self.gap + UiResources.textFont.stringWidth(self.rowLabels[2]) + self.gap;
	// With gap 2, "999" 30 px wide and a 15 px unit, this gives 2+30+2+15+2 = 51, which is then
	// raised to the label width plus gaps if that is larger.
	self.colWidth2 = 
	    self.gap 
	    + UiResources.titleFont.stringWidth("999")
	    + self.gap 
	    + UiResources.textFont.stringWidth(MeasureFormat.distanceUnitFor(999.0))
	    + self.gap; 
	if (self.colWidth2 < self.gap + UiResources.textFont.stringWidth(self.rowLabels[1]) + self.gap) {
	    self.colWidth2 = self.gap + UiResources.textFont.stringWidth(self.rowLabels[1]) + self.gap;
	}
	// Column widths use the gap left by the previous setMargins call; the setMargins calls below
	// change gap without recomputing these widths.
	int widthCol = self.headerWidth;
	if (self.slashWidth != -1) {
	    widthCol = self.slashWidth;
	}
	self.colWidth1 = 
	    self.gap 
	    + UiResources.titleFont.stringWidth("99.9")
	    + self.gap 
	    + widthCol
	    + self.gap; 
	if (self.colWidth1 < self.gap + UiResources.textFont.stringWidth(self.rowLabels[0]) + self.gap) {
	    self.colWidth1 = self.gap + UiResources.textFont.stringWidth(self.rowLabels[0]) + self.gap;
	}
	// The drawable area starts below the header and loses its height.
	int canvasTop = self.top + self.header.getHeight3();
	int canvasHeight = self.height - self.header.getHeight3();
	// Falls back step by step: large and small margins, then a gap of 2, then both 2, and finally
	// narrow mode, where labels sit beside values. Only totalHeight is compared against the canvas
	// height.
	self.setMargins(UiResources.getMarginLarge(), UiResources.getMarginSmall(), true);
	self.narrow = false;
	if (self.totalHeight > canvasHeight) {
	    self.setMargins(UiResources.getMarginLarge(), 2, true);
	    if (self.totalHeight > canvasHeight) {
		self.setMargins(2, 2, true);
		if (self.totalHeight > canvasHeight) {
		    self.narrow = true;
		    self.setMargins(2, 2, false);
		}
	    }
	}
	// This is the height of the bottom panel: one text line and one title line with gaps and outer
	// margins. With margin 2, gap 2, text 14 and title 20, it is 2+2+14+2+20+2+2 = 44.
	int zoomWidth = 
	    self.margin + 
	    self.gap + 
	    UiResources.textFont.getHeight() + 
	    self.gap + 
	    UiResources.titleFont.getHeight() + 
	    self.gap + 
	    self.margin;
	// Bottom panel
	self.panelX = self.left;
	// The panel is pinned to the bottom of the canvas, and the cells share the height above it.
	self.panelY = canvasTop + canvasHeight - zoomWidth;
	self.panelWidth = self.width;
	self.panelHeight = zoomWidth;
	
	// Cell area
	int x = self.left;
	int y = canvasTop;
	int boxWidth = self.width;
	int boxHeight = canvasHeight - zoomWidth;
	// Each cell gets a quarter of the upper area minus one margin. With boxHeight 200 and margin
	// 4, cells are 46 high at offsets 4, 54, 104 and 154, so the last one ends at 200.
	int boxCellHeight = boxHeight/4 - self.margin;
	for (int i = 0; i < 4; i++) {
	    self.cellBounds[i][0] = x + self.margin;
	    self.cellBounds[i][1] = y + self.margin + i*(boxCellHeight + (self.margin));
	    self.cellBounds[i][2] = boxWidth - 2*(self.margin);
	    self.cellBounds[i][3] = boxCellHeight;
	}
	// Spread the remaining width over the bottom panel boxes
	int dif = self.panelWidth - (self.margin) - self.colWidth1 - (self.margin) - self.colWidth2 - (self.margin) - self.colWidth3 - (self.margin);
	if (dif >= 3) {
	    self.colWidth3 += dif/3;
	    self.colWidth2 += dif/3;
	    self.colWidth1 += dif/3;
	}
	// The remainder goes to the left box; with dif 10, each box gains 3 and the left one gains 1
	// more. A negative dif gives a remainder of zero or less in Java, so the boxes never shrink.
	if (dif%3 > 0) {
	    self.colWidth1 += dif%3;
	}
    }

    /**
     * Stores the margin and gap, then recomputes the size that layout compares against the canvas.
     * withHeader true puts each cell's label above its value; false puts them on one line.
     */
    private void setMargins(int margin, int gap, boolean withHeader) {
	MenuScreen2 self = this;
	self.margin = margin;
	self.gap = gap;
	// Three box widths with four margins; this is not compared in layout.
	self.totalWidth = self.margin + self.colWidth1 + self.margin + self.colWidth2 + self.margin + self.colWidth3 + self.margin;
	if (!withHeader) {
	    int width = 0;
	    for (int i = 0; i < 4 ; i++) {
		for (int j = 0; j < 4 ; j++) {
		    // Scans every mode's labels for the widest one, then adds room for a zero duration,
		    // three gaps and two margins.
		    if (UiResources.textFont.stringWidth(self.cellLabels[j][i]) > width) {
			width = UiResources.textFont.stringWidth(self.cellLabels[j][i]);
		    }
		}
	    }
	    int header = width + (UiResources.titleFont.stringWidth(MeasureFormat.formatDuration(0L, false)) + gap*3 + 2*self.margin);
	    if (header > self.totalWidth) {
		self.totalWidth = header;
	    }
	}
	// Reserves one title line plus two gaps at the top. For example, with title 20, text 14, gap 2
	// and margin 4, the header mode totals 24+160+16+40+4 = 244.
	self.totalHeight = UiResources.titleFont.getHeight() + gap*2;
	if (withHeader) {
	    // Each of the four cells holds a text line and a title line with three gaps; in narrow
	    // mode, a cell holds only a title line with two gaps.
	    self.totalHeight += 4*(UiResources.titleFont.getHeight() + UiResources.textFont.getHeight() + gap*3);
	} else {
	    self.totalHeight += 4*(UiResources.titleFont.getHeight() + gap*2);
	}
	self.totalHeight += 4*self.margin;
	self.totalHeight += UiResources.titleFont.getHeight() + UiResources.textFont.getHeight() + gap*3;
	self.totalHeight += self.margin;
    }

    /**
     * <p>Paints the cells and the bottom panel.</p>
     *
     * @param   g   The graphics device.
     */
    public void paint(Graphics g) {
	// Cells are drawn first from cellBounds and the bottom panel after them from the panel fields,
	// both as set by layout.
	super.paint(g);

	Graphics canvasGraphics = g;
	MenuScreen2 self = this;
	// Each cell is a white box with a black border, its label at the top left and its value
	// right-aligned on a baseline one gap above the bottom. A unit is drawn at the far right, and
	// the value ends one gap left of it.
	for (int i = 0; i < 4; i++) {
	    int[] mapBounds = self.cellBounds[i];
	    canvasGraphics.setColor(0x00FFFFFF);
	    canvasGraphics.fillRect(mapBounds[0], mapBounds[1], mapBounds[2], mapBounds[3]);
	    canvasGraphics.setColor(0);
	    canvasGraphics.drawRect(mapBounds[0], mapBounds[1], mapBounds[2], mapBounds[3]);
	    canvasGraphics.setFont(UiResources.textFont);
	    // In narrow mode, labels are cut two characters at a time until they fit the screen width
	    // minus room for a zero duration and three gaps.
	    if (self.narrow) {
		int resWidth = UiResources.textFont.stringWidth(MeasureFormat.formatDuration(0L, false)) + 3*self.gap;
		int containerWidth = self.width - resWidth;
		String cellLabel = self.cellLabels[self.mode][i];
		while (UiResources.textFont.stringWidth(cellLabel) > containerWidth) {
		    cellLabel = cellLabel.substring(0, cellLabel.length()-2);
		}
		canvasGraphics.drawString(cellLabel, mapBounds[0] + self.gap, mapBounds[1] + self.gap, Graphics.LEFT | Graphics.TOP);
	    } else {
		canvasGraphics.drawString(self.cellLabels[self.mode][i], mapBounds[0] + self.gap, mapBounds[1] + self.gap, Graphics.LEFT | Graphics.TOP);
	    }
	    int i2 = i;
	    int x = mapBounds[0];
	    int y = mapBounds[1];
	    int width = mapBounds[2];
	    int height = mapBounds[3];
	    switch (self.mode) {
		case 0:
		    // Track cells show average speed, total distance, maximum value and total duration,
		    // all read from the track at paint time.
		    if (i2 == 0) {
			canvasGraphics.setFont(UiResources.textFont);
			canvasGraphics.drawString(self.headerText, x + width - self.gap, y + height - self.gap, Graphics.RIGHT | Graphics.BASELINE);
			canvasGraphics.setFont(UiResources.titleFont);
			TrackRecorder track_1 = self.track;
			double distance = track_1.getTotalDistance();
			long duration = track_1.getTotalDuration();
			double speed;
			// Guards the division: with no duration or no distance, the speed is 0. Otherwise,
			// e.g. 1000 / 100 * 3.6 gives 36.
			if (duration > 0L && distance != 0.0) {
			    speed = distance/duration*3.6;
			} else {
			    speed = 0.0;
			}
			canvasGraphics.drawString(MeasureFormat.formatDistance(speed), x + width - self.gap - self.gap - self.headerWidth, y + height - self.gap, Graphics.RIGHT | Graphics.BASELINE);
		    } else if (i2 == 1) {
			String unit = MeasureFormat.distanceUnitFor(self.track.getTotalDistance());
			canvasGraphics.setFont(UiResources.textFont);
			canvasGraphics.drawString(unit, x + width - self.gap, y + height - self.gap, Graphics.RIGHT | Graphics.BASELINE);
			canvasGraphics.setFont(UiResources.titleFont);
			canvasGraphics.drawString(MeasureFormat.formatShortDistance(self.track.getTotalDistance()), x + width - self.gap - UiResources.textFont.stringWidth(unit) - self.gap, y + height - self.gap, Graphics.RIGHT | Graphics.BASELINE);
		    } else if (i2 == 2) {
			canvasGraphics.setFont(UiResources.textFont);
			canvasGraphics.drawString(self.headerText, x + width - self.gap, y + height - self.gap, Graphics.RIGHT | Graphics.BASELINE);
			canvasGraphics.setFont(UiResources.titleFont);
			// The maximum value is placed like the speed: left of the unit width plus a gap.
			canvasGraphics.drawString(MeasureFormat.formatDistance(self.track.getMaxValue()), x + width - self.gap - self.headerWidth - self.gap, y + height - self.gap, Graphics.RIGHT | Graphics.BASELINE);
		    } else if (i2 == 3) {
			canvasGraphics.setFont(UiResources.titleFont);
			canvasGraphics.drawString(MeasureFormat.formatDuration(self.track.getTotalDuration(), false), x + width - self.gap, y + height - self.gap, Graphics.RIGHT | Graphics.BASELINE);
		    }
		break;
		// Odometer cells read SpeedTracker directly: average speed, total distance, moving time
		// and stopped time.
		case 1:
		    if (i2 == 0) {
			canvasGraphics.setFont(UiResources.textFont);
			canvasGraphics.drawString(self.headerText, x + width - self.gap, y + height - self.gap, Graphics.RIGHT | Graphics.BASELINE);
			canvasGraphics.setFont(UiResources.titleFont);
			canvasGraphics.drawString(MeasureFormat.formatDistance(SpeedTracker.getAverageSpeed()), x + width - self.gap - self.headerWidth - self.gap, y + height - self.gap, Graphics.RIGHT | Graphics.BASELINE);
		    } else if (i2 == 1) {
			String unit = MeasureFormat.distanceUnitFor(SpeedTracker.getTotalDistance());
			canvasGraphics.setFont(UiResources.textFont);
			canvasGraphics.drawString(unit, x + width - self.gap, y + height - self.gap, Graphics.RIGHT | Graphics.BASELINE);
			canvasGraphics.setFont(UiResources.titleFont);
			canvasGraphics.drawString(MeasureFormat.formatShortDistance(SpeedTracker.getTotalDistance()), x + width - self.gap - UiResources.textFont.stringWidth(unit) - self.gap, y + height - self.gap, Graphics.RIGHT | Graphics.BASELINE);
		    } else if (i2 == 2) {
			canvasGraphics.setFont(UiResources.titleFont);
			canvasGraphics.drawString(MeasureFormat.formatDuration(SpeedTracker.getMovingTime(), false), x + width - self.gap, y + height - self.gap, Graphics.RIGHT | Graphics.BASELINE);
		    } else if (i2 == 3) {
			canvasGraphics.setFont(UiResources.titleFont);
			canvasGraphics.drawString(MeasureFormat.formatDuration(SpeedTracker.getStoppedTime(), false), x + width - self.gap, y + height - self.gap, Graphics.RIGHT | Graphics.BASELINE);
		    }
		break;
		// Target cells start from formatted zeros, so they show zero values when there is no
		// navigation target. The values are computed again for each of the four cells.
		case 2: {
		    String headerText = MeasureFormat.formatDistance(0.0);
		    String targetDirection = MeasureFormat.formatDegrees(0);
		    String targetDistance = MeasureFormat.formatShortDistance(0.0);
		    String headerText_1 = MeasureFormat.distanceUnitFor(0.0);
		    String targetTime = MeasureFormat.formatDuration(0L, false);
		    EngineManager.getTargetEngine();
		    Target nextTarget;
		    if ((nextTarget = TargetManager.getNavTarget()) != null) {
			if (nextTarget.hasSpeed()) {
			    headerText = MeasureFormat.formatDistance(nextTarget.getSpeed());
			}
			// Bearing and distance run from the trip's position to the target's position.
			GeoPoint listLocation = self.trip.getPosition();
			GeoPoint listLocation2 = nextTarget.getPosition();
			int direction;
			targetDirection = MeasureFormat.formatDegrees(direction = GeoMath.bearing(listLocation, listLocation2));
			double distance;
			targetDistance = MeasureFormat.formatShortDistance(distance = GeoMath.distance(listLocation, listLocation2, false));
			headerText_1 = MeasureFormat.distanceUnitFor(distance);
			double speed;
			// Time is distance * 3.6 / speed; e.g. 1000 and 36 give 100. A zero speed leaves the
			// zero duration.
			if ((speed = self.trip.getSpeed()) != 0.0) {
			    targetTime = MeasureFormat.formatDuration((long) (distance*3.6/speed), false);
			}
		    }
		    if (i2 == 0) {
			canvasGraphics.setFont(UiResources.textFont);
			canvasGraphics.drawString(self.headerText, x + width - self.gap, y + height - self.gap, Graphics.RIGHT | Graphics.BASELINE);
			canvasGraphics.setFont(UiResources.titleFont);
			canvasGraphics.drawString(headerText, x + width - self.gap - self.headerWidth - self.gap, y + height - self.gap, Graphics.RIGHT | Graphics.BASELINE);
		    } else if (i2 == 1) {
			canvasGraphics.setFont(UiResources.titleFont);
			canvasGraphics.drawString(targetDirection, x + width - self.gap, y + height - self.gap, Graphics.RIGHT | Graphics.BASELINE);
		    } else if (i2 == 2) {
			canvasGraphics.setFont(UiResources.textFont);
			canvasGraphics.drawString(headerText_1, x + width - self.gap, y + height - self.gap, Graphics.RIGHT | Graphics.BASELINE);
			canvasGraphics.setFont(UiResources.titleFont);
			canvasGraphics.drawString(targetDistance, x + width - self.gap - UiResources.textFont.stringWidth(headerText_1) - self.gap, y + height - self.gap, Graphics.RIGHT | Graphics.BASELINE);
		    } else if (i2 == 3) {
			canvasGraphics.setFont(UiResources.titleFont);
			canvasGraphics.drawString(targetTime, x + width - self.gap, y + height - self.gap, Graphics.RIGHT | Graphics.BASELINE);
		    }
		break;
		}
		// Route cells measure from the trip's position against the current route, each falling
		// back to 0 without a route.
		case 3: {
		    GeoPoint nextDelta = self.trip.getPosition();
		    MeasureFormat.distanceUnitFor(0.0);
		    if (i2 == 0) {
			double distance = 0.0;
			// Cell 0 uses the distance along the track, cell 1 the distance from the current point
			// and cell 2 the distance to the path, each with a unit matched to the value.
			if (self.calc != null) {
			    distance = self.calc.distanceAlongTrack(nextDelta);
			}
			String headerText_0 = MeasureFormat.distanceUnitFor(distance);
			canvasGraphics.setFont(UiResources.textFont);
			canvasGraphics.drawString(headerText_0, x + width - self.gap, y + height - self.gap, Graphics.RIGHT | Graphics.BASELINE);
			canvasGraphics.setFont(UiResources.titleFont);
			canvasGraphics.drawString(MeasureFormat.formatShortDistance(distance), x + width - self.gap - UiResources.textFont.stringWidth(headerText_0) - self.gap, y + height - self.gap, Graphics.RIGHT | Graphics.BASELINE);
		    } else if (i2 == 1) {
			double distance = 0.0;
			if (self.calc != null) {
			    distance = self.calc.distanceFromCurrent(nextDelta);
			}
			String headerText_0 = MeasureFormat.distanceUnitFor(distance);
			canvasGraphics.setFont(UiResources.textFont);
			canvasGraphics.drawString(headerText_0, x + width - self.gap, y + height - self.gap, Graphics.RIGHT | Graphics.BASELINE);
			canvasGraphics.setFont(UiResources.titleFont);
			canvasGraphics.drawString(MeasureFormat.formatShortDistance(distance), x + width - self.gap - UiResources.textFont.stringWidth(headerText_0) - self.gap, y + height - self.gap, Graphics.RIGHT | Graphics.BASELINE);
		    } else if (i2 == 2) {
			double trackDistance = 0.0;
			if (self.calc != null) {
			    trackDistance = self.calc.distanceToPath(nextDelta);
			}
			String headerText_0 = MeasureFormat.distanceUnitFor(trackDistance);
			canvasGraphics.setFont(UiResources.textFont);
			canvasGraphics.drawString(headerText_0, x + width - self.gap, y + height - self.gap, Graphics.RIGHT | Graphics.BASELINE);
			canvasGraphics.setFont(UiResources.titleFont);
			canvasGraphics.drawString(MeasureFormat.formatShortDistance(trackDistance), x + width - self.gap - UiResources.textFont.stringWidth(headerText_0) - self.gap, y + height - self.gap, Graphics.RIGHT | Graphics.BASELINE);
		    } else if (i2 == 3) {
			// Time to the route's current point at the odometer's average speed, e.g. 2000 * 3.6 /
			// 72 = 100.
			long time = 0L;
			if (self.calc != null) {
			    Route track = self.calc;
			    double avgSpeed = SpeedTracker.getAverageSpeed();
			    TimedPoint nextTarget = track.getCurrentPoint();
			    // Needs a current point, a positive average speed and a position that is set and
			    // not the origin; otherwise the time stays 0.
			    if (nextTarget != null && avgSpeed > 0.0 && nextDelta != null && !nextDelta.isOrigin()) {
				double distance = GeoMath.distance(nextDelta, nextTarget, false);
				time = (long) (distance*3.6/avgSpeed);
			    } else {
				time = 0L;
			    }
			}
			canvasGraphics.setFont(UiResources.titleFont);
			canvasGraphics.drawString(MeasureFormat.formatDuration(time, false), x + width - self.gap, y + height - self.gap, Graphics.RIGHT | Graphics.BASELINE);
		    }
		break;
		}
		default:
		break;
	    }
	}

	// Paint bottom panel
	Graphics graphicsContext = g;
	MenuScreen2 self1 = self;
	// All three boxes share the same top and height; only x and width change per box.
	int[] _bounds = new int[4];
	_bounds[0] = self1.panelX + self1.margin;
	_bounds[1] = self1.panelY + self1.margin;
	_bounds[3] = self1.panelHeight - 2*self1.margin;
	int targetIndex = 0;
	double targetAltitude = 0.0;
	double targetSpeed = 0.0;
	// Without a trip, the boxes show zero bearing, altitude and speed.
	if (self1.trip != null) {
	    targetIndex = self1.trip.getBearing();
	    // Altitude comes from the trip's last track point, not from its current position.
	    targetAltitude = self1.trip.getLastTrackPoint().position.alt;
	    targetSpeed = self1.trip.getSpeed();
	}
	// trackType is 0 only in track mode when the track's source path equals the own-position
	// target id, ignoring case.
	int trackType = 1;
	if (self1.mode == 0 && self1.track != null && self1.track.getSourcePath() != null) {
	    String targetText = self1.track.getSourcePath();
	    EngineManager.getTargetEngine();
	    trackType = targetText.equalsIgnoreCase(TargetManager.getOwnPosTarget().getId()) ? 0 : 1;
	}
	
	// Each box starts one margin after the previous one: left at panelX+margin, middle after
	// colWidth1, right after colWidth2.
	for (int _i = 0; _i < 3; _i++) {
	    if (_i == 0) {
		_bounds[0] = self1.panelX + self1.margin;
		_bounds[2] = self1.colWidth1;
		// In track mode, boxes are white unless the track is the own-position recording; in every
		// other case they use colour 832.
		if (self1.mode == 0 && trackType != 0) {
		    graphicsContext.setColor(0xFFFFFF);
		} else {
		    graphicsContext.setColor(UiResources.getColor(832));
		}
		graphicsContext.fillRoundRect(_bounds[0], _bounds[1], _bounds[2], _bounds[3], 8, 8);
		graphicsContext.setColor(0);
		graphicsContext.drawRoundRect(_bounds[0], _bounds[1], _bounds[2], _bounds[3], 8, 8);
		graphicsContext.setFont(UiResources.textFont);
		graphicsContext.drawString(self1.rowLabels[_i], _bounds[0] + self1.gap, _bounds[1] + self1.gap, Graphics.LEFT | Graphics.TOP);
		graphicsContext.setFont(UiResources.textFont);
		int _tmp_width = self1.headerWidth;
		// The unit is drawn as a fraction: the part before the slash above a rule slashWidth wide,
		// the rest below it, both centred half that width from the right gap.
		if (self1.slashWidth != -1) { 
		    // Unit drawn as a fraction
		    int loc_off = self1.headerText.indexOf('/');
		    int loc_mid = self1.slashWidth/2;
		    _tmp_width = self1.slashWidth;
		    graphicsContext.drawString(self1.headerText.substring(0, loc_off), _bounds[0] + _bounds[2] - self1.gap - loc_mid, _bounds[1] + _bounds[3] - self1.gap - UiResources.textFont.getBaselinePosition(), Graphics.HCENTER | Graphics.BASELINE);
		    // The rule lies one pixel below the numerator's baseline, one text baseline above the
		    // denominator's baseline.
		    graphicsContext.drawLine(_bounds[0] + _bounds[2] - self1.gap - self1.slashWidth, _bounds[1] + _bounds[3] - self1.gap - UiResources.textFont.getBaselinePosition() + 1, _bounds[0] + _bounds[2] - self1.gap, _bounds[1] + _bounds[3] - self1.gap - UiResources.textFont.getBaselinePosition() + 1);
		    graphicsContext.drawString(self1.headerText.substring(loc_off + 1), _bounds[0] + _bounds[2] - self1.gap - loc_mid, _bounds[1] + _bounds[3] - self1.gap, Graphics.HCENTER | Graphics.BASELINE);
		} else {
		    graphicsContext.drawString(self1.headerText, _bounds[0] + _bounds[2] - self1.gap, _bounds[1] + _bounds[3] - self1.gap, Graphics.RIGHT | Graphics.BASELINE);
		}
		graphicsContext.setFont(UiResources.titleFont);
		// The speed ends one gap left of the unit, or left of the fraction's width when the unit
		// has a slash.
		graphicsContext.drawString(MeasureFormat.formatDistance(targetSpeed), _bounds[0] + _bounds[2] - self1.gap - _tmp_width - self1.gap, _bounds[1] + _bounds[3] - self1.gap, Graphics.RIGHT | Graphics.BASELINE);
	    } else if (_i == 1) {
		_bounds[0] = self1.panelX + self1.margin + self1.colWidth1 + self1.margin;
		_bounds[2] = self1.colWidth2;
		if (self1.mode == 0 && trackType != 0) {
		    graphicsContext.setColor(0xFFFFFF);
		} else {
		    graphicsContext.setColor(UiResources.getColor(832));
		}
		graphicsContext.fillRoundRect(_bounds[0], _bounds[1], _bounds[2], _bounds[3], 8, 8);
		graphicsContext.setColor(0);
		graphicsContext.drawRoundRect(_bounds[0], _bounds[1], _bounds[2], _bounds[3], 8, 8);
		graphicsContext.setFont(UiResources.textFont);
		graphicsContext.drawString(self1.rowLabels[_i], _bounds[0] + self1.gap, _bounds[1] + self1.gap, Graphics.LEFT | Graphics.TOP);
		graphicsContext.setFont(UiResources.textFont);
		// Altitude uses the short unit name and a whole-number length format, placed left of the
		// unit.
		graphicsContext.drawString(self1.unitText, _bounds[0] + _bounds[2] - self1.gap, _bounds[1] + _bounds[3] - self1.gap, Graphics.RIGHT | Graphics.BASELINE);
		graphicsContext.setFont(UiResources.titleFont);
		graphicsContext.drawString(MeasureFormat.formatWholeLength(targetAltitude), _bounds[0] + _bounds[2] - self1.gap - UiResources.textFont.stringWidth(self1.unitText) - self1.gap, _bounds[1] + _bounds[3] - self1.gap, Graphics.RIGHT | Graphics.BASELINE);
	    } else if (_i == 2) {
		_bounds[0] = self1.panelX + self1.margin + self1.colWidth1 + self1.margin + self1.colWidth2 + self1.margin;
		_bounds[2] = self1.colWidth3;
		if (self1.mode == 0 && trackType != 0) {
		    graphicsContext.setColor(0xFFFFFF);
		} else {
		    graphicsContext.setColor(UiResources.getColor(832));
		}
		graphicsContext.fillRoundRect(_bounds[0], _bounds[1], _bounds[2], _bounds[3], 8, 8);
		graphicsContext.setColor(0);
		graphicsContext.drawRoundRect(_bounds[0], _bounds[1], _bounds[2], _bounds[3], 8, 8);
		graphicsContext.setFont(UiResources.textFont);
		graphicsContext.drawString(self1.rowLabels[_i], _bounds[0] + self1.gap, _bounds[1] + self1.gap, Graphics.LEFT | Graphics.TOP);
		graphicsContext.setFont(UiResources.titleFont);
		// Bearing has no unit text, so it is right-aligned at the box's inner edge.
		graphicsContext.drawString(MeasureFormat.formatDegrees(targetIndex), _bounds[0] + _bounds[2] - self1.gap, _bounds[1] + _bounds[3] - self1.gap, Graphics.RIGHT | Graphics.BASELINE);
	    }
	}

    }
}
