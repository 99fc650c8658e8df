/*
 * Timer task whose every run calls DeviceControl.setLights for light 0, using the device's
 * priority as level.
 */
package unnamed;

import com.nokia.mid.ui.DeviceControl;

import java.util.TimerTask;

final class PollTask extends TimerTask
{
    private DeviceInfo device;


    PollTask(DeviceInfo deviceObj)
    {
        this.device = deviceObj;
    }


    public final void run()
    {
        DeviceControl.setLights(0, device.priority);
    }
}
