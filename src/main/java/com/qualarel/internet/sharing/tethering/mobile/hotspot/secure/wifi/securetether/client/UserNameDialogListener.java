/*
 * Applies the user-name dialog's entry to the activity, relabels the button, saves the name under
 * "user" and closes the dialog.
 */
package com.qualarel.internet.sharing.tethering.mobile.hotspot.secure.wifi.securetether.client;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.Button;
import android.widget.EditText;

class UserNameDialogListener implements DialogInterface.OnClickListener {

  final UserNameClickListener owner;
  private final EditText userInput;
  private final Button userButton;
  private final SharedPreferences preferences;

  UserNameDialogListener(UserNameClickListener owner, EditText userInput, Button userButton, SharedPreferences preferences) {
    this.owner = owner;
    this.userInput = userInput;
    this.userButton = userButton;
    this.preferences = preferences;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    owner.activity.userName = userInput.getText().toString();
    // Empty text becomes null, which the label shows as "Default".
    if (owner.activity.userName != null && owner.activity.userName.length() == 0) {
      owner.activity.userName = null;
    }
    userButton.setText(owner.activity.userName != null ? "Select user name to use:\n" + owner.activity.userName : "Select user name to use:\nDefault (Tap to change)");
    SharedPreferences.Editor editor = preferences.edit();
    // SharedPreferences treats a null string as a removal, so an empty entry deletes the saved
    // name.
    editor.putString("user", owner.activity.userName);
    editor.commit();
    dialog.dismiss();
  }
}
