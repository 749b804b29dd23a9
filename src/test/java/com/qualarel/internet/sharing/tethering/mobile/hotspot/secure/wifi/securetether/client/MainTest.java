package com.qualarel.internet.sharing.tethering.mobile.hotspot.secure.wifi.securetether.client;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The companion client's screen, started as the manifest declares it. */
@RunWith(RobolectricTestRunner.class)
public class MainTest {

    /**
     * Returns the dialog that the click opened.
     */
    private static AlertDialog tap(Button button) {
        button.performClick();
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /**
     * Idling the main looper lets work posted by the positive button run before the asserts, such
     * as saving and relabelling.
     */
    private static void confirm(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void dialogsKeepUserAndHostAndStartTheVpn() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        // The buttons sit in the first child of the content view. Child 2 is not used by this
        // test.
        LinearLayout buttons = (LinearLayout) ((android.view.ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
        Button user = (Button) buttons.getChildAt(0), host = (Button) buttons.getChildAt(1), start = (Button) buttons.getChildAt(3);

        AlertDialog dialog = tap(user);
        ((EditText) shadowOf(dialog).getView()).setText("alice");
        confirm(dialog);
        assertEquals("Select user name to use:\nalice", user.getText().toString());

        dialog = tap(host);
        // The host dialog holds the host field first and the port field second.
        LinearLayout inputs = (LinearLayout) shadowOf(dialog).getView();
        ((EditText) inputs.getChildAt(0)).setText("127.0.0.1");
        ((EditText) inputs.getChildAt(1)).setText("9824");
        confirm(dialog);
        assertEquals("Select host to connect to:\n127.0.0.1:9824", host.getText().toString());

        dialog = tap(host);
        inputs = (LinearLayout) shadowOf(dialog).getView();
        ((EditText) inputs.getChildAt(1)).setText("123456");
        confirm(dialog);
        assertEquals("a port not of 4-5 digits keeps the last", "Select host to connect to:\n127.0.0.1:9824", host.getText().toString());

        // Accepted values persist in the activity's private preferences under "user", "host" and
        // "port".
        SharedPreferences preferences = main.getPreferences(Main.MODE_PRIVATE);
        assertEquals("alice", preferences.getString("user", null));
        assertEquals("127.0.0.1", preferences.getString("host", null));
        assertEquals(9824, preferences.getInt("port", 0));
        // A fresh activity reads the stored host and port back.
        Main again = Robolectric.buildActivity(Main.class).setup().get();
        assertEquals("127.0.0.1", again.host);
        assertEquals(9824, again.port);

        // Start hands the chosen host and port to VPNService as intent extras.
        start.performClick();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(VPNService.class.getName(), started.getComponent().getClassName());
        assertEquals("127.0.0.1", started.getStringExtra("host"));
        assertEquals(9824, started.getIntExtra("port", 0));
    }
}
