package app.stats;

import java.util.ArrayList;
import java.util.List;

/** Text written in fixed-size chunks, as the stats messages are built. */
public class ChunkedBuffer {
   /**
    * The encoder writes to these fields directly, filling current up to chunkSize before calling
    * nextChunk.
    */
   public final int chunkSize;
   /** The chunks filled so far, before {@link #current}. */
   public final List<byte[]> full = new ArrayList<>();
   public byte[] current;
   public int position;

   public ChunkedBuffer(int chunkSize) {
      this.chunkSize = chunkSize;
      this.current = new byte[chunkSize];
   }

   /** Moves on to a new chunk once the current one is full. */
   public void nextChunk() {
      // Full chunks are kept in order. The text is the full chunks followed by current up to
      // position.
      full.add(current);
      current = new byte[chunkSize];
      position = 0;
   }
}
