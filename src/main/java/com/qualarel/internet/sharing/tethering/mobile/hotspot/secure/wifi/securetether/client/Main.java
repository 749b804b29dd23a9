package com.qualarel.internet.sharing.tethering.mobile.hotspot.secure.wifi.securetether.client;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;

/** The companion client's screen: who to be, where to connect, and the buttons that start the VPN. */
public class Main extends Activity {

  String userName;
  String host;
  int port;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // These preferences belong to this activity and are also handed to the click listeners, which
    // use the same keys.
    SharedPreferences preferences = getPreferences(MODE_PRIVATE);
    // userName and host are null when nothing has been saved, and the button labels below show
    // placeholder text in that case.
    userName = preferences.getString("user", null);
    host = preferences.getString("host", null);
    // 8824 is used when no port has been saved.
    port = preferences.getInt("port", 8824);

    Button userButton = new Button(this);
    userButton.setText(userName != null ? "Select user name to use:\n" + userName : "Select user name to use:\nDefault (Tap to change)");
    userButton.setOnClickListener(new UserNameClickListener(this, userButton, preferences));
    Button hostButton = new Button(this);
    hostButton.setText(host != null ? "Select host to connect to:\n" + host + ':' + port : "Select host to connect to:\n(Tap to select)");
    hostButton.setOnClickListener(new HostClickListener(this, hostButton, preferences));
    Button prepareButton = new Button(this);
    prepareButton.setText("Connect");
    prepareButton.setOnClickListener(new VpnPrepareClickListener(this));
    Button startButton = new Button(this);
    startButton.setText("Reconnect");
    startButton.setOnClickListener(new VpnStartClickListener(this));

    LinearLayout layout = new LinearLayout(this);
    layout.setOrientation(LinearLayout.VERTICAL);
    layout.addView(userButton);
    layout.addView(hostButton);
    layout.addView(prepareButton);
    layout.addView(startButton);
    setContentView(layout);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Only an OK result for request code 987368277 starts VPNService. Cancelled or other results
    // are ignored.
    if (requestCode == 987368277 && resultCode == RESULT_OK) {
      VPNService.start(this);
    }
  }
}
