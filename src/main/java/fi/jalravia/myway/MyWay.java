/*
 * MIDlet lifecycle for the application. The first startApp bootstraps resources, fonts, the view
 * manager, a shared startup canvas and the engine manager, then starts device initialisation. Once
 * stopEngine has run, the started flag is false and later startApp calls only switch back to the
 * main view. pauseApp hands pausing to a worker thread running run(), which polls once a second
 * until startApp or shutdown clears the worker field. Startup failures in startApp and stopEngine
 * become a ten-second alert, followed by notifyDestroyed.
 */
package fi.jalravia.myway;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.ExpiryDate;
import unnamed.EngineManager;
import unnamed.Log2;
import unnamed.RecordPersister;
import unnamed.Resources;
import unnamed.Settings;
import unnamed.StartupCanvas;
import unnamed.UiResources;
import unnamed.ViewManager;

public class MyWay extends MIDlet implements Runnable {
    /**
     * Static, so one startup canvas survives across startApp calls; it receives engine progress
     * while the device initialises and is dropped by releaseAppInfo.
     */
    private static StartupCanvas appInfo = null;

    private EngineManager engine = null;
    /**
     * Doubles as the stop signal for run(): the loop keeps going only while this is non-null, and
     * startApp and shutdown set it to null.
     */
    private Thread worker = null;  // for pauseApp() background processing
    /**
     * True until stopEngine completes, so it picks full bootstrap or a plain view switch in
     * startApp.
     */
    private boolean started = true;

    /**
     * Creates the MIDlet.
     */
    public MyWay() {
        started = true;
    }

    /**
     * Called to start the MIDlet
     */
    public final void startApp() {
        // Stops the resume loop of a pause worker that may still be running
        worker = null;

        try {
            if( started ) {
                // Bootstrap the application
                Resources.initProperties();
                UiResources.initFonts( 3 /* Initial zoom level */ );

                ViewManager.getInstance( this );

                // Created only once, labelled with the MIDlet-Version application property; after
                // releaseAppInfo a new one would be built here.
                if( appInfo == null ) {
                    appInfo = new StartupCanvas( getAppProperty( "MIDlet-Version" ) );
                }
                ViewManager.setDisplayable( appInfo );

                // A null manager aborts startup through the generic catch branch, so the alert
                // shows this exception's toString().
                if( (engine = EngineManager.getInstance( this )) == null ) {
                    throw new Exception( "EngineManager initialization failed" );
                }
                // Making the startup canvas the progress listener lets device initialisation
                // report progress on the screen that is currently displayed.
                engine.setProgressListener( appInfo );
    
                // Start device initialization
                engine.initDevice();
            }
            else {
                // Switch to the main application view
                ViewManager.switchAppView( ViewManager.getMainView() );
            }
        }
        catch( Throwable error ) {
            error.printStackTrace();
            String info;
            if( error instanceof EngineException ) {
                // The message must be a decimal integer; for example "-16" maps to the localised
                // SMS failure text, while a code with no case gives null and the raw message is
                // shown instead.
                info = errorMessage( Integer.valueOf( error.getMessage() ).intValue() );
                if( info == null ) {
                    info = error.getMessage();
                }
            }
            else {
                // NullPointerException, OutOfMemoryError, etc.
                info = error.toString();
            }
            Log2.log( "startApp(): Startup error: "+ error.toString() );

            // The log is closed here because showStartupError ends by calling notifyDestroyed.
            if( Log2.getInstance().isOpen() ) {
                Log2.getInstance().close();
            }

            showStartupError( info );
        }
    }

    /**
     * Called to pause operating if GUI content is not in active use
     */
    public final void pauseApp() {
        Log2.log( "MIDlet: pauseApp()" );

        // Handle pausing in a separate thread so pauseApp() returns quickly
        worker = new Thread( this );
        // The thread runs run() below, so pauseApp itself returns at once.
        worker.start();
    }

    /**
     * Called before the MIDlet is terminated
     * @param unconditional Whether to destroy unconditionally or not.
     *  Conditional termination requests are refused.
     */
    public final void destroyApp( boolean unconditional ) throws MIDletStateChangeException {
        // Refusing by throwing MIDletStateChangeException keeps the MIDlet running; only
        // unconditional requests shut down, keeping stored records.
        if( !unconditional ) {
            Log2.log( "MIDlet: destroyApp( conditional )" );
            throw new MIDletStateChangeException();
        }
        else {
            Log2.log( "MIDlet: destroyApp( unconditional )" );
            shutdown( false, false );
        }
    }

    /**
     * pauseApp(): Pauses the engines and keeps requesting resume until
     * the worker is cleared.
     */
    public void run() {
        // Engines stay paused while the loop runs and are unpaused only after the worker field is
        // cleared.
        EngineManager.pauseEngines( true );
        while( worker != null ) {
            try {
                Thread.sleep( 1000 );
            } catch( InterruptedException ie ) {
            }
            // Rechecked after the sleep so that no resume request is sent once startApp has
            // already cleared the worker.
            if( worker != null ) {
                // startApp() has not been called in the mean time
                resumeRequest();
            }
        }
        EngineManager.pauseEngines( false );
    }

    /**
     * Blocks the calling thread for the alert's full 10000 ms timeout, then ends the MIDlet with
     * notifyDestroyed, so destroyApp is not called.
     */
    private void showStartupError( String info ) {
        Alert dialog = new Alert( "Startup error", info, null, null );
        dialog.setTimeout( 10000 );
        Display disp = Display.getDisplay( this );
        disp.setCurrent( dialog );
        try {
            Thread.sleep( dialog.getTimeout() );
        } catch( InterruptedException ie ) {
        }
        notifyDestroyed();
    }

    /**
     * Clearing the worker first ends any pause loop. Views then engines are stopped, with
     * signalBackground passed through, and resetState additionally deletes all record stores.
     */
    public final void shutdown( boolean signalBackground, boolean resetState ) {
        worker = null;

        ViewManager.shutdown();
        EngineManager.stopEngines( signalBackground );

        if( resetState ) {
            RecordPersister.deleteAllStores();
        }
    }

    /** Releases the startup canvas to free memory for the application */
    public static void releaseAppInfo() {
        if( appInfo != null ) {
            appInfo.reset();
        }
        appInfo = null;
    }

    /**
     * Runs the engine's startApp, then starts the engines only if ExpiryDate reports valid.
     * Otherwise a frozen setting shuts down and erases the stores, and a non-frozen one shows the
     * engine as an overlay. Errors are reported as in startApp. Both paths then release the
     * startup canvas and clear started.
     */
    public final void stopEngine() {
        try {
            engine.startApp();

            if( ExpiryDate.isValid() ) {
                engine.startEngines();
            }
            else {
                if( Settings.isFrozen() ) {
                    shutdown( false, true );
                }
                else {
                    ViewManager.showOverlay( engine );
                    ViewManager.switchAppView( ViewManager.getOverlay() );
                    ViewManager.setDisplayable( (Displayable) null );
                }
            }
        }
        catch( Throwable error ) {
            error.printStackTrace();
            String info;
            if( error instanceof EngineException ) {
                info = errorMessage( Integer.valueOf( error.getMessage() ).intValue() );
                if( info == null ) {
                    info = error.getMessage();
                }
            }
            else {
                // NullPointerException, OutOfMemoryError, etc.
                info = error.toString();
            }
            Log2.log( "startApp(): Startup error: "+ error.toString() );

            if( Log2.getInstance().isOpen() ) {
                Log2.getInstance().close();
            }

            showStartupError( info );
        }
        releaseAppInfo(); // Free up StartupCanvas memory for app views
        started = false;
    }

    /**
     * Maps negative error codes to user text. -8 and -2051 share the GPS message, and -4, -2,
     * -2049 and -2050 return fixed English strings rather than localised ones. Any other code
     * returns null so the caller falls back to the raw message.
     */
    private static String errorMessage( int error ) {
        switch( error ) {
        case -32: {
            return Resources.getLocalisedString( "ERROR_ENGINE_MAP_FAILED" );
        }
        case -16: {
            return Resources.getLocalisedString( "ERROR_ENGINE_SMS_FAILED" );
        }
        case -64: {
            return Resources.getLocalisedString( "ERROR_ENGINE_ROUTE_FAILED" );
        }
        case -128: {
            return Resources.getLocalisedString( "ERROR_ENGINE_TRACKLOG_FAILED" );
        }
        case -256: {
            return Resources.getLocalisedString( "ERROR_ENGINE_TARGET_FAILED" );
        }
        case -512: {
            return Resources.getLocalisedString( "ERROR_ENGINE_LINE_FAILED" );
        }
        case -2048: {
            return Resources.getLocalisedString( "ERROR_ENCRYPTION_CODEC_FAILED" );
        }
        case -8:
        case -2051: {
            return Resources.getLocalisedString( "ERROR_ENGINE_GPS_FAILED" );
        }
        case -4: {
            return "Data directory not found or device not supported.";
        }
        case -2: {
            return "Bluetooth not found. Check that Bluetooth is enabled.";
        }
        case -2049: {
            return "Cannot read user data. Check application permission settings";
        }
        case -2050: {
            return "Cannot write user data. Check application permission settings";
        }
        default: {
            return null;
        }
        }
    }
}
