/*
 * Keeps a 3x3 cache of map tile images around the tile under the current position and paints it
 * through a MapRenderer, loading missing tiles first from a LocalMapStore and, while setting 6 is
 * on, from a MapServerClient. Position updates fill the shared currentRequest and signal a
 * MapRefreshWorker; the static updateTile, given the engine, then moves or clears the grid and
 * queues a centre request. Results come back through handleTileRequest, onImageLoaded and
 * onImageSaved, and handleQueryResult resolves the map layer and queues the empty neighbour cells
 * in an order picked from the viewport. Maintenance work (clearing caches, a server ping, layer
 * and tile deletion) is queued as prioritised tasks and done one at a time in run. Resets and map
 * switches bump ZoomLevel.revision, and dispatchTile drops any request stamped with an older one;
 * initialize, setTargetPosition and onLevelsLoaded must all have run before position updates take
 * effect.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Also serves as the alert listener: DisplayQueue.pushAlert is given this engine, and the user's
 * answers arrive in onConfirmation.
 */
public final class MapEngine
        extends BackgroundService
        implements Runnable {
    /**
     * Created and started in initialize; its signal() is what makes a new position or a reset take
     * effect.
     */
    private MapRefreshWorker refreshWorker = null;
    /**
     * The single Request reused for every position update: made by setTargetPosition, filled by
     * setCenter or updateLocationWithMap, and rerun in onConfirmation after a tile deletion.
     */
    private Request currentRequest = null;
    /**
     * Null when initialize found no app folder or failed; setCenter retries opening it with
     * LocalMapStore.reopen, and run drops it at shutdown.
     */
    private LocalMapStore localStore = null;
    private MapServerClient serverClient = null;
    private MapRenderer renderer = new MapRenderer();
    /**
     * resolveMap, clearMap and getMap lock on this object around currentMap, so a layer written on
     * one thread is seen by readers on another.
     */
    private Object mapLock = new Object();


    /**
     * The layer the grid belongs to; set by resolveMap from a request's projection, cleared by
     * reset and by updateTile when there is no map or the zoom index changed.
     */
    private MapLayer currentMap = null;

    // grid position of the centre tile
    private int column = 0;
    private int row = 0;
    private static int reserved = 0;
    /**
     * Centre before the last moveTo; updateTile compares it with the new centre to choose between
     * shifting the grid one cell and clearing it.
     */
    private int previousColumn = 0;
    private int previousRow = 0;


    /**
     * Each placeholder is painted once in initialize; handleTile picks one by result code: 1 from
     * server, 5 and unknown codes load error, 3 loading off, 4 not found, 12 in queue, plus layer
     * change for tiles of another layer.
     */
    private Image placeholderFromServer = null;
    private Image placeholderInQueue = null;
    private Image placeholderLoadError = null;
    private Image placeholderLoadingOff = null;
    private Image placeholderNotFound = null;
    private Image placeholderLayerChange = null;

    // 3x3 tile cache, indexed [row][column] around the centre tile
    private Image[][] tiles = new Image[3][3];


    /**
     * Zoom index seen by the last updateTile; starting at -1, a first call with a map differs from
     * it unless the current index is also -1, and is then handled as a zoom change that clears
     * grid and map.
     */
    private int lastZoomIndex = -1;

    /**
     * One event object, built in initialize, sent for every repaint notice.
     */
    private AppEvent redrawEvent = null;


    /**
     * The tile found by a task 117 request, kept until the user answers the delete confirmation.
     */
    private RouteEntry pendingDeleteTile = null;


    /**
     * -1 while no delete confirmation is open; otherwise the id DisplayQueue.pushAlert returned,
     * matched in onConfirmation.
     */
    private int deleteConfirmId = -1;

    /**
     * Same scheme for the unstable-connection alert; while it is set, handleServerError raises no
     * second alert.
     */
    private int unstableAlertId = -1;


    /**
     * Set by onLevelsLoaded; until then setCenter and updateLocationWithMap ignore positions.
     */
    private boolean enabled = false;


    // order in which the grid cells are requested, picked by where the viewport lies on the centre tile
    private static int[][] tileOrder = {{4, 0, 1, 2, 5, 8, 7, 6, 3}, {4, 5, 8, 7, 6, 3, 0, 1, 2}, {4, 7, 6, 3, 0, 1, 2, 5, 8}, {4, 3, 0, 1, 2, 5, 8, 7, 6}, {4, 5, 3, 7, 1, 6, 0, 2, 8}, {4, 1, 7, 5, 3, 0, 2, 8, 6}};


    /**
     * While true, position updates are ignored; set together with queuing task 1 in setSuspended.
     */
    private boolean suspended = false;


    public MapEngine(MessageHandler handler, int mode) {
        super(handler, 32);
    }


    /**
     * Returns 1 on success and 2 if any step throws; on failure neither the refresh worker nor the
     * service thread is started. A missing app folder engine is turned into an exception so it
     * takes the same path.
     */
    public final int initialize() {
        try {
            AppDataStore appFolder = EngineManager.getAppFolderEngine();
            if (appFolder == null) {
                throw new Exception("MMC engine not running");
            }
            this.localStore = LocalMapStore.open(appFolder, this);
            this.serverClient = MapServerClient.getInstance(this.localStore, this);


            // Position updates stay ignored until onLevelsLoaded sets enabled.
            EngineManager.getRmsEngine().requestMapLevelLoad();


            Font font = UiResources.boldTextFont;
            // Colour ids for the tile background and for the border lines and labels.
            int backgroundColor = UiResources.getColor(460);
            int foregroundColor = UiResources.getColor(461);


            // empty tile frame that every placeholder is drawn onto
            Image background = Image.createImage(240, 240);
            Graphics graphics = background.getGraphics();


            graphics.setColor(backgroundColor);
            graphics.fillRect(0, 0, 240, 240);


            graphics.setColor(foregroundColor);
            // Only the left and top edges are drawn, so tiles placed side by side show a single
            // grid line between neighbours.
            graphics.drawLine(0, 0, 0, 240);
            graphics.drawLine(0, 0, 240, 0);


            String str = Resources.getLocalisedString("MAP_PLACEHOLDER_FROMSERVER");
            this.placeholderFromServer = Image.createImage(240, 240);
            Graphics tileGraphics = this.placeholderFromServer.getGraphics();
            // In MIDP Graphics anchor 20 is TOP|LEFT and 40 is BOTTOM|RIGHT, so each label is
            // drawn starting 40 pixels in from the top-left corner and again ending 40 pixels in
            // from the bottom-right corner.
            tileGraphics.drawImage(background, 0, 0, 20);
            tileGraphics.setColor(foregroundColor);
            tileGraphics.setFont(font);
            tileGraphics.drawString(str, 40, 40, 20);
            tileGraphics.drawString(str, 200, 200, 40);


            str = Resources.getLocalisedString("MAP_PLACEHOLDER_INQUEUE");
            this.placeholderInQueue = Image.createImage(240, 240);
            tileGraphics = this.placeholderInQueue.getGraphics();
            tileGraphics.drawImage(background, 0, 0, 20);
            tileGraphics.setColor(foregroundColor);
            tileGraphics.setFont(font);
            tileGraphics.drawString(str, 40, 40, 20);
            tileGraphics.drawString(str, 200, 200, 40);


            str = Resources.getLocalisedString("MAP_PLACEHOLDER_LOADERROR");
            this.placeholderLoadError = Image.createImage(240, 240);
            tileGraphics = this.placeholderLoadError.getGraphics();
            tileGraphics.drawImage(background, 0, 0, 20);
            tileGraphics.setFont(font);
            tileGraphics.setColor(foregroundColor);
            tileGraphics.drawString(str, 40, 40, 20);
            tileGraphics.drawString(str, 200, 200, 40);


            str = Resources.getLocalisedString("MAP_PLACEHOLDER_LOADINGOFF");
            this.placeholderLoadingOff = Image.createImage(240, 240);
            tileGraphics = this.placeholderLoadingOff.getGraphics();
            tileGraphics.drawImage(background, 0, 0, 20);
            tileGraphics.setFont(font);
            tileGraphics.setColor(foregroundColor);
            tileGraphics.drawString(str, 40, 40, 20);
            tileGraphics.drawString(str, 200, 200, 40);


            str = Resources.getLocalisedString("MAP_PLACEHOLDER_NOTFOUND");
            this.placeholderNotFound = Image.createImage(240, 240);
            tileGraphics = this.placeholderNotFound.getGraphics();
            tileGraphics.drawImage(background, 0, 0, 20);
            tileGraphics.setFont(font);
            tileGraphics.setColor(foregroundColor);
            tileGraphics.drawString(str, 40, 40, 20);
            tileGraphics.drawString(str, 200, 200, 40);


            str = Resources.getLocalisedString("MAP_PLACEHOLDER_LAYERCHANGE");
            this.placeholderLayerChange = Image.createImage(240, 240);
            tileGraphics = this.placeholderLayerChange.getGraphics();
            tileGraphics.drawImage(background, 0, 0, 20);
            tileGraphics.setFont(font);
            tileGraphics.setColor(foregroundColor);
            tileGraphics.drawString(str, 40, 40, 20);
            tileGraphics.drawString(str, 200, 200, 40);


            // Built here once and reused by redraw and setTile for every repaint notice.
            this.redrawEvent = new AppEvent(403, null);
        } catch (Exception exception) {
            log(exception.toString());
            return 2;
        }


        // Threads start only after the whole setup above has succeeded.
        this.refreshWorker = new MapRefreshWorker(this, null);
        this.refreshWorker.start();
        startThread(this);


        return 1;
    }


    /**
     * Dispatches pending results of the store and server client classes before shutdown() stops
     * the service; once run sees the shutdown flag it drops both references and fires event 3.
     */
    public final void setRunning(boolean running) {
        LocalMapStore.dispatchResult();
        MapServerClient.dispatchResult();


        shutdown();
    }


    /**
     * Suspending queues task 1 at priority 2, which run handles by emptying the grid and the local
     * tile cache. Resuming only lowers the flag; tiles come back when a later position update or
     * reset signals the worker.
     */
    public final void setSuspended(boolean suspend) {
        if (suspend) {
            this.suspended = true;
            addTask(new PrioritizedItem(1, 2, null));
        } else {
            this.suspended = false;
        }
    }


    /**
     * Renders a new frame of the given size and offsets, rescales it for the current map (getMap
     * may return null before any map was resolved), repaints all nine cells into it with notice,
     * then sends event 402 carrying the frame image.
     */
    public final void setViewport(int x, int y, int width, int height, int offsetX, int offsetY) {
        Image frame = this.renderer.renderFrame(0, 0, width, height, offsetX, offsetY);
        this.renderer.updateScale(getMap());
        redraw(true);
        sendEvent(new AppEvent(402, frame));
    }


    /**
     * handleQueryResult compares these viewport bounds with the centre tile to choose the loading
     * order.
     */
    public final MapBounds getBounds() {
        return this.renderer.getBounds();
    }


    /**
     * Ignored while suspended or not yet enabled. currentRequest must have been created by
     * setTargetPosition first. The worker is signalled to apply the new position.
     */
    public final void setCenter(GeoPoint point) {
        // On a first start the device folder is made only at the licence gate, after initialize:
        // the map store opens (and its levels load) once the maps folder is there.
        if (this.localStore == null && (this.localStore = LocalMapStore.reopen(this)) != null) {
            // The listener that attach set on the old client is carried over to the new instance.
            GpsMapScreen callback = this.serverClient.callback;
            MapServerClient.dispatchResult();
            this.serverClient = MapServerClient.getInstance(this.localStore, this);
            this.serverClient.callback = callback;
            EngineManager.getRmsEngine().requestMapLevelLoad();
        }
        if ((!this.suspended) && (this.enabled)) {
            this.currentRequest.position.copyFrom(point);
            this.currentRequest.filter = ZoomLevel.getCurrent();
            this.currentRequest.maxX = this.currentRequest.filter.getTheme();
            // The theme goes to maxX and the scale limits to minX and minY; maxY gets 0 here,
            // while updateLocationWithMap stores a layer id in it.
            this.currentRequest.maxY = 0;
            this.currentRequest.minX = this.currentRequest.filter.getScaleMin();
            this.currentRequest.minY = this.currentRequest.filter.getScaleMax();
            // No tile is loaded on the calling thread; the filled request waits for the refresh
            // worker.
            this.refreshWorker.signal();
        }
    }


    /**
     * Like setCenter, but first switches the current zoom level to the layer's theme and scale
     * when ZoomLevel knows that pair (indexOf below 0 leaves the level as it was) and stores the
     * layer id in maxY. currentRequest must already exist.
     */
    public final void updateLocationWithMap(GeoPoint point, MapLayer layer) {
        if ((!this.suspended) && (this.enabled)) {
            this.currentRequest.position.copyFrom(point);


            if ((!this.suspended) && (this.enabled)) {
                int zoomIndex;
                if ((zoomIndex = ZoomLevel.indexOf(layer.themeId, layer.scale)) >= 0) {
                    ZoomLevel.setCurrentIndex(zoomIndex);
                }


                this.currentRequest.filter = ZoomLevel.getCurrent();
                this.currentRequest.maxX = this.currentRequest.filter.getTheme();
                this.currentRequest.maxY = layer.layerId;
                this.currentRequest.minX = this.currentRequest.filter.getScaleMin();
                this.currentRequest.minY = this.currentRequest.filter.getScaleMax();


                this.refreshWorker.signal();
            }
        }
    }


    /**
     * Task 101: run pings the server; on success the grid and map are reset and event 401 is sent,
     * otherwise event 451.
     */
    public final void requestRefresh() {
        addTask(new PrioritizedItem(101, 1, null));
    }


    /**
     * Task 117: run lets the local store handle the request and may ask the user to confirm
     * deleting the tile it found.
     */
    public final void submit(Request request) {
        addTask(new PrioritizedItem(117, 1, request));
    }


    /**
     * Expects the layer at index 0 and a name at index 1; task 121 passes both to
     * removeMapLayerIfMismatch on the layer's source, saves it, resets and sends event 461.
     */
    public final void submit(Object[] layerAndName) {
        addTask(new PrioritizedItem(121, 1, layerAndName));
    }


    /**
     * Sets the listener on the current server client; setCenter copies it across if it replaces
     * the client.
     */
    public final void attach(GpsMapScreen listener) {
        this.serverClient.callback = listener;
    }


    /**
     * Takes queued tasks one at a time until the shutdown flag is set. The try sits inside the
     * outer loop, so a throwable from one task is logged and the loop goes on instead of ending
     * the thread. Codes without a case are dropped.
     */
    public final void run() {
        for (; ; ) {
            if (this.shutdown) {
                break;
            }
            try {
                while (!this.shutdown) {
                    PrioritizedItem task;
                    if ((task = nextTask()) != null) {
                        switch (task.getCode()) {
                            case 1:
                                // Task 1, queued by setSuspended, frees the grid images and the
                                // local store's tile cache.
                                clearTiles();


                                LocalMapStore.clearTileCache();


                                break;
                            case 101:
                                if (this.serverClient.pingServer()) {
                                    reset();
                                    sendEvent(new AppEvent(401, null));
                                } else {
                                    sendEvent(new AppEvent(451, null));
                                }
                                break;
                            case 113: {
                                // Task 113 removes the layer from its source and saves it; reset
                                // and event 461 follow even when layer or source is null, so the
                                // view rebuilds in every case.
                                MapLayer layer = (MapLayer) task.getValue();


                                if ((layer != null) && (layer.getSource() != null)) {
                                    layer.getSource().removeMapLayer(layer);
                                    layer.getSource().save();
                                }


                                reset();
                                sendEvent(new AppEvent(461, null));
                                break;
                            }
                            case 117: {
                                Request request = (Request) task.getValue();
                                ActivationResponse response = new ActivationResponse();
                                // While the local store is still null, the request is judged
                                // against a fresh, unfilled response.
                                if (this.localStore != null) {
                                    this.localStore.handleRequest(request, response);
                                }
                                // A delete confirmation is asked only for an enabled request whose
                                // local lookup found the tile (12, load queued) or returned 0, and only when a tile was
                                // found.
                                if ((request.enabled) && ((response.errCode == 0) || (response.errCode == 12))) {
                                    if (request.preferences != null) {
                                        // Held until the user answers; a confirmation in
                                        // onConfirmation removes this tile through its owner.
                                        this.pendingDeleteTile = request.preferences;
                                        this.deleteConfirmId = DisplayQueue.pushAlert(this,
                                                Resources.getLocalisedString("CONFIRM_SINGLE_MAP_TILE_DELETE"), null);
                                    }
                                }
                                break;
                            }
                            case 121: {
                                Object[] values;
                                // A null array is ignored with no reset and no event.
                                if ((values = (Object[]) task.getValue()) != null) {
                                    MapLayer layer = (MapLayer) values[0];
                                    String name = (String) values[1];


                                    if ((layer != null) && (layer.getSource() != null)) {
                                        layer.getSource().removeMapLayerIfMismatch(layer, name);
                                        layer.getSource().save();
                                    }
                                    reset();
                                    sendEvent(new AppEvent(461, null));
                                }
                                break;
                            }
                        }
                    }
                }
            } catch (Throwable throwable) {
                log("service EX: " + throwable.toString());
            }
        }
        // Reached once the shutdown flag is seen; both references are dropped before event 3 is
        // fired.
        this.localStore = null;
        this.serverClient = null;
        fireEvent(new AppEvent(3, null));
    }


    // returns true when the centre tile changed (or there is no map)
    private final boolean moveTo(MapLayer layer, GeoPoint point) {
        this.renderer.updatePosition(point);
        this.previousColumn = this.column;
        this.previousRow = this.row;
        // With no layer the centre keeps its old values while previous* are overwritten, so both
        // pairs match afterwards. Example: centre (10,5) and a point in column 11 give previous
        // (10,5), column 11 and true.
        if (layer != null) {
            this.renderer.updateOffset(layer);
            this.column = layer.columnOf(point);
            this.row = layer.rowOf(point);
            if ((this.previousColumn != this.column) || (this.previousRow != this.row)) {
                return true;
            }
            return false;
        }
        return true;
    }


    /**
     * Adopts the request's projection as current map only when its layer id differs. The switch
     * clears the grid, bumps the revision so requests queued for the old layer fail dispatchTile,
     * sends event 404 with the new tile steps, rescales and moves the centre to the request
     * position. It returns currentMap, which is null when no request has supplied a projection
     * since the last clear.
     */
    private final MapLayer resolveMap(Request request) {
        synchronized (this.mapLock) {
            if ((request != null) && (request.projection != null)) {
                if ((this.currentMap != null) && (this.currentMap.layerId == request.projection.layerId)) {
                    // DisplayQueue.dismissAlert is called on both paths that keep the map, never
                    // after a switch.
                    DisplayQueue.dismissAlert();
                } else {
                    this.currentMap = request.projection;


                    sendEvent(new AppEvent(404, new double[]{this.currentMap.stepLon, this.currentMap.stepLat}));


                    clearTiles();


                    ZoomLevel.revision += 1;


                    this.renderer.updateScale(this.currentMap);


                    moveTo(this.currentMap, request.position);
                }
            } else {
                DisplayQueue.dismissAlert();
            }
            return this.currentMap;
        }
    }


    /**
     * Used by reset and by updateTile; afterwards handleQueryResult needs a request projection to
     * get a map again.
     */
    private final void clearMap() {
        synchronized (this.mapLock) {
            this.currentMap = null;
            return;
        }
    }


    /**
     * Read under mapLock so callers on other threads see the layer written by resolveMap.
     */
    private final MapLayer getMap() {
        synchronized (this.mapLock) {
            return this.currentMap;
        }
    }


    /**
     * Empties grid and map and bumps the revision, so every request still queued fails the check
     * in dispatchTile; the worker is then signalled to start over.
     */
    private final void reset() {
        clearTiles();
        clearMap();


        ZoomLevel.revision += 1;


        this.refreshWorker.signal();
    }


    /**
     * Cells left null are painted with the in-queue placeholder by redraw and queued for loading
     * by handleQueryResult.
     */
    private final void clearTiles() {
        this.tiles[0][0] = null;
        this.tiles[0][1] = null;
        this.tiles[0][2] = null;
        this.tiles[1][0] = null;
        this.tiles[1][1] = null;
        this.tiles[1][2] = null;
        this.tiles[2][0] = null;
        this.tiles[2][1] = null;
        this.tiles[2][2] = null;
    }


    /**
     * Repaints all nine cells from an empty buffer; cell [r][c] goes to grid column column+c-1 and
     * row row+r-1, e.g. with centre (10,5) cell [0][2] lands at column 11, row 4. With notify
     * false nothing is sent, which updateTile uses when the centre did not move.
     */
    private void redraw(boolean notify) {
        this.renderer.clearBuffer();


        for (int tileRow = 0; tileRow < 3; tileRow++) {
            for (int tileColumn = 0; tileColumn < 3; tileColumn++) {
                if (this.tiles[tileRow][tileColumn] != null) {
                    this.renderer.drawTile(this.tiles[tileRow][tileColumn], this.column + tileColumn - 1, this.row + tileRow - 1);
                } else {
                    this.renderer.drawTile(this.placeholderInQueue, this.column + tileColumn - 1, this.row + tileRow - 1);
                }
            }
        }


        if (notify) {
            sendEvent(this.redrawEvent);
        }
    }


    /**
     * True for positions in the 3x3 block around the centre: with centre (10,5), (11,4) is near
     * and (12,5) is not. setTile indexes the array directly, so it must only get positions that
     * pass this.
     */
    private final boolean isNear(int tileColumn, int tileRow) {
        if ((Math.abs(this.column - tileColumn) <= 1) && (Math.abs(this.row - tileRow) <= 1)) {
            return true;
        }
        return false;
    }


    /**
     * Subtracts the centre and adds 1 to find the cell: centre (10,5) and tile (9,6) give
     * tiles[2][0]. A position outside the block would throw ArrayIndexOutOfBoundsException;
     * handleTile checks isNear first. The notice is sent only when drawTile returns true.
     */
    private final void setTile(int tileColumn, int tileRow, Image image) {
        this.tiles[(tileRow - this.row + 1)][(tileColumn - this.column + 1)] = image;


        if (this.renderer.drawTile(image, tileColumn, tileRow)) {
            sendEvent(this.redrawEvent);
        }
    }


    /**
     * Routes a finished tile request; synchronized on the engine like dispatchTile. A found tile
     * (preferences set) is passed on with its own code 0 or 12, while any other code goes to
     * handleServerError.
     */
    public final synchronized void handleTileRequest(Request request) {
        if (request.preferences != null) {
            if ((request.extras.errCode != 0) && (request.extras.errCode != 12)) {
                handleServerError(request.extras);
            } else {
                handleQueryResult(getMap(), request, request.extras.errCode);
            }
        } else if (request.stateIdle == 1) {
            // Stage 1 is the local stage (dispatchTile sends it to the local store). maxX holds
            // the theme set in setCenter, so theme 5 is answered as not found without a server
            // query.
            if (request.maxX == 5) {
                handleQueryResult(getMap(), request, 4);
            } else if (!Settings.getBoolean(6)) {
                // Setting 6 is turned off by the error paths below together with the
                // MAP_LOADING_OFF message; while it is false no server request is made and the
                // loading-off placeholder is shown.
                handleQueryResult(getMap(), request, 3);
            } else {
                // Stage 2 marks the request for the server, so a later dispatchTile routes it
                // there; the from-server placeholder is shown only if the client accepted it.
                request.stateIdle = 2;


                if (this.serverClient.enqueue(request)) {
                    handleTile(getMap(), request, 1);
                }
            }
        } else if ((request.extras.errCode != 0) && (request.extras.errCode != 5)) {
            // Past the local stage, codes 0 and 5 mean not found; other codes are reported and
            // shown as code 2, which handleTile logs and paints as a load error.
            handleServerError(request.extras);


            handleQueryResult(getMap(), request, 2);
        } else {
            handleQueryResult(getMap(), request, 4);
        }
    }


    /**
     * Re-routes a queued request only when it carries the current ZoomLevel.revision in pixelX and
     * its grid position is still inside the block; anything else is dropped, which is how reset
     * and map switches cancel outstanding loads.
     */
    public final synchronized void dispatchTile(Request request) {
        if ((request.pixelX == ZoomLevel.revision) && (isNear(request.screenX, request.screenY))) {
            if (request.stateIdle == 1) {
                this.localStore.enqueue(request);
            } else {
                this.serverClient.enqueue(request);
            }
        }
    }


    /**
     * Chooses what goes into the request's cell; nothing happens without a layer or when the cell
     * has left the block. A loaded icon wins unless its projection is another layer; then code 12
     * means in queue; then a request for another layer shows the layer-change placeholder; only
     * then does the code pick a placeholder.
     */
    private final void handleTile(MapLayer layer, Request request, int code) {
        if (layer != null) {
            request.updateScreenPosition(layer);
            if (isNear(request.screenX, request.screenY)) {
                if ((request.preferences != null) && (request.preferences.hasIcon())) {
                    if (request.projection.layerId == layer.layerId) {
                        setTile(request.screenX, request.screenY, request.preferences.icon);
                    } else {
                        setTile(request.screenX, request.screenY, this.placeholderLayerChange);
                    }
                } else if (code == 12) {
                    setTile(request.screenX, request.screenY, this.placeholderInQueue);
                } else if ((request.projection != null) && (request.projection.layerId != layer.layerId)) {
                    setTile(request.screenX, request.screenY, this.placeholderLayerChange);
                } else {
                    switch (code) {
                        // Code 0 without an icon leaves the cell as it was.
                        case 0:
                            break;
                        case 1:
                            setTile(request.screenX, request.screenY, this.placeholderFromServer);
                            break;
                        case 5:
                            setTile(request.screenX, request.screenY, this.placeholderLoadError);
                            break;
                        case 3:
                            setTile(request.screenX, request.screenY, this.placeholderLoadingOff);
                            break;
                        case 4:
                            setTile(request.screenX, request.screenY, this.placeholderNotFound);
                            break;
                        // Code 2 and unknown codes are logged and shown as load errors.
                        case 2:
                        default:
                            log(new StringBuffer().append("handleTile() error code not found: ").append(code).toString());
                            setTile(request.screenX, request.screenY, this.placeholderLoadError);
                            break;
                    }
                }
            }
        }
    }


    /**
     * requestId 1 marks the centre request set up by updateTile; only it may switch the map,
     * repaint the whole grid and queue the empty cells around it. Other requests just update their
     * own cell against the layer passed in. Throwables are logged and not rethrown, so a failure
     * stays out of the caller.
     */
    private final void handleQueryResult(MapLayer layer, Request request, int code) {
        try {
            if (request.requestId == 1) {
                layer = resolveMap(request);


                if (layer != null) {
                    handleTile(layer, request, code);


                    redraw(true);


                    if (layer != null) {
                        // Half a tile step per axis, given with the cell index to setAnchorPoint
                        // to place each queued cell's anchor point.
                        double oX = layer.stepLon / 2.0D;
                        double oY = layer.stepLat / 2.0D;


                        MapBounds bounds = new MapBounds();


                        int centerColumn = this.column;
                        int centerRow = this.row;


                        // Centre tile bounds run from its own column and row to the next ones.
                        bounds.min.lon = layer.xOfColumn(centerColumn);
                        bounds.min.lat = layer.yOfRow(centerRow);
                        bounds.max.lon = layer.xOfColumn(centerColumn + 1);
                        bounds.max.lat = layer.yOfRow(centerRow + 1);


                        int orderIndex = 0;
                        // cellCode compares the viewport bounds with the centre tile; the listed
                        // codes pick rows 1 to 5 of tileOrder, and any other code keeps row 0.
                        switch (this.renderer.getBounds().cellCode(bounds)) {
                            case 1122:
                            case 1123:
                            case 2122:
                                orderIndex = 1;
                                break;
                            case 1132:
                            case 2132:
                            case 2232:
                                orderIndex = 2;
                                break;
                            case 1232:
                                orderIndex = 5;
                                break;
                            case 2123:
                                orderIndex = 4;
                                break;
                            case 2133:
                            case 2223:
                            case 2233:
                                orderIndex = 3;
                                break;
                        }


                        if (orderIndex >= tileOrder.length) {
                            orderIndex = 0;
                        }


                        // queue every missing neighbour tile for loading from the local store
                        GeoPoint anchor = new GeoPoint();
                        // Each order starts at cell 4, the centre; cell n is tiles[n/3][n%3], e.g.
                        // 5 is tiles[1][2] at column+1. Only empty cells are queued, so tiles kept
                        // by shiftTiles are not loaded again.
                        for (int step = 0; step < 9; step++) {
                            int cell = tileOrder[orderIndex][step];
                            int cellRow = cell / 3;
                            int cellColumn = cell % 3;
                            if (this.tiles[cellRow][cellColumn] == null) {
                                bounds.setAnchorPoint(anchor, cell, oX, oY);


                                Request neighbour = new Request(anchor);
                                // Stamped with the current revision so dispatchTile drops it if
                                // the map is reset before it loads.
                                neighbour.pixelX = ZoomLevel.revision;


                                neighbour.copyFrom(request);


                                neighbour.updateScreenPosition(layer);


                                // Every queued cell goes to the local store first;
                                // handleTileRequest hands it on to the server only from the local
                                // stage.
                                this.localStore.enqueue(neighbour);
                            }
                        }
                    }
                } else {
                    // When no map can be resolved, event 405 is sent so the view can react. It
                    // carries the request's revision, so the view can tell a late one.
                    sendEvent(new AppEvent(405, new Integer(request.pixelX)));
                }
            } else {
                // Non-centre results use the layer the caller passed, getMap() in every caller
                // shown here.
                handleTile(layer, request, code);
            }
        } catch (Throwable throwable) {
            log(new StringBuffer().append("handleFinalMapQueryResult ").append(request).append(" ").append(0).append(" [").append(layer).append("/").append(this.currentMap).append("] ").append(throwable).toString());
        }
    }


    /**
     * Turns a failed ActivationResponse into a visible reaction. Codes 1 and 3 branch on errCause:
     * -400 is ignored, -200 raises the unstable-connection alert, -300 and other causes turn
     * setting 6 off with a warning. Codes 2 and 5 are only logged; 8, and 7 with cause 2, exit the
     * application; every other path turns setting 6 off and warns, except 7 with cause 1, which
     * sends event 459 instead of a warning.
     */
    private final void handleServerError(ActivationResponse response) {
        log(new StringBuffer().append("handleMAPServerError(): ").append(response.toString()).toString());


        String str = response.describeError();
        switch (response.errCode) {
            case 1:
                switch (response.errCause) {
                    case -400:
                        break;
                    case -200:
                        // unstableAlertId stays set until onConfirmation resets it, so repeated
                        // -200 errors raise one alert.
                        if (this.unstableAlertId == -1) {
                            this.unstableAlertId = DisplayQueue.pushAlert(this, Resources.getLocalisedString("ERROR_CONNECTION_UNSTABLE"), null);
                        }
                        break;
                    case -300: {
                        Settings.setBoolean(6, false);
                        String permission = Resources.getLocalisedString("ERROR_CONNECTION_PERMISSION");
                        DisplayQueue.pushWarning(new StringBuffer().append(permission).append(" ").append(Resources.getLocalisedString("MAP_LOADING_OFF")).toString());
                        break;
                    }
                    default:
                        log(new StringBuffer().append("handleMAPServerError(1) ").append(response.errCode).append(" Cause:").append(response.errCause).toString());
                        Settings.setBoolean(6, false);


                        DisplayQueue.pushWarning(new StringBuffer().append(Resources.getLocalisedString("NOTE_LICENSE_ERROR")).append(str).append(". ").append(Resources.getLocalisedString("MAP_LOADING_OFF")).toString());
                        break;
                }
                break;
            case 2:
                log(new StringBuffer().append("handleMAPServerErrorCode(): invalid param error: ").append(str).toString());


                break;
            case 3:
                switch (response.errCause) {
                    case -400:
                        break;
                    case -200:
                        if (this.unstableAlertId == -1) {
                            this.unstableAlertId = DisplayQueue.pushAlert(this, Resources.getLocalisedString("ERROR_CONNECTION_UNSTABLE"), null);
                        }
                        break;
                    case -300: {
                        Settings.setBoolean(6, false);
                        String permission = Resources.getLocalisedString("ERROR_CONNECTION_PERMISSION");
                        DisplayQueue.pushWarning(new StringBuffer().append(permission).append(" ").append(Resources.getLocalisedString("MAP_LOADING_OFF")).toString());
                        break;
                    }
                    default:
                        log(new StringBuffer().append("handleMAPServerError(2) ").append(response.errCode).append(" Cause:").append(response.errCause).toString());
                        Settings.setBoolean(6, false);


                        DisplayQueue.pushWarning(new StringBuffer().append(Resources.getLocalisedString("NOTE_LICENSE_ERROR")).append(str).append(". ").append(Resources.getLocalisedString("MAP_LOADING_OFF")).toString());
                        break;
                }
                break;
            case 4:
            case 6:
            case 9:
                Settings.setBoolean(6, false);
                DisplayQueue.pushWarning(new StringBuffer().append(Resources.getLocalisedString("NOTE_LICENSE_ERROR")).append(str).append(". ").append(Resources.getLocalisedString("MAP_LOADING_OFF")).toString());
                break;
            case 5:
                log(new StringBuffer().append("handleMAPServerError(): No Maps, invalid state: ").append(str).toString());
                break;
            case 7:
                if (response.errCause == 1) {
                    Settings.setBoolean(6, false);
                    sendEvent(new AppEvent(459, null));
                    break;
                }
                if (response.errCause == 2) {
                    EngineManager.applicationExit2(3, new StringBuffer().append("server time lock: ").append(str).toString());
                    break;
                }
                log(new StringBuffer().append("handleMAPServerError(): License error, invalid state: ").append(str).toString());
                Settings.setBoolean(6, false);
                DisplayQueue.pushWarning(new StringBuffer().append(Resources.getFormattedString("ERROR_SEVERE_SERVER_STATE", str)).append(Resources.getLocalisedString("MAP_LOADING_OFF")).toString());
                break;
            case 8:
                EngineManager.applicationExit2(3, new StringBuffer().append("server not reg lock: ").append(str).toString());
                break;
            case 10:
                log(new StringBuffer().append("handleMAPServerError(): License error, invalid state: ").append(str).toString());
                Settings.setBoolean(6, false);
                DisplayQueue.pushWarning(new StringBuffer().append(Resources.getFormattedString("ERROR_SEVERE_SERVER_STATE", str)).append(Resources.getLocalisedString("MAP_LOADING_OFF")).toString());
                break;
            default:
                log(new StringBuffer().append("handleMAPServerError(): Default case, invalid state: ").append(str).toString());
                Settings.setBoolean(6, false);
                DisplayQueue.pushWarning(new StringBuffer().append(Resources.getFormattedString("ERROR_SEVERE_SERVER_STATE", str)).append(Resources.getLocalisedString("MAP_LOADING_OFF")).toString());
                break;
        }
    }


    // moves the cached tiles by one cell after the centre tile changed to a direct neighbour
    private final void shiftTiles(int direction) {
        // Each case fills the far side first and works back, so no image is overwritten before it
        // is moved, then nulls the side that came into view. updateTile passes 12 when the centre
        // column fell by one (cells move to column index+1), 32 when it rose by one, 21 when the
        // row fell, 23 when it rose; other values change nothing.
        switch (direction) {
            case 12:
                this.tiles[0][2] = this.tiles[0][1];


                this.tiles[1][2] = this.tiles[1][1];


                this.tiles[2][2] = this.tiles[2][1];
                this.tiles[0][1] = this.tiles[0][0];


                this.tiles[1][1] = this.tiles[1][0];


                this.tiles[2][1] = this.tiles[2][0];
                this.tiles[0][0] = null;
                this.tiles[1][0] = null;
                this.tiles[2][0] = null;
                break;
            case 32:
                this.tiles[0][0] = this.tiles[0][1];


                this.tiles[1][0] = this.tiles[1][1];


                this.tiles[2][0] = this.tiles[2][1];
                this.tiles[0][1] = this.tiles[0][2];


                this.tiles[1][1] = this.tiles[1][2];


                this.tiles[2][1] = this.tiles[2][2];
                this.tiles[0][2] = null;
                this.tiles[1][2] = null;
                this.tiles[2][2] = null;
                break;
            case 21:
                this.tiles[2][0] = this.tiles[1][0];


                this.tiles[2][1] = this.tiles[1][1];


                this.tiles[2][2] = this.tiles[1][2];
                this.tiles[1][0] = this.tiles[0][0];


                this.tiles[1][1] = this.tiles[0][1];


                this.tiles[1][2] = this.tiles[0][2];
                this.tiles[0][0] = null;
                this.tiles[0][1] = null;
                this.tiles[0][2] = null;
                break;
            case 23:
                this.tiles[0][0] = this.tiles[1][0];


                this.tiles[0][1] = this.tiles[1][1];


                this.tiles[0][2] = this.tiles[1][2];
                this.tiles[1][0] = this.tiles[2][0];


                this.tiles[1][1] = this.tiles[2][1];


                this.tiles[1][2] = this.tiles[2][2];
                this.tiles[2][0] = null;
                this.tiles[2][1] = null;
                this.tiles[2][2] = null;
                break;
        }
    }


    /**
     * Answers to the two alerts this engine raises are told apart by the stored ids, and each id
     * returns to -1 whatever the answer. Confirming the unstable-connection alert turns setting 6
     * off. Confirming a deletion also turns it off, removes the pending tile through its owner,
     * reruns the current request and clears the local tile cache.
     */
    public final void onConfirmation(int id, boolean confirmed, String text) {
        if (id == this.unstableAlertId) {
            if (confirmed) {
                Settings.setBoolean(6, false);
                DisplayQueue.pushWarning(Resources.getLocalisedString("MAP_LOADING_OFF"));
            }
            this.unstableAlertId = -1;
        } else if (id == this.deleteConfirmId) {
            if (confirmed) {
                Settings.setBoolean(6, false);
                DisplayQueue.pushWarning(Resources.getLocalisedString("MAP_LOADING_OFF"));


                this.pendingDeleteTile.owner.removeTile(this.pendingDeleteTile.getPath());
                // The fresh response replaces the earlier result, so the old error code does not
                // steer the rerun in handleTileRequest.
                this.currentRequest.extras = new ActivationResponse();
                handleTileRequest(this.currentRequest);
                LocalMapStore.clearTileCache();
            }
            this.deleteConfirmId = -1;
        }
    }


    /**
     * Replaces currentRequest; setCenter and updateLocationWithMap dereference it, so this must
     * run first, and the old request object is no longer updated.
     */
    public final void setTargetPosition(GeoPoint point) {
        this.currentRequest = new Request(new GeoPoint(point));
    }


    /**
     * Unlocks setCenter and updateLocationWithMap.
     */
    public final void onLevelsLoaded() {
        this.enabled = true;
    }


    /**
     * A load without an image turns setting 6 off and shows the load-error placeholder (code 5);
     * otherwise code 0 lets handleTile use the icon. request.preferences must not be null.
     */
    public final void onImageLoaded(Request request) {
        if (request.preferences.icon == null) {
            log("notifyImageLoaded() img == null");
            Settings.setBoolean(6, false);
            handleQueryResult(getMap(), request, 5);
        } else {
            handleQueryResult(getMap(), request, 0);
        }
    }


    /**
     * Same handling as onImageLoaded, but a failed save also shows a notice.
     */
    public final void onImageSaved(Request request) {
        if (request.preferences.icon == null) {
            log("notifyImageSaved() img == null");
            Settings.setBoolean(6, false);
            handleQueryResult(getMap(), request, 5);
            DisplayQueue.showNotice(Resources.getLocalisedString("ERROR_SAVING_TILE_FAILED"));
        } else {
            handleQueryResult(getMap(), request, 0);
        }
    }


    /**
     * Static access for code holding an engine; null before setTargetPosition.
     */
    static Request getClient(MapEngine engine) {
        return engine.currentRequest;
    }


    /**
     * Returns the shutdown flag, so true means the service is stopping.
     */
    static boolean isRunning(MapEngine engine) {
        return engine.shutdown;
    }


    /**
     * Reads currentMap under mapLock.
     */
    static MapLayer currentMap(MapEngine engine) {
        return engine.getMap();
    }


    /**
     * Applies a request position to the grid; outsideMap and zoomChanged are taken before moveTo
     * overwrites the centre. With a map and an unchanged zoom, a new centre shifts or clears the
     * grid, repaints and queues the request as centre request; an unchanged centre only repaints
     * without notice. With no map or a new zoom index, grid and map are cleared and the request is
     * queued the same way, so handleQueryResult resolves the map again.
     */
    static void updateTile(MapEngine engine, MapLayer layer, Request request) {
        boolean hasMap = layer != null;
        boolean outsideMap = hasMap && !layer.containsPoint(request.position);
        boolean zoomChanged = hasMap && engine.lastZoomIndex != ZoomLevel.getCurrentIndex();


        boolean moved = engine.moveTo(layer, request.position);


        if (!zoomChanged && hasMap) {
            if (moved) {
                // Only a point inside the layer gets it as projection, which lets resolveMap keep
                // the current map; otherwise the request keeps whatever projection it had.
                if (!outsideMap) {
                    request.projection = layer;
                }
                // Manhattan distance 1 means a direct neighbour: from (10,5) to (9,5) shifts with
                // 12, while (9,4) is at distance 2 and the grid is cleared.
                if (Math.abs(engine.column - engine.previousColumn) + Math.abs(engine.row - engine.previousRow) == 1) {
                    if (engine.column == engine.previousColumn - 1) {
                        engine.shiftTiles(12);
                    } else if (engine.column == engine.previousColumn + 1) {
                        engine.shiftTiles(32);
                    } else if (engine.row == engine.previousRow - 1) {
                        engine.shiftTiles(21);
                    } else if (engine.row == engine.previousRow + 1) {
                        engine.shiftTiles(23);
                    }
                } else {
                    engine.clearTiles();
                }


                engine.redraw(true);


                request.requestId = 1;


                // pixelX carries the revision that dispatchTile checks.
                request.pixelX = ZoomLevel.revision;


                request.updateScreenPosition(layer);


                engine.localStore.enqueue(request);
            } else {
                engine.redraw(false);
            }
        } else {
            engine.clearTiles();
            engine.clearMap();


            request.requestId = 1;


            request.pixelX = ZoomLevel.revision;


            request.updateScreenPosition(layer);


            engine.localStore.enqueue(request);
        }


        // Recorded last so the next call compares against this call's zoom index.
        engine.lastZoomIndex = ZoomLevel.getCurrentIndex();
    }


    /**
     * Lets code holding an engine write to its log.
     */
    static void showMessage(MapEngine engine, String message) {
        engine.log(message);
    }
}
