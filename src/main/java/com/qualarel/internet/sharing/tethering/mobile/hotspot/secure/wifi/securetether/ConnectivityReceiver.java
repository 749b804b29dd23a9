package com.qualarel.internet.sharing.tethering.mobile.hotspot.secure.wifi.securetether;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidutil.AndroidUtils;
import app.link.Link;
import app.link.LinkState;
import app.link.NetworkType;

/**
 * Updates network connectivity information in the link.
 */
class ConnectivityReceiver extends BroadcastReceiver {

    private final Link link;

    /**
     * Creates the receiver.
     *
     * @param link Link to update with connectivity information.
     */
    ConnectivityReceiver(Link link) {
        this.link = link;
    }

    /**
     * Method which will be run when the broadcast receiver receives a intent.
     *
     * @param context Context in which the receiver is running.
     * @param intent  The intent which will be fired by a system to the broadcast receiver.
     */
    @Override
    @SuppressWarnings("deprecation")
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                if (intent.hasExtra(ConnectivityManager.EXTRA_NETWORK_INFO)) {
                    NetworkInfo info = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                    //
                    // Update network type
                    //
                    link.networkType = NetworkType.fromCode(info.getType());
                    //
                    // Update link state
                    //
                    switch (info.getState()) {
                        case CONNECTING:
                            link.linkState = LinkState.CONNECTING;
                            break;
                        case CONNECTED:
                            link.linkState = LinkState.CONNECTED;
                            break;
                        case DISCONNECTING:
                            link.linkState = LinkState.DISCONNECTING;
                            break;
                        case DISCONNECTED:
                            link.linkState = LinkState.DISCONNECTED;
                            break;
                        case SUSPENDED:
                            link.linkState = LinkState.SUSPENDED;
                            break;
                        default:
                            link.linkState = LinkState.UNKNOWN;
                            break;
                    }
                    //
                    // Flag roaming state
                    //
                    link.signalLevel = info.isRoaming() ? 1 : 0;
                    //
                    // Update addresses
                    //
                    AndroidUtils.fetchPublicAddress(new AddressListener(this, link));
                }
            }
        }
    }

}
