package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The SMS jobs as the program joins them: messages in through the SMS stand-in's inbox, requests out
 * through SmsService. Unlicensed (the test phone has no licence, DECISIONS 11) SmsService drops every
 * message it would send or take in (checkClock2, "License Over"); the tests hold it to that.
 */
public class SmsJobsTest {

    static final String STORED_FROM = "+15555550125";
    static final String REPORT =
        "!LOC_01/01_norm_85%_gps_1_N45.19.48,0_E124.30.00,0_13.11.2003_17:32:02_003km/h_090deg";

    @BeforeClass
    public static void phone() throws Exception {
        App.start();
        // a message the previous session received: kept by the RMS engine as SmsService keeps it
        Message2 old = GpsSentenceParser.parseSentence(STORED_FROM, REPORT, "16381");
        EngineManager.getRmsEngine().queueMessage(old);
        App.waitFor(new App.Condition() {
            public boolean met() throws Exception {
                // listRecordStores returns null when there are no stores at all. Opening a missing
                // store without create would throw rather than return false.
                String[] names = RecordStore.listRecordStores();
                if (names != null) {
                    for (int i = 0; i < names.length; i++) {
                        if (names[i].equals("MyWayOutMessages")) {
                            RecordStore rs = RecordStore.openRecordStore("MyWayOutMessages", false);
                            int n = rs.getNumRecords();
                            // The store is closed on every poll, so each open is matched and the
                            // store is not left held open.
                            rs.closeRecordStore();
                            // It must be exactly one record, because storedMessageIsListed expects
                            // a single list entry.
                            return n == 1;
                        }
                    }
                }
                return false;
            }
        }, 30000, "the stored message");
        // The engines start only once the record is written, so the SMS engine finds it already
        // stored.
        EngineManager.getInstance().startEngines();
        App.waitFor(new App.Condition() {
            public boolean met() {
                return ViewManager.isMainViewActive() && EngineManager.getSmsEngine() != null;
            }
        }, 30000, "the main view and the SMS engine");
    }

    static String file(File f) throws Exception {
        // A missing file reads as "", so an outbox that was never created and an empty one pass
        // the same asserts.
        return f.exists() ? new String(Files.readAllBytes(f.toPath()), "UTF-8") : "";
    }

    static String messageLog() throws Exception {
        return file(new File(Emulator.fileRoot, "E:/myway/messages.log"));
    }

    static void waitForLog(final String line) throws Exception {
        App.waitFor(new App.Condition() {
            public boolean met() throws Exception {
                // The whole file is searched, so a line logged earlier satisfies the wait at once.
                return messageLog().indexOf(line) >= 0;
            }
        }, 15000, "log line: " + line);
    }

    static Target friend(String name, String number) {
        Target t = new Target(2);
        t.setName(name);
        t.setPhoneNumber(number);
        EngineManager.getTargetEngine().addTarget(t, false);
        return t;
    }

    static BaseScreen3 panel() {
        return GameCanvas.getInstance().getScreen().activePanel;
    }

    /** Job 1: the request command for a friend builds "?LOC" to the friend's number; unlicensed it stays in. */
    @Test
    public void requestCommandSendsLocRequestToTheFriend() throws Exception {
        Target t = friend("Anna", "+15555550123");
        EngineManager.getTargetEngine().setSelectedTarget(t);
        ViewManager.enqueueCommand(13002);
        waitForLog("License Over. Deleted message: OUT +15555550123 : ?LOC");
        assertEquals("", file(Emulator.smsOutbox));

        // a friend without a phone number: the user is told, nothing is queued
        final Target carl = friend("Carl", null);
        EngineManager.getTargetEngine().setSelectedTarget(carl);
        ViewManager.enqueueCommand(13002);
        // messageBox is private, so reflection reads the note the canvas shows.
        final Field box = GameCanvas.class.getDeclaredField("messageBox");
        box.setAccessible(true);
        App.waitFor(new App.Condition() {
            public boolean met() throws Exception {
                String shown = ((WrappedText) box.get(GameCanvas.getInstance())).getText2();
                // The text is null until a note is shown.
                return shown != null && shown.startsWith("Carl ");
            }
        }, 10000, "the no-phone-number note");
        EngineManager.getTargetEngine().setSelectedTarget(t);
        ViewManager.enqueueCommand(13002);            // a later request, behind anything Carl queued
        App.waitFor(new App.Condition() {
            public boolean met() throws Exception {
                // The count, not just its presence, tells the second request from the first one.
                return count(messageLog(), "Deleted message: OUT +15555550123 : ?LOC") == 2;
            }
        }, 10000, "the second request");
        // There are two OUT drops in all, so Carl's command queued nothing.
        assertEquals(2, count(messageLog(), "Deleted message: OUT"));
    }

    static int count(String text, String part) {
        int n = 0;
        // Searching on from i + 1 counts overlapping matches: "aa" in "aaa" counts 2.
        for (int i = text.indexOf(part); i >= 0; i = text.indexOf(part, i + 1)) {
            n++;
        }
        return n;
    }

    /** Jobs 2, 3, 5: reports, requests and garbage come in through the stand-in and reach SmsService. */
    @Test
    public void incomingMessagesReachTheServiceAndAreHeldUnlicensed() throws Exception {
        Settings.setInt(10, 2);                       // auto-reply always
        Target t = friend("Bert", "+15555550124");
        // Read before any delivery, because dropped messages must leave this number unchanged.
        int unread = EngineManager.getSmsEngine().getUnreadCount();
        final File garbage = Emulator.deliverSms("+15555550124", 16381, "!LOC_garbage");
        waitForLog("License Over. Deleted message: IN +15555550124 : !LOC_garbage");
        // the network marks the message delivered once the phone took it: on its own thread, in any order with the log
        App.waitFor(new App.Condition() {
            public boolean met() {
                return new File(garbage.getPath() + ".done").exists();
            }
        }, 10000, "the message taken from the network");
        // a "*JE" record without its value makes the parser throw: the receiver reports it and goes on
        Emulator.deliverSms("+15555550124", 16381, REPORT + "_*JE");
        waitForLog("SmsService: Recv Error 1");
        Emulator.deliverSms("+15555550124", 16381, REPORT);
        waitForLog("License Over. Deleted message: IN +15555550124 : " + REPORT);
        Emulator.deliverSms("+15555550124", 16381, "?LOC");
        waitForLog("License Over. Deleted message: IN +15555550124 : ?LOC"); // the service's last step: it drops it
        // The valid report from Bert's number was dropped too, so he gets no position.
        assertFalse(t.hasPosition());
        assertEquals(unread, EngineManager.getSmsEngine().getUnreadCount());
        assertEquals("", file(Emulator.smsOutbox));   // no auto-reply
        // Index 0 holds the stored message, so nothing delivered here was added.
        assertNull(EngineManager.getSmsEngine().getMessage(1));   // only the stored message is listed
    }

    /** Job 4: a message kept in the record store is listed after the restart, once, with its details. */
    @Test
    public void storedMessageIsListedWithDetails() throws Exception {
        ViewManager.enqueueCommand(9100);
        App.waitFor(new App.Condition() {
            public boolean met() {
                // This waits for items, not only the panel, because a panel is set before it is
                // filled.
                return panel() instanceof MessageListScreen && ((MessageListScreen) panel()).body.getItemCount() > 0;
            }
        }, 10000, "the message list with the stored message");
        SelectionList list = ((MessageListScreen) panel()).body;
        assertEquals(1, list.getItemCount());
        assertTrue(list.getText(), list.getText().startsWith(STORED_FROM + " "));
        Message2 m = EngineManager.getSmsEngine().getMessage(0);
        assertEquals(REPORT, m.getBody());
        // N45.19.48 is 45 + 19/60 + 48/3600 = 45.33 degrees, and E124.30.00 is 124 + 30/60 =
        // 124.5.
        assertEquals(45.33d, m.fix.lat, 1e-9);
        assertEquals(124.5d, m.fix.lon, 1e-9);
        // Loaded from the store, the message is already handled and adds nothing to the unread
        // count.
        assertTrue(m.handled);
        assertEquals(0, EngineManager.getSmsEngine().getUnreadCount());

        list.selectItem(0);
        panel().dispatchCommand(1090);                 // left soft key: the message menu
        assertTrue(panel() instanceof MessageMenu);
        panel().dispatchCommand(9110);                 // its "details" entry
        App.waitFor(new App.Condition() {
            public boolean met() {
                return panel() instanceof MessageScreenFactory;
            }
        }, 10000, "the message details");
        // The details text is read from the view's private paragraphs, each one a char array.
        Field f = WrappedTextView.class.getDeclaredField("paragraphs");
        f.setAccessible(true);
        Vector lines = (Vector) f.get(((MessageScreenFactory) panel()).menu);
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < lines.size(); i++) {
            text.append(new String((char[]) lines.elementAt(i))).append('\n');
        }
        assertTrue(text.toString(), text.indexOf(STORED_FROM) >= 0);
        assertTrue(text.toString(), text.indexOf(m.fix.toString()) >= 0);
    }
}
