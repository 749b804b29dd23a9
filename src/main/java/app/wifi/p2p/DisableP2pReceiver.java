/*
 * Turns P2P off by watching P2P state broadcasts. While P2P is not disabled, it calls the
 * platform's disableP2p(Channel) once by reflection; if that method is missing, it can turn Wi-Fi
 * off instead. It reports through the ActionListener and unregisters when P2P is seen disabled or
 * a step fails. The shared state holder records whether the reflective call has been made, so a
 * later broadcast that is still not disabled counts as a failure.
 */
package app.wifi.p2p;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.WifiP2pManager.ActionListener;
import android.net.wifi.p2p.WifiP2pManager.Channel;

import app.holder.ObjectHolder;
import app.wifi.WifiUtils;

import java.lang.reflect.Method;

class DisableP2pReceiver extends BroadcastReceiver
{
	private final Context context;
	private final ActionListener listener;
	private final ObjectHolder state; // TRUE until disableP2p has been invoked
	private final boolean reenableWifi;
	private final WifiP2pManager manager;
	private final boolean disableWifiOnFail;
	private final Channel channel;
	
	DisableP2pReceiver(Context context, ActionListener listener, ObjectHolder state, boolean reenableWifi,
		WifiP2pManager manager, boolean disableWifiOnFail, Channel channel)
	{
		super();
		this.context = context;
		this.listener = listener;
		this.state = state;
		this.reenableWifi = reenableWifi;
		this.manager = manager;
		this.disableWifiOnFail = disableWifiOnFail;
		this.channel = channel;
	}
	
	@Override
	public void onReceive(Context callbackContext, Intent intent)
	{
		// A missing intent or extra counts as disabled, so the null intent that
		// P2pHelper.disableP2p passes when no sticky broadcast exists reports success at once.
		if(intent != null && intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE,
			WifiP2pManager.WIFI_P2P_STATE_DISABLED) != WifiP2pManager.WIFI_P2P_STATE_DISABLED)
		{
			if(state.value == Boolean.TRUE)
			{
				Method method = P2pHelper.findDisableP2pMethod(manager);
				if(method == null)
				{
					if(disableWifiOnFail)
					{
						WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
						// If Wi-Fi does go off, the receiver stays registered and waits for the
						// disabled broadcast.
						if(wifiManager == null || !wifiManager.setWifiEnabled(false))
						{
							context.unregisterReceiver(this);
							if(listener != null)
								listener.onFailure(WifiP2pManager.P2P_UNSUPPORTED);
						}
					}
					else
					{
						context.unregisterReceiver(this);
						if(listener != null)
							listener.onSuccess();
					}
				}
				else
				{
					try
					{
						method.setAccessible(true);
						method.invoke(manager, channel);
						// Set only after a call that did not throw; the next broadcast then
						// decides the result.
						state.value = Boolean.FALSE;
					}
					catch(Exception e)
					{
						context.unregisterReceiver(this);
						if(listener != null)
							listener.onFailure(WifiP2pManager.ERROR);
					}
				}
			}
			else
			{
				context.unregisterReceiver(this);
				if(listener != null)
					listener.onFailure(WifiP2pManager.ERROR);
			}
		}
		else
		{
			context.unregisterReceiver(this);
			if(listener != null)
				listener.onSuccess();
			
			// A state that is not TRUE means disableP2p was invoked; only then is Wi-Fi turned
			// back on.
			if(state.value != Boolean.TRUE && reenableWifi)
			{
				WifiUtils.enableWifi(context, true);
			}
		}
	}
}
