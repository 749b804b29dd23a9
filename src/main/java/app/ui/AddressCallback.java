/*
 * Keeps the home screen's address, name and URL labels in step with the tethering status reported
 * through StatusListener. onRefresh clears the shared address holder and puts placeholder text in
 * all three labels. onConnected fills the labels in and builds the instruction URL from the shared
 * address and port holders, which other listeners on the same screen also read and write.
 */
package app.ui;

import android.widget.TextView;

import app.holder.ObjectHolder;
import net.prinemex.AddressFormatter;
import com.qualarel.internet.sharing.tethering.mobile.hotspot.secure.wifi.securetether.StatusListener;

import java.net.InetAddress;

class AddressCallback implements StatusListener {
	private final ObjectHolder addressHolder;
	private final TextView addressView;
	private final TextView nameView;
	private final TextView urlView;
	private final ObjectHolder portHolder;
	final HomeScreen parent;
	
	AddressCallback(HomeScreen parent, ObjectHolder addressHolder,
			TextView addressView, TextView nameView, TextView urlView,
			ObjectHolder portHolder) {
		this.parent = parent;
		this.addressHolder = addressHolder;
		this.addressView = addressView;
		this.nameView = nameView;
		this.urlView = urlView;
		this.portHolder = portHolder;
	}

	@Override
	public void onRefresh() {
		// Clearing the address makes UrlTextRunnable skip URL updates until onConnected stores a
		// new one.
		addressHolder.value = null;
		addressView.setText("<" + "please start tethering first" + "...>");
		nameView.setText("<" + "start tethering" + "...>");
		urlView.setText("<" + "please start tethering first" + "...>");
	}

	@Override
	public void onConnected(String statusText, String macAddress, InetAddress address) {
		addressView.setText(statusText);
		nameView.setText(macAddress);
		// A negative port means no port was found, and InstructionPortListener stores -1 on
		// release. The holder must already hold an Integer here, or the cast fails.
		if (((Integer) portHolder.value).intValue() < 0)
			urlView.setText("<" + "Failed to find port for instruction server!" + ">");
		else {
			// The formatted address is kept so UrlTextRunnable can rebuild the URL when the port
			// changes later. Without an address, a fixed default is used.
			addressHolder.value = (address != null ? AddressFormatter.ofInetAddress(address).toString() : "192.168.49.1");
			urlView.setText("http://" + (String) addressHolder.value + ":" + portHolder.value);
		}
	}
}
