/*
 * Lets the user pick a card brand for a payment item and passes the outcome back to a caller. The
 * constructor builds a fixed list of three brands with icons and reads card sets from the config
 * file's "cc" lines. `findValidCard` chooses the set that applies: the first non-universal set
 * with a name matching `PaymentManager.matchesSmsc`, or else a universal one. `launch` stores the
 * caller's context and payment data, then shows a brand list. Every brand's result, and every list
 * command, reaches the context through `dispatchResult`.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * Card payment method manager: lets the user pick a card brand
 * for the valid card set.
 */
public final class CardPaymentMethods extends MenuScreenBase implements ResultListener {
    // Supported brands
    private java.util.Vector paymentTypes;

    // List of sets of payments
    private java.util.Vector cardSets;

    // Context
    private MIDlet midlet = null;

    // Payment data
    private String paymentData = null;

    // Card index
    private int cardIndex = -1;

    private javax.microedition.lcdui.List typeList = null;

    /**
     * Gives null instead of throwing when the image cannot be created, so a missing icon file
     * still yields a brand, just one without an icon.
     */
    private static javax.microedition.lcdui.Image loadImage(String filename) {
        javax.microedition.lcdui.Image image = null;
        try {
            image = javax.microedition.lcdui.Image.createImage(filename);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return image;
    }

    /** Constructor */
    public CardPaymentMethods(String itemsConfigFileName) {
        // Supported brands
        paymentTypes = new java.util.Vector();
        paymentTypes.addElement(new CardBrand(this,
                "Visa",
                loadImage("/icon_visa_42x36.png")));
        paymentTypes.addElement(new CardBrand(this,
                "Master Card",
                loadImage("/icon_mastercard_42x36.png")));
        paymentTypes.addElement(new CardBrand(this,
                "AMEX",
                loadImage("/icon_amex_42x36.png")));

        // Card sets from the "cc" sections
        cardSets = new java.util.Vector();
        ConfigReader waps = new ConfigReader(itemsConfigFileName);
        // The first line is read but its fields are never checked, so a "cc" section on that line
        // would not be loaded.
        waps.nextLine();

        while (waps.nextLine()) {
            if ("cc".equals(waps.readField())) {
                // Each line whose first field is "cc" adds one set, built by `ParsedRules` reading
                // from the same reader, in file order.
                cardSets.addElement(new ParsedRules(waps));
            }
        }
    }

    public final String getTitle() {
        return Resources.getLocalisedString("S_PAYMENT_METHOD_CC");
    }

    /** Returns the label of the Nth entry of the valid card set */
    public final String getLabel(int i) {
        // Labels come from whichever set `findValidCard` chooses now, so they change if the
        // matching result changes.
        ParsedRules set = findValidCard();
        MenuEntry entry = null;
        if (set != null && i >= 0 && i < set.entries.length) {
            entry = set.entries[i];
        }
        if (entry != null) {
            // For example, value "10" and label "EUR" give "10 EUR".
            return entry.value + " " + entry.label;
        } else {
            return null;
        }
    }

    public final javax.microedition.lcdui.Image getIcon() {
        return null;
    }

    /** Returns supported card brands */
    public final CardBrand[] getPaymentTypes() {
        CardBrand[] items = new CardBrand[paymentTypes.size()];
        paymentTypes.copyInto(items);
        return items;
    }

    /** Returns the first matching set, else the last universal one */
    public final ParsedRules findValidCard() {
        ParsedRules firstResort = null;
        // A non-universal set returns as soon as one of its names matches, so earlier sets win.
        // Universal sets only overwrite `firstResort`, so the last universal set in file order is
        // the fallback.
        for (int i = 0; i < cardSets.size(); i++) {
            ParsedRules set = (ParsedRules) cardSets.elementAt(i);
            if (!set.universal) {
                for (int j = 0; j < set.names.length; j++) {
                    if (PaymentManager.matchesSmsc(set.names[j])) {
                        return set;
                    }
                }
            } else {
                firstResort = set;
            }
        }
        return firstResort;
    }

    private CardBrand getPaymentType(int i) {
        return (CardBrand) paymentTypes.elementAt(i);
    }

    public final void launch(MIDlet midlet, String paymentData, int itemIndex, ResultListener context) {
        // Set context
        this.context = context;

        // Set item
        cardIndex = itemIndex;

        // Set payment data
        this.paymentData = paymentData;

        // Set MIDlet
        this.midlet = midlet;

        // Locate the proper item for the card
        ParsedRules set = findValidCard();
        // The item index is checked against the same chosen set that `getLabel` uses; an index
        // outside it reports -1 at once without showing anything.
        if (set != null && itemIndex >= 0 && itemIndex < set.entries.length) {
            // Setup list
            typeList = new javax.microedition.lcdui.List(
                    Resources.getLocalisedString("T_SELECT_CREDIT_CARD_TYPE"),
                    javax.microedition.lcdui.Choice.IMPLICIT);

            // Append items to the list
            for (int i = 0; i < paymentTypes.size(); i++) {
                // List positions follow the order of `paymentTypes`, which `commandAction` relies
                // on to map the selected index back to a brand.
                typeList.append(getPaymentType(i).getTitle(),
                        getPaymentType(i).getIcon());
            }

            // Commands
            typeList.addCommand(DisplayUtil.cmdBack);
            typeList.addCommand(DisplayUtil.cmdMenu);
            typeList.setCommandListener(this);

            // Display
            DisplayUtil.show(typeList);
        } else {
            // Invalid item
            dispatchResult(-1);
        }
    }

    /** Handles the list commands */
    public final void commandAction(Command cmd, Displayable displayable) {
        if (cmd == DisplayUtil.cmdBack) {
            // The brand is launched with this object as listener, so its result arrives in
            // `onResult` and is forwarded unchanged to the stored context.
            getPaymentType(typeList.getSelectedIndex()).launch(midlet, paymentData,
                    cardIndex, this);
        } else if (cmd == DisplayUtil.cmdMenu) {
            // The menu command reports 2; any other command, such as the list's own select
            // command, reports -1.
            dispatchResult(2);
        } else {
            dispatchResult(-1);
        }
    }

    public final void onResult(int result) {
        dispatchResult(result);
    }

    private void dispatchResult(int result) {
        context.onResult(result);
    }
}
