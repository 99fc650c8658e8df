package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * One card brand (Visa, Master Card, AMEX) of the card payment: it takes the card data in a form
 * and hands it to a CreditCardPayment, which checks it and sends the payment.
 */
public final class CardBrand extends MenuScreenBase {

    /**
     * owner supplies the price labels and the rules of the card set.
     */
    private CardPaymentMethods owner;
    private String name;
    private Image icon;

    private MIDlet midlet;
    private String payer;
    private int index;

    private Form form;
    private TextField cardNumber;
    private TextField verificationCode;
    private TextField expirationMonth;
    private TextField expirationYear;
    private TextField email;

    public CardBrand(CardPaymentMethods owner, String name, Image icon) {
        this.owner = owner;
        this.name = name;
        this.icon = icon;
    }

    public final String getName() {
        return name;
    }

    public final String getTitle() {
        return name;
    }

    public final Image getIcon() {
        return icon;
    }

    /** The price label comes from the card set that matches the phone's network. */
    public final String getLabel(int i) {
        return owner.getLabel(i);
    }

    public final CardPaymentMethods getRules() {
        return owner;
    }

    /**
     * A new form is built on every launch, so nothing typed earlier is kept. context gets the
     * result.
     */
    public final void launch(MIDlet midlet, String payer, int index, ResultListener context) {
        this.midlet = midlet;
        this.payer = payer;
        this.index = index;
        this.context = context;

        form = new Form(name);
        // The fields are limited to 19, 4, 2 and 4 characters. They accept any text;
        // CreditCardPayment.create checks the content.
        cardNumber = new TextField(Resources.getLocalisedString("S_CREDIT_CARD_NUMBER"), "", 19, TextField.ANY);
        verificationCode = new TextField(Resources.getLocalisedString("S_CREDIT_CARD_VERIFICATION_CODE"), "", 4, TextField.ANY);
        expirationMonth = new TextField(Resources.getLocalisedString("S_CREDIT_CARD_EXPIRATION_MONTH"), "", 2, TextField.ANY);
        expirationYear = new TextField(Resources.getLocalisedString("S_CREDIT_CARD_EXPIRATION_YEAR"), "", 4, TextField.ANY);
        email = new TextField(Resources.getLocalisedString("S_CREDIT_CARD_EMAIL"), "", 100, TextField.EMAILADDR);
        form.append(cardNumber);
        form.append(verificationCode);
        form.append(expirationMonth);
        form.append(expirationYear);
        form.append(email);
        // As in the brand list: the buy command sends, the back command cancels.
        form.addCommand(DisplayUtil.cmdBack);
        form.addCommand(DisplayUtil.cmdMenu);
        form.setCommandListener(this);
        DisplayUtil.show(form);
    }

    public final void commandAction(Command cmd, Displayable displayable) {
        // cmdBack starts the payment. Any other command ends the flow with result 2.
        if (cmd == DisplayUtil.cmdBack) {
            CreditCardPayment payment;
            try {
                payment = CreditCardPayment.create(this, cardNumber.getString(), verificationCode.getString(),
                        expirationMonth.getString(), expirationYear.getString(), email.getString());
            } catch (IllegalArgumentException ex) {
                // The message is the key of the failed check; the user returns to the form.
                Alert alert = new Alert(name, Resources.getLocalisedString(ex.getMessage()), null, AlertType.ERROR);
                alert.setTimeout(Alert.FOREVER);
                // The alert stays until the user dismisses it, then the form comes back with its
                // entries intact.
                Display.getDisplay(midlet).setCurrent(alert, form);
                return;
            }
            // The payment gets the same context, so its result reaches the listener that started
            // this brand.
            payment.launch(midlet, payer, index, context);
        } else {
            context.onResult(2);
        }
    }
}
