package codec2;

import app.stream.api.ByteSinkWriter;

/** Encoder for integer values */
public class IntegerSerializer extends TypedSerializer<Integer> {
  /**
   * Same format as IntegerElement.writeInteger: bit 7 of the header is set for non-negative
   * values, bits 4-6 hold the extra byte count, and bits 0-3 hold the low nibble.
   */
  public static final IntegerSerializer INSTANCE = new IntegerSerializer();
  
  private IntegerSerializer() {
    super();
  }

  @Override
  public void encode(Integer object, java.io.OutputStream outputStream) throws java.io.IOException {
    if(object != null) {
      // Room for a header plus at most 4 rest bytes, since rest is below 2^28.
      byte[] bytes = new byte[5];
      int head, count = 0, rest;
      
      // calculate header and rest value
      if(object < 0) {
        // Minus binds tighter than &, so this is (16 - nibble) & 15. For -20 it gives 4.
        head = 16 - (object & 15) & 15;
        // For -20, rest is 1, so the output is 14 01.
        rest = ((-(object + 16) >> 4) + 1);
      } else {
        head = 128 | (object & 15);
        rest = (object >> 4);
      }

      // write the rest of the value into the array
      while(rest > 0) {
        count++;
        bytes[count] = (byte) rest;
        // Masking with 255 removes exactly the byte just stored before the shift.
        rest = (rest - (bytes[count] & 255)) >> 8;
      }

      // set rest length
      head += (count << 4);
      
      bytes[0] = (byte) head;
        
      outputStream.write(bytes, 0, count + 1);
    } else {
      outputStream.write(0);
    }
  }
  
  @Override
  public void encode(Integer object, ByteSinkWriter byteSinkWriter) {
    if(object != null) {
      byte[] bytes = new byte[5];
      int head, count = 0, rest;
      
      // calculate header and rest value
      if(object < 0) {
        head = 16 - (object & 15) & 15;
        rest = ((-(object + 16) >> 4) + 1);
      } else {
        head = 128 | (object & 15);
        rest = (object >> 4);
      }

      // write the rest of the value into the array
      while(rest > 0) {
        count++;
        bytes[count] = (byte) rest;
        rest = (rest - (bytes[count] & 255)) >> 8;
      }

      // set rest length
      head += (count << 4);
      
      bytes[0] = (byte) head;
        
      byteSinkWriter.write(bytes, 0, count + 1);
    } else {
      byteSinkWriter.writeByte((byte) 0);
    }
  }
}
