/*
 * Controls offered to a handler: close, report errors, swap handlers, toggle reading and writing.
 */
package session;

public interface SessionListener {
   void close();
   void onError (final Exception error);
   void setHandler (final SessionHandler handler);
   void setReadEnabled (final boolean enabled);
   void setWriteEnabled (final boolean enabled);
}
