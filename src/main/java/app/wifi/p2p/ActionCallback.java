package app.wifi.p2p;

/**
 * Like WifiP2pManager.ActionListener, but reports failures as a P2pError instead of a raw code.
 */
public interface ActionCallback
{
	/**
	 * Callback that corresponds to <b>WifiP2pManager.ActionListener.onSuccess()</b>.
	 */
	void onSuccess();
	
	/**
	 * Callback that corresponds to <b>WifiP2pManager.ActionListener.onFailure()</b>.
	 * 
	 * @param error The error code that corresponds to the failure
	 */
	void onFailure(P2pError error);
}
