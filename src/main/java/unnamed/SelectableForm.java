package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

/**
 * A purchase screen of one category (0 maps, 1 extra time, 2 application licence): it lists the
 * items of the ids added by the subclass, shows the terms of the chosen item and starts its
 * payment with the price table of the category.
 */
public abstract class SelectableForm implements PaymentCallback, CommandListener {

    /** Integer text and icon ids of the items, in price-table order. */
    protected Vector ids = new Vector();

    /** The chosen item, an index into the category's price entries. */
    protected int pendingId = -1;

    private String title;
    private int category;
    private Display display;
    private Displayable previous = null;
    private List list = null;
    private Command backCommand;
    private Command acceptCommand;
    private Command cancelCommand;

    public SelectableForm(String title, int category) {
        this.title = title;
        this.category = category;
        this.display = Display.getDisplay(ViewManager.getMidlet());
        backCommand = new Command(Resources.getLocalisedString("COMMAND_BACK"), Command.BACK, 0);
        acceptCommand = new Command(Resources.getLocalisedString("C_OK"), Command.OK, 0);
        cancelCommand = new Command(Resources.getLocalisedString("C_CANCEL"), Command.CANCEL, 0);
    }

    protected abstract void onItemChosen(int selected);

    public abstract void onShow();

    /**
     * The screen shown before, which Back returns to.
     */
    protected final void showList() {
        previous = display.getCurrent();
        list = new List(title, List.IMPLICIT);
        for (int i = 0; i < ids.size(); i++) {
            int id = ((Integer) ids.elementAt(i)).intValue();
            // Each id gives both the text and the icon of an item.
            list.append(Resources.getLocalisedText(id), Resources.getIconFlagged(id, false, false));
        }
        list.addCommand(backCommand);
        list.setCommandListener(this);
        display.setCurrent(list);
    }

    /**
     * pendingId must be a valid index into ids. The subclass sets it before this call.
     */
    protected final void showTerms() {
        Form terms = new Form(Resources.getLocalisedString("OB_TERMS"));
        terms.append(Resources.getLocalisedText(((Integer) ids.elementAt(pendingId)).intValue()) + "\n");
        terms.append(Resources.getLocalisedString("OB_TERMS_TEXT"));
        terms.addCommand(acceptCommand);
        terms.addCommand(cancelCommand);
        terms.setCommandListener(this);
        display.setCurrent(terms);
    }

    public void commandAction(Command command, Displayable displayable) {
        // In an IMPLICIT List, choosing an item arrives as List.SELECT_COMMAND.
        if (command == List.SELECT_COMMAND) {
            onItemChosen(list.getSelectedIndex());
        } else if (command == backCommand) {
            ViewManager.setDisplayable(previous);
        } else if (command == cancelCommand) {
            // Cancel on the terms returns to the item list, not to the previous screen.
            display.setCurrent(list);
        } else if (command == acceptCommand) {
            // The price table of the category is the text that LicenseHandler stored in its slot.
            PaymentManager.start(ViewManager.getMidlet(), Settings.getNames()[category], this,
                    EngineManager.getDeviceAdapter().getDeviceId());
            String note = null;
            // -3, -1 and -2 mean the purchase did not start and each gets an alert. Any other
            // result shows nothing here.
            switch (PaymentManager.getInstance().purchase(pendingId)) {
                case -3:
                    note = "OB_PURCHASE_PENDING";
                    break;
                case -1:
                    note = "OB_ALREADY_BOUGHT";
                    break;
                case -2:
                    note = "OB_NO_PAYMENT_METHOD";
                    break;
                default:
                    break;
            }
            if (note != null) {
                Alert alert = new Alert(title, Resources.getLocalisedString(note), null, AlertType.INFO);
                // Once dismissed, the alert gives way to the item list.
                display.setCurrent(alert, list);
            }
        }
    }

    /** The payment screens have shown their own result; back to the items. */
    public void onResult(int result) {
        display.setCurrent(list);
    }
}
