package unnamed;

/**
 * Delivers a confirmation answer on its own thread. It first removes the current display-queue
 * entry, then calls the callback.
 */
final class ConfirmationThread extends Thread {
    /**
     * The Object that needs the callback
     */
    private ActionHandler callback;

    /**
     * The id of the callback
     */
    private int code;
    /**
     * Whether the confirmation was answered with yes
     */
    private boolean yes;
    /**
     * The parameter to pass to the confirmation routine
     */
    private String param;

    /**
     * Creates the confirmation thread
     *
     * @param owner the display queue
     * @param callback the callback
     * @param code id of the confirmation
     * @param yes is it a yes?
     * @param param parameter to pass to the onConfirmation method
     */
    ConfirmationThread(DisplayQueue owner, ActionHandler callback, int code, boolean yes, String param) {
        this.callback = callback;
        this.code = code;
        this.yes = yes;
        this.param = param;
    }

    /**
     * Run the action
     */
    public final void run() {
        try {
            // The entry is popped even when there is no callback to notify.
            DisplayQueue.popEntry();
            if (callback == null) {
                return;
            }
            callback.onConfirmation(code, yes, param);
        } catch (Throwable t) {
            Log2.log(new StringBuffer("ConfirmationAction exception ").append(t)
                    .append(" with ").append(callback)
                    .append(" isYes:").append(yes)
                    .append(" param:").append(param).toString());
        }
    }

}
