/*
 * Map screen that stacks three shared layers around the map view, holds the GPS, track log, route,
 * target and line engines, and tracks a single wait for a fresh GPS fix. initialize adds the
 * layers, initBuffer pulls current engine data and pushes targets into the map and layers,
 * onLayout sizes the layers, and handle updates state from engine events. startNavigation opens
 * the wait; while it runs, a 206 or 207 event with a newer fix closes it, and a 255 event or
 * confirming the waiting alert cancels it. gpsActive, gpsStartTime, gpsFixPending and gpsDialogId
 * carry that wait between these methods.
 */
package unnamed;

import java.util.Vector;

public abstract class GpsMapScreen extends ViewBase {
    private RouteLayer routeLayer = null;
    private TrackLayer trackLayer = null;
    private OverlayLayer overlayLayer = null;

    protected GpsEngineImpl mapModel = null;
    private TrackLogEngine gpsRegistry = null;
    private RouteManager tracker = null;
    protected TargetManager session = null;
    protected LineManager store = null;

    protected Target currentTarget = null;
    protected Target routeTarget = null;

    /**
     * Latest GpsState from the GPS engine; getDistanceToTarget and currentPosition read
     * route.position.position directly, so initBuffer or a 206/207 event must have set it first.
     */
    protected GpsState route = null;
    protected TrackRecorder placemark = null;

    protected Route track = null;
    protected TrackRecorder ownPlacemark = null;

    protected Vector waypoints = null;

    /**
     * True from startNavigation until the wait ends; onStop clears it too.
     */
    private boolean gpsActive = false;
    /**
     * Settings.now() at startNavigation; a fix must be stamped later than this to end the wait,
     * and 0 means no wait.
     */
    private long gpsStartTime = 0L;
    /**
     * Id returned by pushTypedAlert for the waiting alert and matched in onConfirmation; -1 when
     * there is none.
     */
    private int gpsDialogId = -1;

    /**
     * Starts at -1, so the first setZoom call with any other value always draws.
     */
    private int zoomLevel = -1;

    /**
     * True when the GPS engine was already active at startNavigation; ending the wait then leaves
     * updates running.
     */
    private boolean gpsFixPending = false;

    public GpsMapScreen() {
        this.leftKeyId = 1090;
        this.rightKeyId = 9200;
    }

    public void initialize() {
        super.initialize();

        this.routeLayer = RouteLayer.getInstance();
        this.trackLayer = TrackLayer.getInstance();
        this.overlayLayer = OverlayLayer.getInstance();

        // Overlay visibility follows boolean setting 27, read here and again in onStart.
        this.overlayLayer.setActive(Settings.getBoolean(27));

        addItem(this.routeLayer);
        addItem(this.trackLayer);
        addItem(this.overlayLayer);
    }

    public synchronized void onStart() {
        EngineManager.addListener(this, 473);

        EngineManager.getMapEngine().attach(this);

        // Re-read on every start, so a change to setting 27 made while the screen was stopped
        // takes effect.
        this.overlayLayer.setActive(Settings.getBoolean(27));

        super.onStart();
    }

    public synchronized void onStop() {
        EngineManager.removeListener(this, 473);

        super.onStop();

        // After this, 206/207 events no longer run the branch that ends a wait begun before
        // stopping.
        this.gpsActive = false;
    }

    public void initBuffer() {
        super.initBuffer();

        // Any engine may be null; each read below is guarded by a check on the engine it depends
        // on.
        this.mapModel = EngineManager.getGpsEngine();
        this.gpsRegistry = EngineManager.getTrackLogEngine();
        this.tracker = EngineManager.getRouteEngine();
        this.session = EngineManager.getTargetEngine();
        this.store = EngineManager.getLineEngine();
        if (this.mapModel != null) this.route = this.mapModel.getCurrentGpsData();
        if (this.tracker != null) this.track = this.tracker.getRoute();
        if (this.session != null) {
            this.currentTarget = TargetManager.getSelectedTarget();
            this.routeTarget = TargetManager.getNavTarget();
        }
        if (this.gpsRegistry != null) {
            this.placemark = this.gpsRegistry.getCurrentTrack();
            // Finds the track log named by the own-position target's id; handle repeats this
            // lookup for event 810.
            this.ownPlacemark = TrackLogEngine.findTrackByName(TargetManager.getOwnPosTarget().getId());
        }

        // A nonzero setting 33 with the track layer active gives the pager bar background -1,
        // otherwise color 300, the same choices onLayout makes.
        if ((Settings.getInt(33) != 0) &&
                (this.trackLayer.isActive())) {
            pagerBar.setBackground(-1);
        } else {
            pagerBar.setBackground(UiResources.getColor(300));
        }

        this.mapView.onEnter(1, this.currentTarget);

        this.routeLayer.setTarget(0, this.currentTarget);
        this.trackLayer.onEnter(0, this.routeTarget);

        this.overlayLayer.onEnter(0, null);
    }

    public void onHide() {
        super.onHide();

        this.routeLayer.onExit();
        this.trackLayer.onExit();
        this.overlayLayer.onExit();
    }

    /**
     * contentOffset is the top edge of free space and grows as the route layer takes rows from the
     * top; viewBottom is the bottom edge and shrinks as the track and overlay layers take rows
     * from the bottom. With contentOffset 20 and viewBottom 300, a route height of 40 moves
     * contentOffset to 60, a track height of 30 puts the track layer at y 270, and an overlay
     * height of 25 puts it at y 245, just above the track layer.
     */
    public void onLayout() {
        this.routeLayer.setActive(!isDrawingDisabled());
        this.trackLayer.setActive(!isDrawingDisabled());

        int i = 0;

        if (this.routeLayer.isActive()) {

            // Measured against the height still free between the two edges.
            i = this.routeLayer.measure(this.viewBottom - this.contentOffset, getScreenWidth());

            this.routeLayer.setBounds(0, this.contentOffset, getScreenWidth(), i);

            this.contentOffset += i;
        }

        if (this.trackLayer.isActive()) {
            switch (Settings.getInt(33)) {
                // Mode 1 places the track layer just below viewBottom, as tall as the pager bar
                // plus one, without shrinking the content area, and splits it at the pager bar's
                // width.
                case 1:
                    pagerBar.setBackground(-1);

                    this.trackLayer.setBounds(0, this.viewBottom, getScreenWidth(), pagerBar
                            .getHeight2() + 1);

                    this.trackLayer.setSplitX(pagerBar.getWidth2());

                    break;
                // Mode 2 gives the track layer no new bounds and leaves the background unchanged.
                case 2:
                    break;
                default:
                    pagerBar.setBackground(UiResources.getColor(300));
                    i = this.trackLayer.measure(this.viewBottom - this.contentOffset, getScreenWidth());

                    this.viewBottom -= i;

                    this.trackLayer.setBounds(0, this.viewBottom, getScreenWidth(), i);

                    this.trackLayer.setSplitX(0);
            }
        } else {
            pagerBar.setBackground(UiResources.getColor(300));
        }

        if (this.overlayLayer.isActive()) {
            i = this.overlayLayer.measure(this.viewBottom - this.contentOffset, getScreenWidth());

            this.viewBottom -= i;

            this.overlayLayer.setBounds(0, this.viewBottom, getScreenWidth(), i);
        }
    }

    public boolean handle(AppEvent event) {
        // Only events the base view leaves unhandled reach the switch; every case except default
        // reports the event as consumed.
        if (!super.handle(event)) {
            Object payload = null;
            switch (event.getType()) {
                case 603:

                    // 603 replaces ownPlacemark only when the recorder's source path is the
                    // own-position target's id; 604 and 605 clear it only for that id but repaint
                    // for any id.
                    payload = (TrackRecorder) event.getPayload();
                    if ((payload != null) &&
                            (((TrackRecorder) payload).getSourcePath().equals(TargetManager.getOwnPosTarget().getId()))) {
                        this.ownPlacemark = ((TrackRecorder) payload);
                    }

                    break;
                case 604:
                case 605:

                    payload = (String) event.getPayload();
                    if ((payload != null) &&
                            (((String) payload).equals(TargetManager.getOwnPosTarget().getId()))) {
                        this.ownPlacemark = null;
                    }
                    requestRepaint();
                    break;
                // 802 and 303 are consumed without any action.
                case 802:
                    break;
                case 810:
                    // A payload that is not a Target becomes null, and like a target with flag 16
                    // this makes the own-position track be looked up again.
                    try {
                        this.currentTarget = ((Target) event.getPayload());
                    } catch (Exception e) {
                        this.currentTarget = null;
                    }
                    if ((this.currentTarget == null) || (this.currentTarget.hasFlag(16))) {
                        this.ownPlacemark = TrackLogEngine.findTrackByName(TargetManager.getOwnPosTarget().getId());
                    }

                    this.routeLayer.setTarget(0, this.currentTarget);
                    this.routeLayer.setActive(!isDrawingDisabled());

                    relayoutToScreen();
                    break;
                case 811:

                    this.routeTarget = ((Target) event.getPayload());
                    this.trackLayer.onEnter(0, this.routeTarget);
                    this.trackLayer.setActive(!isDrawingDisabled());

                    relayoutToScreen();

                    // A new navigation target also closes every open panel.
                    popAllPanels(false);

                    break;
                case 818:

                    // 818 reapplies the stored currentTarget without changing it.
                    this.routeLayer.setTarget(0, this.currentTarget);
                    this.routeLayer.setActive(!isDrawingDisabled());

                    relayoutToScreen();
                    break;
                case 702:
                    this.track = ((Route) event.getPayload());
                    requestRepaint();
                    break;
                case 1003:
                    // Only a value of type 27, the same number as the overlay setting, is acted
                    // on; the overlay follows its boolean, and other types are still consumed.
                    payload = (VariantValue) event.getPayload();
                    if (payload != null) {
                        switch (((VariantValue) payload).getType()) {
                            case 27:
                                this.overlayLayer.setActive(((VariantValue) payload).asBoolean());
                                break;
                        }
                    }
                    return true;
                case 206:
                case 207:
                    if (this.mapModel != null) {
                        // 206 and 207 refresh route and the own-position target whether or not a
                        // wait is running.
                        this.route = this.mapModel.getCurrentGpsData();

                        if ((this.session != null) && (TargetManager.getOwnPosTarget() != null)) {
                            TargetManager.getOwnPosTarget().refresh();
                        }

                        GpsState gpsState = null;

                        if (this.gpsActive) {
                            // A fix only counts if it has positive quality and is time-stamped
                            // after startNavigation ran. This keeps a cached pre-request position from
                            // ending the wait.
                            if ((this.gpsStartTime > 0L) &&
                                    (event.getPayload() != null)) {
                                gpsState = (GpsState) event.getPayload();
                                if ((gpsState != null) &&
                                        (gpsState.position != null) &&
                                        (gpsState.fixQuality > 0) &&
                                        (gpsState.position.timestamp > this.gpsStartTime)) {
                                    // On a qualifying fix the selected target is cleared, the
                                    // alert dismissed and the wait reset; GPS updates stop only
                                    // when gpsFixPending is false, meaning startNavigation had to
                                    // connect the engine itself.
                                    EngineManager.getTargetEngine().setSelectedTarget((Target) null);
                                    DisplayQueue.dismissAlert();
                                    this.gpsStartTime = 0L;
                                    this.gpsActive = false;
                                    if (!this.gpsFixPending) this.mapModel.stopGpsUpdate();
                                }
                            }
                        }
                    }
                    return true;
                case 303:
                    break;
                case 255:
                    // 255 ends the wait as a cancelled alert does, then shows the failure message.
                    DisplayQueue.dismissAlert();
                    this.gpsStartTime = 0L;
                    this.gpsActive = false;
                    if ((this.mapModel != null) && (!this.gpsFixPending)) this.mapModel.stopGpsUpdate();
                    this.gpsDialogId = -1;
                    DisplayQueue.showError(Resources.getLocalisedString("TEXT_UPDATING_LOCATION_FAILED"));
                    return true;
                default:
                    return false;
            }
        }
        return true;
    }

    public boolean handleKey(int keyCode) {
        return super.handleKey(keyCode);
    }

    public boolean pressKey(int keyCode, boolean repeated, boolean held) {
        return super.pressKey(keyCode, repeated, held);
    }

    public boolean releaseKey(int keyCode, boolean repeated, boolean held) {
        return super.releaseKey(keyCode, repeated, held);
    }

    /**
     * Gives the own-position-to-target distance cast to int, or -1 when the target or either point
     * is null.
     */
    protected final int getDistanceToTarget(Target target) {
        if (target != null) {
            GeoPoint ownPoint = this.route.position.position;
            GeoPoint targetPoint = target.getPosition();
            if ((ownPoint != null) && (targetPoint != null)) {

                return (int) GeoMath.distance(ownPoint, targetPoint, false);
            }
        }

        return -1;
    }

    public GeoPoint currentPosition() {
        return new GeoPoint(this.route.position.position);
    }

    /**
     * Creates a type 8 target at the current position and makes it both the mark and the
     * navigation target; session must be non-null.
     */
    public final void addWaypoint() {
        Target waypoint = new Target(8);

        waypoint.setPosition(currentPosition());

        this.session.setMarkTarget(waypoint);
        this.session.setNavTarget(waypoint);
    }

    /**
     * Does nothing without a GPS engine. An inactive engine is connected and gpsFixPending set
     * false, so ending the wait stops it again; an active engine only has its receiver checked,
     * and its updates keep running afterwards. The alert id is stored so onConfirmation can
     * recognise this alert.
     */
    public final void startNavigation() {
        if (this.mapModel != null) {
            this.gpsActive = true;
            this.gpsStartTime = Settings.now();

            if (!this.mapModel.isActive()) {

                this.gpsFixPending = false;
                this.mapModel.connect2(null, null, true);
            } else {

                this.gpsFixPending = true;
                this.mapModel.checkReceiver();
            }

            this.gpsDialogId = DisplayQueue.pushTypedAlert(this, Resources.getLocalisedString("TEXT_GPS_WAITING_FOR_SIGNAL"), 6);
        }
    }

    /**
     * Confirming the waiting alert cancels the wait like event 255 but shows no error; other ids
     * go to the base view.
     */
    public final void onConfirmation(int id, boolean confirmed, String text) {
        if (id == this.gpsDialogId) {
            DisplayQueue.dismissAlert();
            this.gpsStartTime = 0L;
            this.gpsActive = false;

            if ((this.mapModel != null) && (!this.gpsFixPending)) this.mapModel.stopGpsUpdate();
            this.gpsDialogId = -1;

            return;
        }
        super.onConfirmation(id, confirmed, text);
    }

    /**
     * Redraws only when the value changes, passing it to mapView.drawSignalLevel.
     */
    public final void setZoom(int zoom) {
        if (this.zoomLevel != zoom) {
            this.zoomLevel = zoom;
            this.mapView.drawSignalLevel(zoom);
        }
    }
}
