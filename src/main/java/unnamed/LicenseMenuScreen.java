/*
 * Singleton menu screen for map licences: while shown it listens on engine mask 1024, and its two
 * commands either open a price-loading alert or open a text box for a licence code. The handle
 * method reacts to incoming events by updating the title, dismissing the alert or moving to the
 * purchase menu. Dialog results arrive through onConfirmation and are matched against the stored
 * text box id.
 */
package unnamed;

public final class LicenseMenuScreen extends SmartMenu implements ActionHandler, MessageHandler {

    private static LicenseMenuScreen instance = null;
    private static final int[] commandIds = new int[] { 10530, 10540, 0 };
    private int priceDialogId = -1;
    private int licenseDialogId = -1;

    private LicenseMenuScreen(final ViewBase view) {
        super(view, commandIds);
    }

    /**
     * Reuses the single instance and only rebinds its view, so the stored dialog ids survive
     * between openings.
     */
    public static BaseScreen3 getInstance(final ViewBase view) {
        if (instance == null) {
            instance = new LicenseMenuScreen(view);
        } else {
            instance.view = view;
        }
        return instance;
    }

    public final void update() {
        // Registered before the sync is requested, so events the sync produces can reach handle;
        // onClose removes the same mask.
        EngineManager.addListener(this, 1024);
        super.update();
        EngineManager.getLicenseEngine().syncLicense();
    }

    public final void onClose() {
        EngineManager.removeListener(this, 1024);
        super.onClose();
    }

    public final void onShow() {
        super.onShow();
        String title = Resources.getLocalisedString("MENUHEADER_MAP_LICENSES");
        setTitle(title);
    }

    public final boolean isCommandEnabled(final int commandCode) {
        switch (commandCode) {
            case 10530:
                // The alert stays up until handle receives event 945, 950 or 946, each of which
                // dismisses it.
                priceDialogId = DisplayQueue.pushTypedAlert(this, Resources.getLocalisedString("LOADING_PRICE_CONFS"), 6);
                EngineManager.getLicenseEngine().loadPriceTable();
                return true;

            case 10540:
                licenseDialogId = DisplayQueue.pushTextBox(this, Resources.getLocalisedText(10540), "", 8, 0, true);
                return true;
            default:
                return false;
        }
    }

    public final boolean handle(AppEvent evt) {
        switch (evt.getType()) {
            case 905:
                // The payload must be an Integer; a value of 3 gives the localised header followed
                // by " (3)".
                String lines = ((Integer) evt.getPayload()).toString();
                String title = Resources.getLocalisedString("MENUHEADER_MAP_LICENSES");
                setTitle(title + " (" + lines + ")");
                return true;
            case 945:
            case 950:
                DisplayQueue.dismissAlert();
                PurchaseMenu p = PurchaseMenu.getInstance();
                p.show();
                return true;
            case 946:
                DisplayQueue.dismissAlert();
                DisplayQueue.pushWarning(Resources.getLocalisedString("TEXT_PRICE_CONFS_OLD"));
                return true;
        }
        return false;
    }

    public final void onConfirmation(int dialogResultCode, boolean ok, String text) {
        // Results from other dialogs and cancelled input are ignored; only text from the licence
        // box is registered.
        if (dialogResultCode == licenseDialogId && ok) {
            EngineManager.getLicenseEngine().registerLicenseCode(text);
        }
    }
}
