package unnamed;

import java.util.TimerTask;

final class TimeoutTask
extends TimerTask
{
	private int type = -1;
	private BTGPSReceiver receiver;
	
	TimeoutTask(BTGPSReceiver receiver, int type)
	{
		this.receiver = receiver;
		this.type = type;
	}

	public void run()
	{
		// The receiver is marked cancelled before the cleanup in every case.
		BTGPSReceiver.setCancelled(this.receiver, true);
		
		switch(this.type)
		{
			// Type 1 is verify, 2 disconnect, 3 connect; they report errors -5, -6 and -7.
			case 1:
				// the verify() method has timed out
				BTGPSReceiver.logMessage(this.receiver, "BTGPSReceiver verify() timed out");
				// make sure to close all connections!
				this.receiver.closeConnections();
				this.receiver.resources.onStreamError(-5);
				break;
			
			case 2:
				// make sure to close all connections!
				this.receiver.reset();
				this.receiver.resources.onStreamError(-6);
				BTGPSReceiver.logMessage(this.receiver, "BTGPSReceiver disconnect() timed out");
				break;
			
			case 3:
				// make sure to close all connections!
				this.receiver.reset();
				this.receiver.resources.onStreamError(-7);
				BTGPSReceiver.logMessage(this.receiver, "BTGPSReceiver connect() timed out");
				break;
			
			default:
				BTGPSReceiver.logMessage(this.receiver, "BTGPSReceiver timed out, type not set");
				break;
		}
	}
}
