/*
 * Screen shown while the GPS source connects and, when opened through createWaiting, until a fresh
 * position fix arrives. update registers the screen as an engine listener, checks the clock and
 * sets a state from whether the GPS engine is active. setState swaps the menu between
 * waitingCommands and fallbackCommands, and re-arms the fix deadline once the state is idle.
 * handle follows engine events: it connects on request, tracks the connection state, shows failure
 * alerts, and ends the wait by switching to the info view when a fix newer than fixDeadline
 * arrives. onClose unregisters the listener and clears the wait, and onConfirmation answers the
 * two alerts this screen opens.
 */
package unnamed;

public final class GpsWaitScreen extends SmartMenu
    implements ActionHandler, MessageHandler
{
    private static GpsWaitScreen instance = null;

    /**
     * Menu shown while connecting. The constructor also starts with it.
     */
    private static final int[] waitingCommands =
                                                { 9230, 10130,
                                                 10124 };

    /**
     * Menu shown once the screen is in STATE_IDLE.
     */
    private static final int[] fallbackCommands = { 9230, 10140, 0 };

    private GpsEngineImpl locationSource = null;

    /**
     * Ids of the alerts this screen opened, or -1 when there is none. onConfirmation matches each
     * answer against them.
     */
    private int connectFailedDialog = -1;

    private int waitingDialog = -1;

    private int state;

    private boolean waitingForFix = false;

    /**
     * A fix must have a timestamp greater than this value to end the wait. It is 0 when no wait is
     * armed.
     */
    private long fixDeadline = 0;

    private BarChartWidget progressBar = null;

    private GpsWaitScreen(ViewBase parentView)
    {
        super(parentView, waitingCommands, Resources.getLocalisedText( 9050));

        progressBar = new BarChartWidget( UiResources.titleFont, 0xA0A0A0);
        progressBar.setBorderColor( UiResources.getColor(200));
        progressBar.setBorderSides( 1);
        progressBar.setMaxHeight( 16);
        addItem( progressBar);
    }

    public static BaseScreen3 create(ViewBase parentView)
    {
        if (instance == null)
        {
            instance = new GpsWaitScreen(parentView);
        }
        else
        {
            instance.view = parentView;
        }

        return instance;
    }

    /**
     * Arms the fix wait. The payload check in handle then accepts only a fix whose timestamp is
     * greater than this deadline value. The boolean parameter is unused.
     */
    public static BaseScreen3 createWaiting(ViewBase ownerView,
            boolean hasFixTimeout)
    {
        if (instance == null)
        {
            instance = new GpsWaitScreen(ownerView);
        }
        else
        {
            instance.view = ownerView;
        }

        instance.waitingForFix = true;
        instance.fixDeadline = Settings.now();

        return instance;
    }

    public final void update()
    {
        // The listener is added here and removed in onClose.
        EngineManager.addListener(this, 10);

        super.update();

        locationSource = EngineManager.getGpsEngine();

        // If the clock check fails, command 10000 is dispatched, and the state and progress bar
        // are left untouched.
        if (!EngineManager.checkClock2(Settings.localNow() + 2))
        {
            dispatchCommand(10000);
            return;
        }

        // An active source counts as connected (STATE_IDLE). A missing or inactive one keeps the
        // screen in STATE_CONNECTING.
        if (locationSource != null)
        {
            if (locationSource.isActive())
            {
                setState(STATE_IDLE);
            }
            else
            {
                setState(STATE_CONNECTING);
            }
        }
        else
        {
            setState(STATE_CONNECTING);
        }

        progressBar.onEnter(0, null);
    }

    public final void onClose()
    {
        EngineManager.removeListener(this, 10);
        super.onClose();
        progressBar.onExit();
        waitingForFix = false;
        fixDeadline = 0;
    }

    public final boolean handle(AppEvent event)
    {
        boolean handled = false;
        switch (event.getType())
        {
        case 104:
            if (waitingForFix)
            {
                // When a fix is awaited, the waiting alert is raised before connecting. Its id
                // lets onConfirmation cancel the wait.
                waitingDialog = DisplayQueue.pushTypedAlert(this, Resources.getLocalisedString("TEXT_GPS_WAITING_FOR_SIGNAL"),
                        6);
            }
            if (locationSource != null)
            {
                // The message carries two strings, which are passed to connect2 as driver and url.
                final String driver = ((StringMessage) event).getFirst();
                final String url = ((StringMessage) event).getSecond();
                locationSource.connect2(driver, url, false);
                setState(STATE_OPENING);
                handled = true;
            }
            break;

        case 200:
            setState(STATE_IDLE);
            handled = true;
            break;

        case 201:

            setState(STATE_CONNECTING);
            handled = true;
            break;

        case 206:
        case 207:
            if (waitingForFix)
            {
                GpsState gpsState = (GpsState) event.getPayload();
                // The wait ends only on a fix with quality above 0 and a timestamp later than
                // fixDeadline, so a position from before the wait was armed is ignored. These two
                // event types are never reported as handled.
                if (gpsState != null && gpsState.position != null && gpsState.fixQuality > 0 && gpsState.position.timestamp > fixDeadline)
                {
                    // On success the zoom index is set to 6, the selected target is cleared, all
                    // panels are popped and the info view is shown. Then the waiting alert is
                    // dismissed and the wait is disarmed.
                    ZoomLevel.setCurrentIndex( 6);
                    EngineManager.getTargetEngine().setSelectedTarget( (Target) null);
                    view.popAllPanels(false);
                    ViewManager.switchAppView(ViewManager.getInfoView());
                    DisplayQueue.dismissAlert();
                    waitingForFix = false;
                    fixDeadline = 0;
                }
            }
            break;

        case 250:
            setState(STATE_CONNECTING);
            // A failure returns the screen to the connecting menu and opens an alert. Accepting
            // that alert opens the ScreenFactory2 screen.
            connectFailedDialog = DisplayQueue.pushAlert(this, Resources.getLocalisedString("CONFIRM_GPS_CONNECT_FAILED"),
                    null);
            handled = true;
            break;

        case 251:
            setState(STATE_CONNECTING);
            connectFailedDialog = DisplayQueue.pushAlert(this, Resources.getLocalisedString("CONFIRM_GPS_VERIFY_FAILED"),
                    null);
            handled = true;
            break;
        }
        return handled;
    }

    public final boolean isCommandEnabled(int commandId)
    {
        boolean handled = false;
        String url = null;
        switch (commandId)
        {
        case 10140:
            if (locationSource != null)
            {
                locationSource.stopGpsUpdate();
            }
            handled = true;
            break;

        case 10130:
            // A stored setting 15 longer than two characters leads to a reconnect with null
            // arguments. Anything shorter opens the ScreenFactory2 screen.
            if ((url = Settings.getString(15)) != null && url.length() > 2)
            {
                if (locationSource != null)
                {
                    locationSource.connect2(null, null, false);
                    setState(STATE_OPENING);
                }
            }
            else
            {
                view.setActivePanel(ScreenFactory2.create(view));
            }
            handled = true;
            break;

        case 10124:
            // Order matters here. Updates stop, setting 15 is emptied, and only then does 10130
            // run, which finds no stored value and so opens the ScreenFactory2 screen.
            dispatchCommand(10140);
            Settings.setString(15, "");
            dispatchCommand(10130);
            handled = true;
            break;
        }
        return handled;
    }

    private void setState(int newState)
    {
        // Only STATE_CONNECTING and STATE_IDLE change the menu. STATE_OPENING keeps whatever menu
        // was already showing.
        state = newState;
        switch (state)
        {
        case STATE_CONNECTING:
            items2.setItems(waitingCommands);
            break;

        case STATE_IDLE:
            items2.setItems(fallbackCommands);
            armFixDeadline();
            break;

        default:
            break;
        }
    }

    /**
     * Re-arms the fix wait once connected, so only a fix newer than the connection ends it.
     */
    private void armFixDeadline()
    {
        if (waitingForFix) fixDeadline = Settings.now();
    }

    public final void onConfirmation(int dialogId, boolean accepted, String value)
    {
        // Each answer is matched to the dialog id kept when its alert was opened, and that id is
        // reset to -1 afterwards.
        if (dialogId == connectFailedDialog)
        {
            if (accepted)
            {
                view.setActivePanel(ScreenFactory2.create(view));
            }
            connectFailedDialog = -1;
        }
        else if (dialogId == waitingDialog)
        {
            // Any answer to the waiting alert cancels the wait and dispatches 10140, which stops
            // GPS updates.
            DisplayQueue.dismissAlert();
            waitingForFix = false;
            fixDeadline = 0;
            dispatchCommand(10140);
            waitingDialog = -1;
        }
    }

    public final void layout(int x, int y, int width, int height)
    {
        super.layout(x, y, width, height);
    }

    private static final int STATE_CONNECTING = 1;
    private static final int STATE_IDLE = 2;
    private static final int STATE_OPENING = 3;
}
