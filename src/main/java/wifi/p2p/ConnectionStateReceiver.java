/*
 * Tracks Wi-Fi Direct connection broadcasts and turns them into P2pCallback events, reporting only
 * changes. The WifiP2pInfo in each broadcast picks one of three paths: no group, joined as a
 * client, or owning the group. As owner, the group details come from the broadcast's group extra,
 * or else from an asynchronous requestGroupInfo whose retrying listener calls back into
 * handleGroup. Announced group fields and the peer map persist between broadcasts, so a repeated
 * broadcast with equal data raises no callback.
 */
package wifi.p2p;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Parcelable;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import app.holder.ObjectHolder;

class ConnectionStateReceiver extends BroadcastReceiver {
   private final P2pCallback listener;
   private final WifiP2pManager manager;
   private final WifiP2pManager.Channel channel; 
   /**
    * Clients from the last group handled, keyed by device address; each entry is the same object
    * handed to onPeerChanged.
    */
   private final Map<String, PeerDevice> peers = new HashMap<>();
   /**
    * Three states: null means nothing is announced, FALSE means onGroupOwnerChanged was sent as a
    * client, and TRUE means onGroupChanged was sent as owner.
    */
   private Boolean groupAnnounced = null;
   private String networkName = null;
   private String passphrase = null;
   private String interfaceName = null;
   private String ownerAddress = null;
   private InetAddress ownerInetAddress = null;
   
   ConnectionStateReceiver(
      final P2pCallback callback,
      final WifiP2pManager manager,
      final WifiP2pManager.Channel channel
   ) {
      super();
      this.listener = callback;
      this.manager = manager;
      this.channel = channel;
   }
   
   @Override
   public void onReceive(final Context context, final Intent intent) {
      if (intent != null) {
         final Parcelable info =
            intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO);
         if (info instanceof WifiP2pInfo) {
            final WifiP2pInfo network = (WifiP2pInfo) info;
            if (!network.groupFormed) {
               // Disconnection is reported only after something was announced, so repeated
               // no-group broadcasts stay silent; each peer is reported as GONE before the map is
               // cleared.
               if (this.groupAnnounced != null) {
                  for (final PeerDevice device: this.peers.values()) {
                     device.status = PeerStatus.GONE;
                     this.listener.onPeerChanged(device);
                  }
                  this.peers.clear();
                  this.listener.onDisconnected();
                  this.groupAnnounced = null;
                  this.networkName = null;
                  this.passphrase = null;
                  this.ownerAddress = null;
                  this.ownerInetAddress = null;
               }
            } else if (!network.isGroupOwner) {
               // Announces once on entering the client state, from null or TRUE; later client
               // broadcasts are ignored even if the owner address differs.
               if (this.groupAnnounced != Boolean.FALSE) {
                  this.listener.onGroupOwnerChanged(
                     network.groupOwnerAddress
                  );
                  this.groupAnnounced = false;
               }
            } else {
               final Parcelable data = intent.getParcelableExtra(
                  WifiP2pManager.EXTRA_WIFI_P2P_GROUP
               );
               if (data instanceof WifiP2pGroup) {
                  this.handleGroup(network, (WifiP2pGroup) data);
               } else {
                  // The holder is shared by the whole retry chain so that a single Handler is
                  // created lazily and reused for every delayed retry.
                  final ObjectHolder holder = new ObjectHolder();
                  final GroupInfoRetryListener listener =
                     new GroupInfoRetryListener(
                        this, network, holder, this.manager, this.channel
                     );
                  this.manager.requestGroupInfo(this.channel, listener);
               }
            }
         }
      }
   }
   
   /**
    * Runs directly from onReceive or from GroupInfoRetryListener. A null group means the retries
    * ran out, so only the owner address is announced, and only once; with null while already TRUE,
    * nothing happens and the peers stay as they were.
    */
   void handleGroup(final WifiP2pInfo info, final WifiP2pGroup data) {
      if (data == null && this.groupAnnounced != Boolean.TRUE) {
         this.listener.onGroupChanged(
            null, null, null, null, info.groupOwnerAddress
         );
         this.groupAnnounced = true;
      } else if (data != null) {
         final String networkName =
            WifiP2pHelper.stripQuotes(data.getNetworkName());
         final String passphrase =
            WifiP2pHelper.stripQuotes(data.getPassphrase());
         String owner;
         if (data.getOwner() != null) {
            owner = data.getOwner().deviceAddress;
         } else {
            owner = null;
         }
         final String interfaceName = data.getInterface();
         final InetAddress groupOwnerAddress = info.groupOwnerAddress;
         // Announces when entering the owner state or when any field differs; for example, a new
         // passphrase alone triggers onGroupChanged with every field.
         if (
            this.groupAnnounced != Boolean.TRUE ||
               this.isChanged(this.networkName, networkName) ||
               this.isChanged(this.passphrase, passphrase) ||
               this.isChanged(this.interfaceName, interfaceName) ||
               this.isChanged(this.ownerAddress, owner) ||
               this.isChanged(this.ownerInetAddress, groupOwnerAddress)
         ) {
            this.groupAnnounced = true;
            this.networkName = networkName;
            this.passphrase = passphrase;
            this.interfaceName = interfaceName;
            this.ownerAddress = owner;
            this.ownerInetAddress = groupOwnerAddress;
            this.listener.onGroupChanged(
               networkName,
               passphrase,
               interfaceName,
               owner,
               groupOwnerAddress
            );
         }
         // Mark-and-sweep: flags are cleared here, set again by the constructor or by update for
         // each listed client, and unflagged peers are removed below.
         for (final PeerDevice device: this.peers.values()) {
            device.seen = false;
         }
         for (final WifiP2pDevice peer: data.getClientList()) {
            final PeerDevice peerInfo = this.peers.get(peer.deviceAddress);
            if (peerInfo == null) {
               final PeerDevice newPeer = new PeerDevice(peer);
               this.peers.put(peer.deviceAddress, newPeer);
               this.listener.onPeerChanged(newPeer);
            } else if (peerInfo.update(peer)) {
               this.listener.onPeerChanged(peerInfo);
            }
         }
         final Iterator<PeerDevice> peers =
            this.peers.values().iterator();
         while (peers.hasNext()) {
            final PeerDevice peer = peers.next();
            if (!peer.seen) {
               peer.status = PeerStatus.GONE;
               this.listener.onPeerChanged(peer);
               // Removing through the iterator keeps the loop from failing with
               // ConcurrentModificationException.
               peers.remove();
            }
         }
      }
   }
   
   /**
    * Null-safe inequality: (null, null) gives false, (null, "a") gives true, and ("a", null) gives
    * true because equals returns false.
    */
   private boolean isChanged(final Object previous, final Object next) {
      boolean changed = false;
      if (previous == null) {
         if (next != null) {
            changed = true;
         }
      } else if (!previous.equals(next)) {
         changed = true;
      }
      return changed;
   }
}
