/*
 * Reusable menu for the selected target. Its first and fifth entries are picked in onShow from the
 * target's flags, the navigation target, the track log and the open flag set by setOpen. The
 * static itemIds array is rewritten in place on each onShow before it is handed to items2, so
 * every instance and view shares the last choice.
 */
package unnamed;

public final class MenuScreenSingleton extends SmartMenu {

    private static MenuScreenSingleton instance = null;

    private boolean open = false;

    private static final int[] itemIds = new int[] {
        0,
        0,
        0,
        10491,
        0,
        9530
    };

    private MenuScreenSingleton(final ViewBase view) {
        super(view, itemIds);
    }

    public static BaseScreen3 getInstance(final ViewBase view) {
        if (instance == null) {
            instance = new MenuScreenSingleton(view);
        } else {
            instance.view = view;
        }
        return instance;
    }

    public final void onShow() {
        super.onShow();
        final Target selectedTarget =
            EngineManager.getTargetEngine().getSelectedTarget();
        final Target navTarget =
            EngineManager.getTargetEngine().getNavTarget();
        final boolean recorded = EngineManager.getTrackLogEngine().hasTrack(
            selectedTarget.getId()
        );
        // Checked in order: flag 32 wins, then a navigation target when flag 16 is clear, then a
        // recorded track; otherwise the slot gets 0.
        if (selectedTarget.hasFlag(32)) {
            itemIds[0] = 9240;
        } else if (!selectedTarget.hasFlag(16)
            && navTarget != null) {
            if (selectedTarget == navTarget) {
                itemIds[0] = 9210;
            } else {
                itemIds[0] = 9220;
            }
        } else if (recorded) {
            itemIds[0] = 9220;
        } else {
            itemIds[0] = 0;
        }
        // setOpen must be called before onShow to take effect.
        if (open) {
            itemIds[4] = 10470;
        } else {
            itemIds[4] = 10460;
        }
        items2.setItems(itemIds);
    }

    public final void setOpen(final boolean open) {
        this.open = open;
    }

}
