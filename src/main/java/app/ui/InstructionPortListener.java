/*
 * Watches port changes and acts only on the HTTP port, keeping the shared port holder that
 * AddressCallback and UrlTextRunnable read. A release stores -1 and shows the failure text at
 * once. A change stores the new port and posts a URL refresh to the main thread.
 */
package app.ui;

import android.widget.TextView;

import androidutil.AndroidUtils;
import app.holder.ObjectHolder;
import ports.PortListener;
import ports.PortType;

class InstructionPortListener implements PortListener {
	private final ObjectHolder portHolder;
	private final ObjectHolder addressHolder;
	private final TextView urlView;
	final HomeScreen parent;
	
	InstructionPortListener(HomeScreen parent, ObjectHolder portHolder,
			TextView urlView, ObjectHolder addressHolder) {
		this.parent = parent;
		this.portHolder = portHolder;
		this.urlView = urlView;
		this.addressHolder = addressHolder;
	}

	@Override
	public void onPortReleased(PortType portType) {
		if (portType == PortType.HTTP) {
			// -1 is the negative marker that AddressCallback checks before building the URL.
			portHolder.value = -1;
			urlView.setText("<" + "Failed to find port for instruction server!" + ">");
		}
	}

	@Override
	public void onPortChanged(PortType portType, int port) {
		if (portType == PortType.HTTP) {
			portHolder.value = port;
			// The port holder is written before posting, so the runnable reads the new value when
			// it runs on the main thread.
			AndroidUtils.runOnMainThread(new UrlTextRunnable(this, addressHolder, urlView, portHolder));
		}
	}
	
}
