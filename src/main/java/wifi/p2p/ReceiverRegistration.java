/*
 * Action returned by WifiP2pHelper.registerConnectionListener; perform unregisters the stored
 * receiver from the stored context, and Android throws IllegalArgumentException on a second call.
 */
package wifi.p2p;

import android.content.BroadcastReceiver;
import android.content.Context;

import app.system.Action;

class ReceiverRegistration implements Action {
   private final Context context;
   private final BroadcastReceiver receiver;

   ReceiverRegistration(
      final Context context,
      final BroadcastReceiver receiver
   ) {
      super();
      this.context = context;
      this.receiver = receiver;
   }
   
   @Override
   public void perform() {
      this.context.unregisterReceiver(this.receiver);
   }
}
