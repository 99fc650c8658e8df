package unnamed;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import standin.BtGpsDevice;
import standin.MapServer;

/**
 * Test harness: runs MIDlet code in this JVM under a headless MicroEmulator, so RecordStore (in
 * memory), Display/Canvas, and Connector with file:// (JSR-75, on a temporary file root), sms:// (the
 * SMS stand-in), http:// (through the JVM proxy setting to the map server stand-in) and btspp:// (the
 * Bluetooth GPS stand-in in bluecove-emu) work. The JSR-179 stand-in reads "myway.location.file".
 * MIDlet classes are loaded by the system class loader (--usesystemclassloader), so tests call them
 * directly and System.getProperty in MIDlet code reads this JVM's properties, which start(midletClass) sets as
 * the phone reports them. Tests start the program through App (or start(midletClass) with their own MIDlet); it runs once per JVM.
 */
public final class Emulator {

    /** The phone's identity for tests: a Luhn-valid test IMEI, not a licence value. */
    public static final String IMEI = "490154203237518";
    public static final String OWN_NUMBER = "+15555550100";

    /** The folder holding the file system roots C:/ and E:/ (file:///C:/..., file:///E:/...). */
    public static File fileRoot;
    /** The SMS stand-in's outbox file and inbox folder. */
    public static File smsOutbox;
    public static File smsInbox;
    public static MapServer mapServer;
    public static MIDlet midlet;

    private static final Object lock = new Object();
    private static boolean started;

    private Emulator() {
    }

    /** Starts the emulated phone running the named MIDlet class, which calls started(this). */
    public static void start(String midletClass) throws Exception {
        synchronized (lock) {
            // One start per JVM: a later call with another MIDlet class returns without running
            // that class.
            if (started) {
                return;
            }
            File home = Files.createTempDirectory("myway-phone").toFile();
            fileRoot = new File(home, "filesystem");
            new File(fileRoot, "C:").mkdirs();
            new File(fileRoot, "E:").mkdirs();
            smsInbox = new File(home, "sms-inbox");
            smsInbox.mkdirs();
            smsOutbox = new File(home, "sms-outbox.txt");

            // These must be set before Headless.main, since MIDlet code reads them through
            // System.getProperty.
            System.setProperty("microedition.platform", "MicroEmulator-2.0");
            System.setProperty("microedition.locale", "en-US");
            System.setProperty("microedition.configuration", "CLDC-1.1");
            System.setProperty("microedition.profiles", "MIDP-2.0");
            System.setProperty("microedition.location.version", "1.0");
            System.setProperty("IMEI", IMEI);
            System.setProperty("myway.sms.number", OWN_NUMBER);
            System.setProperty("myway.sms.outbox", smsOutbox.getPath());
            System.setProperty("myway.sms.inbox", smsInbox.getPath());

            mapServer = new MapServer();
            int port = mapServer.start(0);
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", Integer.toString(port));

            // bluecove-emu: the phone's emulated Bluetooth device (default stack of every thread) and the GPS
            BtGpsDevice.start();

            // JSR-75 on the temporary root (what --impl org.microemu.cldc.file.FileSystem does, with fsRoot set)
            Map<String, String> fs = new HashMap<String, String>();
            fs.put("fsRoot", fileRoot.getAbsolutePath() + File.separator);
            new org.microemu.cldc.file.FileSystem().registerImplementation(fs);
            // An existing value set on this JVM is kept.
            if (System.getProperty("microedition.io.file.FileConnection.version") == null) {
                System.setProperty("microedition.io.file.FileConnection.version", "1.0");
            }

            // getAppProperty answers from the MIDlet manifest (MIDlet-Version, MIDlet-Name, ...)
            File manifest = new File("src/main/resources/META-INF/MANIFEST.MF");
            org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", midletClass,
                "--propertiesjad", manifest.getAbsolutePath()});
            long deadline = System.currentTimeMillis() + 20000;
            while (midlet == null) {
                if (System.currentTimeMillis() > deadline) {
                    throw new IllegalStateException("MicroEmulator did not start the harness MIDlet");
                }
                // wait releases the lock so started(m) can take it, and the 200 ms timeout
                // re-checks the deadline even if a notify came before this wait.
                lock.wait(200);
            }

            // Set only once a MIDlet has reported in, so after a timeout a later call tries again
            // with fresh temporary folders.
            started = true;
        }
    }

    /**
     * Called by the harness MIDlet on the emulator's thread and wakes the waiting start().
     */
    static void started(MIDlet m) {
        synchronized (lock) {
            midlet = m;
            lock.notifyAll();
        }
    }

    public static Display display() {
        return Display.getDisplay(midlet);
    }

    /** Drops a message file into the SMS stand-in's inbox, as the network delivering an SMS. */
    public static File deliverSms(String from, int port, String text) throws IOException {
        File f = new File(smsInbox, System.nanoTime() + ".sms");
        // A negative port leaves out the Port line, and the blank line ends the headers: ("+1",
        // 5000, "hi") gives "From: +1\nPort: 5000\n\nhi\n".
        String content = "From: " + from + "\n" + (port >= 0 ? "Port: " + port + "\n" : "") + "\n" + text + "\n";
        Files.write(f.toPath(), content.getBytes("UTF-8"));
        return f;
    }
}
