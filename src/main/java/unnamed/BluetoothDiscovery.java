package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;

public final class BluetoothDiscovery
extends BackgroundService
implements Runnable, DiscoveryListener
{
	/**
	 * Worker states: 0 starting, 1 error, 2 idle, 3 inquiring, 4 searching services.
	 */
	private int state = 0;
	private int pending = 0;
	/**
	 * The one service UUID every service search asks for.
	 */
	private UUID[] serviceUuids = new UUID[] { new UUID(4353L) };
	private int searchId = 0;
	private int selectedIndex = -1;

	private LocalDevice localDevice = null;
	private DiscoveryAgent discoveryAgent = null;
	private Vector devices = new Vector();
	private Vector services = new Vector();
	
	private String internalGpsName = null;
	private String nmeaSimName = null;

	public BluetoothDiscovery(MessageHandler handler, int requestId)
	{
		super(handler, 2);
	}

	public int start()
	{
		// An exception or, on API 1.1, a powered-off radio leaves the state as error and returns
		// 2; success returns 1.
		this.state = STATE_STARTING;
		
		try
		{
			this.localDevice = LocalDevice.getLocalDevice();
			this.discoveryAgent = this.localDevice.getDiscoveryAgent();
			
			this.state = STATE_IDLE;
			
			String deviceName;
			
			deviceName = null;
			if(this.localDevice != null)
				deviceName = this.localDevice.getFriendlyName();
			
			log("Device Bluetooth name:    " + deviceName);
			log("Device Bluetooth address: " + this.getLocalAddress());
			
			if(System.getProperty("bluetooth.api.version") != null 
					&& System.getProperty("bluetooth.api.version").equalsIgnoreCase("1.1"))
			{
				if(LocalDevice.isPowerOn() == false)
				{
					this.state = STATE_ERROR;
					return 2;
				}
			}
		}
		catch(Exception e)
		{
			// failure
			this.state = STATE_ERROR;
			return 2;
		}

		this.startThread(this);
        
		return 1;
	}

	public void setRunning(boolean running)
	{
		this.shutdown();
	}
	
	public void setSuspended(boolean suspended)
	{
		if(suspended)
			this.stop();
	}

	/**
	 * Returns the address of local host in Bluetooth format. 
	 * Returns null if Bluetooth stack isn't fully initialized
	 * somehow.
	 * 
	 * @return - local bluetooth address
	 */
	public String getLocalAddress()
	{
		if(this.localDevice != null)
			return this.localDevice.getBluetoothAddress();
		
		return null;
	}

	/**
	 * A cancel request starts a new inquiry in awaitRequest; during a service search it first
	 * cancels that search, which wakes the waiting worker via serviceSearchCompleted.
	 */
	public synchronized void cancel()
	{
		this.pending = PENDING_CANCEL;
		
		if(this.state == STATE_SEARCHING_SERVICES)
			this.discoveryAgent.cancelServiceSearch(this.searchId);
		else
			this.notify();
	}

	public synchronized void select(int deviceIndex)
	{
		// Out-of-range indexes are ignored, and a select already pending is not queued twice.
		if(deviceIndex >= 0 && deviceIndex < this.devices.size())
		{
			// sanity check for duplicated requests
			if(this.pending == PENDING_SELECT)
				return;

			this.selectedIndex = deviceIndex;
			this.pending = PENDING_SELECT;
			
			// During an inquiry, cancelling it ends in inquiryCompleted, which wakes the worker to
			// start the service search.
			if(this.state == STATE_INQUIRING)
				this.discoveryAgent.cancelInquiry(this);
			else
				this.notify();
		}
	}

	public synchronized void stop()
	{
		if(this.state == STATE_INQUIRING)
		{
			this.discoveryAgent.cancelInquiry(this);
		}
		else if(this.state == STATE_SEARCHING_SERVICES)
		{
			this.discoveryAgent.cancelServiceSearch(this.searchId);
		}
		
		this.sendEvent(new StringMessage(105, null));
	}

	public void run()
	{
		// Exceptions from one request are logged so the loop keeps serving until shutdown.
		while(this.shutdown == false)
		{
			try
			{
				this.awaitRequest();
			}
			catch(Throwable t)
			{
				log(t.toString());
			}
		}
	
		this.fireEvent(new AppEvent(3, null));
	}

	private final static int PENDING_NONE = 0;
	private final static int PENDING_CANCEL = 1;
	private final static int PENDING_SELECT = 2;
	

	private synchronized void awaitRequest()
	{
		this.state = STATE_IDLE;

		// wait for a request
		try
		{
			// Waits only when nothing is pending, so a request made while the worker was busy is
			// not lost.
			if(pending == PENDING_NONE)
				this.wait();
		}
		catch(InterruptedException e)
		{
			return;
		}

		if(this.shutdown == true || this.pending == PENDING_NONE)
			return;

		if(this.pending == PENDING_CANCEL)
			this.runInquiry();
		else if(this.pending == PENDING_SELECT)
			this.runServiceSearch();
	}

	private final static int STATE_STARTING = 0;
	private final static int STATE_IDLE = 2;
	private final static int STATE_INQUIRING = 3;
	private final static int STATE_SEARCHING_SERVICES = 4;
	private final static int STATE_ERROR = 1;

	private synchronized void runInquiry()
	{
		this.state = STATE_INQUIRING;
		
		this.selectedIndex = -1;

		// clear list of discovered devices
		this.devices.removeAllElements();
		this.services.removeAllElements();

		try
		{
			// start inquiry
			discoveryAgent.startInquiry(DiscoveryAgent.GIAC, this);
			
			// Event 101 reports the start; pseudo-devices for the internal GPS and the gps.log
			// simulation are then added through deviceDiscovered(null, null).
			sendEvent(new StringMessage(101, null));
			
			// if internal GPS was found, add it as a device
			boolean bAddInternalGPS = false;
			
			if(LocationSource.isLocationApiAvailable() == true)
			{
				internalGpsName = Resources.getLocalisedString("GPS_INTERNAL_DEVICE") + 
						"\n" + 
						Resources.getLocalisedString("GPS_INTERNAL_DEVICE_ADDR");
				
				bAddInternalGPS = true;
			}
			else
				internalGpsName = null;
			
			// if file for simulated gps exists, add it as a device
			if(FileUtil.exists(AppDataStore.resolveAppPath("gps.log")) == true)
			{
				nmeaSimName = Resources.getLocalisedString("GPS_NMEA_SIM") + "\n" + 
						Resources.getFormattedString("GPS_NMEA_SIM_ADDR", AppDataStore.dataFolderName);
			
				bAddInternalGPS = true;
			}
			else
				nmeaSimName = null;
		
			if(bAddInternalGPS == true)
				this.deviceDiscovered(null, null);	
		}
		catch(BluetoothStateException e)
		{
			// this can happen if the inquiry isn't immediately
			// accepted by the manager, such as if another inquiry
			// is taking place or if the device is connecting to 
			// another device.
			//
			// this isn't a fatal error, but if it happens we won't 
			// be calling inquiryComplete(), so we should just go 
			// back to waiting for a request now.
			log("Can't start inquiry now: " + e);
			if(this.pending != PENDING_SELECT)
				this.pending = PENDING_NONE;
			return;
		}
		
		try
		{
			// Released by inquiryCompleted's notify; a select that came in meanwhile stays pending
			// for the next loop pass.
			this.wait();
		}
		catch(InterruptedException e)
		{
			return;
		}

		// if the pending state is pending select, don't
		// set the pending state to none!
		if(this.pending != PENDING_SELECT)
			this.pending = PENDING_NONE;
	}

	private synchronized void runServiceSearch()
	{
		// check if selected device index is valid
		if(this.selectedIndex < 0 || this.selectedIndex >= this.devices.size())
		{
			return;
		}
		
		// Pseudo-devices are stored as name strings and answered at once with event 104 and no
		// Bluetooth connection; clearing the name makes later picks of that entry be ignored.
		if(internalGpsName != null || nmeaSimName != null)
		{
			String pick = null;
			try
			{
				pick = (String) this.devices.elementAt(this.selectedIndex);
			}
			catch(Exception e)
			{
				pick = null;
			}
			
			if(pick != null)
			{
				if(this.internalGpsName != null && this.internalGpsName.compareTo(pick) == 0)
				{
					//internal gps selected, do not create any connection, it is already there
					sendEvent(new StringMessage(104, 
							"locationAPI:/", Resources.getLocalisedString("GPS_INTERNAL_DEVICE_ADDR")));
					
					if(this.pending != PENDING_CANCEL)
						this.pending = PENDING_NONE;
			
					this.internalGpsName = null;
			
					return;
				}
				else if(this.nmeaSimName != null && this.nmeaSimName.compareTo(pick) == 0)
				{
					//SIMULATION gps selected, do not create any connection, it is already there
					sendEvent(new StringMessage(104, 
							"file:/", Resources.getLocalisedString("GPS_NMEA_SIM")));
					
					if(this.pending != PENDING_CANCEL)
						this.pending = PENDING_NONE;
			
					this.nmeaSimName = null;
			
					return;
				}
			}
		}
		
		// get device to search services for
		if(!(devices.elementAt(this.selectedIndex) instanceof RemoteDevice))
		{
			if(this.pending != PENDING_CANCEL)
				this.pending = PENDING_NONE;
			return;
		}
		RemoteDevice device = (RemoteDevice) devices.elementAt(this.selectedIndex);
		
		try
		{
			// If the search cannot start the worker still waits below, until the next notify.
			this.searchId = this.discoveryAgent.searchServices(null, this.serviceUuids, device, this);
		}
		catch(BluetoothStateException e)
		{
			e.printStackTrace();
		}
		
		try
		{
			this.wait();
		}
		catch(InterruptedException e)
		{
			return;
		}
		
		// if the pending state is pending cancel, don't
		// set the pending state to none!
		if(this.pending != PENDING_CANCEL)
			this.pending = PENDING_NONE;
	}
	
	/**
	 * DiscoveryListener methods
	 * */
	public void deviceDiscovered(RemoteDevice remoteDevice, 
			DeviceClass deviceClass)
	{
		// Both null is the internal signal to add the pseudo-devices, the simulation before the
		// internal GPS.
		if(remoteDevice == null && deviceClass == null)
		{
			if(nmeaSimName != null)
			{
				this.devices.addElement(this.nmeaSimName);
				sendEvent(new StringMessage(103, this.nmeaSimName));
			}
			
			if(this.internalGpsName != null)
			{
				this.devices.addElement(this.internalGpsName);
				sendEvent(new StringMessage(103, this.internalGpsName));
			}
			
			return;
		}
		
		// remember the device unless it is already known
		if(this.devices.indexOf(remoteDevice) == -1)
		{
			String deviceName = null;
			
			// The device is added only after its name is read, so the list stays in step with
			// the rows of event 103.
			
			try
			{
				deviceName = remoteDevice.getFriendlyName(false);
				deviceName += "\n" + remoteDevice.getBluetoothAddress();
			}
			catch(IOException ioe)
			{
				// trace exception
				ioe.printStackTrace();
				return;
			}
			this.devices.addElement(remoteDevice);
			
			sendEvent(new StringMessage(103, deviceName));
		}
	}
	
	public void inquiryCompleted(int discType)
	{
		String message = "Search completed";
		
		switch (discType)
		{
			case DiscoveryListener.INQUIRY_COMPLETED:
				// check if we found any devices
				if(this.devices.size() == 0)
					message = "No devices in range";
				break;
			
			case DiscoveryListener.INQUIRY_ERROR:
				message = "Search error";
				// clear list of discovered devices
				devices.removeAllElements();
				break;
			
			case DiscoveryListener.INQUIRY_TERMINATED:
				message = "Search terminated";
				break;
			
			default:
				log("Unexpected inquiry completion code: " + discType);
				break;
		}
		
		sendEvent(new StringMessage(102, message));
		
		synchronized (this)
		{
			this.notify();
		}
	}
	
	public void servicesDiscovered(int transID, ServiceRecord[] record)
	{
		// Only the first record is used; the URL asks for no authentication or encryption.
		String url = record[0].getConnectionURL(0, false);
		
		// get device name, falling back to the bluetooth address
		String deviceName = record[0].getHostDevice().getBluetoothAddress();
		
		try
		{
			String friendlyName = record[0].getHostDevice().getFriendlyName(false);
			if (friendlyName != null && friendlyName.length() > 0)
				deviceName = friendlyName;
		}
		catch (IOException e)
		{
			// could not get device name => use bluetooth address
		}
		
		sendEvent(new StringMessage(104, url, deviceName));
	}
	
	public void serviceSearchCompleted(int transID, int respCode)
	{
		// The service search was completed, now notify the sleeping thread
		synchronized(this)
		{
			this.notify();
		}
	}
}
