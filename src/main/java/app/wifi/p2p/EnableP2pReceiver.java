/*
 * Waits on P2P state broadcasts until P2P reports enabled, then unregisters and calls onSuccess.
 * Before that, it calls the platform's enableP2p(Channel) once by reflection; without that method,
 * it turns Wi-Fi on and keeps waiting. State becomes FALSE after the reflective call, so a later
 * broadcast that is still not enabled fails with ENABLE_P2P_FAILED_TO_ENABLE_WIFI.
 */
package app.wifi.p2p;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.WifiP2pManager.ActionListener;
import android.net.wifi.p2p.WifiP2pManager.Channel;

import app.holder.ObjectHolder;
import app.wifi.WifiUtils;

import java.lang.reflect.Method;

class EnableP2pReceiver extends BroadcastReceiver
{
	private final Context context;
	private final ActionListener listener;
	private final ObjectHolder state; // TRUE until enableP2p has been invoked
	private final WifiP2pManager manager;
	private final Channel channel;
	
	EnableP2pReceiver(Context context, ActionListener listener, ObjectHolder state, WifiP2pManager manager,
		Channel channel)
	{
		super();
		this.context = context;
		this.listener = listener;
		this.state = state;
		this.manager = manager;
		this.channel = channel;
	}
	
	@Override
	public void onReceive(Context callbackContext, Intent intent)
	{
		// A null intent, passed by P2pHelper.enableP2p when no sticky broadcast exists, falls
		// through to the enabling step.
		if(intent != null && intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE,
			WifiP2pManager.WIFI_P2P_STATE_DISABLED) == WifiP2pManager.WIFI_P2P_STATE_ENABLED)
		{
			context.unregisterReceiver(this);
			listener.onSuccess();
		}
		else if(state.value == Boolean.TRUE)
		{
			Method method = P2pHelper.findEnableP2pMethod(manager);
			if(method == null)
			{
				// On success the receiver stays registered for the enabled broadcast.
				if(!WifiUtils.enableWifi(context, true))
				{
					context.unregisterReceiver(this);
					listener.onFailure(WifiP2pManager.P2P_UNSUPPORTED);
				}
			}
			else
			{
				try
				{
					method.setAccessible(true);
					method.invoke(manager, channel);
					state.value = Boolean.FALSE;
				}
				catch(Exception e)
				{
					context.unregisterReceiver(this);
					listener.onFailure(WifiP2pManager.ERROR);
				}
			}
		}
		else
		{
			context.unregisterReceiver(this);
			listener.onFailure(P2pHelper.ENABLE_P2P_FAILED_TO_ENABLE_WIFI);
		}
	}
}
