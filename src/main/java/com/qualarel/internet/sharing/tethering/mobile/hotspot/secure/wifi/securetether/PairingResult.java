package com.qualarel.internet.sharing.tethering.mobile.hotspot.secure.wifi.securetether;

import android.content.Intent;
import android.os.Bundle;

import app.system.ResultListener;

/**
 * Paring result for a dialog.
 */
class PairingResult implements ResultListener {

    private final int code;

    private final PairingCallback callback;

    PairingResult(int code, PairingCallback callback) {
        this.code = code;
        this.callback = callback;
    }

    @Override
    public void onIntent(Intent intent) {
        intent.putExtra("com.qualarel.internet.tethering.secure.bluetooth.securetether.PairingDialog.code", code);
    }

    @Override
    public void onResult(int code, Bundle resultData) {
        callback.onResult(code == this.code);
    }

}
