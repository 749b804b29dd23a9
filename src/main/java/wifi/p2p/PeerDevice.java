/*
 * Mutable snapshot of one group client, built from a platform WifiP2pDevice and refreshed by
 * update, which reports whether any visible field changed. The package-private seen flag serves
 * ConnectionStateReceiver's mark-and-sweep: it is cleared before each pass over the client list
 * and set again by the constructor or update.
 */
package wifi.p2p;

import android.net.wifi.p2p.WifiP2pDevice;

/**
 * A device connected to the group.
 */
public class PeerDevice {
   /**
    * Address.
    */
   public final String address;
   
   /**
    * Name.
    */
   public String deviceName;
   
   /**
    * Type.
    */
   public String primaryType;
   
   /**
    * Subtype.
    */
   public String secondaryType;
   
   /**
    * Status.
    */
   public PeerStatus status;
   
   /**
    * Starts true so that a peer created during a pass survives that pass's sweep.
    */
   boolean seen;
   
   /**
    * Creates new instance.
    * @param source source
    */
   public PeerDevice(final WifiP2pDevice source) {
      super();
      this.address = source.deviceAddress;
      this.deviceName = source.deviceName;
      this.primaryType = source.primaryDeviceType;
      this.secondaryType = source.secondaryDeviceType;
      // Codes outside 0 to 4 map to UNKNOWN.
      this.status = PeerStatus.fromCode(source.status);
      this.seen = true;
   }
   
   /**
    * Updates instance.
    * @param source source
    * @return changed
    */
   boolean update(final WifiP2pDevice source) {
      // Fields are overwritten only when something differs. Status is compared after mapping, so
      // two different unknown codes both give UNKNOWN and count as unchanged.
      boolean changed = true;
      // Set even when nothing changed, so an unchanged peer is still kept by the sweep.
      this.seen = true;
      final PeerStatus sourceStatus = PeerStatus.fromCode(source.status);
      if (sourceStatus == this.status &&
            !this.isChanged(this.deviceName, source.deviceName) &&
            !this.isChanged(this.primaryType, source.primaryDeviceType) &&
            !this.isChanged(this.secondaryType, source.secondaryDeviceType)) {
         changed = false;
      } else {
         this.deviceName = source.deviceName;
         this.primaryType = source.primaryDeviceType;
         this.secondaryType = source.secondaryDeviceType;
         this.status = sourceStatus;
      }
      return changed;
   }
   
   /**
    * Two nulls count as equal; otherwise the previous value's equals decides.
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
