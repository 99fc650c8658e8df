/*
 * Screen for choosing a GPS source. With Bluetooth ready it listens for discovery events, lists
 * devices as they arrive and passes a chosen index to the discoverer, deferring a choice made
 * while searching until the cancelled event arrives. Without Bluetooth it offers the location API
 * and an NMEA log replay, each only when available, and connects through the GPS engine. One
 * instance is shared and handed out by create.
 */
package unnamed;

public final class ScreenFactory2 extends PanelScreen implements ActionHandler,MessageHandler {
	
	

	private String m_deviceLabel;
	private String m_simLabel;
	/**
	 * Id returned by the retry alert, matched in onConfirmation.
	 */
	private int confirmer = -1;
	private BluetoothDiscovery discoverer;
	private int state;
	/**
	 * Index chosen while searching, or -1 when none is pending.
	 */
	private int pendingSelection;
	private static ScreenFactory2 instance = null;

	/**
	 * Returns the single instance, rebinding it to the given view when it already exists.
	 */
	public static BaseScreen3 create(ViewBase d) {
		if ( instance == null)
			return (instance = new ScreenFactory2 (d));

		instance.view = d;
		return instance;
	}

	private ScreenFactory2(ViewBase d) {
		
		// super class constructor
		super(d, Resources.getLocalisedString("MENUHEADER_BT_SEARCHING"),true);

		// no line wrapping
		body.setAutoWidth(false);
		
		// init
		discoverer = null;
		
		this.state = 1;
		pendingSelection = -1;
	}

	public final void onShow() {
		pendingSelection = -1;

		// The listener is added only when Bluetooth is ready; onHide removes it under the same
		// check.
		if( EngineManager.isBluetoothReady())
			EngineManager.addListener(this,2);
		
		super.onShow();

		if( EngineManager.isBluetoothReady() ){
			discoverer = EngineManager.getBluetoothEngine();
			showState(1);
			if(discoverer != null ) discoverer.cancel();
		}
		else{

			showState(2);
			body.clearItems();

			// Each fallback entry keeps its label text, which onCommand compares with the chosen
			// item to decide what to connect.
			if( LocationSource.isLocationApiAvailable() ){
				m_deviceLabel = new StringBuffer(String.valueOf(Resources.getLocalisedString("GPS_INTERNAL_DEVICE")) ).append('\n').append(Resources.getLocalisedString("GPS_INTERNAL_DEVICE_ADDR")).toString();
				body.addItem(m_deviceLabel , true);
			}
			else m_deviceLabel = null;

			if( FileUtil.exists( AppDataStore.resolveAppPath( "gps.log") ) ){
				m_simLabel = new StringBuffer(String.valueOf(Resources.getLocalisedString("GPS_NMEA_SIM")) ).append('\n').append(Resources.getFormattedString("GPS_NMEA_SIM_ADDR",AppDataStore.dataFolderName)).toString();
				body.addItem( m_simLabel, true );
			}
			else m_simLabel = null;

			DisplayQueue.pushInfo(Resources.getLocalisedString("BLUETOOTH_NOT_AVAILABLE"));
		}
	}

	public final void onHide() {

		// reset
		pendingSelection = -1;

		// super
		if( EngineManager.isBluetoothReady())
			EngineManager.removeListener(this,2);
		super.onHide();
		// The discoverer is stopped after the superclass hide and the list cleared, so a later
		// show starts empty.
		if( discoverer != null ) discoverer.stop();
		body.clearItems();
	}

	/**
	 * Only command 1120, the right soft key while searching, is handled: it stops the discoverer,
	 * or without one switches to the selection layout.
	 */
	public final boolean isCommandEnabled(int action) {
		switch (action) {
			case 1120 :
			
				if(discoverer != null ) discoverer.stop();
				else showState(2);
				
				break;
			default:
				return false;
		}
		return true;
	}

	protected final void onCommand(int index) {
		if( EngineManager.isBluetoothReady() ){
			
			if( discoverer != null ){
				DisplayQueue.pushTypedAlert(null, Resources.getLocalisedString("GPS_STATE_CONNECTING"), 6);
				// stop discovery first if still searching, else connect now
				if( this.state == 1 ){
					// In state 1 the index is saved and discovery stopped; event 105 then
					// dismisses the connecting alert and selects it.
					this.pendingSelection = index;
					discoverer.stop();
				}
				else
					discoverer.select(index);
			}
		}
		else{
			final GpsEngineImpl l = EngineManager.getGpsEngine();
			// A matched label is nulled so it cannot be picked twice, then command 10000 closes
			// the screen as event 104 does.
			if( m_deviceLabel != null && m_deviceLabel.compareTo(body.getItem(index).getText()) == 0 ){
				m_deviceLabel = null;
				if(l != null) l.connect2( "locationAPI:/" , Resources.getLocalisedString("GPS_INTERNAL_DEVICE"),false);
				dispatchCommand(10000);
			}
			else if( m_simLabel != null && m_simLabel.compareTo(body.getItem(index).getText()) == 0 ){
				m_simLabel = null;
				if(l != null) l.connect2( "file:/" , Resources.getLocalisedString("GPS_NMEA_SIM"),false);
				dispatchCommand(10000);
			}
		}
	}

	public final boolean handle(AppEvent e) {
		switch (e.getType()) {
		
		// discovery begins
		case 101 :
			body.clearItems();
			showState(1);
			return true;
			
			// discovery finished
		case 102 :
			showState(2);
			// An empty result asks whether to search again; the answer arrives in onConfirmation.
			if( body.getItemCount() == 0 )
				// try again?
				confirmer = DisplayQueue.pushAlert(this, Resources.getLocalisedString("CONFIRM_BT_NEWDISCOVERY"), null);
			return true;

			// got new item
		case 103 :
			
			// add new items
			body.addItem(((StringMessage)e).getFirst(),true);

			// Soft keys 1530 are enabled once at least one device is listed.
			if( this.state == 1 ){
				if( body.getItemCount() > 0 ){
					middleSoftKey = 1530;
					leftSoftKey = 1530;
				}
				else middleSoftKey = leftSoftKey = -1;
			}
			return true;

			// close the screen
		case 104 :
			dispatchCommand(10000);
			return true;

			// discovery cancelled
		case 105 :
			showState(2);
			// This completes a selection deferred in onCommand.
			if( pendingSelection != -1 ){
				DisplayQueue.dismissAlert();
				if(discoverer != null) discoverer.select(pendingSelection);
				pendingSelection = -1;
			}
			return true;
		}
		return false;
	}

	/**
	 * Sets title and soft keys for searching (1) or selecting (2); it does not change the state
	 * field.
	 */
	private void showState(int newState) {
		switch(newState){
			case 1:
				setTitle(Resources.getLocalisedString("MENUHEADER_BT_SEARCHING"));
				middleSoftKey = -1;
				leftSoftKey = -1;
				rightSoftKey = 1120;
				break;
			case 2:
				setTitle(Resources.getLocalisedString("MENUHEADER_BT_SELECT"));
				middleSoftKey = 1530;
				leftSoftKey = 1530;
				rightSoftKey = 1540;
				break;
			}
	}

	public final void onConfirmation(int id, boolean result, String string){
		
		// re-discover
		if( id == confirmer ){
			// Yes calls cancel on the discoverer when Bluetooth is ready, else shows the
			// not-available notice; No closes the screen.
			if(result){
				// try again
				if( !EngineManager.isBluetoothReady() ) {
					DisplayQueue.pushInfo(Resources.getLocalisedString("BLUETOOTH_NOT_AVAILABLE"));
				}
				else if( discoverer != null ) discoverer.cancel();
			}
			// quit
			else dispatchCommand(10000);
		}
	}
}
