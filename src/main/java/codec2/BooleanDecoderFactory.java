/*
 * Hands out a new BooleanDecoder on each create call; newDecoder returns it with its concrete
 * type.
 */
package codec2;

import codec.wire.Codable;

class BooleanDecoderFactory implements Codable {
  BooleanDecoderFactory() {
    super();
  }
  
  @Override
  public Object create() {
    return newDecoder();
  }

  public BooleanDecoder newDecoder() {
    return new BooleanDecoder();
  }
}
