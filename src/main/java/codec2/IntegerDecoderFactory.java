/*
 * Gives a new IntegerDecoder on each create call; newDecoder returns the concrete type.
 */
package codec2;

import codec.wire.Codable;

class IntegerDecoderFactory implements Codable {
  IntegerDecoderFactory() {
    super();
  }
  
  @Override
  public Object create() {
    return newDecoder();
  }

  public IntegerDecoder newDecoder() {
    return new IntegerDecoder();
  }
}
