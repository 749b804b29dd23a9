/*
 * Codable factory that returns a new LongDecoder on each create call.
 */
package varint;

import codec.wire.Codable;

class LongDecoderFactory implements Codable {

   @Override
   public Object create() {
      return newDecoder();
   }

   public LongDecoder newDecoder() {
      return new LongDecoder();
   }
}
