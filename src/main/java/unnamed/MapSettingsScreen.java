/*
 * Shows map settings as a list of two-line entries (title and current value) and edits each one
 * through a pop-up listing. A single shared instance is reused, with its view updated on each
 * `getInstance` call. Cursor mode (setting 36) and map scale (setting 7) are written as soon as a
 * choice is made. Map loading and fullscreen are kept in fields and applied only in `onClose`. The
 * order is `onCommand` (saves the list state and opens a listing), then `onStateChanged` (applies
 * the choice, refreshes the texts and restores the list state).
 */
package unnamed;

/** Menu screen to manage map related settings.
 *
 */
public final class MapSettingsScreen extends PanelScreen implements MessageHandler, StateListener {

    private static MapSettingsScreen instance = null;
    
    /**
     * Holds the pending fullscreen choice. It is read from the view in `update`, and pushed back
     * to the view in `onClose` only if it differs.
     */
    private boolean fullscreenEnabled = false;
    /**
     * Holds the pending map loading choice. It is read from setting 6 in `update`, and written
     * back in `onClose`.
     */
    private boolean mapLoading = false;

    private java.util.Vector options = new java.util.Vector();
    /**
     * Set to the row's setting id while a listing is open, so `onStateChanged` knows which setting
     * the chosen index belongs to; it is -1 otherwise.
     */
    private int editingSetting = -1;

    private MapSettingsScreen(ViewBase application) {
        super(application,
                Resources.getLocalisedText(9140),
                true,
                UiResources.boldTextFont,
                UiResources.textFont,
                UiResources.getMarginLarge());
    }

    /**
     * Creates the screen once and reuses it afterwards. A later call only replaces `view`, so
     * pending choices and `visibleSettings` stay as they were.
     */
    public static BaseScreen3 getInstance(ViewBase application) {
        if (instance == null) {
            instance = new MapSettingsScreen(application);
        } else {
            instance.view = application;
        }
        return instance;
    }

    /**
     * The ids double as row identities. A row's position in the visible array is what `onCommand`
     * receives, so the order here is the display order.
     */
    private static final int[] allSettings = {
        1,
        2,
        3,
        4,
        6,
    };

    /**
     * Same as `allSettings` but without fullscreen (3), which is shown only when the device
     * adapter is not licensed; `onClose` applies fullscreen under the same condition.
     */
    private static final int[] restrictedSettings = {
        1,
        2,
        4,
        6,
    };

    private int[] visibleSettings = allSettings;

    public final void onShow() {
        super.onShow();

        // Unlicensed devices get all 5 rows; licensed ones get 4.
        if (!EngineManager.getDeviceAdapter().isLicensed()) {
            visibleSettings = allSettings;
        } else {
            visibleSettings = restrictedSettings;
        }
        updateItemTexts();
    }

    public final void update() {
        super.update();
        fullscreenEnabled = view.isDrawingDisabled();
        // Both pending fields are reloaded from the view and settings here, which discards any
        // unsaved choice made since the last close.
        mapLoading = Settings.getBoolean(6);
        updateItemTexts();
    }

    public final void onClose() {
        super.onClose();

        body.clearItems();

        // Set fullscreen flag if modified
        if (!EngineManager.getDeviceAdapter().isLicensed()) {
            // The fullscreen row is only shown when unlicensed, so the check matches the
            // visibility rule in `onShow`.
            if (fullscreenEnabled != view.isDrawingDisabled()) {
                view.setDrawingDisabled(fullscreenEnabled);
            }
        }

        // Store map loading option if modified
        if (mapLoading != Settings.getBoolean(6)) {
            // Turning map loading off only stores the setting and shows a notice.
            if (mapLoading == false) {
                Settings.setBoolean(6, false);
                DisplayQueue.showNotice(Resources.getLocalisedString("MAP_LOADING_OFF"));
            } else if (mapLoading == true) {
                // Turning it on also asks the license engine to sync and the map engine to
                // refresh.
                Settings.setBoolean(6, true);
                EngineManager.getLicenseEngine().syncLicense();
                EngineManager.getMapEngine().requestRefresh();
            }
        }
    }

    public final void onCommand(int position) {
        // The list state is saved before the rows may be rebuilt. It is restored either below or,
        // for listing rows, in `onStateChanged`.
        body.saveState();
        int selectedItem = body.getValue();

        boolean refreshImmediately = true;
        options.removeAllElements();

        // `selectedItem` indexes `visibleSettings`. With the restricted array, position 2 is
        // cursor mode (4), not fullscreen.
        int eventID = visibleSettings[selectedItem];
        switch (eventID) {

            case 4:
                // Toggle active cursor mode
                editingSetting = 4;
                options.addElement(Resources.getLocalisedText(10421));
                options.addElement(Resources.getLocalisedText(10431));

                // The initially highlighted option is 0 when the setting is on and 1 when it is
                // off, matching the index rule in `onStateChanged`.
                DisplayQueue.pushListing(this,
                        Resources.getLocalisedString("MAP_SETTINGS_CURSOR_MODE"),
                        Settings.getBoolean(36) ? 0 : 1, options.elements());

                refreshImmediately = false;
                break;

            case 3:
                // Toggle fullscreen mode
                editingSetting = 3;
                options.addElement(Resources.getLocalisedText(2101));
                options.addElement(Resources.getLocalisedText(2102));

                DisplayQueue.pushListing(this,
                        Resources.getLocalisedString("MAP_SETTINGS_FULLSCREEN_TOGGLE"),
                        fullscreenEnabled ? 0 : 1, options.elements());

                refreshImmediately = false;
                break;

            case 2:
                // Open the position screen
                view.setActivePanel(ScreenFactory.create(view));
                break;

            case 1:
                editingSetting = 1;
                options.addElement(Resources.getLocalisedText(2105));
                options.addElement(Resources.getLocalisedText(2106));

                DisplayQueue.pushListing(this,
                        Resources.getLocalisedString("MAP_SETTINGS_MAP_LOADING"),
                        mapLoading ? 0 : 1, options.elements());
                // Map loading only changes the pending field, so its value in settings is
                // unchanged until `onClose`.
                refreshImmediately = false;
                break;
            case 6:
                // Toggle map scale
                editingSetting = 6;
                options.addElement(Resources.getLocalisedText(2181));
                options.addElement(Resources.getLocalisedText(2182));
                DisplayQueue.pushListing(this,
                        Resources.getLocalisedString("MAP_SETTINGS_MAP_SCALE"),
                        Settings.getBoolean(7) ? 0 : 1, options.elements());

                refreshImmediately = false;
                break;
        }
        if (refreshImmediately) {
            updateItemTexts();
            body.restoreState();
        }
        return;

    }

    private void updateItemTexts() {
        // Rebuilds every row from current values. Each row is its title, a newline, then the
        // option text that describes the current state.
        body.clearItems();
        for (int i = 0; i < visibleSettings.length; i++) {
            int eventID = visibleSettings[i];
            switch (eventID) {

                case 4:
                    body.addItem(Resources.getLocalisedString("MAP_SETTINGS_CURSOR_MODE") + '\n'
                            + (Settings.getBoolean(36) ? Resources.getLocalisedText(10421) : Resources.getLocalisedText(10431)), true);
                    break;

                case 3:
                    body.addItem(Resources.getLocalisedString("MAP_SETTINGS_FULLSCREEN_TOGGLE") + '\n'
                            + (fullscreenEnabled ? Resources.getLocalisedText(2101) : Resources.getLocalisedText(2102)), true);
                    break;

                case 2:
                    // Show the current GPS position
                    GeoPoint deviceLocation = EngineManager.getGpsEngine().getCurrentGpsData().position.position;
                    body.addItem(Resources.getLocalisedString("CMDITEM_SET_MY_POSITION") + "\n" + deviceLocation.toString(), true);
                    break;

                case 1:
                    body.addItem(Resources.getLocalisedString("MAP_SETTINGS_MAP_LOADING") + '\n'
                            + (mapLoading ? Resources.getLocalisedText(2105) : Resources.getLocalisedText(2106)), true);
                    break;
                case 6:
                    body.addItem(Resources.getLocalisedString("MAP_SETTINGS_MAP_SCALE") + '\n'
                            + (Settings.getBoolean(7) ? Resources.getLocalisedText(2181) : Resources.getLocalisedText(2182)), true);
                    break;
            }
        }

    }

    /** Callback from the listing
     */
    public final void onStateChanged(boolean selectionValid, int index) {
        // For every setting, option 0 means on and any other index means off.
        switch (editingSetting) {
            case 4:
                if (index == 0) {
                    Settings.setBoolean(36, true);
                } else {
                    Settings.setBoolean(36, false);
                }
                break;

            case 3:
                if (index == 0) {
                    fullscreenEnabled = true;
                } else {
                    fullscreenEnabled = false;
                }
                break;

            case 1:
                if (index == 0) {
                    mapLoading = true;
                } else {
                    mapLoading = false;
                }
                break;
            case 6:
                // Map scale
                if (index == 0) {
                    Settings.setBoolean(7, true);
                } else {
                    Settings.setBoolean(7, false);
                }
                break;
        }
        // The edit marker is cleared before the listing is dismissed, so a later callback with no
        // open edit changes no setting but still refreshes the rows.
        editingSetting = -1;
        DisplayQueue.dismissList();
        updateItemTexts();
        body.restoreState();
    }

    /** Implements Event handling
     */
    public final boolean handle(AppEvent event) {
        boolean eventConsumed = false;

        // Event 1003 rebuilds the row texts while keeping the selection. The method always returns
        // false, so the event is not reported as consumed.
        switch (event.getType()) {
                // Request data update
            case 1003:
                body.saveState();
                updateItemTexts();
                body.restoreState();
                break;

        }
        return eventConsumed;
    }
}
