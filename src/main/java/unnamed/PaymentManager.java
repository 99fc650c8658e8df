/*
 * Runs one in-app purchase at a time through a singleton. start reads the first configuration line
 * and registers payment providers: an "sms" Transfer, then one "cc_" entry per card brand.
 * purchase checks the record store for an earlier purchase, then either launches a provider
 * remembered under the part key or shows a list of providers that offer the item. The chosen
 * provider reports back through onResult, which records the purchase time and passes a result code
 * to the callback through finish. pendingIndex holds the item in progress and blocks a second
 * purchase until it is reset.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class PaymentManager
        implements ResultListener, CommandListener {
    private Transfer smsStore;
    private CardPaymentMethods configFile;
    private Hashtable providers;
    private Vector providerNames;
    private MIDlet midlet;
    private String smsc;
    private static PaymentManager instance = null;
    private PaymentCallback listener = null;
    /**
     * True when at least one provider was left out of the list, so list rows no longer match
     * provider positions.
     */
    private boolean busy = false;
    private List paymentList = null;
    /**
     * Item being bought, or -1 when idle.
     */
    private int pendingIndex = -1;
    private String configName;
    private String appName;
    private String baseUrl;
    private String reference;

    /**
     * These static getters read the singleton, so getInstance or start must have run first.
     */
    static String getAppName() {
        return instance.appName;
    }

    static String getBaseUrl() {
        return instance.baseUrl;
    }

    static String getSmsc() {
        return instance.smsc;
    }

    static String getReference() {
        return instance.reference;
    }

    /**
     * Turns every '+' into a space and trims the ends, so "+4412" becomes "4412".
     */
    private static String normalize(String number) {
        return number.replace('+', ' ').trim();
    }

    /**
     * Without a known SMSC, only a null or blank number matches. Otherwise the normalized number
     * must be a prefix of the normalized SMSC: SMSC "+447000" and number "+44" give "447000" and
     * "44", a match, and an empty number matches any SMSC.
     */
    public static boolean matchesSmsc(String number) {
        if (instance.smsc == null) {
            return (number == null) || (normalize(number).length() == 0);
        }
        return normalize(instance.smsc)
                .startsWith(normalize(number));
    }

    public static final synchronized PaymentManager getInstance() {
        if (instance == null) instance = new PaymentManager();
        return instance;
    }

    /**
     * Drops the singleton so the next getInstance builds a fresh one, then asks the VM to collect
     * garbage.
     */
    public static final synchronized void reset() {
        instance = null;

        System.gc();
    }

    public static boolean start(MIDlet midlet, String configName, PaymentCallback callback, String reference) {
        return getInstance().init(midlet, configName, callback, reference);
    }

    /**
     * Each call replaces the callback and the shared DisplayUtil commands.
     */
    private boolean init(MIDlet midlet, String configName, PaymentCallback callback, String reference) {
        this.listener = callback;
        DisplayUtil.midlet = midlet;
        // cmdBack carries the C_BUY label as a Command.OK; cmdOk is also Command.OK, cmdMenu shows
        // C_BACK as Command.BACK, and cmdExit shows C_CANCEL as Command.CANCEL.
        DisplayUtil.cmdBack = new Command(Resources.getLocalisedString("C_BUY"), 4, 0);

        DisplayUtil.cmdOk = new Command(Resources.getLocalisedString("C_OK"), 4, 0);

        DisplayUtil.cmdMenu = new Command(Resources.getLocalisedString("C_BACK"), 2, 0);

        DisplayUtil.cmdExit = new Command(Resources.getLocalisedString("C_CANCEL"), 3, 0);

        new CommandWaiter();

        this.midlet = midlet;
        this.configName = configName;

        // Standard Wireless Messaging API property; it is null when the platform does not supply
        // it, a case matchesSmsc handles.
        this.smsc = System.getProperty("wireless.messaging.sms.smsc");

        ConfigReader reader;
        // The first line must exist; its first field is the application name, its second the base
        // URL, and the next three are read and discarded.
        if (!(reader = new ConfigReader(this.configName)).nextLine()) {
            throw new IllegalArgumentException("Configuration file is empty");
        }

        this.appName = reader.readField();

        this.baseUrl = reader.readField();
        reader.readField();
        reader.readField();
        reader.readField();

        // A provider whose constructor throws stays null and is not registered.
        try {
            this.configFile = new CardPaymentMethods(configName);
        } catch (Exception e) {
        }
        try {
            this.smsStore = new Transfer(configName);
        } catch (Exception e) {
        }
        this.providers = new Hashtable();
        this.providerNames = new Vector();

        // Registration order sets the row order of the payment list: sms first, then card brands
        // in the order getPaymentTypes returns them.
        if (this.smsStore != null) {
            addProvider("sms", this.smsStore);
        }

        if (this.configFile != null) {
            CardBrand[] entries = this.configFile.getPaymentTypes();
            for (int i = 0; i < entries.length; i++) {
                addProvider(new StringBuffer().append("cc_").append(entries[i].getName()).toString(), entries[i]);
            }
        }

        this.reference = reference;
        // A reference longer than 50 characters is dropped and start returns false, although the
        // providers and settings above are already in place.
        if ((reference != null) && (reference.length() > 50)) {
            this.reference = null;
            return false;
        }
        return true;
    }

    /**
     * Deletes the item's purchase record; false if it did not exist or could not be removed.
     */
    public static boolean clearPurchase(int itemId) {
        return deleteStore(getRecordKey(itemId));
    }

    /**
     * Returns -3 while another purchase is pending, -1 when the item is already recorded as
     * bought, -2 when no provider offers it, and 2 when a list is shown or a provider launched.
     */
    public final int purchase(int itemId) {
        if (this.pendingIndex != -1) {
            return -3;
        }

        if (readStore(getRecordKey(itemId)) != null) {
            return -1;
        }

        this.pendingIndex = itemId;

        String providerKey;
        // A provider key remembered under LMP_PART_<id> skips the selection list.
        if ((providerKey = readStore(getPartKey(itemId))) == null) {
            PaymentProvider provider;
            this.busy = false;
            // Type 3 is List.IMPLICIT, so choosing a row sends List.SELECT_COMMAND to
            // commandAction.
            this.paymentList = new List("Payment Method", 3);
            for (int i = 0; i < this.providerNames.size(); i++) {
                // Providers with no label for the item are left out and set busy.
                if (((provider = getProviderAt(i)) != null) && (provider.getLabel(itemId) != null)) {
                    this.paymentList.append(provider.getTitle(), provider.getIcon());
                } else {
                    this.busy = true;
                }
            }

            // With no rows the pending item is released at once.
            if (this.paymentList.size() <= 0) {
                this.pendingIndex = -1;
                return -2;
            }

            this.paymentList.addCommand(DisplayUtil.cmdExit);
            this.paymentList.setCommandListener(this);
            DisplayUtil.show(this.paymentList);
            return 2;
        }

        PaymentProvider provider = getProvider(providerKey);
        provider.launch(this.midlet, this.configName, itemId, this);
        return 2;
    }

    private void addProvider(String key, PaymentProvider provider) {
        this.providers.put(key, provider);
        this.providerNames.addElement(key);
    }

    private PaymentProvider getProvider(String key) {
        return (PaymentProvider) this.providers.get(key);
    }

    private PaymentProvider getProviderAt(int index) {
        return getProvider((String) this.providerNames.elementAt(index));
    }

    private static String getRecordKey(int itemId) {
        return new StringBuffer().append("LMP_").append(Integer.toString(itemId)).toString();
    }

    static String getPartKey(int itemId) {
        return new StringBuffer().append("LMP_PART_").append(Integer.toString(itemId)).toString();
    }

    /**
     * Returns the first record as a String in the platform default encoding, "" for a null record,
     * and null when the store is missing, has no records or any step throws; an opened store is
     * always closed.
     */
    static final String readStore(String storeName) {
        try {
            RecordStore store = RecordStore.openRecordStore(storeName, false);
            try {
                RecordEnumeration records;
                if ((records = store.enumerateRecords(null, null, false)).hasNextElement()) {
                    byte[] data;
                    if ((data = records.nextRecord()) == null) {
                        return "";
                    }
                    return new String(data);
                }
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Any old store is deleted first, so after success the store holds only the new value.
     */
    static final boolean writeStore(String storeName, String value) {
        try {
            RecordStore.deleteRecordStore(storeName);
        } catch (Exception e) {
        }
        try {
            RecordStore store = RecordStore.openRecordStore(storeName, true);
            try {
                byte[] data = value.getBytes();
                store.addRecord(data, 0, data.length);
            } finally {
                store.closeRecordStore();
            }
            return true;
        } catch (Exception e) {
        }
        return false;
    }

    static final boolean deleteStore(String storeName) {
        try {
            RecordStore.deleteRecordStore(storeName);
            return true;
        } catch (Exception e) {
        }
        return false;
    }

    public final void commandAction(Command command, Displayable displayable) {
        // Only the implicit list's selection and the cancel command are handled.
        if (command == List.SELECT_COMMAND) {
            PaymentProvider provider = null;
            int selected = this.paymentList.getSelectedIndex();
            if (this.busy) {
                // the list only shows providers that offer this item, so map the list row back to the provider
                int shown = 0;
                int providerIndex = 0;
                // Providers sms, cc_visa and cc_amex, with cc_visa offering no label, show rows
                // sms and cc_amex; choosing row 1 counts sms as row 0, skips cc_visa and matches
                // cc_amex as row 1, so providerIndex becomes 2.
                for (int i = 0; i < this.providerNames.size(); i++) {
                    if ((provider = getProviderAt(i)).getLabel(this.pendingIndex) != null) {
                        if (shown == selected) {
                            providerIndex = i;
                        }
                        shown++;
                    }
                }

                selected = providerIndex;
            }
            provider = getProviderAt(selected);
            provider.launch(this.midlet, this.configName, this.pendingIndex, this);
        } else if (command == DisplayUtil.cmdExit) {
            // Cancel reports 3 and frees the pending item but keeps the callback, unlike finish.
            this.listener.onResult(3);

            this.pendingIndex = -1;
        }
    }

    public final void onResult(int result) {
        // Provider results map to callback codes: 1 stays 1 if the purchase time was stored and
        // becomes 0 if not, 2 becomes 3 like a user cancel, and anything else becomes 0.
        switch (result) {
            case 1:
                if (writeStore(getRecordKey(this.pendingIndex), Long.toString(System.currentTimeMillis()))) {
                    finish(1);
                } else {
                    finish(0);
                }

                break;
            case 2:
                finish(3);
                break;
            default:
                finish(0);
        }
    }

    private void finish(int result) {
        // The callback is cleared after use, so start must supply a new one before another
        // purchase reports.
        this.listener.onResult(result);

        this.listener = null;

        this.busy = false;

        this.pendingIndex = -1;

        this.paymentList = null;
    }
}
