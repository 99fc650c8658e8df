/*
 * Sends an SMS payment for a chosen price entry and records progress, so an interrupted payment
 * can be resumed or dropped. The constructor parses the config text: from the second line on, each
 * line whose first field is "sms" becomes a ParsedList, and findAvailableList picks the first list
 * with a name that matches the SMS centre. launch looks up the chosen entry and shows a
 * confirmation form with the messages already paid. commandAction then sends the remaining
 * messages and saves the count after each one. Results go to the listener as 1 success, 2 cancel,
 * 3 old payment deleted, -2 deletion declined, and -1 for anything else.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class Transfer extends MenuScreenBase
{
    private MIDlet midlet;

    /**
     * Entry chosen in launch; the confirm path reads it, so launch must have found a valid entry
     * before confirmation.
     */
    private TrackRecord record = null;
    /**
     * Index of the chosen entry, also used to build the per-entry store keys.
     */
    private int selected = -1;

    /**
     * Each command is its own object because commandAction tells them apart by identity, not by
     * label or type.
     */
    private Command confirmCommand = new Command(Resources.getLocalisedString("C_OK"), Command.OK, 0);
    private Command cancelCommand = new Command(Resources.getLocalisedString("C_CANCEL"), Command.CANCEL, 0);
    private Command deleteConfirmCommand = new Command(Resources.getLocalisedString("C_OK"), Command.OK, 0);
    private Command deleteCancelCommand = new Command(Resources.getLocalisedString("C_CANCEL"), Command.CANCEL, 0);
    private Command failCommand = new Command(Resources.getLocalisedString("C_OK"), Command.OK, 0);
    private Command successCommand = new Command(Resources.getLocalisedString("C_OK"), Command.OK, 0);

    /**
     * ParsedList objects, one per "sms" line, in config order.
     */
    private Vector entries;


    public Transfer(String tokenStream)
    {
        entries = new Vector();

        ConfigReader params = new ConfigReader(tokenStream);

        // the first line is skipped; entries start on the second line
        params.nextLine();

        while(params.nextLine())
        {
            String entryMode = params.readField();

            if("sms".equals(entryMode))
            {
                // ParsedList reads the rest of the line's fields from the shared reader; any it
                // leaves are skipped by the next nextLine call.
                entries.addElement(new ParsedList(params));
            }
        }
    }


    private ParsedList findAvailableList()
    {
        // Returns the first list in config order with any name accepted by matchesSmsc, or null if
        // there is none.
        for(int listIndex = 0; listIndex < entries.size(); listIndex++)
        {
            ParsedList currentList = (ParsedList)entries.elementAt(listIndex);

            for(int nameIndex = 0; nameIndex < currentList.names.length; nameIndex++)
            {
                if(PaymentManager.matchesSmsc(currentList.names[nameIndex]))
                {
                    return currentList;
                }
            }
        }

        return null;
    }


    public final String getLabel(int index)
    {
        // The list is looked up on every call. The result is null for an out-of-range index or no
        // matching list; otherwise the label is the entry's speed and url joined by a space.
        ParsedList list = findAvailableList();

        TrackRecord tr = null;

        if(list != null)
        {
            if(index >= 0 && index < list.entries.length)
            {
                tr = list.entries[index];
            }
        }

        String label = null;

        if(tr != null)
        {
            label = new StringBuffer().append(tr.speed).append(" ").append(tr.url).toString();
        }

        return label;
    }


    public final String getTitle()
    {
        return Resources.getLocalisedString("S_PAYMENT_METHOD_SMS");
    }


    public final Image getIcon()
    {
        // Returns null if the image resource cannot be loaded.
        try
        {
            return Image.createImage("/icon_phone_bill_42x36.png");
        }
        catch(Exception e)
        {
            return null;
        }
    }


    private static boolean hasWirelessMessaging()
    {
        try
        {
            Class.forName("javax.wireless.messaging.Message");
            return true;
        }
        catch(Exception e)
        {
            return false;
        }
    }


    private void clearStore(int listIndex)
    {
        // Removes both the marker that a payment was started and the count of messages already
        // paid for this entry.
        String partStoreKey = PaymentManager.getPartKey(listIndex);
        PaymentManager.deleteStore(partStoreKey);

        String payedKey = storeKey(listIndex);
        PaymentManager.deleteStore(payedKey);
    }


    public final void launch(MIDlet midlet, String log, int listIndex, ResultListener listener)
    {
        this.midlet = midlet;

        hasWirelessMessaging();

        super.context = listener;

        this.selected = listIndex;

        String partKey = PaymentManager.getPartKey(selected);

        // A stored part marker means an earlier payment for this index was started and never
        // cleared.
        boolean hasPartialPayment = null != PaymentManager.readStore(partKey);

        ParsedList list = findAvailableList();

        // With no matching list or an out-of-range index, a message is shown, and the user is also
        // asked whether to delete an old partial payment if one exists.
        if((list == null) || !(0 <= selected && selected < list.entries.length))
        {
            DisplayUtil.showMessage("T_SMS_PRICE_GROUP_NOT_SUPPORTED", "S_SMS_PRICE_GROUP_NOT_SUPPORTED", this);

            if(hasPartialPayment)
            {
                askDeleteOldPayment();
            }

            return;
        }

        record = list.entries[selected];

        int messagesPayed = 0;
        // rank is the number of messages the entry needs; the stored count says how many have
        // already been sent.
        int messagesRequired = record.rank;

        String str_messagesPayed = PaymentManager.readStore(storeKey(selected));
        if(str_messagesPayed != null)
        {
            messagesPayed = Integer.parseInt(str_messagesPayed);
        }

        Form transferConfirmationForm = new Form(Resources.getLocalisedString("T_BUY_SMS_CONFIRMATION"));

        // For a partly paid entry, the form shows the paid and remaining counts and the remaining
        // count times distance. Rank 3, 1 paid and distance 2 give 2 remaining and 4.
        if(messagesPayed > 0)
        {
            transferConfirmationForm.append(Resources.getLocalisedString("S_PARTIAL_BUY_SMS_CONFIRMATION_1") + record.speed + " " + record.url + Resources.getLocalisedString("S_PARTIAL_BUY_SMS_CONFIRMATION_2") + messagesPayed + Resources.getLocalisedString("S_PARTIAL_BUY_SMS_CONFIRMATION_3") + (messagesRequired - messagesPayed) + Resources.getLocalisedString("S_PARTIAL_BUY_SMS_CONFIRMATION_4") + ((messagesRequired - messagesPayed)*record.distance) + " " + record.url + Resources.getLocalisedString("S_PARTIAL_BUY_SMS_CONFIRMATION_5"));
        }
        else
        {
            transferConfirmationForm.append(Resources.getLocalisedString("S_BUY_SMS_CONFIRMATION_1") + record.speed + " " + record.url + Resources.getLocalisedString("S_BUY_SMS_CONFIRMATION_2") + record.rank + Resources.getLocalisedString("S_BUY_SMS_CONFIRMATION_3"));
        }

        transferConfirmationForm.addCommand(confirmCommand);
        transferConfirmationForm.addCommand(cancelCommand);
        transferConfirmationForm.setCommandListener(this);

        DisplayUtil.show(transferConfirmationForm);
    }


    public final void commandAction(Command cmd, Displayable disp)
    {
        if(cmd == successCommand)
        {
            super.context.onResult(1);
            return;
        }
        else if(cmd == confirmCommand)
        {
            // Marks the payment as started before any message goes out, so an interruption leaves
            // a record for launch to find.
            PaymentManager.writeStore(PaymentManager.getPartKey(selected), "sms");

            // Payment id from the store, or 0 if absent; it goes into each message in hex.
            String id_str = PaymentManager.readStore("LMP_SMS_PAYMENT_ID");
            int id = 0;

            if(id_str != null)
            {
                id = Integer.parseInt(id_str);
            }

            // The paid count is read again from the store, so a resumed payment sends only the
            // rest.
            int messagesPayed = 0;
            int messagesRequired = record.rank;

            String str_messagesPayed = PaymentManager.readStore(storeKey(selected));
            if(str_messagesPayed != null)
            {
                messagesPayed = Integer.parseInt(str_messagesPayed);
            }

            Display display = Display.getDisplay(midlet);

            try
            {
                display.setCurrent(new ProgressScreen(this).activate());

                String smsto = "sms://" + record.name;
                MessageConnection conn = (MessageConnection)Connector.open(smsto);

                if(null != conn)
                {
                    try
                    {
                        // The count is saved after each send. If a send fails after two of three
                        // messages, 2 stays stored and the next attempt sends only one.
                        while(messagesPayed < messagesRequired)
                        {
                            TextMessage smsMsg = (TextMessage)conn.newMessage(MessageConnection.TEXT_MESSAGE);

                            smsMsg.setPayloadText(composeMessage(selected, id));
                            conn.send(smsMsg);

                            messagesPayed++;

                            PaymentManager.writeStore(storeKey(selected), Integer.toString(messagesPayed));
                        }
                    }
                    finally
                    {
                        // Close errors are swallowed so they cannot replace a send exception or
                        // turn a success into a failure.
                        try
                        {
                            conn.close();
                        }
                        catch(Exception e)
                        {
                        }
                    }
                }
                else
                {
                    // no SMS connection: nothing was sent, so nothing is paid
                    throw new IOException("No SMS connection to " + smsto);
                }

                // Keeps the stored id below 100, so 142 is written back as 42.
                PaymentManager.writeStore("LMP_SMS_PAYMENT_ID", Integer.toString(id % 100));

                // The part marker and paid count are cleared only after every message has been
                // sent.
                clearStore(selected);

                Form form = new Form(Resources.getLocalisedString("T_SMS_PAYMENT_SUCCEEDED"));

                form.append(Resources.getLocalisedString("S_SMS_PAYMENT_SUCCEEDED_1") + record.speed + " " + record.url);
                form.addCommand(successCommand);
                form.setCommandListener(this);

                DisplayUtil.show(form);
                return;
            }
            catch(Exception e)
            {
                // Any failure, from opening the connection or from a send, shows the count reached
                // so far; the stored marker and count remain for a retry.
                Form form = new Form(Resources.getLocalisedString("T_SMS_PAYMENT_FAILED"));

                form.append(Resources.getLocalisedString("S_SMS_PAYMENT_FAILED_1") + messagesPayed + Resources.getLocalisedString("S_SMS_PAYMENT_FAILED_2") + messagesRequired + Resources.getLocalisedString("S_SMS_PAYMENT_FAILED_3"));
                form.addCommand(failCommand);
                form.setCommandListener(this);

                DisplayUtil.show(form);
                return;
            }
        }
        else if(cmd == cancelCommand)
        {
            // Cancelling leaves any stored progress untouched.
            super.context.onResult(2);
            return;
        }
        else if(cmd == deleteConfirmCommand)
        {
            // Uses the index set by launch before it offered the deletion.
            clearStore(selected);
            super.context.onResult(3);
            return;
        }
        else if(cmd == deleteCancelCommand)
        {
            super.context.onResult(-2);
            return;
        }

        // Any other command, including OK on the failure form, reports -1.
        super.context.onResult(-1);
    }


    private void askDeleteOldPayment()
    {
        Form form = new Form(Resources.getLocalisedString("T_DELETING_SMS_PARTIAL_PAYMENT"));

        form.append(Resources.getLocalisedString("S_DELETING_SMS_PARTIAL_PAYMENT"));
        form.addCommand(deleteConfirmCommand);
        form.addCommand(deleteCancelCommand);
        form.setCommandListener(this);
        DisplayUtil.show(form);
    }


    private String composeMessage(int selected, int id)
    {
        StringBuffer message = new StringBuffer();

        ParsedList smsList = findAvailableList();
        // Looks the list up again and indexes it with selected, which launch checked against the
        // list it found.
        TrackRecord record = smsList.entries[selected];

        // The description is followed by a space and a version tag. The remaining fields are
        // joined with '/': a fixed code, the sequence number, the time in hex, app name, base URL,
        // id in hex, a literal 1, distance, rank, two empty fields, a literal 30 and the optional
        // reference.
        message.append(record.description);
        message.append(" ");
        message.append("V1.4");
        message.append("/");
        message.append("0053");
        message.append("/");
        String msgSeqStr = PaymentManager.readStore("LMP_SMS_MSG_SEQ");

        int msgSeq = 0;

        if(msgSeqStr != null)
        {
            msgSeq = Integer.parseInt(msgSeqStr);
        }

        // the stored sequence is advanced, the current value goes into the message
        PaymentManager.writeStore("LMP_SMS_MSG_SEQ", Integer.toString((msgSeq + 1) % 65536));
        msgSeqStr = Integer.toString(msgSeq);
        message.append(msgSeqStr);
        message.append("/");
        // Milliseconds since the epoch written in base 16.
        message.append(Long.toString(System.currentTimeMillis(), 16));
        message.append("/");
        message.append(PaymentManager.getAppName());
        message.append("/");
        message.append(PaymentManager.getBaseUrl());
        message.append("/");

        // Hex without a prefix, so id 42 becomes "2a".
        String idstr = Integer.toString(id, 16);

        message.append(idstr);
        message.append("/");
        message.append("1");
        message.append("/");
        message.append(record.distance);
        message.append("/");
        message.append(record.rank);
        message.append("/");
        message.append("/");
        message.append("/");
        message.append("30");
        message.append("/");

        // Without a reference, the message ends with '/'.
        if(PaymentManager.getReference() != null)
        {
            message.append(PaymentManager.getReference());
        }

        return message.toString();
    }


    private static String storeKey(int listIndex)
    {
        StringBuffer payDataStr = new StringBuffer();
        // Key of the paid count for one entry, so index 3 gives "LMP_SMS_3"; the part marker uses
        // PaymentManager.getPartKey instead.
        payDataStr.append("LMP_SMS_").append(Integer.toString(listIndex));
        return payDataStr.toString();
    }
}
