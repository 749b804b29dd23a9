/*
 * Singleton navigation page that builds the home layout when entered and removes its hooks when
 * left. onEnter inflates the layout and, unless wifiEnabled is already set, records a WiFi state
 * in wifiConfig under the "pcs" key. It wires the four buttons to their listeners and installs a
 * port listener and a status callback that share the same address and port holders, so both work
 * from the same values and labels. It also shows a one-time rating dialog. onExit clears both
 * hooks from the activity, so they no longer point at this page's views.
 */
package app.ui;

import android.app.AlertDialog;
import android.widget.Button;
import android.widget.TextView;

import com.qualarel.internet.sharing.tethering.mobile.hotspot.secure.wifi.securetether.Main;
import com.qualarel.internet.sharing.tethering.mobile.hotspot.secure.wifi.securetether.R;
import com.qualarel.internet.sharing.tethering.mobile.hotspot.secure.wifi.securetether.StatusListener;
import androidutil.AndroidUtils;
import app.codec.io.OrdinalEnumWriter;
import app.holder.ObjectHolder;
import app.state.StateMachine;
import app.wifi.WifiUtils;
import app.wifi.p2p.P2pHelper;
import digest.Digest;
import crypto.sha1.Sha1Digest;
import nav.NavPage;
import ports.PortType;
import wifi.p2p.WifiP2pHelper;

// manages the "home" page
public class HomeScreen implements NavPage {
    /**
     * Shared single instance; the private constructor keeps other code from creating more.
     */
    public static final NavPage INSTANCE = new HomeScreen();

    static final Digest byteCodec = new Sha1Digest();

    private HomeScreen() {
    }

    @Override
    public void onEnter(StateMachine navigator, Object context) {
        // The context handed over by the state machine must be the Main activity; any other object
        // makes this cast throw ClassCastException.
        final Main activity = (Main) context;
        // set up the layout
        activity.setContentView(R.layout.home);
        final TextView ssidLabel = (TextView) activity.findViewById(R.id.hSSIDLabel);
        final TextView keyLabel = (TextView) activity.findViewById(R.id.hKeyLabel);
        final TextView browseLabel = (TextView) activity.findViewById(R.id.hBrowseLabel);
        // The address starts empty and the port starts at the configured HTTP port; the port
        // listener and status callback below receive these same holder objects, so a value set
        // through one holder is seen by the other.
        ObjectHolder address = new ObjectHolder(null);
        ObjectHolder port = new ObjectHolder(activity.settings.get(PortType.HTTP));

        // Picks the first state that matches, in order: group owner, then P2P on, then WiFi on,
        // else off. For example, a device with WiFi on but P2P off stores WIFI_ON.
        if (!activity.wifiEnabled) {
            if (WifiP2pHelper.isGroupOwner(activity))
                activity.wifiConfig.put("pcs", OrdinalEnumWriter.INSTANCE, WifiState.GROUP_CREATED);
            else if (P2pHelper.isP2pEnabled(activity))
                activity.wifiConfig.put("pcs", OrdinalEnumWriter.INSTANCE, WifiState.WIFI_P2P_ON);
            else if (WifiUtils.isWifiEnabled(activity))
                activity.wifiConfig.put("pcs", OrdinalEnumWriter.INSTANCE, WifiState.WIFI_ON);
            else
                activity.wifiConfig.put("pcs", OrdinalEnumWriter.INSTANCE, WifiState.WIFI_OFF);
        }

        // turn on hotspot
        final Button turnOn = (Button) activity.findViewById(R.id.hTurnOnButton);
        turnOn.setOnClickListener(new TurnOnClickListener(this, activity));

        // turn off hotspot
        final Button turnOff = (Button) activity.findViewById(R.id.hTurnOffButton);
        turnOff.setOnClickListener(new StopServiceClickListener(this, activity));

        // manage settings
        final Button settings = (Button) activity.findViewById(R.id.hSettingsButton);
        settings.setOnClickListener(new SettingsClickListener(this, navigator));

        // help / further setup instructions
        final Button help = (Button) activity.findViewById(R.id.hHelpButton);
        help.setOnClickListener(new HelpClickListener(this, navigator));

        // The port listener is a plain field on the activity, so onExit has to set it back to
        // null.
        activity.portListener = new InstructionPortListener(this, port, browseLabel, address);

        activity.setStatusListener(new AddressCallback(this, address, ssidLabel, keyLabel, browseLabel, port));

        // ask for app rating
        if (AndroidUtils.hasMarkerFile(activity, "app_ok") && !AndroidUtils.hasMarkerFile(activity, "rated")) {
            // The "rated" marker is written before the dialog appears, so the prompt shows at most
            // once whichever button is pressed, and only after the "app_ok" marker exists.
            AndroidUtils.createMarkerFile(activity, "rated");
            AlertDialog.Builder stop = new AlertDialog.Builder(activity);
            stop.setTitle("Did you know?");
            stop.setMessage("If SecureTether is working well for you, you can help others find it more easily in the Play Store by giving it a great rating!");
            stop.setPositiveButton("Let's do it!", new StopConfirmListener(this, activity));
            stop.setNegativeButton("Maybe later...", new DialogOkListener(this, activity));
            // Not cancelable, so the user has to press one of the two buttons to dismiss it.
            stop.setCancelable(false);
            stop.create().show();
        }
    }

    @Override
    public void onExit(StateMachine navigator, Object context) {
        final Main activity = (Main) context;
        // unregister listeners
        activity.portListener = null;
        // Casting null fixes the argument's type, which selects the StatusListener form of
        // setStatusListener if more than one exists.
        activity.setStatusListener((StatusListener) null);
    }
}
