/*
 * Entry points for Wi-Fi P2P. initialize obtains the WifiP2pManager and a Channel on
 * LooperProvider's looper, and the other methods take those two back. Platform methods enableP2p,
 * disableP2p and setDeviceName are found by reflection, matched by name and exact parameter types.
 * Enabling and disabling register a receiver for the P2P state broadcast and let it finish the
 * work. createGroup chains listeners: enable P2P, optionally rename the device, create the group,
 * then fetch the group and connection info with delayed retries, ending in a P2pGroupCallback
 * call.
 */
package app.wifi.p2p;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.WifiP2pManager.ActionListener;
import android.net.wifi.p2p.WifiP2pManager.Channel;

import app.holder.ObjectHolder;
import app.system.LooperProvider;

import java.lang.reflect.Method;

public class P2pHelper
{
	/**
	 * Failure code that EnableP2pReceiver passes when P2P is still not enabled after the
	 * reflective enableP2p call; NameThenCreateListener turns this value into P2pError.CANCELLED.
	 */
	static final int ENABLE_P2P_FAILED_TO_ENABLE_WIFI = -12345685;
	
	public static P2pResult initialize(Context context)
	{
		return initialize(context, null);
	}
	
	public static P2pResult initialize(Context context, WifiP2pManager.ChannelListener listener)
	{
		// No P2P system service gives P2P_NOT_SUPPORTED; a null channel gives
		// FAILED_TO_INITIALIZE_MANAGER.
		WifiP2pManager manager = (WifiP2pManager)context.getSystemService(Context.WIFI_P2P_SERVICE);
		if(manager != null)
		{
			Channel channel = manager.initialize(context, LooperProvider.getLooper(), listener);
			if(channel != null)
				return new P2pResult(manager, channel);
			return new P2pResult(P2pError.FAILED_TO_INITIALIZE_MANAGER);
		}
		return new P2pResult(P2pError.P2P_NOT_SUPPORTED);
	}
	
	static Method findEnableP2pMethod(WifiP2pManager manager)
	{
		// getMethods lists public methods, inherited ones included; the first one named enableP2p
		// that takes exactly one Channel is returned, otherwise null.
		for(Method method : manager.getClass().getMethods())
		{
			String methodName = method.getName();
			if("enableP2p".equals(methodName))
			{
				Class<?>[] params = method.getParameterTypes();
				if(params != null && params.length == 1 && WifiP2pManager.Channel.class.equals(params[0]))
				{
					return method;
				}
			}
		}
		return null;
	}
	
	static Method findDisableP2pMethod(WifiP2pManager manager)
	{
		// Same matching as findEnableP2pMethod, applied to disableP2p(Channel).
		for(Method method : manager.getClass().getMethods())
		{
			String methodName = method.getName();
			if("disableP2p".equals(methodName))
			{
				Class<?>[] params = method.getParameterTypes();
				if(params != null && params.length == 1 && WifiP2pManager.Channel.class.equals(params[0]))
				{
					return method;
				}
			}
		}
		return null;
	}
	
	public static boolean lacksEnableP2p(WifiP2pManager manager)
	{
		return findEnableP2pMethod(manager) == null;
	}
	
	private static Method findSetDeviceNameMethod(WifiP2pManager manager)
	{
		for(Method method : manager.getClass().getMethods())
		{
			String methodName = method.getName();
			if("setDeviceName".equals(methodName))
			{
				Class<?>[] params = method.getParameterTypes();
				// Only the (Channel, String, ActionListener) form matches, because setDeviceName
				// invokes it with exactly those arguments.
				if(params != null && params.length == 3 && WifiP2pManager.Channel.class.equals(params[0])
						&& String.class.equals(params[1]) && WifiP2pManager.ActionListener.class.equals(params[2]))
				{
					return method;
				}
			}
		}
		return null;
	}
	
	public static boolean supportsSetDeviceName(WifiP2pManager manager)
	{
		return findSetDeviceNameMethod(manager) != null;
	}
	
	public static boolean isP2pEnabled(Context context)
	{
		IntentFilter intentFilter = new IntentFilter(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
		// With a null receiver this only reads the current sticky state broadcast without
		// registering; no sticky intent counts as not enabled.
		Intent initialState = context.registerReceiver(null, intentFilter);
		return initialState != null && initialState.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE,
			WifiP2pManager.WIFI_P2P_STATE_DISABLED) == WifiP2pManager.WIFI_P2P_STATE_ENABLED;
	}
	
	public static void enableP2p(Context context, WifiP2pManager manager, Channel channel, ActionListener listener)
	{
		// Stays TRUE until the receiver has made its reflective enableP2p call.
		ObjectHolder state = new ObjectHolder(Boolean.TRUE);
		BroadcastReceiver receiver = new EnableP2pReceiver(context, listener, state, manager, channel);
		IntentFilter intentFilter = new IntentFilter(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
		Intent initialState = context.registerReceiver(receiver, intentFilter);
		// Without a sticky broadcast nothing would reach the receiver at once, so it is run by
		// hand with a null intent to start enabling.
		if(initialState == null)
			receiver.onReceive(context, null);
	}
	
	public static void disableP2p(Context context, WifiP2pManager manager, Channel channel,
		boolean disableWifiOnFail, boolean reenableWifi, ActionListener listener)
	{
		ObjectHolder state = new ObjectHolder(Boolean.TRUE);
		BroadcastReceiver receiver = new DisableP2pReceiver(context, listener, state, reenableWifi, manager,
			disableWifiOnFail, channel);
		IntentFilter intentFilter = new IntentFilter(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
		Intent initialState = context.registerReceiver(receiver, intentFilter);
		// Given a null intent, DisableP2pReceiver treats P2P as already disabled and reports
		// success.
		if(initialState == null)
			receiver.onReceive(context, null);
	}
	
	public static void setDeviceName(WifiP2pManager manager, Channel channel, String name, ActionCallback callback)
	{
		int length = name.length();
		// Names over 22 characters throw IllegalArgumentException; a null name fails on length().
		if(length < 0 || length > 22)
			throw new IllegalArgumentException();
		
		Method method = findSetDeviceNameMethod(manager);
		if(method == null)
		{
			callback.onFailure(P2pError.SET_DEVICE_NAME_NOT_SUPPORTED);
			return;
		}
		
		try
		{
			method.setAccessible(true);
			// The result arrives through SetDeviceNameListener; an exception from the reflective
			// call reports FAILED_TO_SET_DEVICE_NAME instead.
			method.invoke(manager, channel, name, new SetDeviceNameListener(name, callback));
		}
		catch(Exception e)
		{
			callback.onFailure(P2pError.FAILED_TO_SET_DEVICE_NAME);
		}
	}
	
	public static void createGroup(Context context, WifiP2pManager manager, Channel channel, String deviceName,
		P2pGroupCallback callback)
	{
		// Enables P2P, optionally sets the device name, creates the group and then requests the group and
		//   connection info, retrying with delays while they are not available yet
		
		final ObjectHolder state = new ObjectHolder(Boolean.FALSE);
		// One Handler holder is shared by the create, group info and connection info retries.
		ObjectHolder retryState = new ObjectHolder();
		GroupInfoRetryListener groupInfoListener = new GroupInfoRetryListener(callback, retryState, manager,
			channel);
		CreateGroupRetryListener retryListener = new CreateGroupRetryListener(manager, channel, groupInfoListener,
			state, callback, retryState);
		NameThenCreateListener nameListener = new NameThenCreateListener(deviceName, manager, channel, retryListener,
			callback);
		// The chain continues in NameThenCreateListener once the receiver reports P2P enabled or
		// fails.
		enableP2p(context, manager, channel, nameListener);
	}
}
