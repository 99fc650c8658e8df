/*
 * Lists POI search results in a panel fed by engine events. When shown, it asks for a text through
 * a text box. A confirmed entry starts postPoiSearch behind a progress alert, and handle receives
 * either the result list (event 803) or one of three errors (804 to 806) that close the panel.
 * Choosing a row adds a copy of that result to the target engine unless a different target already
 * has its name. The listener for 256 is registered in update and removed in onClose.
 */
package unnamed;

import java.util.Vector;

public final class PoiSearchResultsMenu extends PanelScreen implements ActionHandler, MessageHandler {
    /**
     * One shared panel; getInstance only rebinds it to the latest caller view.
     */
    private static PoiSearchResultsMenu instance = null;

    /**
     * Results from the last 803 event, added to the body in the same order, so a command id
     * doubles as an index into this list.
     */
    private Vector results = null;

    /**
     * Text from the last confirmed text box, passed to postPoiSearch.
     */
    private String fileName = null;

    private PoiSearchResultsMenu(ViewBase caller) {
        super(caller, Resources.getLocalisedString("MENUHEADER_FOUND_POI"), false);
    }

    public static BaseScreen3 getInstance(ViewBase caller) {
        if (instance == null) {
            instance = new PoiSearchResultsMenu(caller);
        } else {
            instance.view = caller;
        }
        return instance;
    }

    /**
     * Clears any earlier no-results text before registering for engine events.
     */
    public final void update() {
        this.body.setEmptyText("");
        EngineManager.addListener(this, 256);
        super.update();
    }

    public final void onClose() {
        EngineManager.removeListener(this, 256);
        super.onClose();
    }

    public final void onShow() {
        super.onShow();
        DisplayQueue.pushTextBox(this, Resources.getLocalisedString("MENUHEADER_GET_POI"), "", 30, 0, true);
    }

    /**
     * Rows are dropped on hide, while results is kept until the next 803 event.
     */
    public final void onHide() {
        super.onHide();
        this.body.clearItems();
    }

    /**
     * A name already held by a different target shows an error and nothing is added; otherwise the
     * copy goes to the target engine and command 10000 is dispatched.
     */
    protected final void onCommand(int commandId) {
        if (results != null && commandId < results.size()) {
            Target target = ((Target) results.elementAt(commandId)).copy();
            Target preExisting = TargetManager.getTargetByName(target.getName());
            if (preExisting == null || preExisting == target) {
                EngineManager.getTargetEngine().addTarget(target, true);
                dispatchCommand(10000);
            } else {
                DisplayQueue.showError(Resources.getLocalisedString("WARNING_TARGET_NAME_EXISTS"));
            }
        }
    }

    /**
     * Each handled event first dismisses the progress alert pushed in onConfirmation; returns true
     * for 803 to 806 and false for anything else.
     */
    public final boolean handle(AppEvent event) {
        if (event.getType() == 803) {
            DisplayQueue.dismissAlert();
            results = (Vector) event.getPayload();
            // A missing or empty list sets the no-results text; the rows are cleared either way.
            if (results == null || results.size() < 1) {
                this.body.setEmptyText(Resources.getLocalisedString("NOTE_NO_SEARCH_RESULTS"));
            }
            this.body.clearItems();
            if (results != null) {
                for (int i = 0; i < results.size(); i++) {
                    Target target = (Target) results.elementAt(i);
                    this.body.addItem(target.getLabel(), true);
                }
            }
            return true;
        }
        if (event.getType() == 804) {
            DisplayQueue.dismissAlert();
            DisplayQueue.pushWarning(Resources.getLocalisedString("ERROR_LOADING_POIS_FILE"));
            view.popPanel();
            return true;
        }
        if (event.getType() == 805) {
            DisplayQueue.dismissAlert();
            DisplayQueue.pushWarning(Resources.getLocalisedString("POI_LOADING_OUT_OF_MEMORY"));
            view.popPanel();
            return true;
        }
        if (event.getType() == 806) {
            DisplayQueue.dismissAlert();
            DisplayQueue.pushWarning(Resources.getLocalisedString("ERROR_LOADING_POIS_NO_FILE"));
            view.popPanel();
            return true;
        }
        return false;
    }

    /**
     * A cancelled text box closes the panel; otherwise the entered text starts the search under a
     * type 6 progress alert, which stays until handle dismisses it.
     */
    public final void onConfirmation(int target, boolean ok, String filename) {
        if (ok) {
            this.fileName = filename;
            DisplayQueue.pushTypedAlert(this, Resources.getLocalisedString("PROGRESS_IMPORTING_POIS"), 6);
            EngineManager.getTargetEngine().postPoiSearch(this.fileName);
        } else {
            view.popPanel();
        }
    }
}
