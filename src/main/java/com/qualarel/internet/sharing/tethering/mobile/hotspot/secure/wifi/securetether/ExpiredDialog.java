/*
 * Shows a fixed alert telling the user this beta build has expired, with a single OK button that
 * does nothing beyond closing the dialog.
 */
package com.qualarel.internet.sharing.tethering.mobile.hotspot.secure.wifi.securetether;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import app.system.ResultCallback;
import system.ResultDialog;

/**
 * Displays an error dialog for beta expiration.
 */

public class ExpiredDialog extends ResultDialog {
    public static final void show(final Context context) {
        // No result data is passed, so createDialog ignores its bundle and callback.
        show(context, ExpiredDialog.class, null);
    }

    @Override
    protected Dialog createDialog(
            final Bundle bundle, final ResultCallback callback) {
        return
                new AlertDialog.Builder(this)
                            .setTitle("SecureTether")
                            .setMessage("This beta-version of SecureTether is expired. Please update to the latest version.")
                            .setPositiveButton("OK", null)
                            .create();
    }

    /**
     * Left empty, so cancelling the dialog never calls the result callback.
     */
    @Override
    protected void onCancel(
            final Bundle bundle, final ResultCallback callback) {
    }
}
