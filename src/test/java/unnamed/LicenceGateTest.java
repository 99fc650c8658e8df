package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The licence gate, unlicensed from the program's start: the registration view, its refusals, and
 * that no local key, token, date or file opens the gate. The last test exits the program.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LicenceGateTest {

    private static final long DAY = 86400000L;

    /**
     * Methods run in name order (a_, b_, c_); c_ stops the program, so it must stay last
     * alphabetically.
     */
    @BeforeClass
    public static void start() throws Exception {
        App.start();
        // the view asked the licence server (the refusing stand-in) and now asks what to do
        LicenceUi.waitForDialog("REGISTRATIONVIEW_NOT_REGISTERED");
    }

    private static File registrationFile(String ending) {
        // The registration files sit in a folder named after the device id; the first file with
        // the ending wins.
        File[] files = new File(Emulator.fileRoot, "E:/myway/" + Emulator.IMEI).listFiles();
        for (int i = 0; i < files.length; i++) {
            if (files[i].getName().endsWith(ending)) {
                return files[i];
            }
        }
        throw new AssertionError("no " + ending + " file");
    }

    /** Writes the registration files with the program's own methods: a code, a token no server gave, a date ahead. */
    private static void saveRegistration(String code, String token, long expiry) {
        // The .key file is written under the device key, derived from the empty code.
        ExpiryDate.setKey(code);
        LicenseStore.setKey(ExpiryDate.deriveKey("").getBytes());
        EngineManager.getAppFolderEngine().saveRegistrationKey();
        ExpiryDate.setToken(token);
        ExpiryDate.setExpiry(expiry);
        // LicenseStore's key is global: it must be switched to the code's key before the .dat file
        // is written, and each caller restores it.
        LicenseStore.setKey(ExpiryDate.deriveKey(code).getBytes());
        EngineManager.getAppFolderEngine().saveRegistrationData();
    }

    @Test
    public void a_gateHoldsForEveryLocalKeyTokenDateAndFile() throws Exception {
        // Checked first: nothing below may start the engines.
        assertFalse("the engines started without a licence", ViewManager.isMainViewActive());
        String id = EngineManager.getDeviceAdapter().getDeviceId();
        assertEquals(Emulator.IMEI, id);
        long now = System.currentTimeMillis();
        String[] keys = {null, "", "ABC123", "ABCDEFGH", "reserve", id};
        // No date, zero, two values one millisecond apart, and dates from yesterday up to the
        // largest long.
        long[] dates = {-1L, 0L, 1167613261027L, 1167613261028L, now - DAY, now, now + 365 * DAY, Long.MAX_VALUE};
        try {
            for (int k = 0; k < keys.length; k++) {
                String key = keys[k];
                String base = key != null ? key : "";
                // The tokens include the hashes and digests this test can compute from the key and
                // device id, so no locally computed token may open the gate.
                String[] tokens = {null, "", base, ExpiryDate.buildHash(base, id), ExpiryDate.buildHash("reserve", id),
                    ExpiryDate.deriveKey(base), Digest.sha1Base64(base), Digest.sha1Base64(id + base),
                    Digest.sha1Base64(base + id), "AAAAAAAAAAAAAAAAAAAAAAAAAAA="};
                // 6 keys × 10 tokens × 8 dates = 480 combinations, each set from scratch.
                for (int t = 0; t < tokens.length; t++) {
                    for (int d = 0; d < dates.length; d++) {
                        ExpiryDate.setKey(key);
                        ExpiryDate.setToken(tokens[t]);
                        ExpiryDate.setExpiry(dates[d]);
                        assertFalse("key " + key + " token " + tokens[t] + " date " + dates[d], ExpiryDate.isValid());
                    }
                }
            }

            // registration files on the card with a made-up token and a date ahead, read as at start
            saveRegistration("ABC123", ExpiryDate.buildHash("ABC123", id), now + 365 * DAY);
            // Cleared so the only possible source of a licence is what checkAppDirectories() reads
            // back from the files.
            ExpiryDate.setKey(null);
            ExpiryDate.setToken(null);
            ExpiryDate.setExpiry(-1L);
            // The folder check succeeds, yet neither the code nor the date from the files is
            // taken.
            assertTrue(EngineManager.getAppFolderEngine().checkAppDirectories());
            assertFalse(ExpiryDate.isValid());
            assertNull(ExpiryDate.getKey());
            assertEquals(-1L, ExpiryDate.getExpiryTime());
            assertFalse(ViewManager.isMainViewActive());
        } finally {
            ExpiryDate.setKey(null);
            ExpiryDate.setToken(null);
            ExpiryDate.setExpiry(-1L);
        }
    }

    @Test
    public void b_registrationFilesAndCodeHashRoundTrip() throws Exception {
        String id = EngineManager.getDeviceAdapter().getDeviceId();
        long expiry = System.currentTimeMillis() + 30 * DAY;
        try {
            saveRegistration("ABC123", "not-from-a-server", expiry);
            // the .key file decodes with the device key, the .dat file with the key of the code
            LicenseStore.setKey(ExpiryDate.deriveKey("").getBytes());
            byte[] coded = Files.readAllBytes(registrationFile(".key").toPath());
            assertEquals("ABC123", new DataInputStream(new ByteArrayInputStream(LicenseStore.decrypt(coded))).readUTF());
            // ISO-8859-1 maps each byte to one character, so this searches the raw file for the
            // plain code.
            assertFalse(new String(coded, "ISO-8859-1").indexOf("ABC123") >= 0);
            LicenseStore.setKey(ExpiryDate.deriveKey("ABC123").getBytes());
            DataInputStream data = new DataInputStream(new ByteArrayInputStream(
                LicenseStore.decrypt(Files.readAllBytes(registrationFile(".dat").toPath()))));
            assertEquals("not-from-a-server", data.readUTF());
            assertEquals(expiry, data.readLong());
            // another code's key does not read them
            LicenseStore.setKey(ExpiryDate.deriveKey("XYZ789").getBytes());
            // Decrypting with another code's key yields no readable token.
            assertFalse(new String(LicenseStore.decrypt(Files.readAllBytes(registrationFile(".dat").toPath())), "ISO-8859-1")
                .indexOf("not-from-a-server") >= 0);

            // the code's hash fills the code to 8 and the device id to 15 characters, and depends on both
            assertEquals(ExpiryDate.buildHash("ABC123==", id), ExpiryDate.buildHash("ABC123", id));
            // "ABC123" pads to "ABC123==" and "12345" to "12345==========" (5 + 10 = 15), so
            // writing the padding out gives the same hash.
            assertEquals(ExpiryDate.buildHash("ABC123", "12345=========="), ExpiryDate.buildHash("ABC123", "12345"));
            assertFalse(ExpiryDate.buildHash("ABC123", id).equals(ExpiryDate.buildHash("ABC124", id)));
            assertFalse(ExpiryDate.buildHash("ABC123", id).equals(ExpiryDate.buildHash("ABC123", "490154203237519")));
            // The derived key has 16 characters; its bytes become the store key.
            assertEquals(16, ExpiryDate.deriveKey("ABC123").length());
            assertFalse(ExpiryDate.deriveKey("ABC123").equals(ExpiryDate.deriveKey("")));
        } finally {
            // Removed even on failure, so later tests find no registration files.
            EngineManager.getAppFolderEngine().removeRegistrationKey();
            EngineManager.getAppFolderEngine().removeRegistrationData();
            LicenseStore.setKey(ExpiryDate.deriveKey("").getBytes());
        }
        assertFalse(ExpiryDate.isValid());
    }

    @Test
    public void c_tryAndBuyAndRegisterAreRefusedAndExitLeaves() throws Exception {
        final RegistrationView view = ViewManager.getOverlay();
        // yes: try and buy (e-mail only)
        LicenceUi.waitForDialog("REGISTRATIONVIEW_NOT_REGISTERED");
        LicenceUi.answer(true);
        // One input row in try-and-buy mode.
        waitForRows(view, 1);
        view.activateCommand(1060);
        LicenceUi.type("tester@mail.example");
        waitForField(view, "email", "tester@mail.example");
        view.activateCommand(1080);
        LicenceUi.waitForDialog("REGISTRATIONVIEW_ERR_1");
        LicenceUi.answer(true);
        LicenceUi.waitForNoDialog();

        // asked again (as at start): no -> register with a code (e-mail may stay empty)
        EngineManager.getLicenseEngine().requestStatus();
        // requestStatus() brings the question back, as at start.
        LicenceUi.waitForDialog("REGISTRATIONVIEW_NOT_REGISTERED");
        LicenceUi.answer(false);
        // Two input rows in registration mode.
        waitForRows(view, 2);
        view.activateCommand(1080); // no code
        LicenceUi.waitForDialog("REGISTRATIONVIEW_ERR_64");
        LicenceUi.answer(true);
        LicenceUi.waitForNoDialog();
        // Lower case and a dash are refused with the same error as an empty code.
        String[] malformed = {"abc-12", "abc12"};
        for (int i = 0; i < malformed.length; i++) {
            view.activateCommand(1060);
            LicenceUi.type(malformed[i]);
            waitForField(view, "code", malformed[i]);
            view.activateCommand(1080);
            LicenceUi.waitForDialog("REGISTRATIONVIEW_ERR_64");
            LicenceUi.answer(true);
            LicenceUi.waitForNoDialog();
        }
        view.activateCommand(1060);
        LicenceUi.type("ABC123");
        waitForField(view, "code", "ABC123");
        view.activateCommand(1080);
        // A well-formed code gets the same refusal as the try-and-buy request.
        LicenceUi.waitForDialog("REGISTRATIONVIEW_ERR_1");
        LicenceUi.answer(true);
        assertFalse(ExpiryDate.isValid());
        assertFalse(ViewManager.isMainViewActive());

        // Exit leaves: the engines stop
        final LicenseHandler engine = EngineManager.getLicenseEngine();
        // Last test by name order, because the engines are stopped afterwards.
        view.activateCommand(1010);
        App.waitFor(new App.Condition() {
            public boolean met() {
                return engine.shutdown;
            }
        }, 20000, "the program to stop");
    }

    private static void waitForRows(final RegistrationView view, final int count) throws Exception {
        App.waitFor(new App.Condition() {
            public boolean met() throws Exception {
                // activeItems is private; its length is the number of input rows.
                java.lang.reflect.Field f = RegistrationView.class.getDeclaredField("activeItems");
                f.setAccessible(true);
                int[] rows = (int[]) f.get(view);
                // No dialog may be shown either, so the rows belong to the settled view.
                return rows != null && rows.length == count && LicenceUi.shownText() == null;
            }
        }, 10000, count + " input rows");
    }

    private static void waitForField(final RegistrationView view, final String name, final String value) throws Exception {
        App.waitFor(new App.Condition() {
            public boolean met() throws Exception {
                java.lang.reflect.Field f = RegistrationView.class.getDeclaredField(name);
                f.setAccessible(true);
                // Polled until the text box's OK has reached the view's field.
                return value.equals(f.get(view));
            }
        }, 10000, name + " = " + value);
    }
}
