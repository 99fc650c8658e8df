package unnamed;

import javax.microedition.lcdui.CommandListener;

/**
 * Base of the payment screens: each one is a provider that handles its own commands and reports
 * to the listener it was launched with.
 */
public abstract class MenuScreenBase implements PaymentProvider, CommandListener {

    /**
     * The listener passed to launch; the screen sends its result code to it.
     */
    protected ResultListener context;
}
