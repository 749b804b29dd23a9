/*
 * Fetches an address from NetUtils.getLocalAddress on a background thread and delivers it to an
 * AddressCallback on the main thread. fetchAddress and onResult are separate hooks, so a subclass
 * can replace either step.
 */
package androidutil;

import android.os.AsyncTask;

import java.net.InetAddress;

import app.net.AddressCallback;
import net.NetUtils;

class AddressFetchTask extends AsyncTask<Void, Void, InetAddress> {

	private final AddressCallback callback;

	AddressFetchTask(AddressCallback callback) {
		this.callback = callback;
	}

    @Override
    protected InetAddress doInBackground(Void... params) {
        return fetchAddress(params);
    }
    
	protected InetAddress fetchAddress(Void... params) {
		return NetUtils.getLocalAddress();
	}

    @Override
    protected void onPostExecute(InetAddress result) {
        onResult(result);
    }

    protected void onResult(InetAddress result) {
		callback.onAddress(result);
	}
}
