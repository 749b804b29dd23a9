/*
 * Gives a new LongDecoder on each create call; newDecoder returns the concrete type.
 */
package codec2;

import codec.wire.Codable;

class LongDecoderFactory implements Codable {
  LongDecoderFactory() {
    super();
  }
  
  @Override
  public Object create() {
    return newDecoder();
  }

  public LongDecoder newDecoder() {
    return new LongDecoder();
  }
}
