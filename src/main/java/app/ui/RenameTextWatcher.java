package app.ui;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

import app.holder.ObjectHolder;
import limits.WifiLimits;

/** notified after the user changed the SSID of the network group. */
class RenameTextWatcher implements TextWatcher {
	private final ObjectHolder nameHolder;
	private final EditText nameField;
	private final boolean groupMode;
	private final TextView nameView;
	final SettingsPage parent;
	
	RenameTextWatcher(SettingsPage parent, ObjectHolder nameHolder,
			EditText nameField, boolean groupMode, TextView nameView) {
		this.parent = parent;
		this.nameHolder = nameHolder;
		this.nameField = nameField;
		this.groupMode = groupMode;
		this.nameView = nameView;
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		//do nothing.
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		//do nothing.
	}

	/**
	 * Runs after each edit; the holder gets the field text, trimmed per mode.
	 */
	@Override
	public void afterTextChanged(Editable s) {
		//read new group name:
		nameHolder.value = nameField.getText().toString();
		//update SSID name label:
		if (groupMode) {
			//shorten name to avoid overflow:
			if (((String) nameHolder.value).length() > 22) {
				// Group mode keeps at most 22 characters, e.g. a 30-character entry keeps its
				// first 22. The field itself keeps the full text.
				nameHolder.value = ((String) nameHolder.value).substring(0, 22);
			}
			//show short name:
			nameView.setText("  DIRECT-xy-" + (String) nameHolder.value);
		} else {
			//shorten name to avoid overflow:
			if (((String) nameHolder.value).length() > WifiLimits.LONG_NAME_LENGTH) {
				// Otherwise the cap is WifiLimits.LONG_NAME_LENGTH, and the label adds a fixed
				// prefix before the name.
				nameHolder.value = ((String) nameHolder.value).substring(0, WifiLimits.LONG_NAME_LENGTH);
			}
			//show long name:
			nameView.setText("  DIRECT-xy-" + "SecureTether" + "-" + (String) nameHolder.value);
		}
	}
	
}
