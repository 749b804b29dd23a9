/*
 * Receives group info for ConnectionStateReceiver when the broadcast carried no group, and retries
 * on null answers. Each null answer posts another GroupInfoRequest 333 ms later on a Handler kept
 * in the shared ObjectHolder. A non-null group, or null after the retries run out, is forwarded to
 * handleGroup.
 */
package wifi.p2p;

import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Handler;

import app.holder.ObjectHolder;
import app.system.LooperProvider;

class GroupInfoRetryListener implements WifiP2pManager.GroupInfoListener {
   final ConnectionStateReceiver receiver;
   private final WifiP2pInfo info;
   private final ObjectHolder holder;
   private final WifiP2pManager manager;
   private final WifiP2pManager.Channel channel; 
   private int retriesLeft;
   
   GroupInfoRetryListener(
      final ConnectionStateReceiver receiver,
      final WifiP2pInfo info,
      final ObjectHolder holder,
      final WifiP2pManager manager,
      final WifiP2pManager.Channel channel
   ) {
      super();
      this.receiver = receiver;
      this.info = info;
      this.holder = holder;
      this.manager = manager;
      this.channel = channel;
      // Nine retries plus the first request give up to ten requests spread over about 3 s of
      // delays (9 × 333 ms = 2997 ms).
      this.retriesLeft = 9;
   }
   
   @Override
   public void onGroupInfoAvailable(final WifiP2pGroup group) {
      if (group == null) {
         if (this.retriesLeft == 0) {
            this.receiver.handleGroup(this.info, group);
         } else {
            this.retriesLeft--;
            // Created on the looper from LooperProvider on the first retry only; later retries
            // reuse it through the holder.
            if (this.holder.value == null) {
               this.holder.value = new Handler(LooperProvider.getLooper());
            }
            ((Handler) this.holder.value).postDelayed(
               new GroupInfoRequest(
                  this, this.manager, this.channel, this
               ), 333L
            );
         }
      } else {
         this.receiver.handleGroup(this.info, group);
      }
   }
}
