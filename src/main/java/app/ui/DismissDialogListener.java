/*
 * View click handler that dismisses the dialog passed to its constructor, whatever view was
 * clicked.
 */
package app.ui;

import android.app.Dialog;
import android.view.View;

class DismissDialogListener implements View.OnClickListener {
	private final Dialog dialog;
	final HotspotStartCallback parent;
	
	DismissDialogListener(HotspotStartCallback parent, Dialog dialog) {
		this.parent = parent;
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		//dismiss dialog:
		dialog.dismiss();
	}
	
}
