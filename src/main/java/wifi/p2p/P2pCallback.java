package wifi.p2p;

import java.net.InetAddress;

/**
 * Events of Peer-To-Peer connection.
 */
public interface P2pCallback {
   /**
    * @see WifiP2pGroup#getNetworkName()
    * @param networkName network name
    * @param passphrase passphrase
    * @param interfaceName interface name
    * @param groupOwnerAddress address of group owner
    * @param groupOwnerInetAddress address of group owner
    */
   void onGroupChanged(
      final String networkName,
      final String passphrase,
      final String interfaceName,
      final String groupOwnerAddress,
      final InetAddress groupOwnerInetAddress
   );
   
   /**
    * Address of group owner.
    * @param groupOwnerInetAddress address of group owner
    */
   void onGroupOwnerChanged(
      final InetAddress groupOwnerInetAddress
   );
   
   /**
    * Peer device of the group was added, changed or removed.
    * @param peer peer.
    */
   void onPeerChanged(final PeerDevice peer);
   
   /**
    * Connection to Wi-Fi group was lost.
    */
   void onDisconnected();
}
