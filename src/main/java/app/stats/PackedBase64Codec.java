/*
 * Encodes statistics records and values as text over a 64-symbol alphabet into a ChunkedBuffer,
 * and decodes the same forms from byte arrays. Each symbol carries 6 bits. Fixed-width fields use
 * several 6-bit symbols, while integers use a variable length of 5 data bits plus a stop bit.
 * Writers check before every symbol whether the current chunk is full and roll to the next one, so
 * output may span chunks. Readers take an array and a start position and return a TaggedValue
 * whose tag is the position just after the value, so successive reads chain by passing tag
 * forward.
 */
package app.stats;

import codec.base64.Base64;
import codec.base64.Base64Alphabet;
import app.link.ConnectionState;
import net.prinemex.Address;
import app.text.TextUtils;

public class PackedBase64Codec {
   /**
    * Maps a 6-bit value 0..63 to its output byte; any index outside that range throws.
    */
   private static final byte[] ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ-.abcdefghijklmnopqrstuvwxyz0123456789".getBytes();
   /**
    * Declared after ALPHABET because static initializers run in order and buildDecodeTable reads
    * ALPHABET.
    */
   private static final int[] DECODE_TABLE = buildDecodeTable();
   /**
    * Holds the same 64 symbols, so writeBytes and readBytes use the same symbol set as every other
    * field.
    */
   private static final Base64Alphabet alphabetCodec = new Base64Alphabet("ABCDEFGHIJKLMNOPQRSTUVWXYZ-.abcdefghijklmnopqrstuvwxyz0123456789", true);

   /**
    * Writes one symbol straight into a plain array with no chunk handling; value must be 0..63 and
    * position must lie inside buffer.
    */
   public static void writeSymbolAt(byte[] buffer, int position, int value) {
      buffer[position] = ALPHABET[value];
   }

   /**
    * Moves to the next chunk first when position has reached chunkSize. Every single-symbol write
    * in this class repeats that check, so a chunk is left only when it is full.
    */
   public static void writeSymbol(ChunkedBuffer out, int value) {
      if(out.position == out.chunkSize) {
         out.nextChunk();
      }

      out.current[out.position++] = ALPHABET[value];
   }

   /**
    * The tag symbol puts the state ordinal in bits 0-2 and the flags in bits 3-5, so the ordinal
    * must stay below 8 to keep clear of the flags. For example, ordinal 2 with isHttps and sos
    * gives 2|8|32 = 42. The rx count and average follow, then the tx count and average.
    */
   public static void writeRecord(ChunkedBuffer out, ConnectionState state, boolean isHttps, boolean userFiltered, long rxIncrement, float rxAverage, boolean sos, long txIncrement, float txAverage) {
      int tag = state.ordinal();
      if(isHttps) {
         tag |= 8;
      }

      if(userFiltered) {
         tag |= 16;
      }

      if(sos) {
         tag |= 32;
      }

      if(out.position == out.chunkSize) {
         out.nextChunk();
      }

      out.current[out.position++] = ALPHABET[tag];
      writeLong(out, rxIncrement);
      writeFloat(out, rxAverage);
      writeLong(out, txIncrement);
      writeFloat(out, txAverage);
   }

   // Variable-length values carry 5 bits per symbol, lowest first; bit 5 marks the last symbol.
   public static void writeLong(ChunkedBuffer out, long value) {
      long v = value;
      // Loops while bits remain above the low five. The unsigned shift lets negative values end
      // too, after 13 symbols for a long. Example: 100 writes symbol 4 and leaves v = 3, then
      // writes the final symbol 3|32 = 35.
      for(; (v & ~31L) != 0L; v >>>= 5) {
         if(out.position == out.chunkSize) {
            out.nextChunk();
         }

         out.current[out.position++] = ALPHABET[(int)(v & 31L)];
      }

      if(out.position == out.chunkSize) {
         out.nextChunk();
      }

      out.current[out.position++] = ALPHABET[(int)(v & 31L) | 32];
   }

   /**
    * Uses the same variable-length form as writeLong, for 32 bits. A negative int takes 7 symbols,
    * and 0 takes the single symbol 32.
    */
   public static void writeInt(ChunkedBuffer out, int value) {
      int v = value;
      for(; (v & ~31) != 0; v >>>= 5) {
         if(out.position == out.chunkSize) {
            out.nextChunk();
         }

         out.current[out.position++] = ALPHABET[v & 31];
      }

      if(out.position == out.chunkSize) {
         out.nextChunk();
      }

      out.current[out.position++] = ALPHABET[v & 31 | 32];
   }

   /**
    * Scales the value by 4096 and rounds. It then writes an exponent symbol and a 12-bit mantissa
    * in two symbols, where each exponent step past 1 stands for a right shift by 2. Non-positive
    * results, including NaN, which casts to 0, write the single symbol 0. No positive value can
    * start with 0 because exp starts at 1.
    */
   public static void writeFloat(ChunkedBuffer out, float value) {
      long v = (long)(4096.0F * value + 0.5D);
      int exp;
      if(v > 0L) {
         // Example: 1.0 gives v = 4096, and one shift leaves v = 1024 and exp = 2, written as
         // symbols 2, 16, 0. A value of 0.5 gives v = 2048 and symbols 1, 32, 0.
         for(exp = 1; v >= 4096L; ++exp) {
            v >>>= 2;
         }

         if(out.position == out.chunkSize) {
            out.nextChunk();
         }

         out.current[out.position++] = ALPHABET[exp];
         if(out.position == out.chunkSize) {
            out.nextChunk();
         }

         out.current[out.position++] = ALPHABET[(int)(v >> 6 & 63L)];
         if(out.position == out.chunkSize) {
            out.nextChunk();
         }

         out.current[out.position++] = ALPHABET[(int)(v & 63L)];
      } else {
         if(out.position == out.chunkSize) {
            out.nextChunk();
         }

         out.current[out.position++] = ALPHABET[0];
      }

   }

   /**
    * Maps the value onto 12 bits in two symbols by multiplying by 40.95, so 100 becomes 4095,
    * written as symbols 63, 63. Bits above 12 are masked off, so larger inputs wrap.
    */
   public static void writeCoarseFloat(ChunkedBuffer out, float value) {
      int promille = (int)(value * 40.95D + 0.5D);
      if(out.position == out.chunkSize) {
         out.nextChunk();
      }

      out.current[out.position++] = ALPHABET[promille >> 6 & 63];
      if(out.position == out.chunkSize) {
         out.nextChunk();
      }

      out.current[out.position++] = ALPHABET[promille & 63];
   }

   /**
    * Packs the address as an unsigned 32-bit value above a 16-bit port into 48 bits, written as
    * eight 6-bit symbols from the top. Example: address value 1 with port 80 gives 65616, written
    * as 0,0,0,0,0,16,1,16.
    */
   public static void writeEndpoint(ChunkedBuffer out, Address ip, int port) {
      long combined = ((long)ip.value & 4294967295L) << 16 | (long)(65535 & port);
      if(out.position == out.chunkSize) {
         out.nextChunk();
      }

      out.current[out.position++] = ALPHABET[(int)(combined >> 42 & 63L)];
      if(out.position == out.chunkSize) {
         out.nextChunk();
      }

      out.current[out.position++] = ALPHABET[(int)(combined >> 36 & 63L)];
      if(out.position == out.chunkSize) {
         out.nextChunk();
      }

      out.current[out.position++] = ALPHABET[(int)(combined >> 30 & 63L)];
      if(out.position == out.chunkSize) {
         out.nextChunk();
      }

      out.current[out.position++] = ALPHABET[(int)(combined >> 24 & 63L)];
      if(out.position == out.chunkSize) {
         out.nextChunk();
      }

      out.current[out.position++] = ALPHABET[(int)(combined >> 18 & 63L)];
      if(out.position == out.chunkSize) {
         out.nextChunk();
      }

      out.current[out.position++] = ALPHABET[(int)(combined >> 12 & 63L)];
      if(out.position == out.chunkSize) {
         out.nextChunk();
      }

      out.current[out.position++] = ALPHABET[(int)(combined >> 6 & 63L)];
      if(out.position == out.chunkSize) {
         out.nextChunk();
      }

      out.current[out.position++] = ALPHABET[(int)(combined & 63L)];
   }

   /**
    * Writes null as the single symbol 32. Otherwise it writes six symbols, the first holding only
    * the top 2 bits (0..3) and the rest 6 bits each, so a real address never begins with 32 and
    * readAddress can tell the two apart.
    */
   public static void writeAddress(ChunkedBuffer out, Address ip) {
      if(ip == null) {
         if(out.position == out.chunkSize) {
            out.nextChunk();
         }

         out.current[out.position++] = ALPHABET[32];
      } else {
         int value = ip.value;
         if(out.position == out.chunkSize) {
            out.nextChunk();
         }

         out.current[out.position++] = ALPHABET[value >> 30 & 3];
         if(out.position == out.chunkSize) {
            out.nextChunk();
         }

         out.current[out.position++] = ALPHABET[value >> 24 & 63];
         if(out.position == out.chunkSize) {
            out.nextChunk();
         }

         out.current[out.position++] = ALPHABET[value >> 18 & 63];
         if(out.position == out.chunkSize) {
            out.nextChunk();
         }

         out.current[out.position++] = ALPHABET[value >> 12 & 63];
         if(out.position == out.chunkSize) {
            out.nextChunk();
         }

         out.current[out.position++] = ALPHABET[value >> 6 & 63];
         if(out.position == out.chunkSize) {
            out.nextChunk();
         }

         out.current[out.position++] = ALPHABET[value & 63];
      }
   }

   /**
    * Writes the low 18 bits of value as three fixed symbols, high bits first; anything above bit
    * 17 is dropped, and there is no null form.
    */
   public static void writeMedium(ChunkedBuffer out, int value) {
      if(out.position == out.chunkSize) {
         out.nextChunk();
      }

      out.current[out.position++] = ALPHABET[value >> 12 & 63];
      if(out.position == out.chunkSize) {
         out.nextChunk();
      }

      out.current[out.position++] = ALPHABET[value >> 6 & 63];
      if(out.position == out.chunkSize) {
         out.nextChunk();
      }

      out.current[out.position++] = ALPHABET[value & 63];
   }

   /**
    * Null passes through as null and so gets the length-0 marker; other strings go in as UTF-8
    * bytes.
    */
   public static void writeString(ChunkedBuffer out, String s) {
      writeBytes(out, s == null?null:TextUtils.toUtf8Bytes(s));
   }

   /**
    * Writes the encoded length plus 1 as a variable int, then the encoded symbols. The +1 keeps
    * length 0 free for null, so an empty array and null stay distinct.
    */
   public static void writeBytes(ChunkedBuffer out, byte[] data) {
      if(data == null) {
         writeInt(out, 0);
      } else {
         int len = Base64.encodedLength(data, alphabetCodec);
         writeInt(out, len + 1);
         // When the encoded text does not fit in the rest of the current chunk, it is encoded into
         // a temporary array and copied across as many chunks as needed. Otherwise it is encoded
         // in place.
         if(out.position + len > out.chunkSize) {
            byte[] src = new byte[len];
            Base64.encodeInto(data, src, 0, alphabetCodec);
            int pos = 0;

            while(pos < len) {
               if(out.position == out.chunkSize) {
                  out.nextChunk();
               }

               // Copies only what fits in the current chunk; the check above has already moved to
               // a fresh chunk if this one was full.
               int chunk = Math.min(len - pos, out.chunkSize - out.position);
               System.arraycopy(src, pos, out.current, out.position, chunk);
               pos += chunk;
               out.position += chunk;
            }
         } else {
            Base64.encodeInto(data, out.current, out.position, alphabetCodec);
            out.position += len;
         }

      }
   }

   /**
    * Reads one symbol as a value 0..63, the form used for a command opcode. A byte outside the
    * alphabet throws an IndexOutOfBoundsException, either from validateIndex or from the table
    * lookup itself.
    */
   public static TaggedValue readSmallInt(byte[] source, int position) {
      return new TaggedValue(position + 1, Integer.valueOf(validateIndex(DECODE_TABLE[source[position]])));
   }

   /**
    * Adds 5 data bits per symbol at a growing shift until a symbol with bit 5 set. Example:
    * symbols 4 then 35 give 4 + (3 << 5) = 100. If no end symbol follows, reading runs off the
    * array and throws.
    */
   public static TaggedValue readLong(byte[] source, int position) {
      long value = 0L;
      int shift = 0;

      while(true) {
         int lookup = DECODE_TABLE[source[position++]];
         if(lookup < 0) {
            throw new IndexOutOfBoundsException();
         }

         value |= ((long)lookup & 31L) << shift;
         if((lookup & 32) > 0) {
            return new TaggedValue(position, Long.valueOf(value));
         }

         shift += 5;
      }
   }

   /**
    * Works like readLong, but the result is truncated to 32 bits when the long is cast back to
    * int.
    */
   public static TaggedValue readInt(byte[] source, int position) {
      int value = 0;
      int shift = 0;

      while(true) {
         int lookup = DECODE_TABLE[source[position++]];
         if(lookup < 0) {
            throw new IndexOutOfBoundsException();
         }

         value = (int)((long)value | ((long)lookup & 31L) << shift);
         if((lookup & 32) > 0) {
            return new TaggedValue(position, Integer.valueOf(value));
         }

         shift += 5;
      }
   }

   /**
    * Peeks at the first symbol without advancing. A 32 means null and consumes one symbol;
    * otherwise six symbols rebuild the 32-bit value, with the first shifted into the top two bits.
    */
   public static TaggedValue readAddress(byte[] source, int position) {
      TaggedValue result;
      if(validateIndex(DECODE_TABLE[source[position]]) == 32) {
         result = new TaggedValue(position + 1, null);
      } else {
         int value = (validateIndex(DECODE_TABLE[source[position++]]) << 30) + (validateIndex(DECODE_TABLE[source[position++]]) << 24) + (validateIndex(DECODE_TABLE[source[position++]]) << 18) + (validateIndex(DECODE_TABLE[source[position++]]) << 12) + (validateIndex(DECODE_TABLE[source[position++]]) << 6) + validateIndex(DECODE_TABLE[source[position++]]);
         result = new TaggedValue(position, new Address(value));
      }

      return result;
   }

   /**
    * Treats a leading symbol 32 as null, consuming one symbol; otherwise it rebuilds an 18-bit
    * value from three symbols.
    */
   public static TaggedValue readMedium(byte[] source, int position) {
      TaggedValue result;
      if(validateIndex(DECODE_TABLE[source[position]]) == 32) {
         result = new TaggedValue(position + 1, null);
      } else {
         int value = (validateIndex(DECODE_TABLE[source[position++]]) << 12) + (validateIndex(DECODE_TABLE[source[position++]]) << 6) + validateIndex(DECODE_TABLE[source[position++]]);
         result = new TaggedValue(position, Integer.valueOf(value));
      }

      return result;
   }

   /**
    * Decodes through readBytes and keeps null; the bytes become a String in the platform default
    * charset.
    */
   public static TaggedValue readString(byte[] source, int position) {
      TaggedValue bytes = readBytes(source, position);
      return new TaggedValue(bytes.tag, bytes.value == null?null:new String((byte[])bytes.value));
   }

   /**
    * Reads the length written by writeBytes: 0 yields null, and n yields n - 1 symbols decoded
    * from just after the length, with the tag moved past them.
    */
   public static TaggedValue readBytes(byte[] source, int position) {
      TaggedValue size = readInt(source, position);
      return ((Integer)size.value).intValue() == 0?new TaggedValue(size.tag, null):new TaggedValue(size.tag + ((Integer)size.value).intValue() - 1, Base64.decode(source, size.tag, ((Integer)size.value).intValue() - 1, alphabetCodec));
   }

   /**
    * Turns a -1 lookup, the mark of a byte outside the alphabet, into an
    * IndexOutOfBoundsException.
    */
   private static int validateIndex(int value) {
      if(value < 0) {
         throw new IndexOutOfBoundsException();
      } else {
         return value;
      }
   }

   /**
    * Fills 123 slots with -1, then stores each alphabet byte's index. Alphabet bytes therefore
    * look up to 0..63 and other in-range bytes to -1, while negative bytes or bytes past the table
    * throw on lookup.
    */
   private static int[] buildDecodeTable() {
      int[] table = new int[123];

      int index;
      for(index = 0; index < 123; ++index) {
         table[index] = -1;
      }

      for(index = 0; index < 64; ++index) {
         table[ALPHABET[index]] = index;
      }

      return table;
   }
}
