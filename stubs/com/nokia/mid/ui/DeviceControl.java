/*
 * STAND-IN for com.nokia.mid.ui.DeviceControl (Nokia UI API, not served by MicroEmulator). Only
 * setLights, which the project calls to keep the backlight on. The emulated phone has no backlight:
 * the call is recorded (the last level per light) and otherwise has no effect.
 */
package com.nokia.mid.ui;

public class DeviceControl {

    private static final int[] levels = new int[4];

    private DeviceControl() {
    }

    /** num: 0 = display backlight; level 0..100 (0 = off). */
    public static void setLights(int num, int level) {
        if (num < 0 || num >= levels.length || level < 0 || level > 100) {
            throw new IllegalArgumentException();
        }
        synchronized (levels) {
            levels[num] = level;
        }
    }
}
