package codec2;

import codec.wire.Codable;

class LongDecoderFactory implements Codable {
  LongDecoderFactory() {
    super();
  }
  
  @Override
  public LongDecoder newDecoder() {
    return new LongDecoder();
  }
}
