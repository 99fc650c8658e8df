package unnamed;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * A way to pay (premium SMS or a card brand) that PaymentManager lists and launches.
 */
public interface PaymentProvider {

    /** The price label of the item, or null when this provider does not offer it. */
    String getLabel(int item);

    /**
     * The name shown for this way to pay in PaymentManager's list.
     */
    String getTitle();

    /**
     * Drawn beside the title in that list.
     */
    Image getIcon();

    /** Starts the payment of the item and reports the result to the listener. */
    void launch(MIDlet midlet, String configText, int item, ResultListener listener);
}
