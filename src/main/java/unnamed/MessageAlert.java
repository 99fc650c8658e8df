/*
 * One shared form reused for every alert: obtain builds it once, then resets title, status and
 * body style on each call, stops the body and clears the three key indices. setCommand binds OK
 * commands to keys 5 and 6 and any other command to key 7. activate starts the body, and
 * fireCommand feeds its index to the body as progress. The icon, alert type, command text and
 * vibrate flag are not used.
 */
package unnamed;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;

public final class MessageAlert extends CommandForm {
    private static MessageAlert instance = null;

    // AlertType and Image are ignored.

    private MessageAlert(String commandText, String message, int color) {
        super(commandText, message, color);
    }

    /**
     * The constructor's message and colour apply only on the first call; every later call sets
     * status and style again itself.
     */
    public static MessageAlert obtain(String commandText, String message, Image icon, AlertType type, final int color) {
        if( instance == null ) {
            instance = new MessageAlert( null,
                                         message,
                                         color );
        }
        instance.setTitle  ( (String)null );
        instance.setStatus ( message      );
        instance.body.stop();
        instance.body.setStyle( color );
        instance.key5Index = -1;       // undefine keys
        instance.key6Index = -1;       // undefine keys
        instance.key7Index = -1;       // undefine keys
        return instance;
    }

    public final void activate(boolean vibrate) {
        if( body != null ) {
            body.start();
        }
    }

    public final void setCommandListener(CommandListener listener) {
        commandListener = listener;
    }

    public final void setCommand(Command command, int i) {
        // Each call overwrites the previous binding of the same kind, so only the last OK and last
        // other command stay bound.
        if( command.getCommandType() == Command.OK ) {
            key5Index = i;
            key6Index = i;
            command6  = command;
        }
        else {
            key7Index = i;
            command7  = command;
        }
    }

    public final void fireCommand(int i) {
        if( body != null ) {
            body.setProgress(i);
        }
    }
}
