/*
 * Shows a dialog with a numeric pairing code, a pair button and a cancel button. show packs the
 * code and callback into a PairingResult, and createDialog later reads the code back from the
 * bundle. Each button listener gets the activity and the callback, and the pair listener also gets
 * the code.
 */
package com.qualarel.internet.sharing.tethering.mobile.hotspot.secure.wifi.securetether;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import app.system.ResultCallback;
import system.ResultDialog;

/**
 * Displays the pairing code.
 */

public class PairingDialog extends ResultDialog {
    public static void show(
            final Context         context,
            final int             code,
            final PairingCallback callback) {
        ResultDialog.show(
                context,
                PairingDialog.class,
                new PairingResult(code, callback)
        );
    }

    @Override
    protected Dialog createDialog(
            final Bundle bundle, final ResultCallback callback) {
        int code = bundle.getInt("com.qualarel.internet.tethering.secure.bluetooth.securetether.PairingDialog.code");
        Dialog dialog;
        // A code of zero or less yields no dialog; a missing bundle entry reads as 0 and lands
        // here too.
        if (code <= 0) {
            dialog = null;
        } else {
            dialog = new Dialog(this);
            dialog.setTitle("SecureTether");
            dialog.setContentView(R.layout.pairing);
            TextView codeField =
                    (TextView)dialog.findViewById(R.id.pairingCode);
            // Concatenating with an empty string turns the int into its decimal text.
            codeField.setText("" + code);
            ((Button)(dialog.findViewById(R.id.pairBrowser)))
                    .setOnClickListener(
                            new PairingButtonListener(this, callback, code)
                    );
            ((Button)(dialog.findViewById(R.id.cancelPairing)))
                    .setOnClickListener(
                            new PairingCancelListener(this, callback)
                    );
        }
        return dialog;
    }

    @Override
    protected void onCancel(
            final Bundle bundle, final ResultCallback callback) {
        // Cancelling reports -1 with no data, giving the callback a result it can tell apart from
        // a pairing.
        callback.onResult(-1, null);
    }
}
