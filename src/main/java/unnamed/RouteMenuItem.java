/*
 * Builds a singleton route-navigation menu whose rows come from the RouteEngine: distance text, a
 * point selector, direction, a numbers toggle and a hit-radius input. refreshMenu rebuilds the
 * header2 rows from the current route, onCommand acts on the selected row, and onClose writes the
 * radius input back to the route. The screen listens for type-96 events only between update and
 * onClose, and a 702 event swaps in a new route and rebuilds the rows.
 */
package unnamed;

public final class RouteMenuItem extends MenuScreen implements MessageHandler {
    private static RouteMenuItem instance = null;
    private int routePointId = -1;
    private int radiusInputId = -1;
    /**
     * These menu ids apply while a route is loaded; the inactive set keeps only 9320, in its
     * middle slot, with the other slots 0.
     */
    private static int[] activeMenuIds = new int[] {
            9320, 9240, 9371
    };
    private static int[] inactiveMenuIds = new int[3];
    private static final int[] actionTypes;
    private Route route = null;
    private int nextPointNumber = -1;
    private int radius = -1;

    static {
        inactiveMenuIds[1] = 9320;
        // Maps a row position to its action. refreshMenu adds rows in this order, so the selected
        // position read in onCommand is looked up in this same array: 0 is the distance row, and 1
        // to 4 are the point, direction, numbers and radius rows.
        actionTypes = new int[5];
        actionTypes[1] = 1;
        actionTypes[2] = 2;
        actionTypes[3] = 3;
        actionTypes[4] = 4;
    }

    private RouteMenuItem(ViewBase view) {
        super(view, activeMenuIds, Resources.getLocalisedString("MENUITEM_ROUTE_NAV"), true, UiResources.boldTextFont, UiResources.textFont, UiResources.getMarginLarge());
    }

    /**
     * Creates the single instance on first use; later calls keep its state and only replace the
     * view.
     */
    public static BaseScreen3 getInstance(ViewBase view) {
        if (instance == null) {
            instance = new RouteMenuItem(view);
        } else {
            instance.view = view;
        }

        return instance;
    }

    public final void onShow() {
        super.onShow();
        this.refreshMenu();
    }

    /**
     * Registers for type-96 events on each update, and onClose removes the registration. Loaded
     * and unloaded routes get different menu ids.
     */
    public final void update() {
        EngineManager.addListener(this, 96);
        if (EngineManager.getRouteEngine().isRouteLoaded()) {
            this.setItems(activeMenuIds);
        } else {
            this.setItems(inactiveMenuIds);
        }

        this.refreshMenu();
        super.update();
    }

    /**
     * The radius input is read before the rows are cleared, with -1 treated as 100, and written to
     * the route only when it differs from the route's current hit radius.
     */
    public final void onClose() {
        if (this.radiusInputId != -1) {
            this.radius = this.header2.getItemValue(this.radiusInputId);
            if (this.radius == -1) {
                this.radius = 100;
            }

            if (this.route != null && this.route.getHitRadius() != this.radius) {
                this.route.setHitRadius((double) this.radius);
            }
        }

        EngineManager.removeListener(this, 96);
        super.onClose();
        this.header2.clearItems();
        // With route cleared, the next refreshMenu fetches it from the RouteEngine again when one
        // is loaded.
        this.route = null;
    }

    public final void onCommand(int command) {
        // The list state is saved here and restored after refreshMenu, which clears and re-adds
        // every row, so the selection survives the rebuild.
        this.header2.saveState();
        int selected = this.header2.getValue();
        RouteMenuItem menu = this;
        switch (actionTypes[selected]) {
            case 1:
                menu.nextPointNumber = menu.header2.getItemValue(menu.routePointId);
                // nextPointNumber is 1-based while getCurrentIndex is 0-based. With current index
                // 4 the selector shows 5, and choosing 5 prompts nothing.
                if (menu.nextPointNumber - 1 != menu.route.getCurrentIndex()) {
                    EngineManager.getRouteEngine().promptSkipToPoint(menu.nextPointNumber);
                }
                break;
            case 2:
                EngineManager.getRouteEngine().resetProgress();
                break;
            case 3:
                // Tracking is set to the opposite of route.isEnabled().
                if (menu.route.isEnabled()) {
                    EngineManager.getRouteEngine().setTracking(false);
                } else {
                    EngineManager.getRouteEngine().setTracking(true);
                }
                break;
            // Rows 0 and 4 do nothing here; the radius value is picked up by refreshMenu or
            // onClose.
            default:
                break;
        }

        this.refreshMenu();
        this.header2.restoreState();
    }

    /**
     * Type 702 carries the updated Route as payload and rebuilds the rows. Types 703 and 704 are
     * only logged and reported as handled, and other types return false.
     */
    public final boolean handle(AppEvent appEvent) {
        switch (appEvent.getType()) {
            case 702:
                this.route = (Route) appEvent.getPayload();
                Log2.debug("engineEvent() EVENT_ROT_UPDATE");
                this.refreshMenu();
                return true;
            case 703:
                Log2.debug("engineEvent() EVENT_ROT_VISITED");
                return true;
            case 704:
                Log2.debug("engineEvent() EVENT_ROT_COMPLETED");
                return true;
            default:
                return false;
        }
    }

    private void refreshMenu() {
        // The old radius input must be read before clearItems discards it, and an unset -1 falls
        // back to 100.
        if (this.radiusInputId != -1) {
            this.radius = this.header2.getItemValue(this.radiusInputId);
            if (this.radius == -1) {
                this.radius = 100;
            }

            if (this.route != null && this.route.getHitRadius() != this.radius) {
                this.route.setHitRadius((double) this.radius);
            }
        }

        if (EngineManager.getRouteEngine().isRouteLoaded()) {
            this.route = EngineManager.getRouteEngine().getRoute();
        }

        this.header2.clearItems();
        this.header2.setEmptyText(Resources.getLocalisedString("ERROR_ROUTE_NOT_LOADED"));
        // Without a loaded route, the list stays empty and shows only the not-loaded text.
        if (!EngineManager.getRouteEngine().isRouteLoaded()) {
            return;
        }

        for (int i = 0; i < actionTypes.length; ++i) {
            switch (actionTypes[i]) {
                case 0:
                    this.header2.addItem((new StringBuffer(String.valueOf(Resources.getLocalisedString("ROUTEMENUITEM_SHOW_DISTANCE")))).append('\n').append(EngineManager.getRouteEngine().getDistanceText()).toString(), true);
                    break;
                case 1: {
                    // The selector is 1-based, ranging from 1 to the route size, and starts one
                    // past the current index.
                    this.nextPointNumber = this.route.getCurrentIndex() + 1;
                    int pointCount = this.route.size();
                    this.routePointId = this.header2.addItem(Resources.getLocalisedString("ROUTE_POINT"), true);
                    this.header2.setItemRange(this.routePointId, 1, pointCount, this.nextPointNumber);
                    break;
                }
                case 2: {
                    int normalDirection = 0;
                    // Direction 1 is labelled normal; any other value is labelled reverse.
                    if (this.route.getDirection() == 1) {
                        normalDirection = 1;
                    }

                    this.header2.addItem((new StringBuffer(String.valueOf(Resources.getLocalisedString("ROUTEMENUITEM_CHANGE_DIRECTION")))).append('\n').append(normalDirection != 0 ? Resources.getLocalisedString("ROUTE_DIRECTION_NORM") : Resources.getLocalisedString("ROUTE_DIRECTION_REVE")).toString(), true);
                    break;
                }
                case 3:
                    this.header2.addItem((new StringBuffer(String.valueOf(Resources.getLocalisedString("ROUTEMENUITEM_SHOW_NUMBERS")))).append('\n').append(this.route.isEnabled() ? Resources.getLocalisedText(2181) : Resources.getLocalisedText(2182)).toString(), true);
                    break;
                case 4:
                    this.radius = (int) this.route.getHitRadius();
                    this.radiusInputId = this.header2.addItem(Resources.getFormattedString("INPUTTEXT_ROUTE_VRADIUS", MeasureFormat.shortUnitName()), true);
                    // The radius input accepts 10 to 5000 and starts at the route's hit radius
                    // truncated to int.
                    this.header2.setItemRange(this.radiusInputId, 10, 5000, this.radius);
                    break;
                default:
                    break;
            }
        }
    }
}
