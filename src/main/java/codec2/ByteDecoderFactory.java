/*
 * Supplies a new ByteDecoder on each create call; newDecoder returns it typed as StreamDecoder.
 */
package codec2;

import codec.wire.Codable;
import codec.wire.StreamDecoder;

class ByteDecoderFactory implements Codable {
  ByteDecoderFactory() {
    super();
  }
  
  @Override
  public Object create() {
    return newDecoder();
  }

  public StreamDecoder newDecoder() {
    return new ByteDecoder();
  }
}
