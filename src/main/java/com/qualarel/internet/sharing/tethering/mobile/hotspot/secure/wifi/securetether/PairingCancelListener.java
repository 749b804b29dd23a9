package com.qualarel.internet.sharing.tethering.mobile.hotspot.secure.wifi.securetether;

import android.view.View;

import app.system.ResultCallback;

/**
 * Cancel button click listener.
 */
class PairingCancelListener implements View.OnClickListener {

    /**
     * Dialog being used.
     */
    final PairingDialog dialog;

    /**
     * Result callback.
     */
    private final ResultCallback callback;

    /**
     * Creates the listener.
     *
     * @param dialog   Dialog owning the button.
     * @param callback Results callback.
     */
    PairingCancelListener(PairingDialog dialog, ResultCallback callback) {
        this.dialog = dialog;
        this.callback = callback;
    }

    /**
     * Invoked when a view is clicked.
     */
    @Override
    public void onClick(View v) {
        callback.onResult(-1, null);
    }
}
