/*
 * Serves the statistics web interface over HTTP, choosing a branch by the lowercased request path.
 * Stats page and WebSocket requests each push a new MessageEncoder onto a list kept in head,
 * linked newest first through previous. Command and import requests carry a session key in the s
 * parameter that selects one encoder from that list. Except for listener registration, they must
 * pass that encoder's cipher check on the i and h parameters before acting on the connection.
 * Remaining paths, and any successful command, are served as static files through the PathMatcher.
 */
package app.stats;

import app.buffer.slice.ByteSlice;
import app.config.Config;
import digest.Block4;
import digest.Block8;
import firewall.AddressRule;
import firewall.MultipartImportParser;
import http.HttpStatus;
import keytree.PathMatcher;
import app.link.ConnectionBase;
import app.link.Link;
import page.PageRouter;
import page.WebSocketHandshake;
import net.pelvito.Dispatcher;
import http.server.HttpRequest;
import http.server.HttpServer;
import http.server.ResponseBuilder;
import timing2.Clock;

public class StatsHttpHandler extends HttpServer {
   /**
    * These fixed pieces build the filters listing: each rule line starts with the Block or Allow
    * prefix and ends with CRLF.
    */
   private static final ByteSlice BLOCK_PREFIX = new ByteSlice("Block ".getBytes());
   private static final ByteSlice ALLOW_PREFIX = new ByteSlice("Allow ".getBytes());
   private static final ByteSlice ASTERISK = new ByteSlice(new byte[]{42});
   private static final ByteSlice CRLF = new ByteSlice(new byte[]{13, 10});
   final Dispatcher dispatcher;
   final Link link;
   final Clock clock;
   final Config config;
   final int limit;
   /**
    * Passed to every new MessageEncoder, and copied into an encoder's pendingKey by
    * PageModeCallback.
    */
   final Block8 blockKey;
   /**
    * Holds the newest MessageEncoder, with older ones reached through previous and searched by
    * localKey. It is null until the first page is created, and this class and StatsPageFactory
    * only ever prepend to it.
    */
   MessageEncoder head;
   private final ListenerRegistry listeners;
   private final PathMatcher paths;

   /**
    * The context must be a ConnectionBase or null; any other object makes the cast throw.
    */
   @Override
   public ResponseBuilder handle(HttpRequest request, Object context) {
      return this.handleRequest(request, (ConnectionBase)context);
   }

   public StatsHttpHandler(Dispatcher dispatcher, Link link, Clock clock, Config config, int limit, Block8 blockKey, ListenerRegistry listeners, PathMatcher paths) {
      super(dispatcher, 1024, 1024);
      this.dispatcher = dispatcher;
      this.link = link;
      this.clock = clock;
      this.config = config;
      this.limit = limit;
      this.blockKey = blockKey;
      this.head = null;
      this.listeners = listeners;
      this.paths = paths;
   }

   /**
    * Returns null when nothing matched or a check failed. For /stats.html the response variable is
    * never set, so null is returned after routing.
    */
   public ResponseBuilder handleRequest(HttpRequest request, ConnectionBase connection) {
      String path = request.getPath().toLowerCase();
      ResponseBuilder response = null;
      if(path.equals("/stats.ws")) {
         // Encoder creation is left to StatsPageFactory, which pushes onto head each time it makes
         // a page.
         response = WebSocketHandshake.upgrade(new StatsPageFactory(this, connection), request).response;
      } else if(path.equals("/stats.html")) {
         // Pushes a new encoder in front of the current head, so earlier sessions stay reachable
         // through previous.
         this.head = new MessageEncoder(this.dispatcher, this.link, connection, this.clock, this.config, this.limit, this.blockKey, this.head);
         PageRouter.route(this.head, request, "update");
      } else {
         // "s" selects the page session; then either "p" registers a listener, or "i"/"h" authenticate the command in "c".
         if(path.equals("/do.gif")) {
            // Any failure below, including malformed parameters that make the decoders throw, ends
            // in null rather than an error response.
            try {
               String sessionParam = request.getParameter("s");
               if(sessionParam == null) {
                  return null;
               }

               // The session key is four variable-length ints in a row, each read starting at the
               // tag of the one before.
               byte[] block = sessionParam.getBytes();
               TaggedValue tagged = PackedBase64Codec.readInt(block, 0);
               int key0 = ((Integer)tagged.value).intValue();
               tagged = PackedBase64Codec.readInt(block, tagged.tag);
               int key1 = ((Integer)tagged.value).intValue();
               tagged = PackedBase64Codec.readInt(block, tagged.tag);
               int key2 = ((Integer)tagged.value).intValue();
               int key3 = ((Integer)PackedBase64Codec.readInt(block, tagged.tag).value).intValue();
               Block4 localKey = new Block4(key0, key1, key2, key3);
               MessageEncoder encoder = this.head;

               // Walks from head through previous until an encoder's localKey equals the given
               // key; the loop exits with either that encoder or null.
               while(true) {
                  if(encoder != null) {
                     if(!encoder.localKey.equals(localKey)) {
                        encoder = encoder.previous;
                        continue;
                     }
                  }

                  if(encoder == null) {
                     return null;
                  }

                  String pageParam = request.getParameter("p");
                  if(pageParam != null) {
                     // Registration needs only a matching session key, not the i/h check; the
                     // callback later sets the encoder's pendingKey when it is given true.
                     PageModeCallback callback = new PageModeCallback(this, encoder);
                     tagged = PackedBase64Codec.readInt(pageParam.getBytes(), 0);
                     this.listeners.register(((Integer)tagged.value).intValue(), callback);
                  } else {
                     String idParam = request.getParameter("i");
                     if(idParam == null) {
                        return null;
                     }

                     // The key id and the eight ints of h go to the encoder's cipher, and a failed
                     // check returns null before the command is read.
                     tagged = PackedBase64Codec.readInt(idParam.getBytes(), 0);
                     int keyId = ((Integer)tagged.value).intValue();
                     String hashParam = request.getParameter("h");
                     if(hashParam == null) {
                        return null;
                     }

                     block = hashParam.getBytes();
                     tagged = PackedBase64Codec.readInt(block, 0);
                     int hash0 = ((Integer)tagged.value).intValue();
                     tagged = PackedBase64Codec.readInt(block, tagged.tag);
                     int hash1 = ((Integer)tagged.value).intValue();
                     tagged = PackedBase64Codec.readInt(block, tagged.tag);
                     int hash2 = ((Integer)tagged.value).intValue();
                     tagged = PackedBase64Codec.readInt(block, tagged.tag);
                     int hash3 = ((Integer)tagged.value).intValue();
                     tagged = PackedBase64Codec.readInt(block, tagged.tag);
                     int hash4 = ((Integer)tagged.value).intValue();
                     tagged = PackedBase64Codec.readInt(block, tagged.tag);
                     int hash5 = ((Integer)tagged.value).intValue();
                     tagged = PackedBase64Codec.readInt(block, tagged.tag);
                     int hash6 = ((Integer)tagged.value).intValue();
                     int hash7 = ((Integer)PackedBase64Codec.readInt(block, tagged.tag).value).intValue();
                     Block8 hash = new Block8(hash0, hash1, hash2, hash3, hash4, hash5, hash6, hash7);
                     if(!encoder.cipher.verify(keyId, hash)) {
                        return null;
                     }

                     String commandParam = request.getParameter("c");
                     if(commandParam == null) {
                        return null;
                     }

                     // Commands act on the connection's pipeline, so a request without a
                     // connection stops here.
                     if(connection == null) {
                        return null;
                     }

                     block = commandParam.getBytes();
                     // The first symbol of c is the opcode, and the whole array, opcode included,
                     // is passed on. UpdateCommandHandler.handleCommand has this same signature
                     // and starts reading its arguments at index 1.
                     TaggedValue opcode = PackedBase64Codec.readSmallInt(block, 0);
                     if(!connection.pipeline.handleCommand(((Integer)opcode.value).intValue(), block)) {
                        return null;
                     }
                  }

                  // On success the path becomes ok.gif, which matches neither branch below. The
                  // static-file branch then serves it as image/gif, or returns null if PathMatcher
                  // has no match.
                  path = "ok.gif";
                  break;
               }
            } catch (Throwable error) {
               error.printStackTrace();
               return null;
            }
         }

         // When connection is null, this branch falls through to the final return with null.
         if(path.equals("/filters.dat")) {
            if(connection != null) {
               ResponseBuilder filters = new ResponseBuilder(HttpStatus.OK);
               filters.addHeader("Content-Type", "application/octet-stream");
               filters.addHeader("Pragma", "no-cache");
               filters.addHeader("Cache-Control", "no-cache");

               // Writes one line per rule, following next until null: the prefix chosen by
               // enabled, then the target, then CRLF. A rule type other than the three handled
               // writes only the prefix and CRLF.
               for(AddressRule rule = connection.channel.rules; rule != null; rule = rule.next) {
                  filters.addChunk(rule.enabled?StatsHttpHandler.BLOCK_PREFIX:StatsHttpHandler.ALLOW_PREFIX);
                  switch(rule.type) {
                  case IPv4:
                     filters.addBody(rule.address.toString().getBytes());
                     break;
                  case HOST_SUFFIX:
                     // a suffix rule is written as "*" followed by the host name
                     filters.addChunk(StatsHttpHandler.ASTERISK);
                  case HOST:
                     filters.addBody(rule.hostName.getBytes());
                     break;
                  default:
                     break;
                  }

                  filters.addChunk(StatsHttpHandler.CRLF);
               }

               return filters;
            }
         } else if(path.equals("/import.html")) {
            // Performs the same session lookup and i/h check as /do.gif, but without a try block,
            // so decoding errors here propagate to the caller.
            String sessionParam = request.getParameter("s");
            if(sessionParam == null) {
               response = null;
            } else {
               byte[] block = sessionParam.getBytes();
               TaggedValue tagged = PackedBase64Codec.readInt(block, 0);
               int key0 = ((Integer)tagged.value).intValue();
               tagged = PackedBase64Codec.readInt(block, tagged.tag);
               int key1 = ((Integer)tagged.value).intValue();
               tagged = PackedBase64Codec.readInt(block, tagged.tag);
               int key2 = ((Integer)tagged.value).intValue();
               int key3 = ((Integer)PackedBase64Codec.readInt(block, tagged.tag).value).intValue();
               Block4 localKey = new Block4(key0, key1, key2, key3);
               MessageEncoder encoder = this.head;

               while(true) {
                  if(encoder != null) {
                     if(!encoder.localKey.equals(localKey)) {
                        encoder = encoder.previous;
                        continue;
                     }
                  }

                  if(encoder == null) {
                     response = null;
                  } else {
                     String idParam = request.getParameter("i");
                     if(idParam == null) {
                        response = null;
                     } else {
                        tagged = PackedBase64Codec.readInt(idParam.getBytes(), 0);
                        int keyId = ((Integer)tagged.value).intValue();
                        String hashParam = request.getParameter("h");
                        if(hashParam == null) {
                           response = null;
                        } else {
                           block = hashParam.getBytes();
                           tagged = PackedBase64Codec.readInt(block, 0);
                           int hash0 = ((Integer)tagged.value).intValue();
                           tagged = PackedBase64Codec.readInt(block, tagged.tag);
                           int hash1 = ((Integer)tagged.value).intValue();
                           tagged = PackedBase64Codec.readInt(block, tagged.tag);
                           int hash2 = ((Integer)tagged.value).intValue();
                           tagged = PackedBase64Codec.readInt(block, tagged.tag);
                           int hash3 = ((Integer)tagged.value).intValue();
                           tagged = PackedBase64Codec.readInt(block, tagged.tag);
                           int hash4 = ((Integer)tagged.value).intValue();
                           tagged = PackedBase64Codec.readInt(block, tagged.tag);
                           int hash5 = ((Integer)tagged.value).intValue();
                           tagged = PackedBase64Codec.readInt(block, tagged.tag);
                           int hash6 = ((Integer)tagged.value).intValue();
                           int hash7 = ((Integer)PackedBase64Codec.readInt(block, tagged.tag).value).intValue();
                           Block8 hash = new Block8(hash0, hash1, hash2, hash3, hash4, hash5, hash6, hash7);
                           if(!encoder.cipher.verify(keyId, hash)) {
                              response = null;
                           } else {
                              // The connection may be null here, in which case a null channel is
                              // passed as well.
                              response = MultipartImportParser.handleImport(connection, connection == null?null:connection.channel, request);
                           }
                        }
                     }
                  }
                  break;
               }
            }
         } else {
            // The root maps to index.html, and the leading slash is removed so the split yields
            // the bare segments that PathMatcher matches against.
            if(path.equals("/")) {
               path = "index.html";
            }

            if(path.startsWith("/")) {
               path = path.substring(1);
            }

            String[] parts = path.split("/");
            // A null match leaves response null.
            byte[][] chunks = this.paths.match(parts);
            if(chunks != null) {
               ResponseBuilder file = new ResponseBuilder(HttpStatus.OK);
               // The content type follows only the ending of the path; anything not ending in gif,
               // css or js is served as HTML.
               if(path.toLowerCase().endsWith("gif")) {
                  file.addHeader("Content-Type", "image/gif");
               } else if(path.toLowerCase().endsWith("css")) {
                  file.addHeader("Content-Type", "text/css; charset=UTF-8");
               } else if(path.toLowerCase().endsWith("js")) {
                  file.addHeader("Content-Type", "text/javascript; charset=UTF-8");
               } else {
                  file.addHeader("Content-Type", "text/html; charset=UTF-8");
               }

               // Only names containing .cache. may be cached, for 31536000 seconds (365 days); all
               // others are marked no-cache.
               if(parts[parts.length - 1].contains(".cache.")) {
                  file.addHeader("Pragma", "cache");
                  file.addHeader("Cache-Control", "max-age=31536000");
               } else {
                  file.addHeader("Pragma", "no-cache");
                  file.addHeader("Cache-Control", "no-cache");
               }

               for(byte[] chunk : chunks) {
                  file.addBody(chunk);
               }

               return file;
            }
         }
      }

      return response;
   }

}
