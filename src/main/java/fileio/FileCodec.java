/*
 * Moves one encoded value between a file and memory. writeFile gives an opened output stream to a
 * Serializer. readFile resets a StreamDecoder, feeds it the file in chunks of up to 10240 bytes
 * until end of file, then asks it for the value. Each stream is closed in a finally block, even
 * when coding throws.
 */
package fileio;

import codec.wire.Serializer;
import codec.wire.StreamDecoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileCodec {

   public static void writeFile(File dst, Object value, Serializer encoder) throws IOException {
      OutputStream f = new FileOutputStream(dst);
      try {
         encoder.writeTo(value, f);
      } finally {
         f.close();
      }
   }

   public static Object readFile(File src, StreamDecoder decoder) throws IOException {
      byte[] buf = new byte[10240];
      InputStream in = new FileInputStream(src);
      decoder.reset();
      try {
         for (;;) {
            int n = in.read(buf, 0, buf.length);
            if (n < 0)
               break;
            decoder.read(buf, 0, n);
         }
         return decoder.getValue();
      } finally {
         in.close();
      }
   }
}
