/*
 * Gives a new StringDecoder on each create call; newDecoder returns the concrete type.
 */
package codec2;

import codec.wire.Codable;

class StringDecoderFactory implements Codable {
  StringDecoderFactory() {
    super();
  }
  
  @Override
  public Object create() {
    return newDecoder();
  }

  public StringDecoder newDecoder() {
    return new StringDecoder();
  }
}
