package com.qualarel.internet.sharing.tethering.mobile.hotspot.secure.wifi.securetether;

class ConnectedTask implements Runnable {

    final Main main;

    ConnectedTask(Main main) {
        this.main = main;
    }

    /**
     * Runs later on the main thread, so it re-checks connected and reads the group fields as they
     * are at that time.
     */
    @Override
    public void run() {
        if (main.connected) {
            StatusListener listener = main.statusListener;
            if (listener != null) {
                listener.onConnected(main.groupName, main.groupMac, main.groupOwnerAddress);
            }
        }
    }

}
