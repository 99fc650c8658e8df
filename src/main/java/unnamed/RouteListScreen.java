/*
 * Lists the lines held by the line engine and builds the screen's command row from their state.
 * onShow binds the engine, and refresh rebuilds the title, the items and the commands. onHide
 * drops the engine, which makes refresh and onCommand do nothing, and isCommandEnabled return
 * false, until the next show. Deleting all lines goes through a confirmation alert whose result
 * comes back to onConfirmation.
 */
package unnamed;

import java.util.Vector;

/**
 * RouteListScreen displays the list of loaded routes or lines
 * and provides controls for managing them.
 */
public final class RouteListScreen extends MenuScreen implements ActionHandler {

    private static RouteListScreen instance = null;
    /**
     * Shared static array that refresh rewrites in place: slot 0 holds the visibility toggle, slot
     * 1 always holds 9807, slot 2 holds the delete command, and slots 0 and 2 are set to 0 when
     * there are no lines.
     */
    private static int[] commands =
        new int[] { 0, 9807, 9803 };

    private int pendingDialogId = -1;
    private Vector items3 = null;
    private LineManager routeStore= null;

    private RouteListScreen(ViewBase view) {
        super(view, commands, Resources.getLocalisedText(9250), false);
    }

    public static BaseScreen3 getInstance(ViewBase view) {
        if (instance == null) {
            instance = new RouteListScreen(view);
        } else {
            instance.view = view;
        }
        return instance;
    }

    public final void onShow() {
        super.onShow();
        this.routeStore = EngineManager.getLineEngine();
        refresh(true);
    }

    public final void onHide() {
        super.onHide();
        header2.clearItems();
        routeStore = null;
    }

    public final void update() {
        super.update();
        refresh(true);
    }

    public final void onClose() {
        super.onClose();
    }

    private void refresh(boolean freshCount) {
        if (routeStore == null) {
            return;
        }
        commands[1] = 9807;

        int count = routeStore.getLineCount();
        if (count <= 0) {
            commands[0] = 0;
            commands[2] = 0;
            setItems(commands);
        } else {
            // offer the command that toggles the current visibility state
            if (LineManager.isFlagSet()) {
                commands[0] = 9806;
            } else {
                commands[0] = 9805;
            }
            commands[2] = 9803;
        }
        String baseTitle = Resources.getLocalisedText(9250);
        // The title shows the total length against a fixed 2000, for example " (350/2000)".
        setTitle(baseTitle + " (" + routeStore.getTotalLength() + "/2000)");
        // The selected index is read before reloading and restored afterwards; -1 means nothing
        // was selected.
        int selected = header2.getValue();
        reloadItems();
        if (selected != -1) {
            header2.selectItem(selected);
        }
        setItems(commands);
    }

    /**
     * Row i in header2 matches element i of items3, which onCommand relies on; when there are no
     * lines, a single placeholder row is added instead.
     */
    private void reloadItems() {
        header2.clearItems();
        items3 = routeStore.getLines();
        for (int i = 0; i < items3.size(); i++) {
            Route track = (Route) items3.elementAt(i);
            header2.addItem(track.getName(), true);
        }
        if (items3.size() < 1) {
            header2.addItem(Resources.getLocalisedText(9815), true);
        }
    }

    protected final void onCommand(int index) {
        if (routeStore == null) {
            return;
        }
        // Guards the placeholder row: with no lines, the index does not refer to any element of
        // items3.
        if (routeStore.getLineCount() > 0) {
            Route track = (Route) items3.elementAt(index);
            if (track != null) {
                view.setActivePanel(RouteLineMenu.open(view, track));
            }
        }
    }

    public final boolean isCommandEnabled(int code) {
        boolean result = false;
        if (routeStore == null) {
            return false;
        }
        switch (code) {
            case 9807:
                // Returns early, so this case skips the refresh below.
                view.setActivePanel(ItemListScreen.openScreen(view, 3));
                return false;

            case 9806:
                LineManager.setFlagSet(false);
                result = true;
                break;

            case 9805:
                LineManager.setFlagSet(true);
                result = true;
                break;

            case 9803:
                if (routeStore.getLineCount() > 0) {
                    pendingDialogId = DisplayQueue.pushAlert(this, Resources.getLocalisedString("CONFIRM_DELETE_ALL_LINES"), null);
                    result = true;
                }
                break;

            default:
                break;
        }
        // Runs for every other code, so the toggle label and the delete command follow the new
        // state.
        refresh(true);
        return result;
    }

    public final void onConfirmation(int dialogResultCode, boolean ok, String text) {
        if (dialogResultCode == pendingDialogId) {
            // Cleared first, so a second result for the same dialog is ignored; the engine is
            // fetched again because onHide may have set it to null.
            pendingDialogId = -1;
            if (ok) {
                routeStore = EngineManager.getLineEngine();
                if (routeStore != null) {
                    routeStore.reloadLines();
                    refresh(true);
                }
            }
        }
    }
}
