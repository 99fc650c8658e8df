/*
 * Lists, for map, note or favourite layers, each helper string reported by event 1107 with how
 * many times it was reported, and opens the pages of a chosen entry. update collects the layers
 * for the current mode, sums their tile counts into totalPages, asks each layer to release its
 * tiles, then shows a progress alert. handle counts each 1107 payload in pageCounts and drives the
 * gauge. Once loadedPages reaches totalPages, it rebuilds the list and dismisses the alert.
 * onConfirmation sets cancelled so later events are ignored, and it resets the counters.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

public final class LayerMenu extends PanelScreen implements ActionHandler, MessageHandler {

    private static LayerMenu instance;
    /* Layer mode */
    private static final int NOT_DEFINED_MODE = 0;
    private static final int MAP_MODE = 1;
    private static final int NOTE_MODE = 2;
    private static final int FAV_MODE = 3;
    /* Layer mode */
    private int mode;

    private java.util.Vector layers;

    /**
     * The sum of tileCount over the collected layers, which is the number of 1107 events that ends
     * loading.
     */
    private int totalPages;

    private int loadedPages;

    private int percent;

    /**
     * Set by onConfirmation. While it is true, handle still consumes 1107 events but ignores them.
     */
    private boolean cancelled;

    /**
     * Maps each helper string to its report count, stored as a decimal String. Its keys become the
     * list entries.
     */
    private Hashtable pageCounts;

    private LayerMenu(ViewBase owner) {
        super(owner, Resources.getLocalisedString("MENUHEADER_MAP_MANAGER"), true, UiResources.boldTextFont, UiResources.textFont, 3);

        layers = null;
        pageCounts = new Hashtable();
        mode = NOT_DEFINED_MODE;
        totalPages = 0;
        loadedPages = 0;
        percent = 0;
        cancelled = false;
    }

    /**
     * Reuses the single instance and only swaps its owner and mode, so any state left from an
     * earlier showing stays until update or onHide clears it.
     */
    public static BaseScreen3 open(ViewBase owner, int mode) {
        if (instance == null) {
            instance = new LayerMenu(owner);
        } else {
            instance.view = owner;
        }
        instance.mode = mode;
        return instance;
    }

    /**
     * Rebuilds from the current pageCounts, which handle fills as events arrive.
     */
    public final void onShow() {
        super.onShow();
        rebuildList();
    }

    /**
     * Resets every counter before collecting layers, because the instance is reused across
     * openings. Listening for event type 4 starts here and stops in onClose.
     */
    public final void update() {
        EngineManager.addListener(this, 4);

        super.update();
        cancelled = false;

        body.clearItems();
        pageCounts.clear();
        if (layers != null) {
            layers.removeAllElements();
        }
        totalPages = 0;
        loadedPages = 0;
        percent = 0;

        // Build the layers
        body.setEmptyText(Resources.getLocalisedString("EMPTY_TEXT_NO_LAYERS"));
        String title = "";
        // NOT_DEFINED_MODE collects nothing. The title stays as it is, totalPages stays 0 and no
        // alert is pushed.
        switch (mode) {
            case NOT_DEFINED_MODE:
                break;

            case MAP_MODE:
                layers = ZoomLevel.collectLayersOf(0);
                prepareLayers();
                title = Resources.getLocalisedText(2191);
                // The title shows the expected tile total, so 12 tiles across the layers appends "
                // (12)".
                title += " (" + totalPages + ")";
                setTitle(title);
                break;

            case NOTE_MODE:
                layers = ZoomLevel.collectLayersOf(1);
                prepareLayers();
                title = Resources.getLocalisedText(2192);
                title += " (" + totalPages + ")";
                setTitle(title);
                break;

            case FAV_MODE:
                layers = ZoomLevel.collectLayersOf(2);
                prepareLayers();
                title = Resources.getLocalisedText(2193);
                title += " (" + totalPages + ")";
                setTitle(title);
                break;

        }

        // The alert is pushed only when something is expected to load, since with totalPages 0 no
        // event could reach the count that dismisses it.
        if (totalPages > 0) {
            DisplayQueue.pushTypedAlert(this,
                    Resources.getLocalisedString("PROGRESS_LOADING_PLEASE_WAIT"),
                    5);
        }
    }

    public final void onClose() {
        EngineManager.removeListener(this, 4);
        super.onClose();
    }

    /**
     * Drops the layer list entirely, so onCommand ignores keys until update collects layers again.
     */
    public final void onHide() {
        super.onHide();
        body.clearItems();
        if (layers != null) {
            layers.removeAllElements();
        }
        layers = null;
        pageCounts.clear();
        if (layers != null) {
            layers.removeAllElements();
        }
        totalPages = 0;
        loadedPages = 0;
        percent = 0;
    }

    protected final void onCommand(int keyCode) {
        if (layers == null) {
            return;
        }
        // A selected item must exist here. Its text is matched against layer source names, and its
        // sub text and full text against pageCounts keys.
        String helperString = body.getSelectedItem().getSubText();
        String layerString = body.getSelectedItem().getText();
        String pageString= body.getSelectedItem().getFullText();

        int counterBracket;

         // Trim pageString  eg.: "Pg: 0 (2)" >>  "Pg: 0 "
        if ((counterBracket = pageString.lastIndexOf('(')) > 1) {
             pageString = pageString.substring(0, counterBracket - 1);
         }

        // Trim helperString  eg.: "Pg: 0 Anm (2)" >> "Pg: 0 Anm "
        if (helperString != null && (counterBracket = helperString.lastIndexOf('(')) > 1) {
             helperString = helperString.substring(0, counterBracket - 1);
         }


        // Open the pages of the selected layer
        if (helperString != null) {
            // Find the layer that holds the selected helper
            MapLayer layer = null;
            // Stops at the first layer whose source name equals the item text and that holds the
            // helper tile.
            for (int index = 0; index < layers.size(); index++) {
                layer = (MapLayer) layers.elementAt(index);
                if (layer != null && layer.getSource() != null
                        && layer.getSource().getName().equals(layerString) && layer.hasTile(helperString)) {
                    break;
                }
            }
            // The page count passed on is the number of 1107 reports recorded for the trimmed full
            // text, or 0 if there are none.
            view.setActivePanel(PageItem.show(view, layer, helperString, pageCountFor(pageString)));
        }
    }

    public final boolean handle(AppEvent event) {
        switch (event.getType()) {
            case 1107:
                if(!cancelled) {
                    // Update the loading count
                    if (event.getPayload() != null) {
                        String helper = (String) event.getPayload();
                        int pageCount = 0;
                        if (pageCounts.containsKey(helper)) {
                            try {
                                // A later report for the same helper adds one to the stored count.
                                // A value that fails to parse restarts it at 0.
                                pageCount = Integer.parseInt((String) pageCounts.get(helper)) + 1;
                            } catch (Exception e) {
                                pageCount = 0;
                            }

                            pageCounts.remove(pageCounts.get(helper));
                            pageCounts.put(helper, String.valueOf(pageCount));
                        } else {
                            pageCounts.put(helper, "1");
                        }
                    }

                    loadedPages = loadedPages + 1;
                    if (loadedPages > 0 && totalPages > 0) {
                        // The integer division happens before the 0.5 is added, so 3 of 8 loaded
                        // gives 300 / 8 = 37, then 37.5, which is cast to 37.
                        percent = (int) (loadedPages * 100 / totalPages + 0.5);
                    } else {
                        percent = 0;
                    }

                    DisplayQueue.updateGauge(percent);

                    // When finished, rebuild the layer menu
                    if (loadedPages == totalPages && totalPages > 0) {
                        rebuildList();
                        DisplayQueue.dismissAlert();
                    }
                }
                // Type 1107 is reported as handled even after cancellation.
                return true;

            default:
                return false;
        }
    }

    /**
     * Adds one entry per pageCounts key in the Hashtable's enumeration order, which is unsorted.
     * It then lays the panel out again with a spacing margin on the left, top and right, and the
     * bottom at the screen edge.
     */
    private void rebuildList() {
        body.clearItems();
        String counterString;

            Enumeration keys;
            String helperString = null;
            for (keys = pageCounts.keys(); keys.hasMoreElements();) {
                if ((helperString = (String) keys.nextElement()) != null) {
                    counterString = helperString + " (" + pageCounts.get(helperString) + ")";
                    body.addItem(counterString, true);
            }
        }

        /* Refresh layout */
        layout(UiResources.getSpacing(),
          UiResources.getSpacing(),
          ViewBase.getScreenWidth() - 2 * UiResources.getSpacing(),
          ViewBase.getScreenHeight() - UiResources.getSpacing());
    }

    /**
     * Adds each usable layer's tileCount to totalPages, which accumulates, so callers reset it
     * first. Layers that are null or have no source are neither counted nor asked to load.
     */
    private void prepareLayers() {
        if (layers == null) {
            return;
        }
        MapLayer dLayer = null;

        for (int index = 0; index < layers.size(); index++) {
            dLayer = (MapLayer) layers.elementAt(index);
            if (dLayer == null || dLayer.getSource() == null) {
                continue;
            } else {
                totalPages = totalPages + dLayer.tileCount();
                /* Trigger the load of the index */
                dLayer.releaseTiles();
            }
        }
    }

    /**
     * Returns the stored report count for a key, or 0 when the key is missing or its value does
     * not parse.
     */
    private int pageCountFor(String pageString) {
        int pageCount = 0;

        if (pageCounts.containsKey(pageString)) {
            try {
                pageCount = Integer.parseInt((String) pageCounts.get(pageString));
            } catch (Exception e) {
                pageCount = 0;
            }
        }

        return pageCount;
    }

    /**
     * Ignores its id, answer and param: any confirmation cancels, closes this panel, asks the app
     * folder engine to shut down, and clears the list and all counters before dismissing the
     * alert.
     */
    public final void onConfirmation(int id, boolean isYes, String param) {
        cancelled = true;
        view.popPanel();
        EngineManager.getAppFolderEngine().requestShutdown();
        body.clearItems();
        pageCounts.clear();
        if (layers != null) {
            layers.removeAllElements();
        }
        totalPages = 0;
        loadedPages = 0;
        percent = 0;
        DisplayQueue.dismissAlert();
    }

}
