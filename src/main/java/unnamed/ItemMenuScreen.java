/*
 * Menu screen that edits the position of one Target: a coordinate editor starts from the target's
 * position or the info view's current one. Three menu items reload it from the info view, the
 * current GPS fix or the engine's selected target. The left soft key stores a valid edited
 * position with a timestamp in the target; both soft keys then dispatch command 10000. One shared
 * instance is reused, with view and target swapped in by getInstance.
 */
package unnamed;

public final class ItemMenuScreen extends SmartMenu {

    private static ItemMenuScreen instance = null;

    /**
     * These ids are the ones isCommandEnabled acts on in its cases 10350 to 10370.
     */
    private static int[] itemIds = new int[] { 10350, 10360, 10370 };

    private CoordinateEditor menuList;

    private Target selected;

    private ItemMenuScreen(final ViewBase view, final int[] items) {
        super(view, items, Resources.getLocalisedString("MENUHEADER_SET_POSITION"));
        items2.setBorderColor(UiResources.getColor(200));
        menuList = new CoordinateEditor(
            UiResources.titleFont,
            UiResources.getColor(206)
        );
        leftSoftKey = 1030;
        rightSoftKey = 1540;
        addItem(menuList);
    }

    /**
     * Returns null when target is null; otherwise the editor works on the given target.
     */
    public static BaseScreen3 getInstance(
        final ViewBase view, final Target target
    ) {
        // The shared instance is built or given the new view even when target is null, though null
        // is then returned.
        if (ItemMenuScreen.instance == null) {
            ItemMenuScreen.instance = new ItemMenuScreen(view, itemIds);
        } else {
            ItemMenuScreen.instance.view = view;
        }
        if (target != null) {
            ItemMenuScreen.instance.selected = target;
            return ItemMenuScreen.instance;
        } else {
            return null;
        }
    }

    public final void update() {
        items2.setIconProvider(
            EngineManager.getTargetEngine().getSelectedTarget()
        );
        items2.setItems(itemIds);
        // A target with a position opens with that value; otherwise the info view's current
        // position is shown.
        if (selected.hasPosition()) {
            menuList.setValue(selected.getPosition());
        } else {
            menuList.setValue(ViewManager.getInfoView().currentPosition());
        }
        super.update();
    }

    /**
     * Runs the command as well as reporting it: handled ids return true, all others false.
     */
    public final boolean isCommandEnabled(final int action) {
        switch (action) {
            case 1030:
                // The editor value is read using setting 12; a null or invalid result leaves the
                // target unchanged, but 10000 is still dispatched.
                final GeoPoint position = menuList.getValue(
                    Settings.getInt(12)
                );
                if (position != null && position.isValid()) {
                    selected.setTimestamp(Settings.now());
                    selected.setPosition(position);
                }
                dispatchCommand(10000);
                return true;
            case 1540:
                dispatchCommand(10000);
                return true;
            case 10350:
                final GeoPoint infoPosition =
                    ViewManager.getInfoView().currentPosition();
                menuList.setValue(infoPosition);
                return true;
            case 10360:
                final GeoPoint fixPosition =
                    EngineManager.getGpsEngine().getCurrentGpsData().position.position;
                menuList.setValue(fixPosition);
                return true;
            case 10370:
                final GeoPoint coordFormat = EngineManager.getTargetEngine()
                    .getSelectedTarget().getPosition();
                menuList.setValue(coordFormat);
                return true;
            default:
                return false;
        }
    }

}
