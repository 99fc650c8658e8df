package unnamed;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Licence expiry and purchases behind the gate (the test starts the engines after it, DECISIONS 11;
 * the gate stays shut: no licence exists at any point).
 */
public class LicenceBehindGateTest {

    /**
     * One day in milliseconds (24 × 60 × 60 × 1000 = 86400000), used to place licence dates and
     * clock offsets.
     */
    private static final long DAY = 86400000L;
    /**
     * The message centre the SIM reports in the purchase tests; its network has its own price
     * lines, including text-message prices.
     */
    private static final String FINNISH_SMSC = "+358405550001";

    @BeforeClass
    public static void start() throws Exception {
        // Starts the engines past the gate, then answers "no" to whatever the start left open, so
        // each test begins with no dialog.
        App.startBehindGate();
        LicenceUi.clearDialogs();
    }

    private static void openLicenceMenu() throws Exception {
        App.waitFor(new App.Condition() {
            public boolean met() {
                return ViewManager.getMainView().activePanel instanceof LicenseMenuScreen;
            }
        }, 10000, "the licence menu");
        // The menu syncs the licence and may repeat the buy-or-insert question over it; that
        // question must be gone before commands go to the menu.
        LicenceUi.declineRepeatedQuestion();
    }

    @Test
    public void expiredLicenceOrClockOffTurnsGpsAndMapsOffAndAnInsertedCodeIsRefused() throws Exception {
        final GpsEngineImpl gps = EngineManager.getGpsEngine();
        // Set before the clock check, so the assertion after the dialogs proves that the check
        // cleared it.
        Settings.setBoolean(6, true);
        gps.connect2("locationAPI:/", null, false);
        App.waitFor(new App.Condition() {
            public boolean met() {
                // GPS must be delivering before the check, otherwise the later wait for it to stop
                // would pass at once.
                return gps.getState() == 6;
            }
        }, 20000, "GPS updates");

        // the main view checks the clock: no server ever gave a licence date
        EngineManager.checkClock2(Settings.now());
        // The expiry note comes first, then the buy-or-insert question; waiting in this order
        // checks that both were queued.
        LicenceUi.waitForDialog("NOTE_LICENSE_EXPIRED");
        LicenceUi.waitForDialog("NOTE_LICENSE_BUY_OR_INSERT");
        assertFalse(LicenceUi.shownText(), LicenceUi.shownText().contains("..")); // texts joined with ". "
        assertFalse(Settings.getBoolean(6));
        App.waitFor(new App.Condition() {
            public boolean met() {
                return !gps.isActive();
            }
        }, 20000, "GPS updates to stop");

        // yes: the licence menu; insert a code -> refused
        LicenceUi.answer(true);
        openLicenceMenu();
        ViewManager.getMainView().activePanel.dispatchCommand(10540);
        // Any code is refused here, and the licence stays invalid.
        LicenceUi.type("ABC123");
        LicenceUi.waitForDialog("INVALID_LICENCE_CODE");
        LicenceUi.answer(true);
        LicenceUi.waitForNoDialog();
        assertFalse(ExpiryDate.isValid());

        // a licence date still ahead, but the reference clock three days off the phone's clock
        Settings.setBoolean(6, true);
        long now = Settings.now();
        // A date thirty days ahead, so only the clock offset can make the check fail.
        ExpiryDate.setExpiry(now + 30 * DAY);
        try {
            long off = now - 3 * DAY;
            // With the reference three days behind, the first two checks still pass; the third in
            // a row fails and asks the buy-or-insert question again, clearing setting 6 as before.
            assertTrue(EngineManager.checkClock2(off));
            assertTrue(EngineManager.checkClock2(off));
            assertFalse(EngineManager.checkClock2(off));
            LicenceUi.waitForDialog("NOTE_LICENSE_BUY_OR_INSERT");
            assertFalse(Settings.getBoolean(6));
            // "No", so the licence menu is not opened and no dialog is left for the next test.
            LicenceUi.answer(false);
            LicenceUi.waitForNoDialog();
        } finally {
            // Restores "no licence date" even if an assertion failed, so the other tests see the
            // gate shut.
            ExpiryDate.setExpiry(-1L);
        }
        assertFalse(ExpiryDate.isValid());
    }

    /** The network the card payment would use: a local proxy that records the CONNECT line and refuses it. */
    static final class RefusingProxy extends Thread {
        final ServerSocket socket;
        /**
         * Filled by the proxy thread and read by the test thread; Vector's methods are
         * synchronized.
         */
        final Vector requests = new Vector();

        RefusingProxy() throws Exception {
            // Port 0 takes any free port, read back for https.proxyPort; binding to the loopback
            // address keeps the payment traffic on this machine.
            socket = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
            // Daemon, so a proxy still blocked in accept() never keeps the test JVM alive.
            setDaemon(true);
            start();
        }

        public void run() {
            try {
                // The loop ends only when the test closes the server socket and accept() throws.
                while (true) {
                    Socket s = socket.accept();
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "US-ASCII"));
                    // Only the request line is kept, e.g. "CONNECT host:443 HTTP/1.1"; the 403
                    // reply means no TLS session is ever opened.
                    requests.addElement(in.readLine());
                    s.getOutputStream().write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\n\r\n".getBytes("US-ASCII"));
                    s.close();
                }
            } catch (IOException e) {
            }
        }
    }

    @Test
    public void purchasesListTheCountryPricesShowTheTermsAndStayUnpaid() throws Exception {
        // the phone's SIM reports a Finnish message centre; HTTPS may only reach the local refusing proxy
        System.setProperty("wireless.messaging.sms.smsc", FINNISH_SMSC);
        // The proxy must be listening before its port goes into the proxy properties.
        RefusingProxy proxy = new RefusingProxy();
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", Integer.toString(proxy.socket.getLocalPort()));
        try {
            LicenceUi.waitForNoDialog();
            ViewManager.enqueueCommand(9580);
            openLicenceMenu();
            ViewManager.getMainView().activePanel.dispatchCommand(10530);
            LicenceUi.waitForScreen("OB_SELECT_CATEGORY");
            // The categories in order maps, extra time, application licence; the choose() indexes
            // below rely on this order.
            assertEquals(Resources.getLocalisedString("BUY_MORE_MAPS") + ", " + Resources.getLocalisedString("BUY_EXTRA_TIME")
                + ", " + Resources.getLocalisedString("BUY_APP_LIC"), LicenceUi.rows());
            // The price tables must have finished loading before the categories are used.
            assertTrue("the loading note stayed", LicenceUi.dump().indexOf(Resources.getLocalisedString("LOADING_PRICE_CONFS")) < 0);

            // an application licence by card: Finland has no text-message price for licences
            LicenceUi.choose(2);
            LicenceUi.waitForScreen("BUY_APP_LIC");
            LicenceUi.choose(0);
            LicenceUi.waitForScreen("OB_TERMS");
            assertTrue(LicenceUi.formText().indexOf(Resources.getLocalisedString("OB_TERMS_TEXT")) >= 0);
            LicenceUi.press("C_OK");
            LicenceUi.waitForScreen("Payment Method");
            // No text-message row: the Finnish line has no SMS price for licences, only card
            // methods.
            assertEquals("Visa, Master Card, AMEX", LicenceUi.rows());
            LicenceUi.choose(0);
            LicenceUi.waitForScreen("Visa");
            // Values fill the text fields in form order: number, verification code, month, year,
            // e-mail; they pass the form checks, so the failure can only come from the network.
            LicenceUi.fill(new String[] {"4111111111111111", "123", "12", "2099", "buyer@mail.example"});
            LicenceUi.press("C_BUY");
            LicenceUi.waitForScreen("T_CREDIT_CARD_PAYMENT_FAILED");
            assertTrue(LicenceUi.formText().indexOf(Resources.getLocalisedString("S_CREDIT_CARD_PAYMENT_FAILED")) >= 0);
            // Exactly one CONNECT, to port 443: the purchase tried the network once and the proxy
            // refused it.
            assertEquals("[CONNECT netshop.example:443 HTTP/1.1]", proxy.requests.toString());
            LicenceUi.press("C_OK");
            // After a failed payment the program returns to the product list, not to the
            // categories.
            LicenceUi.waitForScreen("BUY_APP_LIC");

            // extra time by premium text messages to the Finnish short code
            LicenceUi.press("COMMAND_BACK");
            LicenceUi.waitForScreen("OB_SELECT_CATEGORY");
            LicenceUi.choose(1);
            LicenceUi.waitForScreen("BUY_EXTRA_TIME");
            LicenceUi.choose(0);
            LicenceUi.waitForScreen("OB_TERMS");
            LicenceUi.press("C_OK");
            LicenceUi.waitForScreen("Payment Method");
            // The text-message row comes first here, so choose(0) picks SMS payment.
            assertEquals(Resources.getLocalisedString("S_PAYMENT_METHOD_SMS") + ", Visa, Master Card, AMEX", LicenceUi.rows());
            LicenceUi.choose(0);
            LicenceUi.waitForScreen("T_BUY_SMS_CONFIRMATION");
            String confirm = LicenceUi.formText();
            // The price equals the Finnish extra-time text-message price in the table test below;
            // "\n12\n" needs 12 to stand on a line of its own, since formText() ends each item
            // with a newline.
            assertTrue(confirm, confirm.indexOf("12.0 EUR") >= 0 && confirm.indexOf("\n12\n") >= 0);
            LicenceUi.press("C_OK");
            LicenceUi.waitForScreen("T_SMS_PAYMENT_FAILED");
            LicenceUi.press("C_OK");
            LicenceUi.waitForScreen("BUY_EXTRA_TIME");
            // The send fails; nothing addressed to 173372 may have reached the emulator's outbox
            // file, which may not exist at all.
            assertTrue(!Emulator.smsOutbox.exists()
                || new String(Files.readAllBytes(Emulator.smsOutbox.toPath()), "UTF-8").indexOf("173372") < 0);

            // maps: not while the licence is not valid
            LicenceUi.press("COMMAND_BACK");
            LicenceUi.waitForScreen("OB_SELECT_CATEGORY");
            LicenceUi.choose(0);
            LicenceUi.waitForScreen("OB_INFO");
            // While the licence is invalid, the maps category shows an alert instead of prices.
            assertEquals(Resources.getLocalisedString("TEXT_NO_MAP_PRICE_LICENSE_NOT_VALID"),
                ((javax.microedition.lcdui.Alert) LicenceUi.screen()).getString());

            // nothing recorded as bought
            for (int i = 0; i < 3; i++) {
                // One store per price table (0 maps, 1 extra time, 2 licence); none may hold a
                // purchase.
                assertNull(PaymentManager.readStore("LMP_" + i));
            }
            assertFalse(ExpiryDate.isValid());
        } finally {
            // Cleared so the proxy and SIM settings do not leak into other tests.
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
            System.clearProperty("wireless.messaging.sms.smsc");
            // Closing the socket also ends the proxy thread.
            proxy.socket.close();
            // Drops the purchase screen so that a later waitForScreen() cannot match a stale one.
            ViewManager.setDisplayable(null);
        }
    }

    /** The price tables the licence engine stores (LicenseHandler 805): maps 0, extra time 1, licence 2. */
    private static String[] priceTables() throws Exception {
        // The tables load once per run; a non-null entry 2 is taken as the sign that loading has
        // finished.
        if (Settings.getNames()[2] == null) {
            EngineManager.getLicenseEngine().loadPriceTable();
            App.waitFor(new App.Condition() {
                public boolean met() {
                    return Settings.getNames()[2] != null;
                }
            }, 10000, "the price tables");
        }
        return Settings.getNames();
    }

    private static final class Result implements PaymentCallback {
        final Vector results = new Vector();

        public void onResult(int result) {
            // Collects every result code the payment reports, in order.
            results.addElement(new Integer(result));
        }
    }

    @Test
    public void priceTablesFollowThePhonesNetworkAndBrokenTablesOfferNothing() throws Exception {
        String[] tables = priceTables();
        Result cb = new Result();
        // a text-message payment left unfinished by another test would skip the choice of method
        PaymentManager.deleteStore(PaymentManager.getPartKey(0));
        try {
            // Finland: its own lines; a message centre of no listed network: the universal card prices, no SMS
            String[][] expected = {
                {FINNISH_SMSC, "5.0 EUR", "4.0 EUR", "13.0 EUR", "12.0 EUR", "9.9 EUR", null, "19.9 EUR"},
                {"+46701234567", "50.0 SEK", "41.0 SEK", "134.0 SEK", "130.0 SEK", "102.0 SEK", null, "205.0 SEK"},
                {"+15555550100", null, "4.0 EUR", "13.0 EUR", null, "9.9 EUR", null, "19.9 EUR"},
                {null, null, "4.0 EUR", "13.0 EUR", null, "9.9 EUR", null, "19.9 EUR"},
            };
            // Each row gives the SIM message centre (null: property cleared), then the SMS and two
            // card labels for maps, the SMS and card labels for extra time, and the same for the
            // licence; null means no such offer.
            for (int i = 0; i < expected.length; i++) {
                if (expected[i][0] != null) {
                    System.setProperty("wireless.messaging.sms.smsc", expected[i][0]);
                } else {
                    System.clearProperty("wireless.messaging.sms.smsc");
                }
                String smsc = expected[i][0];
                // The labels come from objects built after the property changed, so each row sees
                // its own network.
                assertTrue(PaymentManager.start(Emulator.midlet, tables[0], cb, Emulator.IMEI));
                assertEquals(smsc, expected[i][1], new Transfer(tables[0]).getLabel(0));
                assertEquals(smsc, expected[i][2], new CardPaymentMethods(tables[0]).getLabel(0));
                assertEquals(smsc, expected[i][3], new CardPaymentMethods(tables[0]).getLabel(1));
                assertEquals(smsc, expected[i][4], new Transfer(tables[1]).getLabel(0));
                assertEquals(smsc, expected[i][5], new CardPaymentMethods(tables[1]).getLabel(0));
                assertEquals(smsc, expected[i][6], new Transfer(tables[2]).getLabel(0));
                assertEquals(smsc, expected[i][7], new CardPaymentMethods(tables[2]).getLabel(0));
                // Extra time has a single card price in every network.
                assertNull(new CardPaymentMethods(tables[1]).getLabel(1));
            }

            // the reply the card server gives is read with the same reader: four fields
            ConfigReader reply = new ConfigReader("3;0;19000;0");
            assertTrue(reply.nextLine());
            assertEquals("3", reply.readField());
            assertEquals("0", reply.readField());
            assertEquals("19000", reply.readField());
            assertEquals("0", reply.readField());
            try {
                reply.readField();
                fail("a fifth field");
            } catch (ParseError e) {
                assertTrue(e.getMessage(), e.getMessage().startsWith("Parse error at line 0"));
            }

            // broken tables: a line short of fields, a price that is no number -> no payment method
            System.setProperty("wireless.messaging.sms.smsc", FINNISH_SMSC);
            String broken = "0010659;035;http://wap.vendor.example/LMServer/Download.do?;;P01\n"
                + "sms;35840;173372;1.00;12\ncc;35840;9,90;EUR;BIT\ncc;UNIVERSAL;nine;EUR;BIT";
            PaymentManager.reset();
            assertTrue(PaymentManager.start(Emulator.midlet, broken, cb, Emulator.IMEI));
            // -2: no usable payment method survives the broken table, so nothing can be bought.
            assertEquals(-2, PaymentManager.getInstance().purchase(0));

            // a reference over 50 characters is refused; a purchase in progress blocks another
            assertFalse(PaymentManager.start(Emulator.midlet, tables[1], cb,
                "012345678901234567890123456789012345678901234567890"));
            // The reference tried above has 51 characters; a refused start keeps no reference.
            assertNull(PaymentManager.getReference());
            assertTrue(PaymentManager.start(Emulator.midlet, tables[1], cb, Emulator.IMEI));
            // 2 starts the purchase and opens the method list; while it is open a second purchase
            // returns -3.
            assertEquals(2, PaymentManager.getInstance().purchase(0));
            assertEquals(-3, PaymentManager.getInstance().purchase(0));
            LicenceUi.waitForScreen("Payment Method");
            LicenceUi.press("C_CANCEL");
            // Only the cancel reached the callback: the starts in the loop, the broken table and
            // the refused start reported nothing.
            assertEquals("[3]", cb.results.toString());
            assertNull(PaymentManager.readStore("LMP_0"));
        } finally {
            System.clearProperty("wireless.messaging.sms.smsc");
            // Resets the payment state so other tests can start a purchase.
            PaymentManager.reset();
            ViewManager.setDisplayable(null);
        }
    }

    private static void assertRefused(String key, String number, String cvc, String month, String year, String email) {
        try {
            CreditCardPayment.create(null, number, cvc, month, year, email);
            fail("accepted: " + number + " " + cvc + " " + month + "/" + year + " " + email);
        } catch (IllegalArgumentException e) {
            // The message is the resource key of the refused field; each call below breaks exactly
            // one field.
            assertEquals(number + " " + cvc + " " + month + "/" + year + " " + email, key, e.getMessage());
        }
    }

    @Test
    public void cardFormChecksEachField() {
        Calendar now = Calendar.getInstance();
        String year = Integer.toString(now.get(Calendar.YEAR));
        String month = Integer.toString(now.get(Calendar.MONTH) + 1);
        String mail = "buyer@mail.example";
        // The current month and year are accepted, so a card stays valid through its expiry month.
        assertNotNull(CreditCardPayment.create(null, "4111111111111111", "123", month, year, mail));
        // An 11-digit number, a 4-digit code, a month without a leading zero and a short e-mail
        // are accepted too.
        assertNotNull(CreditCardPayment.create(null, "79927398713", "1234", "1", "2099", "a.b@c.de"));

        String number = "E_ILLEGAL_CREDIT_CARD_NUMBER";
        // The accepted number with its last digit changed is refused, as are all zeros, spaces, an
        // empty number and 20 digits.
        assertRefused(number, "4111111111111112", "123", "12", "2099", mail);
        assertRefused(number, "0000000000000000", "123", "12", "2099", mail);
        assertRefused(number, "4111 1111 1111 1111", "123", "12", "2099", mail);
        assertRefused(number, "", "123", "12", "2099", mail);
        assertRefused(number, "41111111111111111111", "123", "12", "2099", mail);
        String cvc = "E_ILLEGAL_VERIFICATION_CODE";
        // The verification code takes 3 or 4 digits only.
        assertRefused(cvc, "4111111111111111", "12", "12", "2099", mail);
        assertRefused(cvc, "4111111111111111", "12345", "12", "2099", mail);
        assertRefused(cvc, "4111111111111111", "12a", "12", "2099", mail);
        String mm = "E_ILLEGAL_EXPIRATION_MONTH";
        assertRefused(mm, "4111111111111111", "123", "0", "2099", mail);
        assertRefused(mm, "4111111111111111", "123", "13", "2099", mail);
        assertRefused(mm, "4111111111111111", "123", "x", "2099", mail);
        assertRefused("E_ILLEGAL_EXPIRATION_YEAR", "4111111111111111", "123", "12", "20x9", mail);
        String expired = "E_ILLEGAL_EXPIRATION_DATETIME";
        // Last year is expired; a two-digit year such as "27" is refused as expired, not as a
        // malformed year.
        assertRefused(expired, "4111111111111111", "123", "12", Integer.toString(now.get(Calendar.YEAR) - 1), mail);
        assertRefused(expired, "4111111111111111", "123", "12", "27", mail);
        String email = "E_ILLEGAL_EMAIL";
        String[] mails = {"buyer", "a@b", "@mail.example", ".a@mail.example", "a.@mail.example", "a@.mail.example",
            "a@@mail.example", "a..b@mail.example", "a@mail.example.", "a@b@c.de", null};
        // Each address breaks one rule; null is refused with the same key.
        for (int i = 0; i < mails.length; i++) {
            assertRefused(email, "4111111111111111", "123", "12", "2099", mails[i]);
        }
    }
}
