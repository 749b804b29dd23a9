/*
 * Runnable that a Handler runs after a delay to repeat a requestGroupInfo call on the stored
 * channel. The answer goes to the listener passed in, which GroupInfoRetryListener sets to itself.
 */
package wifi.p2p;

import android.net.wifi.p2p.WifiP2pManager;

class GroupInfoRequest implements Runnable {
   final GroupInfoRetryListener retrier;
   private final WifiP2pManager manager;
   private final WifiP2pManager.Channel channel; 
   private final WifiP2pManager.GroupInfoListener listener;
   
   GroupInfoRequest(
      final GroupInfoRetryListener retrier,
      final WifiP2pManager manager,
      final WifiP2pManager.Channel channel,
      final WifiP2pManager.GroupInfoListener listener
   ) {
      super();
      this.retrier = retrier;
      this.manager = manager;
      this.channel = channel;
      this.listener = listener;
   }
   
   @Override
   public void run() {
      this.manager.requestGroupInfo(this.channel, this.listener);
   }
}
