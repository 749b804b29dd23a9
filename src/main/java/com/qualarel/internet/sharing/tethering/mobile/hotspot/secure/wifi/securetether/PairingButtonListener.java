package com.qualarel.internet.sharing.tethering.mobile.hotspot.secure.wifi.securetether;

import android.view.View;

import app.system.ResultCallback;

/**
 * Generic button click listeners.
 */
class PairingButtonListener implements View.OnClickListener {

    /**
     * Dialog being used.
     */
    final PairingDialog dialog;

    /**
     * Result callback.
     */
    private final ResultCallback callback;

    /**
     * Which button was pressed.
     */
    private final int which;

    /**
     * Creates the listener.
     *
     * @param dialog   Dialog owning the button.
     * @param callback Results callback.
     * @param which    Button being pressed.
     */
    PairingButtonListener(PairingDialog dialog, ResultCallback callback, int which) {
        this.dialog = dialog;
        this.callback = callback;
        this.which = which;
    }

    /**
     * Invoked when a view is clicked.
     */
    @Override
    public void onClick(View v) {
        callback.onResult(which, null);
    }
}
