/*
 * Adapts the platform Wi-Fi Direct action listener to the app's ActionCallback. Success passes
 * straight through, and the numeric failure code is turned into a P2pError by fromCode.
 */
package wifi.p2p;

import android.net.wifi.p2p.WifiP2pManager;

import app.wifi.p2p.ActionCallback;
import app.wifi.p2p.P2pError;

class ActionCallbackAdapter implements WifiP2pManager.ActionListener {
   private final ActionCallback callback;
   
   ActionCallbackAdapter(final ActionCallback callback) {
      super();
      this.callback = callback;
   }
   
   @Override
   public void onSuccess() {
      this.callback.onSuccess();
   }
   
   @Override
   public void onFailure(final int code) {
      this.callback.onFailure(P2pError.fromCode(code));
   }
}
