/*
 * Reports itself as a GPS-type location source and reads a device identifier from the first of
 * three system properties that is set. It turns itself on only when the platform string contains
 * one of a few model codes. Polling runs a PollTask on the inherited timer every 4000 ms.
 */
package unnamed;

public class DeviceInfo extends LocationSource
{
	private PollTask pollTask;
	
	public final int getType()
	{
		return LocationSource.TYPE_GPS;
	}
	
	public final String getImei()
	{
		String imei = null;
		
		if (System.getProperty("phone.imei") != null)
		{
			imei = System.getProperty("phone.imei");
		}
		else if (System.getProperty("com.nokia.IMEI") != null)
		{
			imei = System.getProperty("com.nokia.IMEI");
		}
		else
		{
			imei = System.getProperty("com.nokia.mid.imei");
		}
		// If none of the three properties is set, the value passed to validateImei2 is null.
		return validateImei2(imei);
	}
	
	public final void setPolling(boolean enabled)
	{
		if (enabled)
		{
			// The null check stops repeated enable calls from scheduling a second task. The first
			// run is immediate.
			if (pollTask == null)
			{
				pollTask = new PollTask(this);
				timer.schedule(pollTask, 0, 4000L);
			}
		}
		else
		{
			if (pollTask != null)
			{
				pollTask.cancel();
				// Clearing the field lets a later enable call create and schedule a new task.
				pollTask = null;
			}
		}
	}
	
	protected final void initialize()
	{
		String platform = System.getProperty("microedition.platform");
		
		String[] validPlatform =
		{
			"E61", "E70", "E71"
		};
		
		if (platform != null)
		{
			for (int i = 0; i < validPlatform.length; i++)
			{
				// This is a substring match, so any platform string containing E71 enables the
				// source. A null platform leaves enabled unchanged.
				if (platform.indexOf(validPlatform[i]) != -1)
				{
					enabled = true;
					return;
				}
			}
		}
	}
}
