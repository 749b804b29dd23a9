/*
 * Registered from a /do.gif request; on true it copies the handler's blockKey into one
 * MessageEncoder's pendingKey, and false changes nothing.
 */
package app.stats;

class PageModeCallback implements BooleanCallback {
   final StatsHttpHandler handler;
   private final MessageEncoder encoder;

   PageModeCallback(StatsHttpHandler handler, MessageEncoder encoder) {
      this.handler = handler;
      this.encoder = encoder;
   }

   @Override
   public void onResult(boolean enabled) {
      if(enabled) {
         this.encoder.pendingKey = this.handler.blockKey;
      }

   }
}
