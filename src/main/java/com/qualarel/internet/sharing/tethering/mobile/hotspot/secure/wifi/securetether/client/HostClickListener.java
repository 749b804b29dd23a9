package com.qualarel.internet.sharing.tethering.mobile.hotspot.secure.wifi.securetether.client;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

class HostClickListener implements View.OnClickListener {

  final Main activity;
  private final Button hostButton;
  private final SharedPreferences preferences;

  HostClickListener(Main activity, Button hostButton, SharedPreferences preferences) {
    this.activity = activity;
    this.hostButton = hostButton;
    this.preferences = preferences;
  }

  @Override
  public void onClick(View view) {
    LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    // setMargins takes pixels, not dp.
    layout.setMargins(10, 3, 10, 3);
    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    builder.setTitle("Enter host and port to connect to");
    EditText hostInput = new EditText(activity);
    hostInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
    // With no saved host the field starts empty. Otherwise the cursor is placed at the end of the
    // saved text.
    if (activity.host != null) {
      hostInput.setText(activity.host);
      hostInput.setSelection(activity.host.length());
    }
    hostInput.setLayoutParams(layout);
    EditText portInput = new EditText(activity);
    portInput.setInputType(InputType.TYPE_CLASS_NUMBER);
    // The port is always filled in, for example with the default 8824 that Main uses.
    portInput.setText(String.valueOf(activity.port));
    portInput.setLayoutParams(layout);
    LinearLayout inputs = new LinearLayout(activity);
    inputs.setOrientation(LinearLayout.VERTICAL);
    inputs.addView(hostInput);
    inputs.addView(portInput);
    builder.setView(inputs);
    // Cancel has no listener, so dismissing the dialog leaves host, port and the button label
    // unchanged. Only OK passes the inputs to HostDialogListener.
    builder.setPositiveButton("OK", new HostDialogListener(this, hostInput, portInput, hostButton, preferences));
    builder.setNegativeButton("Cancel", null);
    AlertDialog dialog = builder.create();
    dialog.show();
  }
}
