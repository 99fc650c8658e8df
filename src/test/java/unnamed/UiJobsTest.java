package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The screen jobs as a user does them, behind the licence gate: keys into GameCanvas, commands through
 * ViewManager, then the view, panel, dialog, setting or file that results.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class UiJobsTest {

    // ---- the user's keys -------------------------------------------------------------------------

    static GameCanvas canvas() {
        return GameCanvas.getInstance();
    }

    /** Device key code of a UI action code (GameCanvas.keyToAction read backwards). */
    static int code(int action) {
        switch (action) {
        case 1: return canvas().getKeyCode(Canvas.UP);
        case 2: return canvas().getKeyCode(Canvas.DOWN);
        case 3: return canvas().getKeyCode(Canvas.LEFT);
        case 4: return canvas().getKeyCode(Canvas.RIGHT);
        case 5: return canvas().getKeyCode(Canvas.FIRE);
        case 6: return -6;
        case 7: return -7;
        case 10: return Canvas.KEY_STAR;
        default: return Canvas.KEY_NUM0 + action - 20;
        }
    }

    static void press(int action) throws Exception {
        canvas().keyPressed(code(action));
        canvas().keyReleased(code(action));
        Thread.sleep(100);
    }

    /** A key held down: the device repeats it, the fifth repeat is a long press. */
    static void hold(int action) throws Exception {
        canvas().keyPressed(code(action));
        for (int i = 0; i < 6; i++) {
            canvas().keyRepeated(code(action));
        }
        canvas().keyReleased(code(action));
        Thread.sleep(100);
    }

    static ViewBase screen() {
        return canvas().getScreen();
    }

    static BaseScreen3 panel() {
        return screen().activePanel;
    }

    /** Moves the focus of an icon menu with the right key until it stands on the item. */
    static void focusItem(final PagedItemList menu, int id) throws Exception {
        for (int i = 0; i < 30 && menu.getValue() != id; i++) {
            press(4);
        }
        assertEquals("focus on item", id, menu.getValue());
    }

    static void focusRow(SelectionList list, int row) throws Exception {
        for (int i = 0; i < 30 && list.getValue() != row; i++) {
            press(2);
        }
        assertEquals("focus on row", row, list.getValue());
    }

    /** Titles of the dialog queue (what DisplayQueue shows, top last). */
    static String queue() throws Exception {
        Field f = DisplayQueue.class.getDeclaredField("stack");
        f.setAccessible(true);
        Field t = DisplayQueue.class.getDeclaredField("title");
        t.setAccessible(true);
        StringBuffer b = new StringBuffer();
        Stack st = (Stack) f.get(null);
        synchronized (DisplayQueue.class) {
            for (int i = 0; i < st.size(); i++) {
                b.append(t.get(st.elementAt(i))).append('|');
            }
        }
        return b.toString();
    }

    static void waitQueue(final String part, String what) throws Exception {
        App.waitFor(new App.Condition() {
            public boolean met() throws Exception {
                return queue().indexOf(part) >= 0 && GameCanvas.getDialogOf(canvas()) != null;
            }
        }, 20000, what);
        Thread.sleep(300);
    }

    static void waitPanel(final Class c) throws Exception {
        App.waitFor(new App.Condition() {
            public boolean met() {
                return c.isInstance(panel());
            }
        }, 10000, c.getName() + " on " + screen() + " (panel now " + panel() + ")");
        // the panel is set before it is filled and laid out: wait until the command that opened it has returned
        App.commandsDone();
    }

    static void waitNoPanel() throws Exception {
        App.waitFor(new App.Condition() {
            public boolean met() {
                return panel() == null;
            }
        }, 10000, "no panel on " + screen() + " (panel now " + panel() + ")");
    }

    static void waitScreen(final ViewBase v) throws Exception {
        App.waitFor(new App.Condition() {
            public boolean met() {
                return screen() == v;
            }
        }, 10000, v + " (now " + screen() + ")");
    }

    /**
     * Waits until the dialog is answered: DisplayQueue hands the answer to a ConfirmationThread, which closes the
     * dialog first and then calls the panel that asked (the last step).
     */
    static void waitAnswered(long timeoutMs, String what) throws Exception {
        App.waitFor(new App.Condition() {
            public boolean met() {
                if (GameCanvas.getDialogOf(canvas()) != null) {
                    return false;
                }
                for (Thread t : Thread.getAllStackTraces().keySet()) {
                    if (t instanceof ConfirmationThread && t.isAlive()) {
                        return false;
                    }
                }
                return true;
            }
        }, timeoutMs, what);
    }

    static String log() throws Exception {
        File f = new File(Emulator.fileRoot, "E:/myway/myway.log");
        return f.exists() ? new String(java.nio.file.Files.readAllBytes(f.toPath()), "UTF-8") : "";
    }

    /** Presses the command of the given type on a high-level screen (text box). */
    static void command(Displayable d, int type) throws Exception {
        Method gl = Displayable.class.getDeclaredMethod("getCommandListener");
        gl.setAccessible(true);
        Method gc = Displayable.class.getDeclaredMethod("getCommands");
        gc.setAccessible(true);
        Vector cmds = (Vector) gc.invoke(d);
        for (int i = 0; i < cmds.size(); i++) {
            Command c = (Command) cmds.elementAt(i);
            if (c.getCommandType() == type) {
                ((CommandListener) gl.invoke(d)).commandAction(c, d);
                return;
            }
        }
        fail("no command of type " + type + " on " + d);
    }

    // ---- start: the gate's question answered "no", then behind the gate, "Go to the map?" "no" ----

    @BeforeClass
    public static void startAtMainMenu() throws Exception {
        App.start();
        waitQueue("Not registered", "the registration question");
        press(7);
        App.waitFor(new App.Condition() {
            public boolean met() throws Exception {
                return queue().length() == 0;
            }
        }, 20000, "the registration question answered");
        EngineManager.getInstance().startEngines();
        App.waitFor(new App.Condition() {
            public boolean met() {
                return ViewManager.isMainViewActive();
            }
        }, 30000, "the main view");
        waitQueue("Go to the map", "the go-to-map question");
        press(7);
        App.waitFor(new App.Condition() {
            public boolean met() throws Exception {
                return GameCanvas.getDialogOf(canvas()) == null;
            }
        }, 20000, "the go-to-map question answered");
    }

    // ---- job 1 -------------------------------------------------------------------------------------

    /** Answers the licence gate's "licence expired" question with "no", as the program stays unlicensed. */
    static void declineLicenceQuestion() throws Exception {
        waitQueue("icence", "the licence-expired question (the gate)");
        press(7);
        App.waitFor(new App.Condition() {
            public boolean met() {
                return GameCanvas.getDialogOf(canvas()) == null;
            }
        }, 10000, "the licence question answered");
    }

    @Test
    public void job1MainMenuItemsOpenTheirScreensAndBackReturns() throws Exception {
        toMainMenu();
        MainMenuScreen main = ViewManager.getMainView();
        PagedItemList menu = (PagedItemList) main.current;
        int[] ids = {9010, 9020, 9030, 9060, 9100, 9580};
        Class[] panels = {AboutScreen.class, HelpMenu.class, CoordSettingsMenu.class,
            MovingMapViewSettingsMenu.class, MessageListScreen.class, LicenseMenuScreen.class};
        for (int i = 0; i < ids.length; i++) {
            focusItem(menu, ids[i]);
            press(5);
            waitPanel(panels[i]);
            if (ids[i] == 9580) {
                declineLicenceQuestion();
            }
            press(7);
            waitNoPanel();
            assertSame(main, screen());
        }
        // GPS: the waiting screen checks the licence clock first; unlicensed it closes at once and asks
        focusItem(menu, 9050);
        press(5);
        declineLicenceQuestion();
        assertNull(panel());
        // Map and Compass are views: each one's menu has the way back to the main menu
        focusItem(menu, 10010);
        press(5);
        waitScreen(ViewManager.getInfoView());
        press(6);
        waitPanel(HeaderMenu.class);
        focusItem(((HeaderMenu) panel()).items2, 10030);
        press(5);
        waitScreen(main);
        focusItem(menu, 10020);
        press(5);
        waitScreen(ViewManager.getMenuView());
        press(6);
        waitPanel(CompassMenu.class);
        focusItem(((CompassMenu) panel()).items2, 10040);
        press(5);
        waitScreen(main);
        assertNull(panel());
    }

    /** Exit (the right soft key) asks first: "no" stays, "yes" stops the program. Runs last. */
    @Test
    public void job9ExitAsksAndLeaves() throws Exception {
        toMainMenu();
        press(7);
        waitQueue("Exit", "the exit question");
        press(7);
        waitAnswered(10000, "the exit question answered no");
        assertTrue(ViewManager.isMainViewActive());
        assertTrue(ViewManager.getInstance(null).isAlive());
        press(7);
        waitQueue("Exit", "the exit question again");
        press(6);
        App.waitFor(new App.Condition() {
            public boolean met() throws Exception {
                return !ViewManager.getInstance(null).isAlive() && log().indexOf("Exiting.") >= 0;
            }
        }, 20000, "the program stopped");
    }

    static SelectionListScreen overlay() {
        return GameCanvas.getOverlayOf(canvas());
    }

    static void waitOverlay(final boolean shown) throws Exception {
        App.waitFor(new App.Condition() {
            public boolean met() {
                return (overlay() != null) == shown;
            }
        }, 10000, "list overlay shown=" + shown);
    }

    /** Picks a row of the list that the panel pushed (DisplayQueue.pushListing). */
    static void pickFromList(int row) throws Exception {
        waitOverlay(true);
        for (int i = 0; i < 10 && overlay().titleBar.getValue() != row; i++) {
            press(overlay().titleBar.getValue() < row ? 2 : 1);
        }
        assertEquals(row, overlay().titleBar.getValue());
        press(5);
        waitOverlay(false);
    }

    static String rowText(SelectionList l, int row) {
        return l.getItem(row).getFullText();
    }

    /** The screen's pixels where the pager bar draws its top-left or bottom-left button (layout modes 1, 2). */
    static int[] softKeyPixels(boolean top) throws Exception {
        javax.microedition.lcdui.Image im = javax.microedition.lcdui.Image.createImage(canvas().getWidth(), canvas().getHeight());
        screen().paint(im.getGraphics());
        Field w = PagerBar.class.getDeclaredField("buttonWidth");
        Field h = PagerBar.class.getDeclaredField("buttonHeight");
        w.setAccessible(true);
        h.setAccessible(true);
        int bw = w.getInt(PagerBar.getInstance()), bh = h.getInt(PagerBar.getInstance());
        int[] rgb = new int[bw * bh];
        im.getRGB(rgb, 0, bw, 0, top ? 0 : canvas().getHeight() - bh, bw, bh);
        return rgb;
    }

    // ---- job 2 -------------------------------------------------------------------------------------

    @Test
    public void job2SettingsChangeAndKeepTheirValue() throws Exception {
        toMainMenu();
        PagedItemList menu = (PagedItemList) ViewManager.getMainView().current;
        focusItem(menu, 9030);
        press(5);
        waitPanel(CoordSettingsMenu.class);
        SelectionList body = ((CoordSettingsMenu) panel()).body;
        String metres = MeasureFormat.formatDistanceAndUnit(1500);
        // Units (row 3): the list answers the settings menu; the second row is imperial (2)
        focusRow(body, 3);
        press(5);
        pickFromList(1);
        assertEquals(2, Settings.getInt(11));
        assertTrue(rowText(body, 3), rowText(body, 3).endsWith(Resources.getLocalisedText(2134)));
        // Coordinate system (row 4): the second row is decimal degrees (3)
        focusRow(body, 4);
        press(5);
        pickFromList(1);
        assertEquals(3, Settings.getInt(12));
        assertTrue(rowText(body, 4), rowText(body, 4).endsWith(Resources.getLocalisedText(2136)));
        // Show coordinates (row 5): on
        focusRow(body, 5);
        press(5);
        pickFromList(0);
        assertTrue(Settings.getBoolean(27));
        press(7);
        waitNoPanel();
        // reopened, the menu shows the kept values
        focusItem(menu, 9030);
        press(5);
        waitPanel(CoordSettingsMenu.class);
        assertTrue(rowText(body, 3).endsWith(Resources.getLocalisedText(2134)));
        assertTrue(rowText(body, 4).endsWith(Resources.getLocalisedText(2136)));
        // Layout: the second row puts the soft keys on the left (setting 33 = 2); a held left soft key
        // lights the bottom button, where a touch gives that key (PagerBar area 6), and not the top one
        int layoutRow = -1;
        for (int r = 0; r < body.getItemCount(); r++) {
            if (rowText(body, r).startsWith(Resources.getLocalisedText(2409))) {
                layoutRow = r;
            }
        }
        focusRow(body, layoutRow);
        press(5);
        pickFromList(1);
        assertEquals(2, Settings.getInt(33));
        press(7);
        waitNoPanel();
        int[] top = softKeyPixels(true), bottom = softKeyPixels(false);
        canvas().keyPressed(code(6));
        assertFalse("bottom button lit", java.util.Arrays.equals(bottom, softKeyPixels(false)));
        assertTrue("top button unlit", java.util.Arrays.equals(top, softKeyPixels(true)));
        canvas().keyReleased(code(6));
        App.commandsDone();
        toMainMenu();
        focusItem(menu, 9030);
        press(5);
        waitPanel(CoordSettingsMenu.class);
        focusRow(body, layoutRow);
        press(5);
        pickFromList(3);
        assertEquals(0, Settings.getInt(33));
        press(7);
        waitNoPanel();
        // the distances are shown in the new units
        assertFalse(metres + " vs " + MeasureFormat.formatDistanceAndUnit(1500),
            metres.equals(MeasureFormat.formatDistanceAndUnit(1500)));

        // the map: its coordinate bar shows the position in the new format
        press(21);
        waitScreen(ViewManager.getInfoView());
        final Field text = OverlayLayer.class.getDeclaredField("text2");
        text.setAccessible(true);
        App.waitFor(new App.Condition() {
            public boolean met() throws Exception {
                GeoPoint p = ViewManager.getInfoView().currentPosition();
                return p != null && p.format(3).equals(text.get(OverlayLayer.getInstance()));
            }
        }, 5000, "the coordinates in decimal degrees on the map");
        // in degrees and minutes, a point just short of a whole degree keeps its degree
        assertTrue(new GeoPoint(24.99999, 60.0, 0.0).format(4).startsWith("E024\u00b059"));
        // its settings (from the map menu) change and keep their values too
        press(6);
        waitPanel(HeaderMenu.class);
        focusItem(((HeaderMenu) panel()).items2, 9140);
        press(5);
        waitPanel(MapSettingsScreen.class);
        SelectionList mbody = ((MapSettingsScreen) panel()).body;
        boolean scale = Settings.getBoolean(7);
        int scaleRow = -1;
        for (int r = 0; r < mbody.getItemCount(); r++) {
            if (rowText(mbody, r).startsWith(Resources.getLocalisedString("MAP_SETTINGS_MAP_SCALE"))) {
                scaleRow = r;
            }
        }
        focusRow(mbody, scaleRow);
        press(5);
        pickFromList(scale ? 1 : 0);
        assertEquals(!scale, Settings.getBoolean(7));
        assertTrue(rowText(mbody, scaleRow).endsWith(Resources.getLocalisedText(scale ? 2182 : 2181)));
        press(7);
        waitPanel(HeaderMenu.class);
        press(7);
        waitNoPanel();
    }

    // ---- job 3 -------------------------------------------------------------------------------------

    /** Paints the view with its panel as the canvas does; a paint error would leave the panel unseen. */
    static void paintScreen() {
        javax.microedition.lcdui.Image im = javax.microedition.lcdui.Image.createImage(canvas().getWidth(), canvas().getHeight());
        screen().paint(im.getGraphics());
    }

    @Test
    public void job3MapCompassAndTheMapMenu() throws Exception {
        toMainMenu();
        // key 1 switches main menu -> map -> compass -> map
        press(21);
        waitScreen(ViewManager.getInfoView());
        press(21);
        waitScreen(ViewManager.getMenuView());
        press(21);
        waitScreen(ViewManager.getInfoView());
        // the map's Menu soft key opens the map menu; each entry opens its panel, Back returns to the menu
        int[] ids = {9020, 9200, 9130, 9140, 9150, 9590, 9190, 9160, 9170, 9180, 9080};
        Class[] panels = {HelpMenu.class, BrowseMenu.class, MapMenu.class, MapSettingsScreen.class, LayerMenu.class,
            MapPathMenu.class, AlertScreen.class, CardMenu.class, TrackLogMenu.class, RouteMenuItem.class,
            TargetMenu.class};
        press(6);
        waitPanel(HeaderMenu.class);
        HeaderMenu mapMenu = (HeaderMenu) panel();
        paintScreen();
        for (int i = 0; i < ids.length; i++) {
            focusItem(mapMenu.items2, ids[i]);
            press(5);
            waitPanel(panels[i]);
            paintScreen();
            assertSame(mapMenu, panel().getParent());
            press(7);
            waitPanel(HeaderMenu.class);
        }
        // Compass and Main entries switch the view
        focusItem(mapMenu.items2, 10020);
        press(5);
        waitScreen(ViewManager.getMenuView());
        assertNull(panel());
        press(6);
        waitPanel(CompassMenu.class);
        focusItem(((CompassMenu) panel()).items2, 10010);
        press(5);
        waitScreen(ViewManager.getInfoView());
        press(6);
        waitPanel(HeaderMenu.class);
        focusItem(mapMenu.items2, 10030);
        press(5);
        waitScreen(ViewManager.getMainView());
    }

    static String toast() throws Exception {
        Field f = GameCanvas.class.getDeclaredField("messageBox");
        f.setAccessible(true);
        return ((WrappedText) f.get(canvas())).getText2();
    }

    /** Answers the text box that DisplayQueue shows with the given text and OK. */
    static void answerTextBox(String text) throws Exception {
        App.waitFor(new App.Condition() {
            public boolean met() {
                return ViewManager.getCurrentDisplayable() instanceof TextBox;
            }
        }, 10000, "the text box");
        TextBox box = (TextBox) ViewManager.getCurrentDisplayable();
        box.setString(text);
        command(box, Command.OK);
        App.waitFor(new App.Condition() {
            public boolean met() {
                return ViewManager.getCurrentDisplayable() == canvas();
            }
        }, 10000, "the canvas back after the text box");
        waitAnswered(10000, "the text box answered");
    }

    /** Main menu: Targets, Friends, the first friend: its options. */
    static void openFirstFriend() throws Exception {
        focusItem((PagedItemList) ViewManager.getMainView().current, 9060);
        press(5);
        waitPanel(MovingMapViewSettingsMenu.class);
        focusItem(((MovingMapViewSettingsMenu) panel()).items2, 2201);
        press(5);
        waitPanel(ItemListScreen.class);
        ItemListScreen friends = (ItemListScreen) panel();
        for (int i = 0; i < 10 && friends.current != friends.header2; i++) {
            press(2);
        }
        focusRow(friends.header2, 0);
        press(5);
        waitPanel(TargetMenu.class);
    }

    @Test
    public void job4DialogsAnswerThePanelThatAsked() throws Exception {
        toMainMenu();
        Target bob = new Target(2);
        bob.setName("Bob");
        bob.setPhoneNumber("+15555550123");
        EngineManager.getTargetEngine().addTarget(bob, false);
        // the friend's options; "edit" opens the wizard on the friend
        openFirstFriend();
        focusItem(((TargetMenu) panel()).items2, 9550);
        press(5);
        waitPanel(AddTargetWizard.class);
        AddTargetWizard wizard = (AddTargetWizard) panel();
        for (int i = 0; i < 10 && wizard.current != wizard.footer; i++) {
            press(2);
        }
        focusRow(wizard.footer, 0);

        // the name text box answers the wizard: an empty name is refused on save
        press(5);
        answerTextBox("");
        assertTrue(wizard.footer.getItem(0).getFullText(), wizard.footer.getItem(0).getFullText().indexOf("Bob") < 0);
        press(7);
        App.waitFor(new App.Condition() {
            public boolean met() throws Exception {
                return Resources.getLocalisedString("WARNING_TARGET_NAME_EMPTY").equals(toast());
            }
        }, 5000, "the empty-name warning");
        assertSame(wizard, panel());
        assertEquals(11700, wizard.rightSoftKey);
        assertNull(TargetManager.getTargetByName(""));

        // a name is taken and the friend saved under it
        press(5);
        answerTextBox("Robert");
        press(7);
        App.waitFor(new App.Condition() {
            public boolean met() {
                return TargetManager.getTargetByName("Robert") != null;
            }
        }, 5000, "the friend saved as Robert");
        assertEquals(11730, wizard.rightSoftKey);
        press(7);
        waitPanel(TargetMenu.class);
        toMainMenu();

        // the delete confirmation answers the target menu: "no" keeps the friend, "yes" deletes it
        openFirstFriend();
        final Target robert = TargetManager.getTargetByName("Robert");
        focusItem(((TargetMenu) panel()).items2, 10190);
        press(5);
        waitQueue("Robert", "the delete question");
        press(7);
        waitAnswered(5000, "the question answered no");
        assertSame(robert, TargetManager.getTargetByName("Robert"));
        assertTrue(panel() instanceof TargetMenu);
        // a tap on the dialog's right soft key (bottom right of the screen) answers it the same way
        press(5);
        waitQueue("Robert", "the delete question to tap");
        canvas().pointerPressed(ViewBase.getScreenWidth() - 5, ViewBase.getScreenHeight() - 5);
        canvas().pointerReleased(ViewBase.getScreenWidth() - 5, ViewBase.getScreenHeight() - 5);
        waitAnswered(5000, "the question answered no by a tap");
        assertSame(robert, TargetManager.getTargetByName("Robert"));
        press(5);
        waitQueue("Robert", "the delete question again");
        final ItemListScreen friends = (ItemListScreen) panel().getParent();
        press(6);
        App.waitFor(new App.Condition() {
            public boolean met() {
                return panel() == friends && friends.header2.getItemCount() == 0;
            }
        }, 5000, "the friends list without Robert");
        assertNull(TargetManager.getTargetByName("Robert"));
        toMainMenu();
    }

    static void toMainMenu() throws Exception {
        if (screen() != ViewManager.getMainView()) {
            ViewManager.enqueueCommand(10030);
            waitScreen(ViewManager.getMainView());
        }
        if (panel() != null) {
            ViewManager.getMainView().popAllPanels(true);
        }
    }

    // ---- job 5 -------------------------------------------------------------------------------------

    @Test
    public void job5ScreenshotIsSavedAsReadableBmp() throws Exception {
        toMainMenu();
        final File dir = new File(Emulator.fileRoot, "E:/myway/screenshots");
        final java.io.FilenameFilter bmp = new java.io.FilenameFilter() {
            public boolean accept(File d, String name) {
                return name.endsWith(".bmp");
            }
        };
        final int before = dir.exists() ? dir.list(bmp).length : 0;
        hold(10);
        // the picture is written to a .bak file first, then renamed: the .bmp is the last step
        App.waitFor(new App.Condition() {
            public boolean met() {
                return dir.exists() && dir.list(bmp).length > before;
            }
        }, 10000, "a screenshot file in " + dir);
        File[] files = dir.listFiles(bmp);
        java.util.Arrays.sort(files);
        java.awt.image.BufferedImage img = javax.imageio.ImageIO.read(files[files.length - 1]);
        assertNotNull(img);
        assertEquals(canvas().getWidth(), img.getWidth());
        assertEquals(canvas().getHeight(), img.getHeight());
        // the file holds the screen: compare with the main menu painted again
        javax.microedition.lcdui.Image shown = javax.microedition.lcdui.Image.createImage(img.getWidth(), img.getHeight());
        screen().paint(shown.getGraphics());
        int[] rgb = new int[img.getWidth() * img.getHeight()];
        shown.getRGB(rgb, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
        int same = 0;
        for (int y = 0; y < img.getHeight(); y++) {
            for (int x = 0; x < img.getWidth(); x++) {
                if ((img.getRGB(x, y) & 0xffffff) == (rgb[y * img.getWidth() + x] & 0xffffff)) {
                    same++;
                }
            }
        }
        assertTrue(same + " of " + rgb.length + " pixels as on the screen", same > rgb.length * 9 / 10);
    }

    // ---- job 6 -------------------------------------------------------------------------------------

    /** The map menu's Tools act on the map: coordinates bar, distance tool, mark (the map centre to go to). */
    @Test
    public void job6ToolsActOnTheMap() throws Exception {
        toMainMenu();
        press(21);
        waitScreen(ViewManager.getInfoView());
        final MapScreen map = ViewManager.getInfoView();
        showOnMap(map, new GeoPoint(23.761, 61.4978, 0.0));
        ToolsMenu tools = openTools();
        final boolean shown = Settings.getBoolean(27);
        focusItem(tools.items2, 10050);
        press(5);
        App.waitFor(new App.Condition() {
            public boolean met() {
                return OverlayLayer.getInstance().isActive() == !shown;
            }
        }, 5000, "the coordinates bar turned " + !shown);
        assertEquals(!shown, Settings.getBoolean(27));
        assertSame(tools, panel());
        focusItem(tools.items2, 9190);
        press(5);
        waitPanel(AlertScreen.class);
        assertSame(tools, panel().getParent());
        press(7);
        waitPanel(ToolsMenu.class);
        focusItem(tools.items2, 10491);
        press(5);
        waitNoPanel();
        GeoPoint centre = ViewManager.getInfoView().currentPosition();
        Target mark = TargetManager.getNavTarget();
        assertEquals(8, mark.getType());
        assertEquals(centre.lat, mark.getPosition().lat, 1e-9);
        assertEquals(centre.lon, mark.getPosition().lon, 1e-9);

        // the distance tool: a point at the cursor, the map shown at another place, a second point, then the
        // line's length and the distance to the mark (the navigation target, which stays while the cursor moves)
        GeoPoint first = map.currentPosition();
        distanceNote(10551, 0.0);
        GeoPoint second = new GeoPoint(first.lon + 0.01, first.lat + 0.005, 0.0);
        showOnMap(map, second);
        double metres = GeoMath.distance(first, second, false);
        distanceNote(10551, metres);
        distanceNote(10561, metres);
        distanceNote(10591, GeoMath.distance(second, mark.getPosition(), false));
    }

    /** Centres the map on the point (as "show on map" does) and waits until its cursor stands there. */
    static void showOnMap(final MapScreen map, final GeoPoint point) throws Exception {
        ViewManager.showInfo(point);
        App.waitFor(new App.Condition() {
            public boolean met() {
                GeoPoint p = map.currentPosition();
                return Math.abs(p.lon - point.lon) < 1e-9 && Math.abs(p.lat - point.lat) < 1e-9;
            }
        }, 5000, "the map at " + point.lat + ", " + point.lon);
    }

    static ToolsMenu openTools() throws Exception {
        press(6);
        waitPanel(HeaderMenu.class);
        focusItem(((HeaderMenu) panel()).items2, 9040);
        press(5);
        waitPanel(ToolsMenu.class);
        return (ToolsMenu) panel();
    }

    /** Map menu, Tools, the distance tool and its entry: the note reads the entry's label, then the distance. */
    static void distanceNote(int entry, double metres) throws Exception {
        focusItem(openTools().items2, 9190);
        press(5);
        waitPanel(AlertScreen.class);
        focusItem(((AlertScreen) panel()).items2, entry);
        press(5);
        waitNoPanel();
        StringBuffer distance = new StringBuffer();
        MeasureFormat.appendDistanceAuto(metres, distance);
        final String expected = Resources.getLocalisedText(entry) + ": " + distance;
        App.waitFor(new App.Condition() {
            public boolean met() throws Exception {
                return expected.equals(MapJobsTest.notice());
            }
        }, 5000, "the note " + expected + " (now " + MapJobsTest.notice() + ")");
    }
}
