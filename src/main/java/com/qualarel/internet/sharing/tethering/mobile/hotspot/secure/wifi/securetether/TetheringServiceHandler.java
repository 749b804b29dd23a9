/*
 * Mirrors tunnel events in the service's notifications. onConnect acquires service.errorLog, takes
 * a pooled icon and stores a NotificationSpec under the tunnel ID before showing a "Connecting..."
 * notification. onStart removes and cancels that spec and releases errorLog. onWifi shows or
 * cancels notification 3, the ongoing upgrade prompt for a throttled trial.
 */
package com.qualarel.internet.sharing.tethering.mobile.hotspot.secure.wifi.securetether;

import addr.Prober;
import android.app.Notification;
import android.content.Intent;
import app.auth.AuthResolver;
import app.link.Link;
import app.stats.ListenerRegistry;
import app.storage.Storage;
import app.system.NotificationUtils;
import app.vpn.TunnelService;
import keytree.PathMatcher;
import net.StringConsumer;
import net.renvatec.PayloadVisitor;
import net.pelvito.Dispatcher;
import ports.PortListener;
import timing2.Clock;

class TetheringServiceHandler extends TunnelService {
	final TetheringService service;

	TetheringServiceHandler(TetheringService service,
							Dispatcher dispatcher, Link link, PortListener portListener,
							Clock clock, Prober prober, ListenerRegistry listenerRegistry,
							AuthResolver authResolver, Storage userDatabase,
							PathMatcher keyTreePath, PathMatcher permanentRulesPath,
							PayloadVisitor payloadVisitor, StringConsumer consoleConsumer,
							byte[] addrConfig, int lanIP)
	{
		super(dispatcher, link, portListener, clock, prober, listenerRegistry, authResolver,
				userDatabase, keyTreePath, permanentRulesPath, payloadVisitor, consoleConsumer,
				addrConfig, lanIP);
		this.service = service;
		onWifi(wifiDirect); // TunnelService's constructor told it before service was set
	}

	@Override
	protected void onConnect(int tunnelID, long tunnelKey, String clientName) {
		service.errorLog.acquire();
		// A repeated connect for the same tunnel ID first runs onStart. This cancels the earlier
		// notification and balances the earlier errorLog acquire.
		if (service.notifications.containsKey(tunnelID)) {
			onStart(tunnelID);
		}
		// The spec keeps the icon id, tunnel ID, key and client name, so onStart can cancel
		// exactly this notification.
		final NotificationSpec spec = new NotificationSpec(
				NotificationIconPool.acquireIconId(),
				tunnelID, tunnelKey, clientName);
		service.notifications.put(tunnelID, spec);
		service.showTransferNotification(spec, "Connecting...", 0);
	}

	@Override
	protected void onStart(int tunnelID) {
		final NotificationSpec spec = service.notifications.remove(tunnelID);
		if (spec != null) {
			service.cancelNotification(spec);
		}
		// errorLog is released whether or not a spec was found for the tunnel ID.
		service.errorLog.release();
	}

	@Override
	protected void onWifi(boolean throttled) {
		// Calls made while service is still unassigned do nothing; only the call at the end of the
		// constructor takes effect.
		if (service == null) {
			return;
		}
		if (throttled) {
			final Intent upgradeIntent = NotificationUtils.createIntent(service, Main.class);
			upgradeIntent.putExtra("SECURETETHER_UPGRADE", true);
			final Notification notification = NotificationUtils.buildNotification(service, service.statusChannel, R.drawable.turtle,
					"SecureTether trial expired!", "Click to remove ~\u200a" + service.bufferLabel + "bps speed limit.", upgradeIntent);
			// Ongoing and no-clear flags keep the prompt from being dismissed by the user. It
			// stays until onWifi(false) cancels the same ID 3.
			notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
			NotificationUtils.notify(service, 3, notification);
		} else {
			NotificationUtils.cancel(service, 3);
		}
	}
}
