/*
 * Static helpers that read and switch the Wi-Fi radio through the system WifiManager, answering
 * false when that service is unavailable.
 */
package app.wifi;

import android.content.Context;
import android.net.wifi.WifiManager;

public class WifiUtils
{
	public static boolean isWifiEnabled(Context context)
	{
		WifiManager manager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		// A missing WifiManager counts as Wi-Fi disabled.
		return manager != null && manager.isWifiEnabled();
	}
	
	public static boolean enableWifi(Context context, boolean enable)
	{
		WifiManager manager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		if(manager != null)
			return manager.setWifiEnabled(true);
		return false;
	}
}
