package codec2;

import app.stream.api.ByteSinkWriter;

/** Encoder for long values */
public class LongSerializer extends TypedSerializer<Long> {
  /**
   * Like IntegerSerializer, but the low part is 3 bits and the extra byte count sits in bits 3-6,
   * so the two formats are not interchangeable.
   */
  public static final LongSerializer INSTANCE = new LongSerializer();
  
  private LongSerializer() {
    super();
  }

  @Override
  public void encode(Long object, java.io.OutputStream outputStream) throws java.io.IOException {
    if(object != null) {
      // Room for a header plus at most 8 rest bytes, since rest is below 2^60.
      byte[] bytes = new byte[9];
      int head;
      long rest;
      int count = 0;
      
      // calculate header and rest value
      if(object < 0) {
        // For -3, the low bits are 5, giving head 3 and rest 0, so the output is the single byte
        // 03.
        head = (int) (8 - (object & 7) & 7);
        rest = ((-(object + 8) >> 3) + 1);
      } else {
        // For 100 (12 * 8 + 4), head is 0x84, rest is 12 and count is 1, so the output is 8C 0C.
        head = (int) (128 | (object & 7));
        rest = (object >> 3);
      }

      // write the rest of the value into the array
      while(rest > 0) {
        count++;
        bytes[count] = (byte) rest;
        rest = (rest - (bytes[count] & 255)) >> 8;
      }

      // set rest length
      head += (count << 3);
      
      bytes[0] = (byte) head;
        
      outputStream.write(bytes, 0, count + 1);
    } else {
      outputStream.write(0);
    }
  }
  
  @Override
  public void encode(Long object, ByteSinkWriter byteSinkWriter) {
    if(object != null) {
      byte[] bytes = new byte[9];
      int head;
      long rest;
      int count = 0;
      
      // calculate header and rest value
      if(object < 0) {
        head = (int) (8 - (object & 7) & 7);
        rest = ((-(object + 8) >> 3) + 1);
      } else {
        head = (int) (128 | (object & 7));
        rest = (object >> 3);
      }

      // write the rest of the value into the array
      while(rest > 0) {
        count++;
        bytes[count] = (byte) rest;
        rest = (rest - (bytes[count] & 255)) >> 8;
      }

      // set rest length
      head += (count << 3);
      
      bytes[0] = (byte) head;
        
      byteSinkWriter.write(bytes, 0, count + 1);
    } else {
      byteSinkWriter.writeByte((byte) 0);
    }
  }
}
