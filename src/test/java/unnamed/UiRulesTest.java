package unnamed;

import static org.junit.Assert.*;
import static unnamed.UiJobsTest.*;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The command routing rules the screens rest on: how a panel routes a command (focused item,
 * handled command, close commands, the rest to the view and ViewManager), the last digit of a command
 * as a system key, re-pushing a panel already on the stack, and keys going to the top layer only; a dialog is
 * built on another thread while the canvas is shown again.
 */
public class UiRulesTest {

    @BeforeClass
    public static void start() throws Exception {
        UiJobsTest.startAtMainMenu();
    }

    /**
     * Goes back to the main menu first, so every call opens c from the same place, and returns the
     * top panel once it is of class c.
     */
    static BaseScreen3 openFromMainMenu(int id, Class c) throws Exception {
        toMainMenu();
        focusItem((PagedItemList) ViewManager.getMainView().current, id);
        press(5);
        waitPanel(c);
        return panel();
    }

    @Test
    public void panelRoutesCommands() throws Exception {
        // the close commands (back, cancel, close, ...) close the panel
        int[] closing = {1020, 1070, 1520, 1540, 10000};
        for (int i = 0; i < closing.length; i++) {
            // Reopened for each command, since the previous command closed it.
            BaseScreen3 about = openFromMainMenu(9010, AboutScreen.class);
            about.dispatchCommand(closing[i]);
            waitNoPanel();
        }
        // a command the panel does not handle goes to the view and on to ViewManager: About opens over Settings
        BaseScreen3 settings = openFromMainMenu(9030, CoordSettingsMenu.class);
        settings.dispatchCommand(9010);
        waitPanel(AboutScreen.class);
        assertSame(settings, panel().getParent());
        // on a list row (a value below 1000) the fire command is the row's own action: a choice list
        ViewManager.getMainView().popAllPanels(true);
        BaseScreen3 s2 = openFromMainMenu(9030, CoordSettingsMenu.class);
        focusRow(((CoordSettingsMenu) s2).body, 3);
        s2.dispatchCommand(1510);
        waitOverlay(true);
        press(7);
        waitOverlay(false);
        // The first 7 closed only the choice list; the second closes the settings panel.
        assertSame(s2, panel());
        press(7);
        waitNoPanel();
    }

    @Test
    public void lastDigitOfACommandIsASystemKey() throws Exception {
        // ViewManager sends every command's last digit to the view: 2 closes the top panel, 1 closes all
        BaseScreen3 settings = openFromMainMenu(9030, CoordSettingsMenu.class);
        settings.dispatchCommand(9010);
        waitPanel(AboutScreen.class);
        // 99992 ends in 2, so only About closes and the settings panel is on top again.
        ViewManager.enqueueCommand(99992);
        waitPanel(CoordSettingsMenu.class);
        settings.dispatchCommand(9010);
        waitPanel(AboutScreen.class);
        // 99991 ends in 1, so About and the settings panel both close.
        ViewManager.enqueueCommand(99991);
        waitNoPanel();
        // a command the view handles itself also ends in its last digit: the map's "map zoom" (9130) opens
        // the zoom panel over the map menu and leaves it open (0)
        press(21);
        waitScreen(ViewManager.getInfoView());
        press(6);
        waitPanel(HeaderMenu.class);
        BaseScreen3 mapMenu = panel();
        mapMenu.dispatchCommand(9130);
        waitPanel(MapMenu.class);
        assertSame(mapMenu, panel().getParent());
        // Leaves the info view with no panels before going back to the main menu.
        ViewManager.getInfoView().popAllPanels(true);
        toMainMenu();
    }

    @Test
    public void pushingAPanelAlreadyOnTheStackReturnsToIt() throws Exception {
        BaseScreen3 settings = openFromMainMenu(9030, CoordSettingsMenu.class);
        settings.dispatchCommand(9010);
        waitPanel(AboutScreen.class);
        // 9030 names the settings panel already under About, so the stack is cut back to it
        // instead of pushing a second copy.
        ViewManager.enqueueCommand(9030);
        waitPanel(CoordSettingsMenu.class);
        assertNull("no loop in the parent links", panel().getParent());
        press(7);
        waitNoPanel();
    }

    @Test
    public void keysGoToTheTopLayerOnly() throws Exception {
        toMainMenu();
        PagedItemList menu = (PagedItemList) ViewManager.getMainView().current;
        focusItem(menu, 9010);
        press(7);
        waitQueue("Exit", "the exit question");
        // with the question up, the menu keys do not reach the main menu
        press(4);
        // The focus is still on 9010, so the key did not reach the menu.
        assertEquals(9010, menu.getValue());
        assertNull(panel());
        press(7);
        waitAnswered(10000, "the exit question answered no");
        assertTrue(ViewManager.isMainViewActive());
        // with a list overlay up, the keys go to the list, not to the panel under it
        BaseScreen3 settings = openFromMainMenu(9030, CoordSettingsMenu.class);
        SelectionList body = ((CoordSettingsMenu) settings).body;
        focusRow(body, 3);
        press(5);
        waitOverlay(true);
        press(2);
        // The body row stays at 3 while the overlay moved, so the key went to the overlay only.
        assertEquals(3, body.getValue());
        assertEquals(1, overlay().titleBar.getValue());
        press(7);
        waitOverlay(false);
        press(7);
        waitNoPanel();
    }

    @Test
    public void dialogBuiltWhileTheCanvasIsShownAgain() throws Exception {
        // showNotify (the phone's UI thread) drops the cached dialog images while an engine event builds a dialog
        // on the event thread, as when the canvas comes back from a text box just as the answer's result arrives
        final java.util.concurrent.atomic.AtomicBoolean stop = new java.util.concurrent.atomic.AtomicBoolean();
        Thread shown = new Thread() {
            public void run() {
                // Calls showNotify as often as it can, so the calls overlap the dialog builds
                // below.
                while (!stop.get()) {
                    GameCanvas.getInstance().showNotify();
                }
            }
        };
        shown.start();
        try {
            // Nothing is asserted: the test fails only if pushing or dismissing throws on this
            // thread, or if join never returns.
            long end = System.currentTimeMillis() + 1000;
            while (System.currentTimeMillis() < end) {
                DisplayQueue.pushTypedAlert(null, "wait", 6);
                DisplayQueue.dismissAlert();
            }
        } finally {
            // Set in finally so the showNotify thread ends even when the loop throws; join then
            // waits for it.
            stop.set(true);
            shown.join();
        }
    }
}
