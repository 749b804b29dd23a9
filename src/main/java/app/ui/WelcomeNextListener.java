/*
 * Handles the welcome page's next button. If the hide checkbox is ticked, it stores false under
 * the "welcome" key in wifiConfig. It then shows a notice whose only button goes through
 * GotItListener and moves the navigator to the home page.
 */
package app.ui;

import android.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;

import com.qualarel.internet.sharing.tethering.mobile.hotspot.secure.wifi.securetether.Main;
import com.qualarel.internet.sharing.tethering.mobile.hotspot.secure.wifi.securetether.R;
import app.state.StateMachine;
import codec2.BooleanSerializer;

class WelcomeNextListener implements View.OnClickListener {
    final WelcomeScreen welcome;
    private final StateMachine navigator;
    private final Main activity;

    WelcomeNextListener(WelcomeScreen welcome, Main activity, StateMachine navigator) {
        this.welcome = welcome;
        this.activity = activity;
        this.navigator = navigator;
    }

    @Override
    public void onClick(View v) {
        // welcome page next button
        CheckBox hide = (CheckBox) activity.findViewById(R.id.wHideCheckbox);
        // The null check covers a layout without the checkbox; an unticked box leaves the stored
        // welcome value as it was.
        if (hide != null && hide.isChecked())
            activity.wifiConfig.put("welcome", BooleanSerializer.INSTANCE, false);

        AlertDialog.Builder gotOK = new AlertDialog.Builder(activity);
        gotOK.setTitle("IMPORTANT!");
        gotOK.setMessage(
                "SecureTether will not work without the setup in step 3!\n" +
                        "Just connecting to the WiFi network is not enough.\n" +
                        "\n" +
                        "This additional setup is needed to make SecureTether work on non-rooted devices " +
                        "where Android doesn't give apps direct low-level network access."
        );
        gotOK.setPositiveButton("Got it!", new GotItListener(this, navigator));
        // Not cancelable, so back or an outside tap cannot dismiss it; the only way out is "Got
        // it!", which leads to the home page.
        gotOK.setCancelable(false);
        gotOK.create().show();
    }
}
