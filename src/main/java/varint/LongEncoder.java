/*
 * Serializes Uint52 values, or null, in a variable-length format of one to seven bytes that
 * LongDecoder reads back. Both encode overloads must produce identical bytes: one writes to an
 * OutputStream, the other to a ByteSinkWriter. Change them together. The class has no fields and
 * is reached through the INSTANCE singleton.
 */
package varint;

import app.stream.api.ByteSinkWriter;
import bitset.Uint52;
import codec.wire.Serializer;

import java.io.IOException;
import java.io.OutputStream;

public class LongEncoder implements Serializer {

   public final static LongEncoder INSTANCE = new LongEncoder();

   @Override
   public void writeTo(Object object, ByteSinkWriter dst) {
      // Any argument that is neither a Uint52 nor null throws ClassCastException.
      encode((Uint52) object, dst);
   }

   @Override
   public void writeTo(Object object, OutputStream dst) throws IOException {
      encode((Uint52) object, dst);
   }

   private LongEncoder() {
   }

   // Variable-length encoding: the first byte's high bits tell how many bytes follow,
   // and each length class stores the value relative to the start of its range.
   public void encode(Uint52 value, OutputStream dst) throws IOException {
      if (value == null)
         dst.write(0);
      else {
         final long val = value.longValue();
         // The nested comparisons split the six range bounds so that any value needs at most three
         // tests.
         if (val < 0x000000000040403FL) {
            if (val < 0x000000000000403FL) {
               if (val < 0x000000000000003FL)
                  dst.write((byte) (val + 1));
               else {
                  // Two bytes: 0x40 plus the top 6 bits of the offset, then its low byte. Example:
                  // 68 gives offset 5 and bytes 0x40 0x05.
                  long coded = val - 63;
                  long hiByte = (coded >> 8) + 0x40;
                  dst.write((byte) hiByte);
                  dst.write((byte) coded);
               }
            } else {
               // Three bytes for values from 0x403F. Example: 100000 gives offset 0x14661, written
               // as 0x81 0x46 0x61.
               long coded = val - 0x403FL;
               long hiByte = (coded >> 16) + 0x80;
               dst.write((byte) hiByte);
               dst.write((byte) (coded >> 8));
               dst.write((byte) coded);
            }
         } else {
            long coded;
            long hiByte;
            // The four longer forms put 4 offset bits in the head byte (0xC0, 0xD0, 0xE0, 0xF0)
            // and 24, 32, 40 or 48 more bits after it, most significant first.
            if (val < 0x000000101040403FL) {
               if (val < 0x000000001040403FL) {
                  coded = val - 0x40403FL;
                  hiByte = (coded >> 24) + 0xc0;
                  dst.write((byte) hiByte);
               } else {
                  coded = val - 0x1040403FL;
                  hiByte = (coded >> 32) + 0xd0;
                  dst.write((byte) hiByte);
                  dst.write((byte) (coded >> 24));
               }
            } else {
               if (val < 0x000010101040403FL) {
                  coded = val - 0x101040403FL;
                  hiByte = (coded >> 40) + 0xe0;
                  dst.write((byte) hiByte);
               } else {
                  coded = val - 0x10101040403FL;
                  hiByte = (coded >> 48) + 0xf0;
                  dst.write((byte) hiByte);
                  dst.write((byte) (coded >> 40));
               }
               // The bytes for bits 32 and 24 are shared by the six- and seven-byte forms; the
               // five-byte form writes bits 24 itself.
               dst.write((byte) (coded >> 32));
               dst.write((byte) (coded >> 24));
            }
            // The low three bytes end every form of four or more bytes.
            dst.write((byte) (coded >> 16));
            dst.write((byte) (coded >> 8));
            dst.write((byte) coded);
         }
      }
   }

   /**
    * Same branches and byte order as the OutputStream overload, written through writeByte.
    */
   public void encode(Uint52 value, ByteSinkWriter dst) {
      if (value == null)
         dst.writeByte((byte) 0);
      else {
         final long val = value.longValue();
         if (val < 0x000000000040403FL) {
            if (val < 0x000000000000403FL) {
               if (val < 0x000000000000003FL)
                  dst.writeByte((byte) (val + 1));
               else {
                  long coded = val - 63;
                  long hiByte = (coded >> 8) + 0x40;
                  dst.writeByte((byte) hiByte);
                  dst.writeByte((byte) coded);
               }
            } else {
               long coded = val - 0x403FL;
               long hiByte = (coded >> 16) + 0x80;
               dst.writeByte((byte) hiByte);
               dst.writeByte((byte) (coded >> 8));
               dst.writeByte((byte) coded);
            }
         } else {
            long coded;
            long hiByte;
            if (val < 0x000000101040403FL) {
               if (val < 0x000000001040403FL) {
                  coded = val - 0x40403FL;
                  hiByte = (coded >> 24) + 0xc0;
                  dst.writeByte((byte) hiByte);
               } else {
                  coded = val - 0x1040403FL;
                  hiByte = (coded >> 32) + 0xd0;
                  dst.writeByte((byte) hiByte);
                  dst.writeByte((byte) (coded >> 24));
               }
            } else {
               if (val < 0x000010101040403FL) {
                  coded = val - 0x101040403FL;
                  hiByte = (coded >> 40) + 0xe0;
                  dst.writeByte((byte) hiByte);
               } else {
                  coded = val - 0x10101040403FL;
                  hiByte = (coded >> 48) + 0xf0;
                  dst.writeByte((byte) hiByte);
                  dst.writeByte((byte) (coded >> 40));
               }
               dst.writeByte((byte) (coded >> 32));
               dst.writeByte((byte) (coded >> 24));
            }
            dst.writeByte((byte) (coded >> 16));
            dst.writeByte((byte) (coded >> 8));
            dst.writeByte((byte) coded);
         }
      }
   }
}
