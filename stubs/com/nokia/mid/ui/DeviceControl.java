package com.nokia.mid.ui;

/**
 * Stand-in for the phone maker's DeviceControl, which no registry serves: the backlight is a
 * device, so this keeps the level it is given and prints it.
 */
public class DeviceControl
{
    /**
     * the last level set, 0 to 100
     **/
    public static int lightLevel = -1;

    public static void setLights(int num, int level)
    {
        lightLevel = level;
        System.out.println("lights " + num + ": " + level);
    }
}
