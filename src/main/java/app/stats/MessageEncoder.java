package app.stats;

import app.config.Config;
import app.link.ConnectionBase;
import app.link.Link;
import app.link.Timeout;
import digest.Block16;
import digest.Block4;
import digest.Block8;
import digest.Sha256;
import java.util.ArrayDeque;
import java.util.Queue;
import net.pelvito.Dispatcher;
import net.pelvito.TimedTask;
import page.Page;
import timing2.Clock;

/**
 * One browser page of the stats UI. It first gets its session key (the "s" of the
 * page's requests), then once a second the traffic of the connection it was opened
 * through, and, after the user paired it on the phone, the secret that signs its
 * commands. Messages are PackedBase64 text led by a symbol: 0 session, 1 secret,
 * 2 traffic.
 */
class MessageEncoder extends Page {
   /**
    * Traffic is queued every 1000 ms.
    */
   private static final int INTERVAL = 1000;

   /**
    * Random per page. It is sent as the session message and mixed into every command signature, so
    * a signature made for one page does not verify on another.
    */
   final Block4 localKey = Block4.random();
   final MessageEncoder previous;
   /** The secret to hand to the page, once it is paired. */
   volatile Block8 pendingKey;
   final Cipher cipher;

   private final Dispatcher dispatcher;
   private final Link link;
   private final ConnectionBase connection;
   private final Queue<String> messages = new ArrayDeque<>();
   private final TimedTask ticker;
   private volatile boolean closed;

   /** Checks the signatures of the page's commands. */
   final class Cipher {
      private final Block8 secret;
      /**
       * Any first key id except Integer.MIN_VALUE is accepted.
       */
      private int lastKeyId = Integer.MIN_VALUE;

      Cipher(Block8 secret) {
         this.secret = secret;
      }

      /**
       * A command is signed by one SHA-256 compression of the secret, the page's
       * session key, and a key id that grows with every command.
       */
      synchronized boolean verify(int keyId, Block8 hash) {
         // Key ids must strictly grow; an id at or below the last accepted one is refused as a
         // replay.
         if (keyId <= lastKeyId) return false;
         Block16 block = new Block16();
         // Words 0–7 hold the secret, 8–11 the session key, 12 the key id; 13–15 stay zero.
         block.words = new int[16];
         System.arraycopy(secret.words, 0, block.words, 0, 8);
         System.arraycopy(localKey.words, 0, block.words, 8, 4);
         block.words[12] = keyId;
         if (!Sha256.hash(block).equals(hash)) return false;
         // The counter moves only after a valid signature, so a forged id cannot push it ahead.
         lastKeyId = keyId;
         return true;
      }
   }

   MessageEncoder(Dispatcher dispatcher, Link link, ConnectionBase connection, Clock clock, Config config, int limit,
         Block8 blockKey, MessageEncoder previous) {
      this.dispatcher = dispatcher;
      this.link = link;
      this.connection = connection;
      this.previous = previous;
      this.cipher = new Cipher(blockKey);
      ChunkedBuffer session = new ChunkedBuffer(64);
      PackedBase64Codec.writeSymbol(session, 0);
      for (int word : localKey.words) PackedBase64Codec.writeInt(session, word);
      // The session message is queued first, before any traffic.
      messages.add(text(session));
      this.ticker = new TimedTask() {
         @Override
         protected void execute() {
            // Once the page is closed, the ticker stops rescheduling itself.
            if (closed) return;
            // The ticker and nextMessage share the queue through this lock.
            synchronized (messages) {
               messages.add(traffic());
            }
            push();
            dispatcher.schedule(this, INTERVAL);
         }

         @Override
         protected boolean handleError(Exception e) {
            return false;
         }
      };
      dispatcher.schedule(ticker, INTERVAL);
   }

   private static String text(ChunkedBuffer out) {
      StringBuilder text = new StringBuilder();
      for (byte[] chunk : out.full) text.append(new String(chunk, 0, chunk.length));
      return text.append(new String(out.current, 0, out.position)).toString();
   }

   private String traffic() {
      ChunkedBuffer out = new ChunkedBuffer(256);
      PackedBase64Codec.writeSymbol(out, 2);
      // Layout: usage, then (only with a connection) received and sent totals, then id, state and
      // endpoint for each flow. The page reads them in the same order.
      PackedBase64Codec.writeCoarseFloat(out, link.samples.getUsage());
      if (connection != null) {
         PackedBase64Codec.writeLong(out, connection.timers.rx.getTotal());
         PackedBase64Codec.writeLong(out, connection.timers.tx.getTotal());
         for (Timeout flow = connection.timers.head; flow != null; flow = flow.next) {
            PackedBase64Codec.writeLong(out, flow.id);
            // The state's ordinal is sent, so reordering that enum changes what the page sees.
            PackedBase64Codec.writeSymbol(out, flow.state.ordinal());
            PackedBase64Codec.writeEndpoint(out, flow.remoteAddress, flow.remotePort);
         }
      }
      return text(out);
   }

   @Override
   protected String nextMessage() {
      Block8 key = pendingKey;
      if (key != null) {
         pendingKey = null;
         ChunkedBuffer out = new ChunkedBuffer(64);
         PackedBase64Codec.writeSymbol(out, 1);
         for (int word : key.words) PackedBase64Codec.writeInt(out, word);
         return text(out);
      }
      synchronized (messages) {
         return messages.poll();
      }
   }

   @Override
   protected void onClosed() {
      closed = true;
   }
}
