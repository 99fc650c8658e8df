/*
 * Abstract base for modules that attach() binds to a shared GpsState and GpsEngineImpl; subclasses
 * implement command handling and the lifecycle queries, and resetDevice clears the attached state.
 */
package unnamed;

public abstract class BaseModule
{
	protected boolean active = false;
	protected GpsEngineImpl resources = null;
	protected GpsState device = null;

    public BaseModule()
    {
    }
    
	public void attach( GpsState infoNode , GpsEngineImpl appController )
	{
		resources = appController;
		device = infoNode;
	}

    public abstract boolean handleCommand( String commandText );

	public abstract boolean isReady();

    public abstract boolean setActive( boolean newActive );

    public abstract void start();

	public abstract boolean isRunning();
    
    protected final void resetDevice()
    {
        if (device != null) {
        	if ( device.position != null) {
        		device.position.reset( 63 );
        	}
            device.setFlag( 1 , false );
            device.timeData.clear();
            // Slots 1 through 12 become -1 and slot 0 becomes 0; the whole reset does nothing
            // until attach() supplies a device.
            for ( int i = 1; i < 13; i++ ) {
                device.satelliteSlots[i] = -1;
            }
            device.satelliteSlots[0] = 0;
            device.setFlag( 2 , false );
        }
    }

	public abstract boolean isBusy();
}
