package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The core jobs on the emulated phone: the start to the licence gate (job 1), the engines and the main menu behind
 * the gate (job 2), and the settings, properties and file rules they rest on. Job 1 runs first, while the program
 * still stands at the gate.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CoreJobsTest {

    /** The startup screen as the phone showed it while MyWay started. */
    private static volatile StartupCanvas startupScreen;
    private static volatile boolean started;
    private static boolean behindGate;

    @BeforeClass
    public static void startAtGate() throws Exception {
        Thread watcher = new Thread() {
            public void run() {
                while (!started) {
                    try {
                        Displayable d = Display.getDisplay(Emulator.midlet).getCurrent();
                        if (d instanceof StartupCanvas) {
                            startupScreen = (StartupCanvas) d;
                        }
                    } catch (RuntimeException notYet) {
                    }
                    Thread.yield();
                }
            }
        };
        watcher.setDaemon(true);
        watcher.setPriority(Thread.MAX_PRIORITY);
        watcher.start();
        try {
            Emulator.start(PhoneWithMessage.class.getName());
            App.start();
            App.waitFor(new App.Condition() {
                public boolean met() {
                    return GameCanvas.getInstance().getScreen() == ViewManager.getOverlay();
                }
            }, 30000, "the registration view shown");
        } finally {
            started = true;
        }
    }

    /** MyWay on a phone whose record store holds one received message from an earlier run. */
    public static class PhoneWithMessage extends AppMIDlet {
        public PhoneWithMessage() throws Exception {
            java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
            java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
            out.writeInt(1);
            out.writeInt(3);
            new Message2("+15555550123", "Meet at the harbour", 0, null).writeState(out);
            RecordStore rs = RecordStore.openRecordStore("MyWayOutMessages", true);
            rs.addRecord(bytes.toByteArray(), 0, bytes.size());
            rs.closeRecordStore();
        }
    }

    private static void behindGate() throws Exception {
        if (!behindGate) {
            behindGate = true;
            App.startBehindGate();
        }
    }

    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }

    /**
     * A second persister reads the settings store as the program does before its cache is filled, holding the
     * running persister's lock so that the two never have the store open at once.
     */
    private static VariantValue stored(int key) {
        synchronized (EngineManager.getRmsEngine()) {
            return new RecordPersister(null, 1).getSetting(key);
        }
    }

    @Test
    public void job1StartShowsStartupScreenAndStopsAtLicenceGate() throws Exception {
        // the startup screen with the manifest version and its progress up to the gate
        assertNotNull("startup screen shown", startupScreen);
        assertEquals("1.0.0", field(startupScreen, "version"));
        assertEquals(40, ((Integer) field(startupScreen, "progress")).intValue());
        // device adapter of a general phone, reading the phone's IMEI
        assertTrue(EngineManager.getDeviceAdapter() instanceof ImeiTracker);
        assertEquals(Emulator.IMEI, EngineManager.getDeviceAdapter().getImei());
        // record store: the running version is stored
        List stores = Arrays.asList(RecordStore.listRecordStores());
        assertTrue(stores.toString(), stores.contains("MyWayOutSettings"));
        assertEquals("1.0.0", stored(5).asString());
        // startup log on the first usable card, its path kept in setting 1
        File startLog = new File(Emulator.fileRoot, "E:/mwstart.log");
        assertTrue(read(startLog), read(startLog).indexOf("MyWay version 1.0.0 started") >= 0);
        assertEquals("file:///E:/mwstart.log", Settings.getString(1));
        // application folder with the write probe
        assertTrue(new File(Emulator.fileRoot, "E:/myway/myway.1").isFile());
        assertEquals("file:///E:/myway/", AppDataStore.resolveAppPath(null));
        // the gate: the registration view is shown and the main views are not built
        assertNotNull(ViewManager.getOverlay());
        assertSame(ViewManager.getOverlay(), GameCanvas.getInstance().getScreen());
        assertFalse(ExpiryDate.isValid());
        assertNull(ViewManager.getMainView());
    }

    @Test
    public void job2BehindGateEnginesRunMainMenuShowsItemsSettingsPersist() throws Exception {
        behindGate();
        int[] bits = {1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024};
        for (int i = 0; i < bits.length; i++) {
            assertNotNull(EngineManager.getEngineName(bits[i]) + " engine running", EngineManager.getEngine(bits[i]));
        }
        // the main menu is the current view and holds its nine items, each with its text and icon
        MainMenuScreen main = ViewManager.getMainView();
        assertSame(main, GameCanvas.getInstance().getScreen());
        java.util.Vector items = (java.util.Vector) field(main.getItem(0), "items");
        String[] texts = {"About", "Settings", "Keys", "Targets", "Map", "Compass", "Messages", "GPS",
            "Map licences"};
        assertEquals(texts.length, items.size());
        for (int i = 0; i < items.size(); i++) {
            MapLabel item = (MapLabel) items.elementAt(i);
            assertEquals(texts[i], item.getText());
            assertNotNull(texts[i] + " icon", item.getImage());
        }
        // the message stored by the earlier run is listed once
        App.waitFor(new App.Condition() {
            public boolean met() {
                return EngineManager.getSmsEngine().getMessage(0) != null;
            }
        }, 10000, "the stored message loaded");
        assertEquals("Meet at the harbour", EngineManager.getSmsEngine().getMessage(0).getBody());
        // a setting written through Settings reaches the record store that the next start reads
        Settings.setInt(11, 2);
        assertEquals(2, Settings.getInt(11));
        App.waitFor(new App.Condition() {
            public boolean met() {
                VariantValue v = stored(11);
                return v != null && v.asInt() == 2;
            }
        }, 10000, "setting 11 stored");
        // (loads of the message store run before setting writes, so a second load would have run by now)
        assertNull(EngineManager.getSmsEngine().getMessage(1));
    }

    /** Unset keys give their defaults; each value type, a null text and a rewrite come back from the store. */
    @Test
    public void settingsDefaultsAndStoredTypes() throws Exception {
        int[] unset = {25, 26, 32, 35};
        for (int i = 0; i < unset.length; i++) {
            assertNull("setting " + unset[i] + " not stored", stored(unset[i]));
        }
        assertEquals("0,1,2,4,5,6", Settings.getString(25));
        assertFalse(Settings.getBoolean(26));
        assertEquals(5, Settings.getInt(32));
        assertEquals(1, Settings.getInt(35));

        long before = Settings.now();
        Settings.setText(2, "Kallio");
        Settings.setDouble(23, 60.17);
        Settings.setBoolean(13, true);
        Settings.setString(29, null);
        Settings.setInt(8, 3);
        App.waitFor(new App.Condition() {
            public boolean met() {
                VariantValue v = stored(8);
                return v != null && v.asInt() == 3;
            }
        }, 10000, "setting 8 stored");
        Settings.setInt(8, 4);
        App.waitFor(new App.Condition() {
            public boolean met() {
                VariantValue v = stored(8);
                return v != null && v.asInt() == 4;
            }
        }, 10000, "setting 8 rewritten");
        assertEquals("Kallio", stored(41).asString());
        assertTrue(stored(38).asLong() >= before);
        assertEquals(60.17, stored(23).asDouble(), 0);
        assertTrue(stored(13).asBoolean());
        assertNotNull(stored(29));
        assertNull(stored(29).asString());
        assertEquals("Kallio", Settings.getNames()[2]);
        // a rewrite replaces the record instead of adding another
        RecordStore rs = RecordStore.openRecordStore("MyWayOutSettings", false);
        int records8 = 0;
        for (int id = 1; id < rs.getNextRecordID(); id++) {
            try {
                java.io.DataInputStream in = new java.io.DataInputStream(new java.io.ByteArrayInputStream(rs.getRecord(id)));
                in.readInt();
                assertEquals(1, in.readInt());
                if (in.readInt() == 8) {
                    records8++;
                }
            } catch (javax.microedition.rms.InvalidRecordIDException deleted) {
            }
        }
        rs.closeRecordStore();
        assertEquals(1, records8);
    }

    /** properties.00, the English localisation and a levels.00 of the application folder, as the start reads them. */
    @Test
    public void propertiesParsing() throws Exception {
        assertEquals("MyWay", Resources.getStringProperty2("application.productname"));
        assertEquals(0xFFFFFF, Resources.getHexProperty2("color.common.background"));
        assertEquals(-1, Resources.getHexProperty2("no.such.key"));
        assertNull(Resources.getStringProperty2("no.such.key"));
        // '%' takes the argument, '|' is a line break
        assertEquals("Server error: 503.\n", Resources.getFormattedString("ERROR_SEVERE_SERVER_STATE", "503"));
        assertEquals("STRING NOT FOUND", Resources.getLocalisedString("NO_SUCH_KEY"));
        // a command label by its id: the tracking commands lie in the range 5000 to 9999
        assertEquals("Start tracking", Resources.getLocalisedText(9706));

        // a levels.00 in the application folder wins over the bundled one
        File levels = new File(Emulator.fileRoot, "E:/myway/levels.00");
        Files.write(levels.toPath(), ("# comment\r\n zoom.numlevels = 3 \r\n=7\nno separator\n"
            + "zoom.level0.type=1\nzoom.level0.type=2\nzoom.level1.scalemin=100=200\n").getBytes("UTF-8"));
        try {
            Resources.initZoomPresets();
            assertEquals(3, Resources.getIntProperty("zoom.numlevels"));
            assertEquals(2, Resources.getIntProperty("zoom.level0.type"));
            assertEquals(-1, Resources.getIntProperty("zoom.level1.scalemin"));
            assertEquals(-1, Resources.getIntProperty("no separator"));
        } finally {
            levels.delete();
            Resources.initZoomPresets();
        }
        assertEquals(10, Resources.getIntProperty("zoom.numlevels"));
    }

    private static void write(javax.microedition.io.file.FileConnection fc, long at, String text) throws Exception {
        java.io.OutputStream out = fc.openOutputStream(at);
        out.write(text.getBytes("UTF-8"));
        out.close();
        fc.close();
    }

    /**
     * The target icons as the phone lists them from the MIDlet jar, where a folder reads as an empty stream: FileUtil
     * and the icons are loaded here from a jar, the rest of the program from its classes.
     */
    @Test
    public void targetIconsListedFromTheMidletJar() throws Exception {
        File classes = new File(FileUtil.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        File jar = File.createTempFile("myway", ".jar");
        String dir = "resources/targeticons/";
        java.util.jar.JarOutputStream out = new java.util.jar.JarOutputStream(new java.io.FileOutputStream(jar));
        out.putNextEntry(new java.util.jar.JarEntry(dir));
        for (String name : new String[] {"unnamed/FileUtil.class", dir}) {
            File f = new File(classes, name);
            for (File g : f.isDirectory() ? f.listFiles() : new File[] {f}) {
                out.putNextEntry(new java.util.jar.JarEntry(f.isDirectory() ? name + g.getName() : name));
                out.write(Files.readAllBytes(g.toPath()));
            }
        }
        out.close();
        ClassLoader phone = new java.net.URLClassLoader(new java.net.URL[] {jar.toURI().toURL()}, getClass().getClassLoader()) {
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                synchronized (getClassLoadingLock(name)) {
                    Class<?> c = findLoadedClass(name);
                    if (c == null && name.equals(FileUtil.class.getName())) {
                        c = findClass(name);
                    }
                    return c != null ? c : super.loadClass(name, resolve);
                }
            }

            public java.net.URL getResource(String name) {
                return findResource(name);
            }
        };
        java.util.Enumeration names = (java.util.Enumeration) phone.loadClass(FileUtil.class.getName())
            .getMethod("findFiles", String.class, String.class).invoke(null, dir, ".png");
        assertNotNull("no icon listed from the jar", names);
        assertTrue(java.util.Collections.list(names).contains("target_icon_902.png"));
    }

    /** FileUtil as the start uses it: data folders, the folder scan, the log path check and the log files. */
    @Test
    public void fileUtilFoldersAndLogs() throws Exception {
        String dir = "file:///E:/futest/";
        File local = new File(Emulator.fileRoot, "E:/futest");
        // a data folder is made with its parents, and an existing one counts as made on the next start
        assertTrue(FileUtil.createDir(dir + "maps/a/"));
        assertTrue(new File(local, "maps/a").isDirectory());
        assertTrue(FileUtil.createDir(dir + "maps/a/"));
        // the startup log is created, then rewritten on the next start; the message log is appended to
        write(FileUtil.openFile(dir + "x.log", true, false), 0, "first|");
        javax.microedition.io.file.FileConnection fc = FileUtil.openFile(dir + "x.log", true, true);
        write(fc, fc.fileSize(), "second");
        assertEquals("first|second", read(new File(local, "x.log")));
        write(FileUtil.openFile(dir + "x.log", true, false), 0, "new");
        assertEquals("new", read(new File(local, "x.log")));
        try {
            FileUtil.openFile(dir + "none.log", false, false);
            org.junit.Assert.fail("a missing file is not opened without create");
        } catch (java.io.IOException expected) {
        }
        assertFalse(new File(local, "none.log").exists());
        // a stored log path is used only while its folder exists
        assertTrue(FileUtil.isValidPath(dir + "x.log"));
        assertFalse(FileUtil.isValidPath(dir + "gone/x.log"));
        assertFalse(FileUtil.isValidPath("E:/futest/x.log"));
        // the folder scan: names by mask, only writable folders are usable, a missing folder lists nothing
        List all = java.util.Collections.list(FileUtil.listFiles(dir, "*"));
        assertTrue(all.toString(), all.contains("maps/") && all.contains("x.log") && all.size() == 2);
        assertEquals(Arrays.asList("x.log"), java.util.Collections.list(FileUtil.listFiles(dir, "*.log")));
        assertNull(FileUtil.listFiles(dir + "gone/", "*"));
        assertTrue(FileUtil.isUsableFolder(dir + "maps/"));
        assertFalse(FileUtil.isUsableFolder(dir + "x.log"));
    }
}
