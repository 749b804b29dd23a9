package app.wifi.p2p;

import android.net.wifi.p2p.WifiP2pManager;

public enum P2pError
{
	UNKNOWN, // Lacking a specific conversion
	
	// Mapped from WifiP2pManager failure codes
	INTERNAL_ERROR,
	P2P_NOT_SUPPORTED,
	BUSY,
	NO_SERVICE_REQUESTS,
	
	// Our own errors
	
	/**
	 * Returned by <b>createGroup()</b> if WiFi P2P seems to successfully create a group but then its group
	 * info query methods continue to return null for all retries.
	 */
	NO_GROUP_INFO,
	SET_DEVICE_NAME_NOT_SUPPORTED,
	DELETE_GROUP_NOT_SUPPORTED,
	FAILED_TO_INITIALIZE_MANAGER,
	FAILED_TO_SET_DEVICE_NAME,
	CANCELLED,
	INCOMPLETE_GROUP_INFO;
	
	/**
	 * Maps a WifiP2pManager failure code. Any code not listed gives UNKNOWN.
	 */
	public static P2pError fromCode(int code)
	{
		switch(code)
		{
		case WifiP2pManager.ERROR: return INTERNAL_ERROR;
		case WifiP2pManager.P2P_UNSUPPORTED: return P2P_NOT_SUPPORTED;
		case WifiP2pManager.BUSY: return BUSY;
		case WifiP2pManager.NO_SERVICE_REQUESTS: return NO_SERVICE_REQUESTS;
		default: return UNKNOWN;
		}
	}
}
