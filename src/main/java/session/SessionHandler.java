/*
 * Callbacks a session handler receives: attachment to a listener, closure with a reason, the read
 * and write channels to use, and read or write errors, each answered with a boolean.
 */
package session;

import java.io.IOException;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;

public interface SessionHandler {
   void onAttached (final SessionListener listener, final Object attachment);
   void onClosed (final CloseReason reason, final Exception error);
   boolean handleReadError (final IOException error);
   void setReadChannel (final ReadableByteChannel channel) throws IOException;
   boolean handleWriteError (final IOException error);
   void setWriteChannel (final WritableByteChannel channel) throws IOException;
}
