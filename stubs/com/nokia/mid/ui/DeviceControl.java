// Stand-in for the Nokia UI API's DeviceControl: there are no lights here, so setLights does nothing.
package com.nokia.mid.ui;

public final class DeviceControl
{
    public static final void setLights(int num, int level)
    {
    }
}
