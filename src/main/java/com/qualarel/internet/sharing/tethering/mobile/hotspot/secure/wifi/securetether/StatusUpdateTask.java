package com.qualarel.internet.sharing.tethering.mobile.hotspot.secure.wifi.securetether;

class StatusUpdateTask implements Runnable {

    final Main main;

    StatusUpdateTask(Main main) {
        this.main = main;
    }

    @Override
    public void run() {
        // The listener is read once into a local, so the null check and the call use the same
        // value.
        StatusListener listener = main.statusListener;
        if (listener != null) {
            if (main.connected) {
                listener.onConnected(main.groupName, main.groupMac, main.groupOwnerAddress);
            } else {
                listener.onRefresh();
            }
        }
    }
}
