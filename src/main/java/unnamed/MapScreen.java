/*
 * Runs an interactive map view. It keeps a geographic map centre (worldCenter) and a cursor point
 * in view pixels (focusX, focusY), and turns taps, drags and arrow keys into either a cursor move
 * or a pan. Pans change worldCenter through scrollBy using the degrees-per-pixel factors scaleX
 * and scaleY, which stay zero until event 404 supplies them; updateViewPosition then derives
 * viewCenter, the point under the cursor. After most moves the renderer gets the new origin
 * through setCenter, and events 402 and 403 bring in the background image and the projection that
 * drawOverlay needs for units, routes, tracks, the planned line, the own-position marker and the
 * scale bar. initialize starts two helper threads that reach the private state through the static
 * accessors at the end of the class.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapScreen extends GpsMapScreen
{
    /**
     * Modes chosen through setMode; onStarted installs a different pair of menu panels for each.
     */
    private static final int MODE_MAP = 1;
    private static final int MODE_SEARCH = 2;
    private static final int MODE_FOLLOW = 3;

    /**
     * Current mode. onStarted only recognises the three values above and leaves the panels as they
     * are for any other value.
     */
    private int nMode = MODE_MAP;

    /**
     * Fetched lazily in onStart and set back to null in onStop, so nearly every call into it is
     * guarded by a null check.
     */
    private MapEngine renderer = null;

    /**
     * Geographic point under the cursor. It is derived from worldCenter and the cursor's offset
     * from the view middle, and is never set on its own.
     */
    private GeoPoint viewCenter = null;
    /**
     * Cursor position in view coordinates. The top of the view is 0 here, so drawing adds
     * contentOffset to focusY.
     */
    private int focusX = 0;
    private int focusY = 0;
    /**
     * Where the last press happened. pointerReleased uses it as the start of a drag when the
     * screen is not in active mode.
     */
    private int pointerX = 0;
    private int pointerY = 0;

    /**
     * Distance in pixels from a view edge at which moveView stops moving the cursor and scrolls
     * the map instead.
     */
    private int scrollEdge = 5;
    /**
     * Width of the edge band in which a tap pans instead of moving the cursor: 10% of the smaller
     * screen side, computed once at construction. A 240x320 screen gives 24 px.
     */
    private int edgeMargin = (int)(0.1 * Math.min(getScreenWidth(), getScreenHeight()));

    /**
     * Geographic centre of the map. getOrigin creates it from the GPS position on first use, and
     * after that it is only changed in place. scrollBy dereferences it directly, so getOrigin must
     * have run first; initialize makes sure of this.
     */
    private GeoPoint worldCenter = null;

    /**
     * Image delivered by event 402 and drawn centred in the view behind everything else.
     */
    private Image backgroundImage = null;

    /**
     * Screen projection taken from renderer.getBounds on event 403. While it is null, drawOverlay
     * paints only the background.
     */
    private MapBounds projection = null;

    // the layer a later showInfo centres on (set by the layer page "go to map")
    private MapLayer layer = null;

    /**
     * Degrees of longitude and latitude per pixel. Both stay zero until event 404 arrives, and
     * pointer panning is disabled until then.
     */
    private double scaleX = 0.0;
    private double scaleY = 0.0;

    /**
     * Five percent of the view width and height, computed when a scale arrives. Pointer handlers
     * do nothing while these are zero, and panByStep moves three of them at a time.
     */
    private int panStepX = 0;
    private int panStepY = 0;

    /**
     * Ends of the planned line. drawOverlay draws the line only when both ends are set; the
     * setters store copies of the points they are given.
     */
    private GeoPoint routeStart = null;
    private GeoPoint routeEnd = null;

    /**
     * Drawing colours, read once from UiResources in the constructor.
     */
    private int backgroundColor;
    private int outlineColor;
    private int arrowColor;
    private int compassFillColor;
    private int compassEdgeColor;
    private int trackColor;
    private int pointerFillColor;
    private int pointerEdgeColor;
    private int highlightColor;
    private int unitColor;
    private int unitOutlineColor;
    private int alertColor;
    private int alertOutlineColor;
    private int waypointColor;
    private int routeColor;
    private int labelColor;
    private int locationColor;
    private int locationOutlineColor;
    private int trailColor;
    private int trailOutlineColor;
    private int plannedColor;
    private int plannedOutlineColor;

    /**
     * Size of the map area in pixels, set by onLayout from the scroll limits and the content band.
     */
    private int viewWidth;
    private int viewHeight;

    /**
     * Targets of type 7. They are loaded by initBuffer and dropped by onHide, and drawOverlay
     * re-checks the field for null on every pass through its loop.
     */
    private Vector units = null;

    /**
     * Generic icon drawn for units that have been clipped to the view edge.
     */
    private Image targetIcon = null;

    /**
     * Radius of the ring behind unit icons. onLayout sets it to (int)(sqrt(512) + 1), which is 23.
     */
    private int iconRadius;

    /**
     * Upper limit on the length of the direction arrow: three eighths of the smaller view side, so
     * a 240x280 view gives 90.
     */
    private int maxPanDistance;

    /**
     * Makes the license sync in onStart run at most once for each screen instance.
     */
    private boolean showIntro = true;

    // bearing of the cached arrow, then its offsets
    private int[] arrowCache = new int[] { -1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

    // marker icon
    private int markerSize = 15;
    /**
     * Outline width of the own-position marker. onLayout scales this and markerSize on screens
     * whose smaller side is over 240 px.
     */
    private int markerBorder = 2;
    /**
     * Cached bearing, then four x/y corner offsets for drawMarker. The leading -1 forces the
     * offsets to be computed on the first draw.
     */
    private int[] compassCache = new int[] { -1, 0, 0, 0, 0, 0, 0, 0, 0 };

    /**
     * Button overlay shared through MapControlOverlay.getInstance. Pointer handlers ask it for
     * hits before doing anything else.
     */
    private MapControlOverlay controls = null;

    /**
     * Seeded from setting 7 and updated by event 1003. It decides whether drawOverlay draws the
     * scale bar.
     */
    private boolean showLabels = false;
    /**
     * Seeded from setting 36. When true, taps move the cursor and edge taps pan; when false, a
     * press-then-release drags the map. It also selects which cursor image is drawn.
     */
    protected boolean active = true;

    /**
     * Reusable buffers for the scale text: drawScale formats into textBuffer and copies the result
     * into charBuffer for drawChars.
     */
    private char[] charBuffer = new char[10];
    private StringBuffer textBuffer = new StringBuffer(10);

    /**
     * Helper threads started by initialize. releaseKey reaches the update thread's owner, and
     * drawContent asks the redraw thread whether it may draw.
     */
    private UpdateThread tickThread = null;
    public RedrawThread repaintThread = null;

    /**
     * Installed as keyBindings by the constructor; nothing else in this class reads it.
     */
    private static final int ICON_TABLE[][] =
    {
        { 21, 0, 10020,     0 },
        { 22, 0,  9060,     0 },
        { 23, 0,  9180,     0 },
        { 24, 0,  9050, 13004 },
        { 25, 0, 13016,     0 },
        { 26, 0,  9080, 13002 },
        { 27, 0, 10421, 13012 },
        { 28, 0, 13018,     0 },
        { 29, 0,  9090, 13000 },
        { 20, 0, 13014,     0 },
        { 12, 0,  9100,     0 },
        { 10, 0, 13006, 10620 },
        { 11, 0, 13008,  9100 },
        {  9, 0, 13010,     0 },
        {  8, 0, 10180,     0 }
    };

    /**
     * Initial value of stepX, also returned by getDefaultMode.
     */
    private static int defaultMode = 1;

    /**
     * Returned by getZoomLimit for the helper threads.
     */
    private static int zoomLimit = 8;

    /**
     * Starting edge-pan step. zoomStep goes back to this value whenever the pointer is dragged.
     */
    private static int defaultZoom = 1;

    /**
     * Upper limit for zoomStep as handleDismiss speeds up repeated edge pans.
     */
    private static int maxZoom = 25;

    /**
     * Returned by getMaxZoom.
     */
    private static int minZoom = 20;

    /**
     * Initial value of stepY, also returned by getDefaultStep.
     */
    private static int defaultStep = 30;

    /**
     * Step sizes that the helper threads read and write through getStepX, setStepX, getStepY and
     * setStepY.
     */
    private int stepX = defaultMode;
    private int stepY = defaultStep;

    /**
     * Set by input handlers after they ask the renderer to recentre. The next event 403 repaints
     * the view once and clears it.
     */
    private boolean needsRedraw = false;
    /**
     * True while an arrow key is held: pressKey sets it, and handleKey and releaseKey clear it.
     * isKeyHeld exposes it to the helper threads.
     */
    private boolean keyHeld = false;
    /**
     * Set through setAutoMoving and cleared by releaseKey before anything else happens there.
     */
    private boolean autoMoving = false;
    /**
     * Set by every scrollBy and cleared by clearPanned, so a helper thread can tell whether the
     * map moved since it last checked.
     */
    private boolean panned = false;

    /**
     * Makes pause show the loading notice at most once.
     */
    private boolean showLoadingNotice = true;

    /**
     * Pixels moved per edge pan. It grows by one with each handleDismiss edge tap, up to maxZoom.
     */
    private int zoomStep = defaultZoom;

    // position of the last clipped point
    private static int clipX;
    /**
     * Output of clipLine. Both fields are static and are overwritten on every call, so callers
     * read them straight after the call.
     */
    private static int clipY;

    public MapScreen()
    {
        // Settings 36 and 7 seed active and showLabels here; onStart reads them again and event
        // 1003 keeps them current.
        active = Settings.getBoolean(36);
        showLabels = Settings.getBoolean(7);
        // Starts with the header menu as parent panel, matching MODE_MAP; onStarted replaces it
        // when the mode changes.
        parentPanel = HeaderMenu.getInstance(this);

        // key bindings
        keyBindings = ICON_TABLE;

        // Each colour is copied into an int field here, so the draw methods never look colours up
        // again.
        backgroundColor  = UiResources.getColor(460);
        outlineColor     = UiResources.getColor(550);
        arrowColor       = UiResources.getColor(551);
        compassFillColor = UiResources.getColor(462);
        compassEdgeColor = UiResources.getColor(463);
        trackColor       = UiResources.getColor(520);
        highlightColor   = UiResources.getColor(521);
        pointerFillColor = UiResources.getColor(522);
        pointerEdgeColor = UiResources.getColor(523);
        highlightColor   = UiResources.getColor(524);
        unitColor        = UiResources.getColor(530);
        unitOutlineColor = UiResources.getColor(531);
        alertColor       = UiResources.getColor(500);
        alertOutlineColor = UiResources.getColor(502);
        waypointColor    = UiResources.getColor(503);
        routeColor       = UiResources.getColor(501);
        labelColor       = UiResources.getColor(504);
        locationColor    = UiResources.getColor(510);
        locationOutlineColor = UiResources.getColor(511);
        trailColor       = UiResources.getColor(512);
        trailOutlineColor = UiResources.getColor(513);
        plannedColor     = UiResources.getColor(540);
        plannedOutlineColor = UiResources.getColor(541);
    }

    /**
     * Sets up the overlay, the view centres and the helper threads. Both threads get this screen
     * and run at Thread.MAX_PRIORITY.
     */
    public final void initialize()
    {
        // The base view is set up first so that addItem has a container to add the overlay to.
        super.initialize();
        controls = MapControlOverlay.getInstance();
        addItem(controls);
        // Creates worldCenter and viewCenter before the threads start, because scrollBy and
        // updateViewPosition dereference both without checks. The cursor set here is put back in
        // the middle by resetView once onLayout has sizes and a renderer.
        getViewCenter();

        tickThread = new UpdateThread(this);
        tickThread.setPriority(Thread.MAX_PRIORITY);
        tickThread.start();

        repaintThread = new RedrawThread(this);
        repaintThread.setPriority(Thread.MAX_PRIORITY);
        repaintThread.start();
    }

    public final void onStart()
    {
        // Registers for event group 32 before the base start, and onStop removes the same
        // registration.
        EngineManager.addListener(this, 32);
        super.onStart();

        if (renderer == null)
            renderer = EngineManager.getMapEngine();

        active = Settings.getBoolean(36);
        showLabels = Settings.getBoolean(7);

        // The license sync runs only on the first start while setting 6 is on. Events 451 and 459
        // turn that setting off.
        if (showIntro && Settings.getBoolean(6))
        {
            showIntro = false;
            EngineManager.getLicenseEngine().syncLicense();
        }
    }

    /**
     * Unregisters the listener and drops the renderer, so that the guarded calls elsewhere skip
     * the engine until the next onStart.
     */
    public final void onStop()
    {
        super.onStop();
        EngineManager.removeListener(this, 32);
        renderer = null;
    }

    public final void initBuffer()
    {
        super.initBuffer();
        // Reloads the unit list and re-centres on any current selection, using the same logic as
        // the selection events in handle.
        units = TargetManager.getTargetsByType(7);
        refreshSelection();
    }

    public final void onHide()
    {
        super.onHide();
        // Drops the unit list; drawOverlay then skips the unit loop until initBuffer runs again.
        units = null;
    }

    /**
     * Changing the mode always reinstalls the menus through onStarted, even when the value is the
     * same as before.
     */
    public final void setMode(int m)
    {
        nMode = m;
        onStarted();
    }

    /**
     * Installs the parent and select panels for the current mode. In follow mode the track menu is
     * opened with 1 when a placemark is set and with 2 when it is not.
     */
    public final void onStarted()
    {
        if (nMode == MODE_MAP)
        {
            parentPanel = HeaderMenu.getInstance(this);
            selectPanel = MenuScreenSingleton.getInstance(this);
            return;
        }
        if (nMode == MODE_SEARCH)
        {
            parentPanel = RouteToolMenu.open(this);
            selectPanel = RouteToolMenu.open(this);
            return;
        }
        if (nMode == MODE_FOLLOW)
        {
            parentPanel = TrackToolMenu.getInstance(this, placemark != null ? 1 : 2);
            selectPanel = TrackToolMenu.getInstance(this, placemark != null ? 1 : 2);
        }
    }

    /**
     * Dispatches engine and UI events by type code. Any code not listed goes to the base view.
     */
    public final boolean handle(AppEvent e)
    {
        switch (e.getType())
        {
            // The base view handles these first, and then refreshSelection re-centres on whatever
            // target is selected afterwards.
            case 206:
            case 303:
            case 702:
            case 810:
            case 811:
                {
                    boolean handled = super.handle(e);
                    refreshSelection();
                    return handled;
                }
            // Consumed with no action.
            case 401:
                return true;
            case 402:
                // Stores the new background image and repaints only the map rectangle, leaving the
                // header and the controls alone.
                backgroundImage = (Image)e.getPayload();
                repaintPartial(scrollLimit, contentOffset,
                        scrollRange - scrollLimit,
                        viewBottom - contentOffset);
                return true;
            case 403:
                // Refreshes the projection on every update, but repaints only when an input
                // handler asked for it through needsRedraw.
                if (renderer != null)
                    projection = renderer.getBounds();
                if (needsRedraw)
                {
                    repaintPartial(scrollLimit, contentOffset,
                            scrollRange - scrollLimit,
                            viewBottom - contentOffset);
                    needsRedraw = false;
                }
                return true;
            case 404:
                {
                    // Payloads shorter than two values are ignored and the old scale stays. The
                    // pan steps are recomputed from the current view size: a 240 px wide view
                    // gives panStepX 12. The method returns false even after it applies the scale.
                    DisplayQueue.dismissAlert();
                    // set a new value for scale
                    double[] scale = (double[])e.getPayload();
                    if (scale != null && scale.length >= 2)
                    {
                        scaleX = scale[0];
                        scaleY = scale[1];
                        panStepX = (int)(viewWidth*0.05);
                        panStepY = (int)(viewHeight*0.05);
                    }
                    return false;
                }
            case 405:
                // A late "no map here", from a request made before the last zoom, move or
                // refresh, is dropped: it would move the level on a second time.
                if (((Integer)e.getPayload()).intValue() != ZoomLevel.revision)
                    return false;
                // After this check, the method returns true only when it asked the renderer to
                // recentre. In search mode that happens when beginSearch succeeds, or when it
                // fails and endSearch then succeeds; a failed beginSearch also shows a no-maps
                // notice. Outside search mode only endSearch is tried.
                DisplayQueue.dismissAlert();

                if (ZoomLevel.isSearchMode())
                {
                    if (ZoomLevel.beginSearch())
                    {
                        if (renderer != null)
                        {
                            renderer.setCenter(getOrigin());
                            return true;
                        }
                    }
                    else
                    {
                        DisplayQueue.showNotice(Resources.getLocalisedString("NOTE_NO_AVAILABLE_MAPS"));
                        if (ZoomLevel.endSearch() && renderer != null)
                        {
                            renderer.setCenter(getOrigin());
                            return true;
                        }
                    }
                }
                else if (ZoomLevel.endSearch() && renderer != null)
                {
                    renderer.setCenter(getOrigin());
                    return true;
                }

                return false;
            case 451:
                // Both of these events turn off setting 6, which gates the license sync in
                // onStart, and tell the user that map loading is off.
                Settings.setBoolean(6, false);
                DisplayQueue.showNotice(Resources.getLocalisedString("MAP_LOADING_OFF"));
                return true;
            case 459:
                Settings.setBoolean(6, false);
                DisplayQueue.showNotice(Resources.getLocalisedString("NOTE_LICENSE_EXPIRED")+". "+
                                  Resources.getLocalisedString("MAP_LOADING_OFF"));
                return true;
            case 461:
                DisplayQueue.dismissAlert();
                return true;
            case 606:
                // A non-null placemark centres the map on its first point and switches to follow
                // mode. A null payload returns the screen to map mode.
                placemark = (TrackRecorder)e.getPayload();
                if (placemark != null)
                {
                    centerOn(new GeoPoint(placemark.getFirstPoint()));
                    if (nMode != MODE_FOLLOW)
                        setMode(MODE_FOLLOW);
                }
                else
                {
                    setMode(MODE_MAP);
                }
                return true;
            case 607:
                // Expects a non-empty vector: the first recorder is the anchor the map centres on,
                // and elementAt(0) throws on an empty vector. A null payload returns the screen to
                // map mode.
                waypoints = (Vector)e.getPayload();
                if (waypoints != null)
                {
                    TrackRecorder anchor = (TrackRecorder)waypoints.elementAt(0);
                    centerOn(new GeoPoint(anchor.getFirstPoint()));
                    if (nMode != MODE_FOLLOW)
                        setMode(MODE_FOLLOW);
                }
                else
                    setMode(MODE_MAP);
                return true;
            case 1003:
                {
                    // Setting changes arrive as a VariantValue whose type is the setting id; types
                    // 7 and 36 update the matching cached flags. A null payload is consumed with
                    // no effect.
                    VariantValue m = (VariantValue)e.getPayload();

                    if (m != null)
                        switch (m.getType())
                        {
                            case 7:
                                showLabels = m.asBoolean();
                                break;
                            case 36:
                                active = m.asBoolean();
                                break;
                            default:
                                // the coordinates bar (27) is the base view's
                                return super.handle(e);
                        }
                }
                return true;
            case 1011:
                // Clears any alert and asks the renderer to redraw around the current origin.
                DisplayQueue.dismissAlert();
                if (renderer != null)
                    renderer.setCenter(getOrigin());
                return true;
            default:
                return super.handle(e);
        }
    }

    /**
     * Performs the command as well as reporting it: each listed id opens a panel or takes an
     * action and returns true, and any other id returns false.
     */
    public final boolean isCommandEnabled(int commandId)
    {
        switch (commandId)
        {
            case 9130:
                setActivePanel(MapMenu.getInstance(this));
                return true;

            case 9140:
                setActivePanel(MapSettingsScreen.getInstance(this));
                return true;

            case 9150:
                // The layer menu level comes from the zoom index: 0 to 3 gives 1, 4 to 6 gives 2,
                // and 7 or more gives 3. For example, index 5 opens level 2.
                setActivePanel(LayerMenu.open(this, ZoomLevel.getCurrentIndex() <= 3 ? 1 : (ZoomLevel.getCurrentIndex() <= 6 ? 2 : 3)));
                return true;

            case 9190:
                setActivePanel(AlertScreen.getInstance(this));
                return true;

            case 10050:
                // "Show coordinates" of the tools menu turns the coordinates bar (setting 27) on or off
                Settings.setBoolean(27, !Settings.getBoolean(27));
                return true;

            case 10061:
                // getViewCenter first refreshes the point under the cursor, so mapModel receives
                // the current cursor position.
                if (mapModel != null)
                    mapModel.onFix(getViewCenter());
                return true;

            default:
                return false;
        }
    }

    /**
     * The button overlay is hit-tested only when no panel is open. A hit marks that button as
     * pressed; pointerDragged either fires the command or clears the mark.
     */
    public final boolean pointerPressed(int x, int y)
    {
        pointerX = x;
        pointerY = y;

        int pushed = -1;

        if (activePanel == null)
            pushed = controls.getButtonAt(x, y);

        if (pushed != -1)
        {
            controls.setPressedButton(pushed);
        }
        else if (super.pointerPressed(x, y) == false && active)
        {
            // Only when a scale is known: taps inside the rectangle inset by edgeMargin move the
            // cursor, and other taps pan by zoomStep. With a 240 px wide view starting at 0 and a
            // 24 px margin, x from 25 to 215 moves the cursor.
            if (panStepX > 0 && panStepY > 0)
            {
                if (y > contentOffset + edgeMargin &&
                    y < viewBottom - edgeMargin &&
                    x > scrollLimit + edgeMargin &&
                    x < scrollRange - edgeMargin)
                    findNext(x, y);
                else
                    panAtEdge(x, y, zoomStep, zoomStep);
            }

            // Runs for every press the base view and overlay did not take, even when the screen is
            // not in active mode.
            if (renderer != null)
                renderer.setCenter(getOrigin());
        }
        return true;
    }

    /**
     * Uses the same inside/edge test as pointerPressed, with no button check. Edge hits grow the
     * pan step for the next call, and the method always reports the event as handled.
     */
    public final boolean handleDismiss(int x, int y, boolean isFlick)
    {
        if (active && panStepX > 0 && panStepY > 0)
        {
            if (y > contentOffset + edgeMargin &&
                y < viewBottom - edgeMargin &&
                x > scrollLimit + edgeMargin &&
                x < scrollRange - edgeMargin)
                findNext(x, y);
            else
            {
                panAtEdge(x, y, zoomStep, zoomStep);
                // Repeated taps at the edge speed up the pan, one pixel at a time, up to maxZoom.
                // Lifting the pointer resets it to defaultZoom.
                if (zoomStep < maxZoom)
                    ++zoomStep;
            }
        }
        return true;
    }

    /**
     * In active mode a release inside the inset rectangle moves the cursor. Otherwise a release
     * inside the view drags the map by the distance from the last press. Example: press at x 100
     * and release at x 130 gives scrollBy(-30, …), which lowers worldCenter.lon by 30*scaleX so
     * the map follows the finger.
     */
    public final boolean pointerReleased(int x, int y)
    {
        if (!super.pointerReleased(x, y))
        {
            if (active)
            {
                if (y > contentOffset + edgeMargin &&
                    y < viewBottom - edgeMargin &&
                    x > scrollLimit + edgeMargin &&
                    x < scrollRange - edgeMargin)
                    findNext(x, y);
            }
            else if (y > contentOffset &&
                     y < viewBottom &&
                     x > scrollLimit &&
                     x < scrollRange)
            {
                // The y difference is negated because screen y grows downward while latitude grows
                // northward.
                scrollBy((double)(pointerX - x), (double)-(pointerY - y));

                // The release point becomes the new drag start, so the next release moves the map
                // only by the additional distance.
                pointerX = x;
                pointerY = y;

                // Repaints straight away instead of waiting for event 403; the renderer is not
                // asked to recentre here.
                repaintPartial(scrollLimit, contentOffset,
                        scrollRange - scrollLimit,
                        viewBottom - contentOffset);
            }
            return true;
        }
        return false;
    }

    /**
     * Resets the edge-pan speed and clears the pressed-button mark before anything else happens.
     */
    public final boolean pointerDragged(int x, int y)
    {
        zoomStep = defaultZoom;

        controls.setPressedButton(-1);

        int pushed = -1;

        if (activePanel == null)
            pushed = controls.getButtonAt(x, y);

        // A drag that ends over a button fires that button's command.
        if (pushed != -1)
        {
            activateCommand(pushed);
        }
        else if (super.pointerDragged(x, y) == false)
        {
            // If the current target's last drawn position lies under the cursor, it is selected
            // and the map centres on route.position.position. Otherwise the selection is cleared
            // and the cursor goes back to the middle.
            if (isNearCenter(TargetManager.getCurrentTarget()))
            {
                session.setSelectedTarget(TargetManager.getCurrentTarget());
                setCenter(route.position.position);
                // needsRedraw makes the 403 that follows the renderer update repaint the view
                // once.
                needsRedraw = true;
                renderer.setCenter(getOrigin());
                return true;
            }

            session.setSelectedTarget(null);
            needsRedraw = true;
            renderer.setCenter(getOrigin());
            resetView();
        }
        return true;
    }

    /**
     * Arrow keys 1 to 4 are passed to the update thread; every other key is left unhandled.
     */
    public final boolean handleKey(int keyCode)
    {
        if (!super.handleKey(keyCode))
        {
            boolean handled = false;
            // A short press counts as not held, so the helper thread can tell it apart from a held
            // key, which pressKey marks as held.
            keyHeld = false;

            switch (keyCode)
            {
                case 1: // up
                case 2: // down
                case 3: // left
                case 4: // right
                    tickThread.onValueChanged(keyCode);
                    handled = true;
                    break;
                default:
                    break;
            }
            return handled;
        }
        return true;
    }

    /**
     * Same as handleKey, but it marks the key as held so the helper threads can keep moving the
     * map while isKeyHeld is true.
     */
    public final boolean pressKey(
            int i, boolean sticky, boolean mediumDuration)
    {
        if (!super.pressKey(i, sticky, mediumDuration))
        {
            boolean handled = false;
            keyHeld = true;

            switch (i)
            {
                case 1: // up
                case 2: // down
                case 3: // left
                case 4: // right
                    tickThread.onValueChanged(i);
                    handled = true;
                    break;
                default:
                    break;
            }
            return handled;
        }
        return true;
    }

    /**
     * Stops automatic movement and clears the redraw thread's dirty flag before the base view
     * runs, so drawContent starts drawing again.
     */
    public final boolean releaseKey(
            int i, boolean sticky, boolean mediumDuration)
    {
        tickThread.owner.autoMoving = false;
        tickThread.owner.repaintThread.clearDirty();
        if (!super.releaseKey(i, sticky, mediumDuration))
        {
            boolean dirty = false;
            switch (i)
            {
                case 1: // up
                case 2: // down
                case 3: // left
                case 4: // right
                    // When an arrow key is released, the renderer recentres on the new origin and
                    // the 403 that follows repaints the view.
                    needsRedraw = true;
                    if (renderer != null)
                        renderer.setCenter(getOrigin());
                    dirty = true;
                    break;
                default:
                    break;
            }
            keyHeld = false;
            return dirty;
        }
        keyHeld = false;
        return true;
    }

    /**
     * Only the first band that matches is applied, and top is checked first, so a tap in a corner
     * pans vertically. A positive step raises latitude (north) or longitude (east). Taps lying
     * exactly on the view border fall outside every band.
     */
    private final void panAtEdge(int tapX, int tapY, int stepX, int stepY)
    {
        if (tapY < contentOffset + edgeMargin &&
            tapY > contentOffset)
            scrollBy(0.0, stepY);
        else if (tapY > viewBottom - edgeMargin &&
                 tapY < viewBottom)
            scrollBy(0.0, -stepY);
        else if (tapX < scrollLimit + edgeMargin &&
                 tapX > scrollLimit)
            scrollBy(-stepX, 0.0);
        else if (tapX > scrollRange - edgeMargin &&
                 tapX < scrollRange)
            scrollBy(stepX, 0.0);
    }

    /**
     * Lazily creates worldCenter from the current GPS position. Later calls return the same
     * object, which setCenter and scrollBy change in place.
     */
    private final GeoPoint getOrigin()
    {
        if (worldCenter == null)
            worldCenter = new GeoPoint(EngineManager.getGpsEngine().getCurrentGpsData().position.position);

        return worldCenter;
    }

    /**
     * The first call places viewCenter at the origin and the cursor in the middle of the view.
     * Later calls recompute viewCenter from the current cursor offset.
     */
    private final GeoPoint getViewCenter()
    {
        if (viewCenter == null)
        {
            viewCenter = new GeoPoint(getOrigin());
            focusX = viewWidth/2;
            focusY = viewHeight/2;
        }
        else
        {
            updateViewPosition();
        }

        return viewCenter;
    }

    /**
     * Puts the cursor back in the middle and makes viewCenter equal to worldCenter. It needs
     * viewCenter to exist already, and initialize makes sure it does.
     */
    private final void resetView()
    {
        focusX = viewWidth/2;
        focusY = viewHeight/2;

        viewCenter.lon = getOrigin().lon;
        viewCenter.lat = getOrigin().lat;
    }

    /**
     * Moves the cursor by a relative pixel offset and then clears the selection, because the
     * cursor has left the selected target.
     */
    private final void selectAt(int relativeEast, int relativeSouth)
    {
        focusX += relativeEast;
        focusY += relativeSouth;
        updateViewPosition();

        // deselect current selection
        session.setSelectedTarget(null);
    }

    /**
     * Puts the cursor at the given pixel position, then clears the selection.
     */
    private final void findNext(int screenEast, int screenSouth)
    {
        focusX = screenEast;
        focusY = screenSouth;
        updateViewPosition();

        // deselect current selection if any
        session.setSelectedTarget(null);
    }

    /**
     * Copies the new centre into the existing worldCenter, so everyone holding getOrigin's object
     * sees the change. It is synchronized with drawOverlay, so a frame never sees the centre half
     * updated.
     */
    private final synchronized void setCenter(GeoPoint newCenter)
    {
        getOrigin().copyFrom(newCenter);
        getViewCenter();
    }

    /**
     * Pans by a pixel count: with scaleX 0.0001, lonTicks 30 moves the centre 0.003 degrees east.
     * The cursor keeps its screen position, so viewCenter moves with the map.
     */
    private final void scrollBy(double lonTicks, double latTicks)
    {
        panned = true;
        worldCenter.lon += lonTicks*scaleX;
        worldCenter.lat += latTicks*scaleY;
        updateViewPosition();

        // deselect current selection
        session.setSelectedTarget(null);
    }

    private final void updateViewPosition()
    {
        // Worked example: in a 240 px wide view with focusX 150, the cursor is 30 px right of the
        // middle, so viewCenter.lon is worldCenter.lon + 30*scaleX. Latitude is subtracted because
        // a cursor below the middle lies further south.
        viewCenter.lon = worldCenter.lon + scaleX*(focusX - viewWidth/2);
        viewCenter.lat = worldCenter.lat - scaleY*(focusY - viewHeight/2);
    }

    // clip lines that appear to lead off screen if the points are too far
    // from the screen center, store clipped point in clipX, clipY
    private static final boolean clipLine(int endX,    int endY,
                                          int centerX, int centerY)
    {
        // Clamps a point into the rectangle of half-size (centerX, centerY) around the centre
        // while keeping its direction. dy is scaled first and dx second. Example: centre (120,
        // 160) and end (180, 480) give dy 320 > 160, so dx becomes 60*160/320 = 30 and dy becomes
        // 160, and the clipped point is (150, 320). Integer division truncates the scaled value.
        boolean clipped = false;

        int dx = endX - centerX;
        int dy = endY - centerY;
        if (Math.abs(dy) > centerY) // check dy
        {
            dx = dx*centerY/Math.abs(dy);
            dy = centerY*(dy < 0 ? -1 : 1);
            clipped = true;
        }
        if (Math.abs(dx) > centerX) // check dx
        {
            dy = dy*centerX/Math.abs(dx);
            dx = centerX*(dx < 0 ? -1 : 1);
            clipped = true;
        }

        clipX = dx + centerX;
        clipY = dy + centerY;

        return clipped;
    }

    /**
     * Draws one unit. An unclipped unit gets its unfinished route, an optional selection image, a
     * ring when there is no selection image, a bearing arrow while moving, and its own icon. A
     * unit clipped to the edge gets its route only when selected, plus the generic targetIcon.
     * Flag 16 chooses the route colours, and units with flag 48 get no icon at all.
     */
    private void drawUnit(Graphics g, Target unit, Image selectionImage, boolean unclipped, boolean selected)
    {
        if (unit != null && unit.visible)
        {
            if (unclipped)
            {
                if (unit.hasRoute() && unit.isRouteDone() == false)
                {
                    if (unit.hasFlag(16))
                        drawRoute(g, unit.getRoute(),
                                  locationOutlineColor, locationOutlineColor, locationColor, true);
                    else
                        drawRoute(g, unit.getRoute(),
                                  unitColor, unitColor, unitOutlineColor, true);
                }

                if (selectionImage != null)
                    g.drawImage(selectionImage,
                                unit.screenX, unit.screenY, Graphics.HCENTER | Graphics.VCENTER);

                if (unit.hasFlag(48) == false)
                {
                    // Only units drawn without a selection image get the two-colour ring; the
                    // current and route targets use their selection images instead.
                    boolean highlight = selectionImage == null;

                    Image img = unit.getIcon();

                    int x = unit.screenX;
                    int y = unit.screenY;

                    if (img != null)
                    {
                        // mark unselected units
                        if (highlight)
                        {
                            g.setColor(highlightColor);
                            UiResources.fillCircle(g, x, y, iconRadius);

                            g.setColor(trackColor);
                            UiResources.fillCircle(g, x, y, iconRadius - 2);
                        }

                        // draw bearing arrow
                        if (unit.getSpeed() > 0.0 && unit.hasBearing())
                            drawBearingArrow(g, x, y, iconRadius + 2, unit.getBearing());

                        g.drawImage(img, x, y, Graphics.HCENTER | Graphics.VCENTER);
                    }
                }
            }
            else
            {
                if (selected && unit.hasRoute() && unit.isRouteDone() == false)
                {
                    if (unit.hasFlag(16))
                        drawRoute(g, unit.getRoute(),
                                  locationOutlineColor, locationOutlineColor, locationColor, true);
                    else
                        drawRoute(g, unit.getRoute(),
                                  unitColor, unitColor, unitOutlineColor, true);
                }

                if (unit.hasFlag(48) == false)
                    g.drawImage(targetIcon,
                                unit.screenX, unit.screenY,
                                Graphics.HCENTER | Graphics.VCENTER);
            }
        }
    }

    /**
     * Draws a shaft through the icon centre and a triangular head pointing along the bearing. The
     * offsets are cached by bearing alone, which is enough because the only caller always passes
     * iconRadius + 2.
     */
    private final void drawBearingArrow(Graphics g, int x, int y, int length, int bearing)
    {
        // recompute the arrow offsets only when the bearing changes
        if (arrowCache[0] != bearing)
        {
            // The +270 degree shift makes bearing 0 point up the screen: cos(270°) = 0 and
            // sin(270°) = -1, so the tip lands at (0, -length), and bearing 90 puts it to the
            // right. The head corners sit 20 degrees either side of the tip direction at length -
            // 5.
            double cos = Math.cos(Math.toRadians(bearing + 90 + 180));
            double sin = Math.sin(Math.toRadians(bearing + 90 + 180));
            double cosRight = Math.cos(Math.toRadians(bearing + 90 - 160));
            double sinRight = Math.sin(Math.toRadians(bearing + 90 - 160));
            double cosLeft = Math.cos(Math.toRadians(bearing + 90 + 160));
            double sinLeft = Math.sin(Math.toRadians(bearing + 90 + 160));

            int tipX = (int)(length*cos);
            int tipY = (int)(length*sin);
            int shaftX = (int)((length - 5)*cos);
            int shaftY = (int)((length - 5)*sin);
            int rightX = (int)((length - 5)*cosRight);
            int rightY = (int)((length - 5)*sinRight);
            int leftX = (int)((length - 5)*cosLeft);
            int leftY = (int)((length - 5)*sinLeft);

            arrowCache[1] = -shaftX;
            arrowCache[2] = -shaftY;
            arrowCache[3] = 0;
            arrowCache[4] = 0;
            arrowCache[5] = shaftX;
            arrowCache[6] = shaftY;
            arrowCache[7] = tipX;
            arrowCache[8] = tipY;
            arrowCache[9] = leftX;
            arrowCache[10] = leftY;
            arrowCache[11] = rightX;
            arrowCache[12] = rightY;
            arrowCache[0] = bearing;
        }

        // Each half of the shaft is drawn 5 px wide in the highlight colour and then 3 px wide on
        // top, which leaves a 1 px border around it.
        g.setColor(highlightColor);
        UiResources.drawThickLine(g, arrowCache[1] + x, arrowCache[2] + y,
                                arrowCache[3] + x, arrowCache[4] + y, 5);
        g.setColor(pointerEdgeColor);
        UiResources.drawThickLine(g, arrowCache[1] + x, arrowCache[2] + y,
                                arrowCache[3] + x, arrowCache[4] + y, 3);
        g.setColor(highlightColor);
        UiResources.drawThickLine(g, arrowCache[3] + x, arrowCache[4] + y,
                                arrowCache[5] + x, arrowCache[6] + y, 5);
        g.setColor(pointerFillColor);
        UiResources.drawThickLine(g, arrowCache[3] + x, arrowCache[4] + y,
                                arrowCache[5] + x, arrowCache[6] + y, 3);
        g.setColor(pointerFillColor);
        g.fillTriangle(x + arrowCache[7], y + arrowCache[8],
                       x + arrowCache[9], y + arrowCache[10],
                       x + arrowCache[11], y + arrowCache[12]);
        g.setColor(highlightColor);
        g.drawLine(x + arrowCache[7], y + arrowCache[8], x + arrowCache[9], y + arrowCache[10]);
        g.drawLine(x + arrowCache[9], y + arrowCache[10], x + arrowCache[11], y + arrowCache[12]);
        g.drawLine(x + arrowCache[7], y + arrowCache[8], x + arrowCache[11], y + arrowCache[12]);
    }

    /**
     * Draws a dot of two circles, radius 6 in the ring colour and radius 4 in the index colour.
     * When label is true it adds the number with anchor 0, which MIDP treats as top-left.
     */
    private final void drawLabel(Graphics g, int x, int y,
                                  int index, int indexColor,
                                  int ringColor, boolean label)
    {
        g.setColor(ringColor);
        UiResources.fillCircle(g, x, y, 6);

        g.setColor(indexColor);
        UiResources.fillCircle(g, x, y, 4);

        if (label)
        {
            g.setColor(labelColor);
            g.drawString(String.valueOf(index), x, y, 0);
        }
    }

    /**
     * The first vertex is projected and each later vertex is placed by its degree difference
     * divided by the scale. Segments shorter than 5 px on both axes are skipped without moving the
     * start point, so several short steps add up to one drawn segment. From the segment whose
     * start is the current index onward, the colour switches to currentColor and stays that way.
     */
    private final void drawRoute(Graphics g, Route route,
                                 int indexColor, int currentColor,
                                 int pathColor, boolean label)
    {
        int count = route.size();
        if (count > 0)
        {
            boolean focused = route.isEnabled();
            if (focused)
                g.setFont(UiResources.boldTextFont);

            int current = route.getCurrentIndex();
            int color = indexColor;
            int n = 1;

            GeoPoint vertex = route.getPoint(0);
            double x0 = projection.toColumn(vertex.lon, viewWidth);
            double y0 = projection.toRow(vertex.lat, viewHeight);

            if (count > 1)
            for (; n < count; ++n)
            {
                if (current == n - 1)
                    color = currentColor;

                GeoPoint next = route.getPoint(n);
                double x1 = (next.lon - vertex.lon)/scaleX + x0;
                double y1 = (vertex.lat - next.lat)/scaleY + y0;

                // Each drawn segment is labelled at its start with the loop index n, and only when
                // the projection contains that start point.
                if (Math.abs(x1 - x0) > 4.0 || Math.abs(y1 - y0) > 4.0)
                {
                    g.setColor(pathColor);
                    UiResources.drawThickLine(g,
                                 (int)x0, (int)y0 + contentOffset,
                                 (int)x1, (int)y1 + contentOffset, 3);

                    g.setColor(color);
                    UiResources.drawThickLine(g,
                                 (int)x0, (int)y0 + contentOffset,
                                 (int)x1, (int)y1 + contentOffset, 1);

                    if (projection.contains(vertex))
                        drawLabel(g, (int)x0, (int)y0 + contentOffset,
                                  n, color, pathColor, focused);
                    x0 = x1;
                    y0 = y1;
                    vertex = next;
                }
            }

            // After the loop, n equals count, so the last drawn point is labelled with the point
            // count; a route with one point gets the label 1.
            if (projection.contains(vertex))
                drawLabel(g, (int)x0, (int)y0 + contentOffset,
                          n, color, pathColor, focused);
        }
    }

    /**
     * Draws every segment of the recorder, counting from the newest, with the same 5 px thinning
     * as drawRoute and a 3 px outline under a 1 px line. A null point is skipped without moving
     * the start point.
     */
    private final void drawTrack(Graphics g, TrackRecorder samples,
                                 int pathColor, int outlineColor)
    {
        int nTracks = samples.getSegmentCount();
        for (int nTrack = 0; nTrack < nTracks; ++nTrack)
        {
            Track2 track;
            int arcs;
            if ((track = samples.getSegmentFromEnd(nTrack)) != null && (arcs = track.getPointCount()) > 0)
            {
                int n = 1;
                TimedPoint vertex = track.getPoint(0);
                if (vertex != null)
                {
                    double x0 = projection.toColumn(vertex.lon, viewWidth);
                    double y0 = projection.toRow(vertex.lat, viewHeight);

                    if (arcs > 1)
                    for (; n < arcs; ++n)
                    {
                        TimedPoint next = track.getPoint(n);
                        if (next != null)
                        {
                            double x1 = (next.lon - vertex.lon)/scaleX + x0;
                            double y1 = (vertex.lat - next.lat)/scaleY + y0;

                            if (Math.abs(x1 - x0) > 4.0 || Math.abs(y1 - y0) > 4.0)
                            {
                                g.setColor(outlineColor);
                                UiResources.drawThickLine(g,
                                            (int)x0, (int)y0 + contentOffset,
                                            (int)x1, (int)y1 + contentOffset, 3);

                                g.setColor(pathColor);
                                UiResources.drawThickLine(g,
                                            (int)x0, (int)y0 + contentOffset,
                                            (int)x1, (int)y1 + contentOffset, 1);
                                // draw name for this path at its start
                                if (n == 1 && samples.getSelectedIndex() != -1)
                                {
                                    g.setFont(UiResources.boldTextFont);
                                    g.setColor(labelColor);
                                    g.drawString(
                                            String.valueOf(
                                                    (new StringBuffer(String.valueOf(samples.getSelectedIndex())))
                                                    .append(". ")
                                                    .append(samples.getName())
                                                    .toString()),
                                                 (int)x0, (int)y0 + contentOffset,
                                                 0);
                                }
                                x0 = x1;
                                y0 = y1;
                                vertex = next;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * With a good fix, draws a dart whose tip is at (x, y), rotated by route.position.index.
     * Without one, draws a plain ring of radius markerSize. The dart offsets are cached by bearing
     * in compassCache.
     */
    private final void drawMarker(Graphics g, int x, int y)
    {
        if (route.isGoodFix())
        {
            int bearing = route.position.index;
            if (compassCache[0] != bearing)
            {
                // The offsets are subtracted when drawing, so the dart points along the bearing.
                // With markerSize 15 and border 2 at bearing 0, the corners are the notch (x, y +
                // 11), the wings (x ± 9, y + 16) and the tip (x, y), so the dart points up.
                double capX0 = Math.cos(Math.toRadians(bearing + 90 + 180));
                double capY0 = Math.sin(Math.toRadians(bearing + 90 + 180));
                double capX1 = Math.cos(Math.toRadians(bearing + 90 - 150));
                double capY1 = Math.sin(Math.toRadians(bearing + 90 - 150));
                double capX2 = Math.cos(Math.toRadians(bearing + 90 + 150));
                double capY2 = Math.sin(Math.toRadians(bearing + 90 + 150));

                int capX0a = (int)((markerSize - 2*markerBorder)*capX0);
                int capY0a = (int)((markerSize - 2*markerBorder)*capY0);
                int capX0b = (int)((markerSize + 2*markerBorder)*capX1);
                int capY0b = (int)((markerSize + 2*markerBorder)*capY1);
                int capX0c = (int)((markerSize + 2*markerBorder)*capX2);
                int capY0c = (int)((markerSize + 2*markerBorder)*capY2);

                compassCache[0] = bearing;
                compassCache[1] = capX0a;
                compassCache[2] = capY0a;
                compassCache[3] = capX0c;
                compassCache[4] = capY0c;
                compassCache[5] = 0;
                compassCache[6] = 0;
                compassCache[7] = capX0b;
                compassCache[8] = capY0b;
            }

            // The two triangles share the notch and the tip and together fill the dart; the four
            // thick lines then trace its outline.
            g.setColor(compassFillColor);
            g.fillTriangle(x - compassCache[1], y - compassCache[2],
                           x - compassCache[3], y - compassCache[4],
                           x - compassCache[5], y - compassCache[6]);
            g.fillTriangle(x - compassCache[1], y - compassCache[2],
                           x - compassCache[7], y - compassCache[8],
                           x - compassCache[5], y - compassCache[6]);
            g.setColor(compassEdgeColor);

            UiResources.drawThickLine(g,
                    x - compassCache[1], y - compassCache[2],
                    x - compassCache[3], y - compassCache[4], markerBorder);
            UiResources.drawThickLine(g,
                    x - compassCache[3], y - compassCache[4],
                    x - compassCache[5], y - compassCache[6], markerBorder);
            UiResources.drawThickLine(g,
                    x - compassCache[5], y - compassCache[6],
                    x - compassCache[7], y - compassCache[8], markerBorder);
            UiResources.drawThickLine(g,
                    x - compassCache[7], y - compassCache[8],
                    x - compassCache[1], y - compassCache[2], markerBorder);
        }
        else
        {
            g.setColor(compassEdgeColor);
            UiResources.fillCircle(g, x, y, markerSize);

            g.setColor(compassFillColor);
            UiResources.fillCircle(g, x, y, markerSize - 2*markerBorder);
        }
    }

    /**
     * Draws a two-part arrow from (fromX, fromY) towards the target. A thin wedge (±4°) runs from
     * 8 px out to 5/6 of the length, and a wider head (±9°) runs from that point to the tip at
     * full length: a length of 60 puts the head base at 50. y values are subtracted because screen
     * y grows downward.
     */
    private final void drawDirectionArrow(Graphics g, int fromX, int fromY,
                                          int toX, int toY, int length)
    {
        double angle = GeoMath.atan2((double)fromX - toX, (double)fromY - toY) + 1.57079633;
        double narrow = Math.toRadians(4.0);
        double wide = Math.toRadians(9.0);
        double cos = Math.cos(angle);
        double sin = Math.sin(angle);
        int headLength = length*5/6;

        int baseX = fromX + (int)(cos*8);
        int baseY = fromY - (int)(sin*8);
        int shaftLeftX = fromX + (int)(Math.cos(angle + narrow)*headLength);
        int shaftLeftY = fromY - (int)(Math.sin(angle + narrow)*headLength);
        int shaftRightX = fromX + (int)(Math.cos(angle - narrow)*headLength);
        int shaftRightY = fromY - (int)(Math.sin(angle - narrow)*headLength);
        int tipX = fromX + (int)(cos*length);
        int tipY = fromY - (int)(sin*length);
        int headLeftX = fromX + (int)(Math.cos(angle + wide)*headLength);
        int headLeftY = fromY - (int)(Math.sin(angle + wide)*headLength);
        int headRightX = fromX + (int)(Math.cos(angle - wide)*headLength);
        int headRightY = fromY - (int)(Math.sin(angle - wide)*headLength);

        g.setColor(UiResources.getColor(432));
        g.fillTriangle(baseX, baseY, shaftLeftX, shaftLeftY, shaftRightX, shaftRightY);
        g.fillTriangle(tipX, tipY, headLeftX, headLeftY, headRightX, headRightY);
        g.setColor(UiResources.getColor(433));
        g.drawLine(baseX, baseY, shaftLeftX, shaftLeftY);
        g.drawLine(baseX, baseY, shaftRightX, shaftRightY);
        g.drawLine(tipX, tipY, headLeftX, headLeftY);
        g.drawLine(tipX, tipY, headRightX, headRightY);
        g.drawLine(shaftLeftX, shaftLeftY, headLeftX, headLeftY);
        g.drawLine(shaftRightX, shaftRightY, headRightX, headRightY);
    }

    /**
     * Draws a bar whose length is the round distance nearest to 40% of the screen width, with that
     * distance written on it.
     */
    private final void drawScale(Graphics g)
    {
        // draw scale
        double scope = Math.abs(GeoMath.lonDegreesToMeters(
                    worldCenter.lat,
                    getScreenWidth()*0.4*scaleX));

        // Finds the largest power of ten that is at most a tenth of the span, then rounds the span
        // to one significant digit. 3700 m gives a step of 1000 and a bar of 4000 m; 12000 m gives
        // a step of 10000 and a bar of 10000 m.
        double scale = 1d;
        while (scale*10d < scope)
            scale *= 10d;

        scope = Math.floor(scope/scale + 0.5d)*scale;

        // kilometres from 5000 m up, else metres
        textBuffer.setLength(0);
        // A 4000 m bar is written in metres, while a 10000 m bar is written as 10 in kilometres.
        if (scope >= 5000d)
        {
            MeasureFormat.appendLongLength(scope/1000d, 0, textBuffer);
        }
        else
        {
            MeasureFormat.appendLength(scope, 0, textBuffer);
        }

        // The rounded metres are turned back into degrees and divided by scaleX, so the bar's
        // pixel width matches its label.
        double span = GeoMath.metersToLonDegrees(worldCenter.lat, scope);
        int extent = (int)(span/scaleX);

        if (span > 0.0)
        {
            int x = scrollLimit;
            int y = viewBottom - UiResources.textFont.getHeight();

            int width = extent;
            int height = UiResources.defaultFont.getHeight();

            g.setColor(0);
            g.fillRect(x, y, width, height);

            g.setColor(0xFFFFFF);
            g.fillRect(x + 1, y + 1, width - 2, height - 2);

            g.setColor(0);
            g.setFont(UiResources.defaultFont);
            textBuffer.getChars(0, textBuffer.length(), charBuffer, 0);
            g.drawChars(charBuffer, 0, textBuffer.length(),
                        x + width/2, y,
                        Graphics.HCENTER | Graphics.TOP);
        }
    }

    /**
     * Draws nothing while the redraw thread reports the frame dirty. Any exception thrown while
     * drawing ends the frame early and leaves what was already drawn.
     */
    public final void drawContent(Graphics g)
    {
        // avoid double draw
        if (!repaintThread.isDirty())
        {
            try
            {
                drawOverlay(g);
                return;
            }
            catch (Exception failedOnNoRange)
            {
                return;
            }
        }
    }

    /**
     * Paints the background, then, once a projection exists, draws units, the found route, tracks,
     * stored lines, the planned line, the own-position group, the scale bar and the cursor, in
     * that order, so later items cover earlier ones. It is synchronized with setCenter.
     */
    public synchronized final void drawOverlay(Graphics g)
    {
        // clip to visible region
        g.setClip(scrollLimit, contentOffset,
                  scrollRange - scrollLimit, viewBottom - contentOffset);

        // draw background
        if (backgroundImage != null)
        {
            g.setColor(backgroundColor);
            g.fillRect(scrollLimit, contentOffset,
                       scrollRange - scrollLimit,
                       viewBottom - contentOffset);

            g.drawImage(backgroundImage,
                        viewWidth/2, viewHeight/2 + contentOffset,
                        Graphics.HCENTER | Graphics.VCENTER);
        }
        else
        {
            g.setColor(backgroundColor);
            g.fillRect(scrollLimit, contentOffset,
                       scrollRange - scrollLimit,
                       viewBottom - contentOffset);
        }

        // Until the first event 403 supplies a projection, only the background is drawn.
        if (projection != null)
        {
            if (units != null)
            {
                int count = units.size();
                for (int n = 0; n < count && units != null; ++n)
                {
                    Target unit;
                    // The current and route targets are skipped here because they are drawn later
                    // with their selection images. Skipped units and units without a position are
                    // moved to (-240, -240) with false as the third argument.
                    if ((unit = (Target)units.elementAt(n)) != currentTarget &&
                        unit != routeTarget && unit.hasPosition())
                    {
                        int x = projection.toColumn(unit.getPosition().lon, viewWidth);
                        int y = projection.toRow(unit.getPosition().lat, viewHeight) +
                                contentOffset;

                        // clipLine works in view coordinates, so contentOffset is taken off before
                        // the call and added back to the clipped result.
                        if (clipLine(x, y - contentOffset,
                                     viewWidth/2, viewHeight/2))
                        {
                            // Units lying off screen are shown at the view edge only when TargetManager
                            // reports them as recent. Otherwise they are parked off screen.
                            if (unit != null && TargetManager.isRecent(unit.getId()))
                            {
                                unit.setScreenPosition(clipX, clipY + contentOffset, true);
                                drawUnit(g, unit, null, false, false);
                            }
                            else
                                unit.setScreenPosition(-240, -240, false);
                        }
                        else
                        {
                            unit.setScreenPosition(x, y, true);
                            drawUnit(g, unit, null, true, false);
                        }
                    }
                    else
                    {
                        unit.setScreenPosition(-240, -240, false);
                    }
                }
            }

            // draw the route if one was found
            if (track != null)
                drawRoute(g, track, alertOutlineColor, alertColor,
                            routeColor, true);

            // draw the followed placemark
            if (placemark != null)
                drawTrack(g, placemark, trailColor, trailOutlineColor);

            // draw tracking sessions if any were started
            if (waypoints != null)
            {
                // Stops at the first null element. Any exception raised while walking the vector
                // ends the loop quietly and drawing carries on with the next item.
                try
                {
                    TrackRecorder sample;
                    for (int nSample = 0;
                         nSample < waypoints.size() &&
                         (sample = (TrackRecorder)waypoints.elementAt(nSample)) != null;
                         ++nSample)
                        drawTrack(g, sample, sample.getColor(), sample.getInverseColor());
                }
                catch (Exception expected) {}
            }

            if (ownPlacemark != null)
                drawTrack(g, ownPlacemark, locationColor, locationOutlineColor);

            // draw loaded routes
            if (store != null && store.getLineCount() > 0 &&
                LineManager.isFlagSet())
            {
                // Draws each stored line while LineManager's flag is set. Lines that fail the
                // bounds test against projection.max and projection.min are skipped. The projected
                // points are thinned to steps of more than 4 px and collected as alternating x and
                // y Integers for the striped polyline.
                for (int n = 0; n < store.getLines().size(); ++n)
                {
                    Route myRoute;
                    if ((myRoute = store.getLine(n)) != null)
                    {
                        int ndx = myRoute.getTag();
                        int count = myRoute.size();
                        // skip routes outside the visible bounds
                        if (!(myRoute.upperLeft.lat < projection.max.lat) &&
                            !(myRoute.upperLeft.lon > projection.max.lon) &&
                            !(myRoute.lowerRight.lat > projection.min.lat) &&
                            !(myRoute.lowerRight.lon < projection.min.lon) &&
                            count > 0)
                        {
                            Vector points = new Vector();
                            if (myRoute.isEnabled())
                                g.setFont(UiResources.boldTextFont);

                            int lastX = Integer.MIN_VALUE;
                            int lastY = Integer.MIN_VALUE;
                            for (int k = 0; k < myRoute.size(); ++k)
                            {
                                int x = projection.toColumn(myRoute.getPoint(k).lon, viewWidth);
                                int y = projection.toRow(myRoute.getPoint(k).lat, viewHeight);
                                if (Math.abs(lastX - x) > 4 || Math.abs(lastY - y) > 4)
                                {
                                    points.addElement(new Integer(x));
                                    points.addElement(new Integer(y + contentOffset));
                                    lastX = x;
                                    lastY = y;
                                }
                            }
                            if (points.size() > 0)
                                UiResources.drawStripedPolyline(g, points,
                                        LineManager.getColors(ndx),
                                        LineManager.getWidths(ndx), -1);
                        }
                    }
                }
            }

            // The planned line is drawn whenever both ends exist, even when they are off screen;
            // each end dot is drawn only when the projection contains it.
            if (routeStart != null)
            {
                int startX = projection.toColumn(routeStart.lon, viewWidth);
                int startY = projection.toRow(routeStart.lat, viewHeight) +
                             contentOffset;

                if (routeEnd != null)
                {
                    int x = projection.toColumn(routeEnd.lon, viewWidth);
                    int y = projection.toRow(routeEnd.lat, viewHeight) +
                            contentOffset;

                    g.setColor(plannedOutlineColor);
                    UiResources.drawThickLine(g, startX, startY, x, y, 3);

                    g.setColor(plannedColor);
                    UiResources.drawThickLine(g, startX, startY, x, y, 1);

                    if (projection.contains(routeEnd))
                    {
                        g.setColor(plannedColor);
                        UiResources.fillCircle(g, x, y, 6);

                        g.setColor(plannedOutlineColor);
                        UiResources.drawCircle(g, x, y, 6);
                    }
                }
                if (projection.contains(routeStart))
                {
                    g.setColor(plannedColor);
                    UiResources.fillCircle(g, startX, startY, 6);

                    g.setColor(plannedOutlineColor);
                    UiResources.drawCircle(g, startX, startY, 6);
                }
            }

            // Everything anchored on the own position is drawn only while route has flag 1.
            if (route.hasFlag(1))
            {
                int anchorX = projection.toColumn(
                              route.position.position.lon, viewWidth);
                int anchorY = projection.toRow(
                              route.position.position.lat, viewHeight) +
                              contentOffset;

                // draw the last tracking segment
                TimedPoint tick;
                // Joins the own position to the last recorded point of the own track, so the track
                // appears to reach the marker.
                if (ownPlacemark != null &&
                    ownPlacemark.countPoints() > 0 &&
                    (tick = ownPlacemark.getLastPoint()) != null)
                {
                    int tickX = projection.toColumn(tick.lon, viewWidth);
                    int tickY = projection.toRow(tick.lat, viewHeight) +
                                contentOffset;
                    g.setColor(locationOutlineColor);
                    UiResources.drawThickLine(g, anchorX, anchorY, tickX, tickY, 3);

                    g.setColor(locationColor);
                    UiResources.drawThickLine(g, anchorX, anchorY, tickX, tickY, 1);
                }

                // draw a line to the next waypoint if a route is loaded
                TimedPoint waypoint;
                // Draws a 1 px line from the own position to the found route's current point.
                if (track != null && (waypoint = track.getCurrentPoint()) != null)
                {
                    int waypointX = projection.toColumn(waypoint.lon, viewWidth);
                    int waypointY = projection.toRow(waypoint.lat, viewHeight) +
                                    contentOffset;
                    g.setColor(waypointColor);
                    UiResources.drawThickLine(g,
                                         anchorX, anchorY,
                                         waypointX, waypointY, 1);
                }

                // The current target is joined to the own position by a bordered line and drawn
                // with the "shown" selection image, clipped to the view edge when it lies outside.
                if (currentTarget != null && currentTarget.hasPosition())
                {
                    int x = projection.toColumn(
                            currentTarget.getPosition().lon,
                            viewWidth);
                    int y = projection.toRow(
                            currentTarget.getPosition().lat,
                            viewHeight) +
                            contentOffset;
                    g.setColor(arrowColor);
                    UiResources.drawThickLine(g, anchorX, anchorY, x, y, 3);

                    g.setColor(outlineColor);
                    UiResources.drawThickLine(g, anchorX, anchorY, x, y, 1);

                    if (clipLine(x, y - contentOffset,
                                 viewWidth/2, viewHeight/2))
                    {
                        currentTarget.setScreenPosition(clipX, clipY + contentOffset, true);
                        drawUnit(g, currentTarget,
                                 UiResources.getSelectionShownImage(), false, true);
                    }
                    else
                    {
                        currentTarget.setScreenPosition(x, y, true);
                        drawUnit(g, currentTarget,
                                 UiResources.getSelectionShownImage(), true, true);
                    }
                }

                // The route target gets a direction arrow whose length is 5/6 of the pixel
                // distance, capped at maxPanDistance. The arrow is drawn only when that distance
                // is over 10 px and getDistanceToTarget is not negative. A distance of 200 px with
                // a cap of 90 gives an arrow of 75 px.
                if (routeTarget != null && routeTarget.hasPosition())
                {
                    int x = projection.toColumn(routeTarget.getPosition().lon, viewWidth);
                    int y = projection.toRow(routeTarget.getPosition().lat, viewHeight) +
                                contentOffset;
                    int distance = (int)Math.sqrt((anchorX - x)*(anchorX - x) +
                                              (anchorY - y)*(anchorY - y));

                    int radius = Math.min(maxPanDistance, distance);

                    if (getDistanceToTarget(routeTarget) >= 0 && radius > 10)
                        drawDirectionArrow(g, anchorX, anchorY, x, y, radius*5/6);

                    if (clipLine(x, y - contentOffset,
                                 viewWidth/2, viewHeight/2))
                    {
                        routeTarget.setScreenPosition(clipX, clipY + contentOffset, true);
                        drawUnit(g, routeTarget,
                                 UiResources.getSelectionNavImage(), false, true);
                    }
                    else
                    {
                        routeTarget.setScreenPosition(x, y, true);
                        drawUnit(g, routeTarget,
                                 UiResources.getSelectionNavImage(), true, true);
                    }
                }

                // draw heading compass icon
                if (clipLine(anchorX, anchorY - contentOffset,
                             viewWidth/2, viewHeight/2))
                    drawMarker(g, clipX, clipY + contentOffset);
                else
                    drawMarker(g, anchorX, anchorY);
            }

            // The scale bar appears only when showLabels is on and the zoom index is not 0.
            if (showLabels && ZoomLevel.getCurrentIndex() != 0)
                drawScale(g);

            // The cursor is hidden while a target is selected; otherwise active mode shows the
            // mouse cursor and the other mode shows the map cursor.
            if (TargetManager.getSelectedTarget() == null)
            {
                if (active)
                    g.drawImage(UiResources.getMouseCursorImage(),
                                 focusX, focusY + contentOffset,
                                 Graphics.HCENTER | Graphics.VCENTER);
                else
                    g.drawImage(UiResources.getMapCursorImage(),
                                 focusX, focusY + contentOffset,
                                 Graphics.HCENTER | Graphics.VCENTER);
            }
        }

        // The clip is reset to the whole screen so that later drawing by the base view is not cut
        // off.
        g.setClip(0, 0, getScreenWidth(), getScreenHeight());
    }

    /**
     * Places the control overlay and works out the map area, icon sizes and marker sizes, then
     * tells the renderer about the new viewport.
     */
    public final void onLayout()
    {
        super.onLayout();

        if (controls != null)
        {
            // Setting 33 places the controls in a left strip one sixth of the screen wide, in a
            // right strip, or in a band across the top. On a 240 px screen the strips are 40 px
            // wide.
            switch (Settings.getInt(33))
            {
                case 1:
                    controls.setBounds(0, contentOffset,
                            getScreenWidth()/6,
                            viewBottom - contentOffset);
                    break;

                case 2:
                    controls.setBounds(getScreenWidth() - getScreenWidth()/6,
                            contentOffset,
                            getScreenWidth()/6,
                            viewBottom - contentOffset);
                    break;

                default:
                    controls.setBounds(0, contentOffset,
                            getScreenWidth(), mapView.getHeight3());
                    break;
            }
        }

        // Active controls narrow the map horizontally, or in the top layout push the map down by
        // the overlay height.
        if (controls.isActive())
        {
            switch (Settings.getInt(33))
            {
                case 1:
                    scrollLimit = controls.getWidth3();
                    scrollRange = getScreenWidth();
                    break;

                case 2:
                    scrollLimit = 0;
                    scrollRange = getScreenWidth() - controls.getWidth3();
                    break;

                default:
                    scrollLimit = 0;
                    scrollRange = getScreenWidth();
                    contentOffset += controls.getHeight3();
                    break;
            }
        }
        else
        {
            scrollLimit = 0;
            scrollRange = getScreenWidth();
        }

        viewWidth = scrollRange - scrollLimit;
        viewHeight = viewBottom - contentOffset;

        iconRadius = (int)(Math.sqrt(512.0) + 1.0);

        if (targetIcon == null)
            targetIcon =
                    UiResources.getTargetIcon("target_icon_901");

        maxPanDistance = Math.min(viewHeight, viewWidth)*3/8;

        // With a renderer present, the viewport is resent, the map recentred and the cursor put
        // back in the middle.
        if (renderer != null)
        {
            renderer.setViewport(0, 0, viewWidth, viewHeight, getScreenWidth(), getScreenHeight());
            renderer.setCenter(getOrigin());
            resetView();
        }

        // scale the marker icon to the screen
        int smallEdge = Math.min(getScreenHeight(), getScreenWidth());
        // Screens whose smaller side is 240 px or less keep the current marker sizes. A 360 px
        // side gives 360*15/240 = 22, which becomes 23 because an odd size keeps the dart
        // symmetric about the centre pixel, and a border of 3.
        if (smallEdge > 240)
        {
            markerSize = smallEdge*15/240;
            markerBorder = smallEdge*2/240;

            if (markerSize%2 == 0)
                ++markerSize;
        }
    }

    /**
     * Makes the point under the cursor the new map centre and puts the cursor back in the middle.
     * If the cursor was 30 px right of the middle, the centre moves 30*scaleX east.
     */
    public final void recenter()
    {
        setCenter(getViewCenter());
        resetView();
        if (renderer != null)
            renderer.setCenter(getOrigin());
    }

    /**
     * Clears the selection and centres the map on the given point. The cursor keeps its offset, so
     * viewCenter follows that offset.
     */
    public final void centerOn(GeoPoint location)
    {
        session.setSelectedTarget(null);
        setCenter(location);
        if (renderer != null)
            renderer.setCenter(getOrigin());
    }

    /**
     * Like centerOn, but it passes the area to the renderer together with the new origin.
     */
    public final void centerOnEvent(MapLayer area)
    {
        session.setSelectedTarget(null);
        setCenter(area.getCenter());
        if (renderer != null)
            renderer.updateLocationWithMap(getOrigin(), area);
    }

    public final void setLayer(MapLayer layer)
    {
        this.layer = layer;
    }

    /**
     * Centres on the point and passes the layer stored by setLayer to the renderer; that layer is
     * null if setLayer was never called.
     */
    public final void showInfo(GeoPoint p)
    {
        session.setSelectedTarget(null);
        setCenter(p);
        if (renderer != null)
            renderer.updateLocationWithMap(getOrigin(), layer);
    }

    /**
     * Selects the current target, centres on route.position.position and puts the cursor back in
     * the middle.
     */
    public final void centerOnPlayer()
    {
        session.setSelectedTarget(TargetManager.getCurrentTarget());
        setCenter(route.position.position);
        if (renderer != null)
            renderer.setCenter(getOrigin());
        resetView();
    }

    /**
     * Does nothing when there is no current target; otherwise selects it, centres on its position
     * and resets the cursor.
     */
    public final void centerOnUnitA()
    {
        if (currentTarget != null)
        {
            session.setSelectedTarget(currentTarget);
            setCenter(currentTarget.getPosition());
            if (renderer != null)
                renderer.setCenter(getOrigin());
            resetView();
        }
    }

    /**
     * Does the same for the route target.
     */
    public final void centerOnUnitB()
    {
        if (routeTarget != null)
        {
            session.setSelectedTarget(routeTarget);
            setCenter(routeTarget.getPosition());
            if (renderer != null)
                renderer.setCenter(getOrigin());
            resetView();
        }
    }

    /**
     * Compares the target's last drawn screen position with the cursor, allowing half the cursor
     * image size on each axis: a 16x16 cursor accepts differences up to 7 px. A target that is not
     * visible never matches.
     */
    public final boolean isNearCenter(Target target)
    {
        getViewCenter();
        // is the target under the cursor
        if (target.visible)
        {
            int halfWidth =
                UiResources.getMouseCursorImage().getWidth()/2;
            int halfHeight =
                UiResources.getMouseCursorImage().getHeight()/2;

            if (Math.abs(target.screenX - focusX) < halfWidth &&
                Math.abs(target.screenY - focusY) < halfHeight)
                return true;
        }
        return false;
    }

    /**
     * Returns a copy, so callers cannot move the view by changing the result.
     */
    public final GeoPoint currentPosition()
    {
        return new GeoPoint(getViewCenter());
    }

    private void refreshSelection()
    {
        Target selection;
        // A selected target without a position is deselected, and the view is not moved. The own
        // position target, which deselecting selects, leaves the view where the user moved it.
        if ((selection = TargetManager.getSelectedTarget()) != null && selection != TargetManager.getOwnPosTarget())
        {
            // resetView runs before the position check, so the cursor returns to the middle in
            // both outcomes; only worldCenter is left unchanged when the selection has no
            // position.
            resetView();
            if (selection.hasPosition())
            {
                setCenter(selection.getPosition());
                if (renderer != null)
                    renderer.setCenter(getOrigin());
            }
            else
                session.setSelectedTarget(null);
        }
    }

    /**
     * Returns the stored point itself, so changes the caller makes show up in the next frame.
     */
    public final GeoPoint getRouteStart()
    {
        return routeStart;
    }

    /**
     * Stores a copy of the point; null removes the start, which also hides the planned line.
     */
    public final void setRouteStart(GeoPoint routeStart)
    {
        if (routeStart != null)
            this.routeStart = new GeoPoint(routeStart);
        else
            this.routeStart = null;
    }

    public final GeoPoint getRouteEnd()
    {
        return routeEnd;
    }

    public final void setRouteEnd(GeoPoint routeEnd)
    {
        if (routeEnd != null)
            this.routeEnd = new GeoPoint(routeEnd);
        else
            this.routeEnd = null;
    }

    /**
     * The first call shows a loading alert of type 6 when the RMS engine is in state 2 or 3. The
     * flag is cleared whatever the state, so later calls never show the alert.
     */
    public final void pause()
    {
        if (showLoadingNotice)
        switch (EngineManager.getRmsEngine().getState())
        {
            case 2:
                {
                    DisplayQueue.pushTypedAlert(null,
                            Resources.getLocalisedString("TEXT_LOADING_MAP_LEVELS"),
                            6);
                }
                break;
            case 3:
                {
                    DisplayQueue.pushTypedAlert(null,
                            Resources.getLocalisedString("TEXT_LOADING_MAP_LEVELS"),
                            6);
                }
                break;
            default:
                break;
        }

        showLoadingNotice = false;
    }

    /**
     * The static accessors below give the helper threads access to this screen's private fields
     * through the instance they are given.
     */
    static boolean isAutoMoving(MapScreen m1)
    {
        return m1.autoMoving;
    }

    static void setAutoMoving(MapScreen m1, boolean autoMoving)
    {
        m1.autoMoving = autoMoving;
    }

    static int getStepY(MapScreen m1)
    {
        return m1.stepY;
    }

    /**
     * Returns minZoom, which is 20.
     */
    static int getMaxZoom()
    {
        return minZoom;
    }

    static void setStepY(MapScreen m1, int stepY)
    {
        m1.stepY = stepY;
    }

    static int getStepX(MapScreen m1)
    {
        return m1.stepX;
    }

    static int getZoomLimit()
    {
        return zoomLimit;
    }

    static void setStepX(MapScreen m1, int stepX)
    {
        m1.stepX = stepX;
    }

    /**
     * Moves the cursor by one step while it is further than scrollEdge from the edge in that
     * direction, and otherwise scrolls the map by the same step. For example, with focusY at 4, up
     * scrolls north by stepY instead of moving the cursor.
     */
    static void moveView(MapScreen m1, int keyCode, int stepX, int stepY)
    {
        switch (keyCode)
        {
            case 1: // up
                if (m1.focusY > m1.scrollEdge)
                {
                    m1.selectAt(0, -stepY);
                    return;
                }
                m1.scrollBy(0.0, stepY);
                return;
            case 2: // down
                if (m1.focusY < m1.viewBottom - m1.contentOffset - m1.scrollEdge)
                {
                    m1.selectAt(0, stepY);
                    return;
                }
                m1.scrollBy(0.0, -stepY);
                return;
            case 3: // left
                if (m1.focusX > m1.scrollLimit + m1.scrollEdge)
                {
                    m1.selectAt(-stepX, 0);
                    return;
                }
                m1.scrollBy(-stepX, 0.0);
                return;
            case 4: // right
                if (m1.focusX < m1.scrollRange - m1.scrollEdge)
                {
                    m1.selectAt(stepX, 0);
                    return;
                }
                m1.scrollBy(stepX, 0.0);
                break;
            default:
                break;
        }
    }

    /**
     * Scrolls by three pan steps without moving the cursor: a 240 px wide view has panStepX 12, so
     * left or right moves 36 px.
     */
    static void panByStep(MapScreen m1, int keyCode)
    {
        switch (keyCode)
        {
            case 1: // up
                m1.scrollBy(0.0, 3*m1.panStepY);
                return;
            case 2: // down
                m1.scrollBy(0.0, -3*m1.panStepY);
                return;
            case 3: // left
                m1.scrollBy(-3*m1.panStepX, 0.0);
                return;
            case 4: // right
                m1.scrollBy(3*m1.panStepX, 0.0);
                break;
            default:
                break;
        }
    }

    static boolean isKeyHeld(MapScreen m1)
    {
        return m1.keyHeld;
    }

    static int getDefaultMode()
    {
        return defaultMode;
    }

    static int getDefaultStep()
    {
        return defaultStep;
    }

    static boolean isPanned(MapScreen m1)
    {
        return m1.panned;
    }

    static MapEngine getRenderer(MapScreen m1)
    {
        return m1.renderer;
    }

    static GeoPoint getOrigin(MapScreen m1)
    {
        return m1.getOrigin();
    }

    /**
     * Clears the flag that scrollBy sets.
     */
    static void clearPanned(MapScreen m1, boolean panned)
    {
        m1.panned = false;
    }
}
