package com.qualarel.internet.sharing.tethering.mobile.hotspot.secure.wifi.securetether;

import android.os.Message;

import app.service.ServiceClient;
import ports.PortListener;
import ports.PortType;

/**
 * Handler for main activity.
 */
class MainHandler extends ServiceClient {

    final Main main;

    MainHandler(Main main) {
        this.main = main;
    }

    @Override
    protected void onConnected() {
        send(300, main.hotspotOn ? 1 : 0);
    }

    @Override
    protected void onDisconnected() {
    }

    @Override
    protected void onMessage(Message message) {
        switch (message.what) {
            case 100:
                main.wifiEnabled = message.arg1 == 1;
                break;
            case 200:
                if (message.arg1 >= 0 && message.arg1 < PortType.values().length) {
                    main.settings.put(PortType.values()[message.arg1], message.arg2);
                    PortListener listener = main.portListener;
                    if (listener != null) {
                        if (message.arg2 < 0) {
                            listener.onPortReleased(PortType.values()[message.arg1]);
                        } else {
                            listener.onPortChanged(PortType.values()[message.arg1], message.arg2);
                        }
                    }
                }
                break;
        }
    }
}
