/*
 * Adapts the ActionListener of the reflective setDeviceName call to an ActionCallback, turning
 * integer failure codes into P2pError values through fromCode.
 */
package app.wifi.p2p;

import android.net.wifi.p2p.WifiP2pManager.ActionListener;

class SetDeviceNameListener implements ActionListener
{
	private final String name;
	private final ActionCallback callback;
	
	SetDeviceNameListener(String name, ActionCallback callback)
	{
		this.name = name;
		this.callback = callback;
	}
	
	@Override
	public void onSuccess()
	{
		callback.onSuccess();
	}
	
	@Override
	public void onFailure(int code)
	{
		callback.onFailure(P2pError.fromCode(code));
	}
}
