package wifi.p2p;

/**
 * Peer status.
 */
public enum PeerStatus {
   /**
    * @see #fromCode(int)
    */
   AVAILABLE,
   
   /**
    * @see #fromCode(int)
    */
   CONNECTED,
   
   /**
    * @see #fromCode(int)
    */
   FAILED,
   
   /**
    * @see #fromCode(int)
    */
   INVITED,
   
   /**
    * @see #fromCode(int)
    */
   UNAVAILABLE,
   
   /**
    * Device was disconnected.
    */
   GONE,
   
   /**
    * Unknown code.
    */
   UNKNOWN;
   
   /**
    * Looks up status by code.
    * @param code code
    * @return status
    */
   static PeerStatus fromCode(final int code) {
      // Follows the WifiP2pDevice status constants, where CONNECTED is 0 through UNAVAILABLE at 4.
      // Any other code becomes UNKNOWN. GONE is never produced here; only the receiver sets it.
      PeerStatus status;
      switch (code) {
         case 0:
            status = CONNECTED;
            break;
         case 1:
            status = INVITED;
            break;
         case 2:
            status = FAILED;
            break;
         case 3:
            status = AVAILABLE;
            break;
         case 4:
            status = UNAVAILABLE;
            break;
         default:
            status = UNKNOWN;
            break;
      }
      return status;
   }
}
