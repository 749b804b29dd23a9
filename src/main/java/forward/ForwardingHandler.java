/*
 * Passes every SessionHandler call straight to a required delegate and adds one hook: after the
 * delegate has seen a close, subclasses are told through finishClose when the connection is fully
 * closed or terminated. All forwarding methods are final, so finishClose is the only part a
 * subclass supplies.
 */
package forward;

import session.CloseReason;
import session.SessionHandler;
import session.SessionListener;

import java.io.IOException;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;

/**
Handler capable of forwarding events to a parent handler.
**/
public abstract class ForwardingHandler implements SessionHandler {
   private final SessionHandler delegate;
   
   protected ForwardingHandler (final SessionHandler delegate) {
      // A null delegate is refused at construction, so the forwarding methods never need a null
      // check.
      if (delegate == null) { throw new NullPointerException(); }
      this.delegate = delegate;
   }
   
   @Override
   public final void onAttached (final SessionListener listener, final Object attachment) {
      delegate.onAttached (listener, attachment);
   }
   
   @Override
   public final void setReadChannel (final ReadableByteChannel channel) throws IOException {
      delegate.setReadChannel (channel);
   }
   
   @Override
   public final boolean handleReadError (final IOException e) {
      return delegate.handleReadError (e);
   }
   
   @Override
   public final void setWriteChannel (final WritableByteChannel channel) throws IOException {
      delegate.setWriteChannel (channel);
   }
   
   @Override
   public final boolean handleWriteError (final IOException e) {
      return delegate.handleWriteError (e);
   }
   
   @Override
   public final void onClosed (final CloseReason reason, final Exception error) {
      // Any exception from the delegate still propagates, after the finally block has run
      // finishClose.
      try {
         delegate.onClosed (reason, error);
      }
      finally {
         try {
            // CLOSE_BOTH finishes with notification and no error, while TERMINATE passes the error
            // without notification. CLOSE_READ, CLOSE_WRITE and MIGRATE leave finishClose
            // uncalled, and anything finishClose throws is swallowed.
            if (reason == CloseReason.CLOSE_BOTH) {
               finishClose (true, null);
            }
            else if (reason == CloseReason.TERMINATE) {
               finishClose (false, error);
            }
         }
         catch (final Throwable t) {}
      }
   }
   
   protected abstract void finishClose (final boolean notifyClose, final Throwable error);
}
