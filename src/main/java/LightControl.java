import com.nokia.mid.ui.DeviceControl;

/**
 * Static wrapper over the Nokia device API; nothing here turns the light off.
 */
public class LightControl
{
	// switches light 0 (the backlight) on at full brightness
    public static void turnOnLights()
    {
        DeviceControl.setLights(0, 100);
    }

}
