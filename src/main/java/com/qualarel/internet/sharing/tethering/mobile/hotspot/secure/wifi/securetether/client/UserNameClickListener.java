/*
 * Opens a dialog with a single-line text field prefilled with the current user name, with the
 * cursor at its end. OK hands the entry to UserNameDialogListener, which applies and saves it.
 * Cancel closes the dialog without changes.
 */
package com.qualarel.internet.sharing.tethering.mobile.hotspot.secure.wifi.securetether.client;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

class UserNameClickListener implements View.OnClickListener {

  final Main activity;
  private final Button userButton;
  private final SharedPreferences preferences;

  UserNameClickListener(Main activity, Button userButton, SharedPreferences preferences) {
    this.activity = activity;
    this.userButton = userButton;
    this.preferences = preferences;
  }

  @Override
  public void onClick(View view) {
    // Fill the dialog's width with 10-pixel side margins.
    LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    layout.setMargins(10, 3, 10, 3);
    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    builder.setTitle("Enter user name to use");
    EditText userInput = new EditText(activity);
    userInput.setInputType(InputType.TYPE_CLASS_TEXT);
    if (activity.userName != null) {
      userInput.setText(activity.userName);
      // Placing the cursor after the last character lets the user append to or erase the current
      // name directly.
      userInput.setSelection(activity.userName.length());
    }
    userInput.setLayoutParams(layout);
    builder.setView(userInput);
    // The listener keeps a reference to this object and reaches the activity through it.
    builder.setPositiveButton("OK", new UserNameDialogListener(this, userInput, userButton, preferences));
    builder.setNegativeButton("Cancel", null);
    AlertDialog dialog = builder.create();
    dialog.show();
  }
}
