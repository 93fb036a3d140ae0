// Stand-in for the Nokia UI API's device control: there is no phone here,
// so the backlight is a console line saying what the phone would do.
package com.nokia.mid.ui;

public class DeviceControl
{
	public static void setLights(int num, int level)
	{
		// Prints only; Nokia's class sets the phone's backlight.
		System.out.println("backlight: light " + num + " at level " + level);
	}
}
