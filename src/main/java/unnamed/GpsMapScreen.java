package unnamed;

import java.util.Vector;

public abstract class GpsMapScreen extends ViewBase {
    private RouteLayer routeLayer = null;
    private TrackLayer trackLayer = null;
    private CoordinateLabel overlayLayer = null;

    protected GpsEngineImpl mapModel = null;
    private TrackLogEngine gpsRegistry = null;
    private RouteManager tracker = null;
    protected TargetManager session = null;
    protected LineManager store = null;

    protected Target currentTarget = null;
    protected Target routeTarget = null;

    protected GpsState route = null;
    protected TrackRecorder placemark = null;

    protected Track track = null;
    protected TrackRecorder ownPlacemark = null;

    protected Vector waypoints = null;

    private boolean gpsActive = false;
    private long gpsStartTime = 0L;
    private int gpsDialogId = -1;

    private int zoomLevel = -1;

    private boolean gpsFixPending = false;

    public GpsMapScreen() {
        this.screenType = 1090;
        this.screenMode = 9200;
    }

    public void initialize() {
        super.initialize();

        this.routeLayer = RouteLayer.getInstance();
        this.trackLayer = TrackLayer.getInstance();
        this.overlayLayer = CoordinateLabel.getInstance();

        this.overlayLayer.setActive(Settings.getBoolean(27));

        addLayer(this.routeLayer);
        addLayer(this.trackLayer);
        addLayer(this.overlayLayer);
    }

    public synchronized void onStart() {
        EngineManager.register(this, 473);

        EngineManager.getMapEngine().attach(this);

        this.overlayLayer.setActive(Settings.getBoolean(27));

        super.onStart();
    }

    public synchronized void onStop() {
        EngineManager.unregister(this, 473);

        super.onStop();

        this.gpsActive = false;
    }

    public void initBuffer() {
        super.initBuffer();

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
            this.ownPlacemark = this.gpsRegistry.getCurrentTrack();
            this.placemark = TrackLogEngine.findTrackByName(TargetManager.getOwnPosTarget().getFileName());
        }

        // Setting 33 nonzero with an active track layer makes the soft key bar background -1;
        // otherwise it takes color 300. onLayout repeats this choice per mode.
        if ((Settings.getInt(33) != 0) &&
                (this.trackLayer.isActive())) {
            this.softKeyBar.setBackground(-1);
        } else {
            this.softKeyBar.setBackground(UiResources.getColor(300));
        }

        // Layers are pointed at the targets just fetched above. currentTarget may be null if there
        // was no target engine.
        this.mapView.setTarget(1, this.currentTarget);

        this.routeLayer.setTarget(0, this.currentTarget);
        this.trackLayer.setTarget(0, this.routeTarget);

        this.overlayLayer.onEnter(0, null);
    }

    public void onHide() {
        super.onHide();

        this.routeLayer.onExit();
        this.trackLayer.onExit();
        this.overlayLayer.onExit();
    }

    /**
     * Order matters. The route layer takes space from the top by advancing contentOffset. The
     * track and overlay layers take space from the bottom by lowering viewBottom, so each later
     * measure sees the height left over.
     */
    public void onLayout() {
        this.routeLayer.setActive(!isDrawingDisabled());
        this.trackLayer.setActive(!isDrawingDisabled());

        int i = 0;

        if (this.routeLayer.isActive()) {

            i = this.routeLayer.measure(this.viewBottom - this.contentOffset, getScreenWidth());

            this.routeLayer.layout(0, this.contentOffset, getScreenWidth(), i);

            this.contentOffset += i;
        }

        if (this.trackLayer.isActive()) {
            // Mode 1 lays the track layer over the soft key bar, one pixel taller than the bar,
            // and takes no content space. Mode 2 gives it no layout. Any other value stacks it
            // above the bottom edge.
            switch (Settings.getInt(33)) {
                case 1:
                    this.softKeyBar.setBackground(-1);

                    this.trackLayer.layout(0, this.viewBottom, getScreenWidth(), this.softKeyBar
                            .getHeight() + 1);

                    this.trackLayer.setCurrentIndex(this.softKeyBar.getSpan());

                    break;
                case 2:
                    break;
                default:
                    this.softKeyBar.setBackground(UiResources.getColor(300));
                    i = this.trackLayer.measure(this.viewBottom - this.contentOffset, getScreenWidth());

                    this.viewBottom -= i;

                    this.trackLayer.layout(0, this.viewBottom, getScreenWidth(), i);

                    this.trackLayer.setCurrentIndex(0);
            }
        } else {
            this.softKeyBar.setBackground(UiResources.getColor(300));
        }

        if (this.overlayLayer.isActive()) {
            i = this.overlayLayer.measure(this.viewBottom - this.contentOffset, getScreenWidth());

            this.viewBottom -= i;

            this.overlayLayer.layout(0, this.viewBottom, getScreenWidth(), i);
        }
    }

    public boolean handle(AppEvent event) {
        if (!super.handle(event)) {
            Object payload = null;
            switch (event.getType()) {
                case 603:

                    payload = (TrackRecorder) event.getPayload();
                    if ((payload != null) &&
                            (((TrackRecorder) payload).getSourcePath().equals(TargetManager.getOwnPosTarget().getFileName()))) {
                        this.placemark = ((TrackRecorder) payload);
                    }

                    break;
                case 604:
                case 605:

                    payload = (String) event.getPayload();
                    if ((payload != null) &&
                            (((String) payload).equals(TargetManager.getOwnPosTarget().getFileName()))) {
                        this.placemark = null;
                    }
                    refreshTargets();
                    break;
                case 802:
                    break;
                case 810:
                    try {
                        this.currentTarget = ((Target) event.getPayload());
                    } catch (Exception e) {
                        this.currentTarget = null;
                    }
                    // With no selected target, or one with flag 16, the own-position track file is
                    // looked up by name.
                    if ((this.currentTarget == null) || (this.currentTarget.hasFlag(16))) {
                        this.placemark = TrackLogEngine.findTrackByName("OwnPosTarget.gpx");
                    }

                    this.routeLayer.setTarget(0, this.currentTarget);
                    this.routeLayer.setActive(!isDrawingDisabled());

                    refreshRoute();
                    break;
                case 811:

                    this.routeTarget = ((Target) event.getPayload());
                    this.trackLayer.setTarget(0, this.routeTarget);
                    this.trackLayer.setActive(!isDrawingDisabled());

                    refreshRoute();

                    // Closes every open panel once a new navigation target is set.
                    popAllPanels(false);

                    break;
                case 818:

                    this.routeLayer.setTarget(0, this.currentTarget);
                    this.routeLayer.setActive(!isDrawingDisabled());

                    refreshRoute();
                    break;
                case 702:
                    this.track = ((Track) event.getPayload());
                    refreshTargets();
                    break;
                case 1003:
                    payload = (VariantValue) event.getPayload();
                    if (payload != null) {
                        switch (((VariantValue) payload).getType()) {
                            case 27:
                                this.overlayLayer.setActive(((VariantValue) payload).asBoolean());
                                break;
                        }
                    }
                    // Settings changes are consumed here; only key 27 (overlay visibility) is
                    // acted on.
                    return true;
                case 206:
                case 207:
                    if (this.mapModel != null) {
                        this.route = this.mapModel.getCurrentGpsData();

                        if ((this.session != null) && (TargetManager.getOwnPosTarget() != null)) {
                            TargetManager.getOwnPosTarget().refresh();
                        }

                        GpsState gpsState = null;

                        if (this.gpsActive) {
                            // A fix only counts if it has positive quality and is time-stamped
                            // after startGpsFix ran. This keeps a cached pre-request position from
                            // ending the wait.
                            if ((this.gpsStartTime > 0L) &&
                                    (event.getPayload() != null)) {
                                gpsState = (GpsState) event.getPayload();
                                if ((gpsState != null) &&
                                        (gpsState.position != null) &&
                                        (gpsState.fixQuality > 0) &&
                                        (gpsState.position.time > this.gpsStartTime)) {
                                    EngineManager.getTargetEngine().setSelectedTarget((Target) null);
                                    Alerts.dismissAlert();
                                    this.gpsStartTime = 0L;
                                    this.gpsActive = false;
                                    // Updates are stopped only if this screen connected the
                                    // receiver itself; if GPS was already running, it is left on.
                                    if (!this.gpsFixPending) this.mapModel.stopGpsUpdate();
                                }
                            }
                        }
                    }
                    return true;
                case 303:
                    break;
                // Failure path: clears the pending wait the same way a successful fix does, then
                // reports the error.
                case 255:
                    Alerts.dismissAlert();
                    this.gpsStartTime = 0L;
                    this.gpsActive = false;
                    if ((this.mapModel != null) && (!this.gpsFixPending)) this.mapModel.stopGpsUpdate();
                    this.gpsDialogId = -1;
                    Alerts.showError(Resources.getLocalisedString("TEXT_UPDATING_LOCATION_FAILED"));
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
     * Returns -1 when the target or either point is missing. It reads route.position directly, so
     * route and its position must be set.
     */
    protected final int getDistanceToTarget(Target target) {
        if (target != null) {
            GeoPoint ownPoint = this.route.position.point;
            GeoPoint targetPoint = target.getPoint();
            if ((ownPoint != null) && (targetPoint != null)) {

                return GeoMath.distance(ownPoint, targetPoint);
            }
        }

        return -1;
    }

    public GeoPoint currentPosition() {
        return new GeoPoint(this.route.position.point);
    }

    public final void addWaypoint() {
        Target waypoint = new Target(8);

        waypoint.addPoint(currentPosition());

        this.session.addTarget(waypoint);
        this.session.setNavTarget(waypoint);
    }

    /**
     * gpsFixPending records whether the receiver was already active. Every stop path checks it, so
     * only connections opened here get closed.
     */
    public final void startGpsFix() {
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

            this.gpsDialogId = Alerts.pushTypedAlert(this, Resources.getLocalisedString("TEXT_GPS_WAITING_FOR_SIGNAL"), 6);
        }
    }

    /**
     * Cancelling the waiting-for-signal dialog aborts the fix wait. Other dialog ids go to the
     * base class.
     */
    public final void onConfirmation(int id, boolean confirmed, String text) {
        if (id == this.gpsDialogId) {
            Alerts.dismissAlert();
            this.gpsStartTime = 0L;
            this.gpsActive = false;

            if ((this.mapModel != null) && (!this.gpsFixPending)) this.mapModel.stopGpsUpdate();
            this.gpsDialogId = -1;

            return;
        }
        super.onConfirmation(id, confirmed, text);
    }

    /**
     * Skips the map call when the zoom is unchanged. The initial -1 forces the first call through.
     */
    public final void setZoom(int zoom) {
        if (this.zoomLevel != zoom) {
            this.zoomLevel = zoom;
            this.mapView.setZoom(zoom);
        }
    }
}
