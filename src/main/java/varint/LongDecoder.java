/*
 * Decodes one value in LongEncoder's variable-length format from bytes that may arrive over
 * several read calls, keeping partial bits between calls. Call reset before the first read,
 * because a new decoder starts in the finished state and read would throw.
 */
package varint;

import bitset.Uint52;
import codec.wire.Codable;
import codec.wire.StreamDecoder;
import stream.StreamLimitException;

public class LongDecoder implements StreamDecoder {

   public final static Codable FACTORY = new LongDecoderFactory();

   @Override
   public Object getValue() {
      return result();
   }

   @Override
   public void reset() {
      state = -1;
   }

   public Uint52 result() {
      if (state == 0)
         return decoded;
      throw new StreamLimitException();
   }

   // Start of the value range for each count of trailing bytes.
   private final static long[] base = new long[] {
         0, 63, 0x403FL, 0x40403FL, 0x1040403FL, 0x101040403FL, 0x10101040403FL
   };

   private long bits;
   private long bias;
   private Uint52 decoded = null;
   /**
    * -1 waits for the head byte, 0 means finished, and 1 to 6 count the trailing bytes still
    * needed.
    */
   private int state = 0;

   @Override
   public int read(byte[] buff, int off, int len) {

      if (off < 0 || len < 0 || off + len > buff.length)
         throw new IllegalArgumentException();

      if (state == 0)
         throw new StreamLimitException();

      // Stays -1 when all given bytes were consumed without finishing; otherwise it becomes the
      // number of bytes used, leaving any rest to the caller.
      int ret = -1;
      if (len != 0) {
         int pos = off;
         int val;
         if (state < 0) {
            val = buff[pos++] & 0xff;
            if (val < 0xc0) {
               if (val < 0x40) {
                  decoded = val == 0 ? null : new Uint52(val - 1);
                  state = 0;
                  return pos - off;
               }
               bits = val & 0x3f;
               state = val < 0x80 ? 1 : 2;
            } else {
               bits = val & 0xf;
               // Head bytes 0xC0, 0xD0, 0xE0 and 0xF0 give 3, 4, 5 and 6 trailing bytes.
               state = (val >> 4) - 9;
            }
            bias = base[state];
            len--;
         }
         while (len > 0) {
            val = buff[pos++] & 0xff;
            bits = (bits << 8) | val;
            if (--state == 0) {
               // Example: 0x40 0x05 gives bits 5 plus bias 63, so 68.
               decoded = new Uint52(bits + bias);
               ret = pos - off;
               break;
            }
            len--;
         }
      }
      return ret;
   }
}
