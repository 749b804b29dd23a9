package com.qualarel.internet.sharing.tethering.mobile.hotspot.secure.wifi.securetether;

class DelayedDisconnectTask implements Runnable {

    final Main main;

    DelayedDisconnectTask(Main main) {
        this.main = main;
    }

    @Override
    public void run() {
        if (!main.connected) {
            StatusListener listener = main.statusListener;
            if (listener != null) {
                listener.onRefresh();
            }
        }
    }
}
