/*
 * Applies the host dialog's entries to the activity, updates the host button's label, saves host
 * and port to preferences and closes the dialog. Host and port are written to the activity first,
 * so the label and the saved values both read the new state.
 */
package com.qualarel.internet.sharing.tethering.mobile.hotspot.secure.wifi.securetether.client;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.Button;
import android.widget.EditText;

class HostDialogListener implements DialogInterface.OnClickListener {

  final HostClickListener owner;
  private final EditText hostInput;
  private final EditText portInput;
  private final Button hostButton;
  private final SharedPreferences preferences;

  HostDialogListener(HostClickListener owner, EditText hostInput, EditText portInput, Button hostButton, SharedPreferences preferences) {
    this.owner = owner;
    this.hostInput = hostInput;
    this.portInput = portInput;
    this.hostButton = hostButton;
    this.preferences = preferences;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    owner.activity.host = hostInput.getText().toString();
    // An empty field clears the host to null, which the label shows as "(Tap to select)" instead
    // of an address.
    if (owner.activity.host != null && owner.activity.host.length() == 0) {
      owner.activity.host = null;
    }
    String portText = portInput.getText().toString();
    // Only 4- or 5-character text is parsed: "8080" replaces the port, while "80" or "12ab" leave
    // the previous port in place.
    if (portText != null && portText.length() >= 4 && portText.length() <= 5) {
      try {
        owner.activity.port = Integer.parseInt(portText);
      } catch (Exception e) {
        // Keep the previous port if input is invalid.
      }
    }
    hostButton.setText(owner.activity.host != null ? "Select host to connect to:\n" + owner.activity.host + ':' + owner.activity.port : "Select host to connect to:\n(Tap to select)");
    // The port is saved even when the host is null, so a valid port survives clearing the host.
    SharedPreferences.Editor editor = preferences.edit();
    editor.putString("host", owner.activity.host);
    editor.putInt("port", owner.activity.port);
    editor.commit();
    dialog.dismiss();
  }
}
