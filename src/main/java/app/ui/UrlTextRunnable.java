/*
 * Main-thread job posted by InstructionPortListener that rewrites the URL label from the shared
 * address and port holders. It reads both holders when it runs, not when it is created.
 */
package app.ui;

import android.widget.TextView;

import app.holder.ObjectHolder;

class UrlTextRunnable implements Runnable {
	private final ObjectHolder addressHolder;
	private final ObjectHolder portHolder;
	private final TextView urlView;
	final InstructionPortListener parent;
	
	UrlTextRunnable(InstructionPortListener parent, ObjectHolder addressHolder,
			TextView urlView, ObjectHolder portHolder) {
		this.parent = parent;
		this.addressHolder = addressHolder;
		this.urlView = urlView;
		this.portHolder = portHolder;
	}

	@Override
	public void run() {
		// Skips the update until AddressCallback has stored an address, for example before
		// tethering connects or after onRefresh has cleared it.
		if (addressHolder.value != null)
			urlView.setText("http://" + (String) addressHolder.value + ":" + portHolder.value);
	}
	
}
