/*
 * Singleton menu for one route, whose title and id are replaced on every getInstance call. Its
 * commands load the route into the info view or the menu view, add the route's file to the line
 * store, or ask for deletion. The deletion answer comes back through onConfirmation.
 */
package unnamed;

public final class RouteMenuScreen extends SmartMenu implements ActionHandler {

    private static RouteMenuScreen instance = null;
    private static final int[] commandIds = new int[] { 0, 9440, 0, 9420, 9410, 9430 };
    private String routeTitle = null;
    private String routeId = null;
    private int pendingDialogId = -1;

    private RouteMenuScreen(final ViewBase view) {
        super(view, commandIds, Resources.getLocalisedText(2204));
    }

    public static BaseScreen3 getInstance(final ViewBase view, final String title, final String id) {
        if (instance == null) {
            instance = new RouteMenuScreen(view);
        } else {
            instance.view = view;
        }
        instance.routeTitle = title;
        instance.routeId = id;
        return instance;
    }

    public final void update() {

        super.update();
        // Applied after the base update, replacing the generic header passed to the constructor
        // with the route title.
        setTitle(routeTitle);
    }

    public final boolean isCommandEnabled(final int commandCode) {
        boolean result = false;
        switch (commandCode) {

            case 9410:
                ViewManager.switchAppView(ViewManager.getInfoView());
                EngineManager.getRouteEngine().requestLoadRoute(this.routeId);
                result = true;
                break;

            case 9420:
                // Dispatched before switching to the menu view and requesting the load.
                dispatchCommand(10020);
                ViewManager.switchAppView(ViewManager.getMenuView());
                EngineManager.getRouteEngine().requestLoadRoute(this.routeId);
                result = true;
                break;

            case 9440:
                LineManager routeStore = EngineManager.getLineEngine();
                if (routeStore != null) {
                    // The path is built from the sanitized id; for example, an id that sanitizes
                    // to abc gives routes/abc.gpx.
                    String rid = "routes/" + FileUtil.sanitizeName(this.routeId) + ".gpx";
                    routeStore.addRoute(rid, this.routeTitle);
                    view.setActivePanel(RouteListScreen.getInstance(view));
                    // Returns false after opening the line list; if there is no line store, it
                    // returns true without doing anything.
                    return false;
                }
                return true;

            case 9430:
                pendingDialogId = DisplayQueue.pushAlert(this, Resources.getFormattedString("CONFIRM_DELETE_ROUTE", routeTitle), routeId);
                result = true;
                break;
            default:
                break;
        }
        return result;
    }

    public final void onConfirmation(final int dialogResultCode, final boolean ok, final String text) {
        if (dialogResultCode == pendingDialogId) {
            if (ok) {
                EngineManager.getRouteEngine().requestDeleteRoute(routeId);
            }
            // Runs whether or not the user confirmed, and command 10000 is dispatched in both
            // cases.
            pendingDialogId = -1;
            dispatchCommand(10000);
        }
    }
}
