/*
 * Wraps a non-blocking UDP DatagramChannel that is opened, bound, optionally connected and
 * registered with a selector lazily, inside onSelect, and then reports what happened through
 * subclass callbacks. Subclasses choose read and write interest with setReadInterest and
 * setWriteInterest. The chosen ops are kept in interestOps and applied to the current selection
 * key, or at the next registration if there is none. onKey turns ready ops into onReadable and
 * onWritable calls, invoke drops the registration, and close shuts the socket.
 */
package datagram;

import net.pelvito.SelectorTask;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.UnresolvedAddressException;

/**
Asynchronous UDP endpoint.
**/
public abstract class DatagramEndpoint extends SelectorTask implements Closeable {
   private final InetAddress localAddress;
   private final int localPort;
   private final SocketAddress bindAddress;
   private final boolean shouldBind;
   private final String remoteHost;
   private final InetAddress remoteAddress;
   private final int remotePort;
   private final SocketAddress remoteSocketAddress;
   private final boolean shouldConnect;
   /**
    * Created on the first onSelect and kept across later calls, so re-registering with another
    * selector reuses the same socket.
    */
   private DatagramChannel channel;
   /**
    * Set once the endpoint has reported either a connection or a failure, so the re-registration
    * branch of onSelect does not call onConnected again.
    */
   private boolean opened;
   private SelectionKey selectionKey;
   /**
    * Desired OP_READ and OP_WRITE bits, remembered even with no key so that the next register call
    * starts with them.
    */
   private int interestOps;
   
   private DatagramEndpoint (
      final InetAddress localAddress,
      final int localPort,
      final SocketAddress bindAddress,
      final boolean shouldBind,
      final String remoteHost,
      final InetAddress remoteAddress,
      final int remotePort,
      final SocketAddress remoteSocketAddress,
      final boolean shouldConnect
   ) {
      // Both ports must fit the 16-bit range 0 to 65535; for example 65536 or -1 throws before any
      // field is set.
      if (
         localPort < 0 || localPort > 65535 ||
         remotePort < 0 || remotePort > 65535
      ) {
         throw new IllegalArgumentException();
      }
      
      this.localAddress = localAddress;
      this.localPort = localPort;
      this.bindAddress = bindAddress;
      this.shouldBind = shouldBind;
      this.remoteHost = remoteHost;
      this.remoteAddress = remoteAddress;
      this.remotePort = remotePort;
      this.remoteSocketAddress = remoteSocketAddress;
      this.shouldConnect = shouldConnect;
      channel = null;
      opened = false;
      selectionKey = null;
      interestOps = 0;
   }
   
   /**
    * Leaves shouldBind false, so onSelect binds with null and the system picks the address and an
    * ephemeral port.
    */
   protected DatagramEndpoint () { this (null, 0, null, false, null, null, 0, null, false); }
   
   protected DatagramEndpoint (final int localPort) {
      // A null localAddress with this port makes onSelect bind the wildcard address on localPort.
      this (null, localPort, null, true, null, null, 0, null, false);
   }
   
   @Override protected final void onSelect (final Selector selector) {
      try {
         if (channel == null) {
            channel = DatagramChannel.open();
            channel.configureBlocking(false);
            if (shouldBind) {
               channel.socket().bind (
                  (bindAddress == null ? new InetSocketAddress (localAddress, localPort) : bindAddress)
               );
            }
            else {
               // Binding to null picks an ephemeral port on the wildcard address.
               channel.socket().bind (null);
            }
            if (shouldConnect) {
               // The remote target is chosen in this order: a host name with remotePort, else an
               // InetAddress with remotePort, else the prepared SocketAddress.
               channel.socket().connect (
                  remoteHost == null ?
                  (
                     remoteAddress == null ?
                     remoteSocketAddress :
                     new InetSocketAddress (remoteAddress, remotePort)
                  ) :
                  new InetSocketAddress (remoteHost, remotePort)
               );
            }
            opened = true;
            // Any earlier key is cancelled so the channel ends up registered only with the
            // selector passed in now.
            if (selectionKey != null) {
               try { selectionKey.cancel(); } catch (final Throwable e) {}
            }
            // The key carries this endpoint as its attachment and starts with whatever interest
            // ops were requested before registration.
            selectionKey = channel.register (selector, interestOps, this);
            onConnected (channel.socket().getLocalSocketAddress(), channel.socket().getRemoteSocketAddress());
         }
         else {
            if (selectionKey != null) {
               try { selectionKey.cancel(); } catch (final Throwable e) {}
            }
            // Registering requires non-blocking mode, so the mode is set again before register.
            channel.configureBlocking (false);
            selectionKey = channel.register (selector, interestOps, this);
            // The catch blocks below also set opened, so an endpoint that already reported an
            // error is not announced as connected here.
            if (opened == false) {
               opened = true;
               onConnected (channel.socket().getLocalSocketAddress(), channel.socket().getRemoteSocketAddress());
            }
         }
      }
      catch (final UnresolvedAddressException e) {
         // A remote name that cannot be resolved is reported through its own callback instead of
         // onError.
         opened = true;
         onUnresolvedAddress();
      }
      catch (final IOException e) {
         opened = true;
         onError (e);
      }
   }
   
   @Override protected final void onKey (final SelectionKey key) throws IOException {
      final int readyOps = key.readyOps();
      // The two checks are independent, so one key can produce a read callback and then a write
      // callback in the same call.
      if ((readyOps & SelectionKey.OP_READ) != 0) { onReadable (channel); }
      if ((readyOps & SelectionKey.OP_WRITE) != 0) { onWritable (channel); }
   }
   
   @Override protected final void invoke () {
      // Once the key is cleared, later interest changes are only stored in interestOps.
      if (selectionKey != null) {
         try { selectionKey.cancel(); } catch (final Throwable e) {}
         selectionKey = null;
      }
      onUnregistered();
   }
   
   @Override public final void close () {
      try {
         // Any failure is ignored, including a channel that was never opened, so finish(true)
         // still runs.
         channel.socket().close();
      }
      catch (final Throwable e) {}
      finish (true);
   }
   
   protected final void setReadInterest (final boolean interest) {
      // Nothing happens when the bit already matches, so repeated calls cause no key update and no
      // wakeup.
      if (interest != ((interestOps & SelectionKey.OP_READ) != 0)) {
         if (interest) {
            interestOps |= SelectionKey.OP_READ;
         }
         else {
            interestOps &= ~SelectionKey.OP_READ;
         }
         if (selectionKey != null) {
            selectionKey.interestOps (interestOps);
            // The selector is woken only when interest is added, because a select that is already
            // blocked may not pick up the new interest until it returns.
            if (interest) {
               wakeIfSelecting();
            }
         }
      }
   }
   
   protected final void setWriteInterest (final boolean interest) {
      if (interest != ((interestOps & SelectionKey.OP_WRITE) != 0)) {
         if (interest) {
            interestOps |= SelectionKey.OP_WRITE;
         }
         else {
            interestOps &= ~SelectionKey.OP_WRITE;
         }
         if (selectionKey != null) {
            // As for reads, a wakeup happens only when write interest is added.
            selectionKey.interestOps (interestOps);
            if (interest) {
               wakeIfSelecting();
            }
         }
      }
   }
   
   protected abstract void onUnregistered();
   protected abstract void onError (final IOException e);
   /**
    * Receives the socket's bound local address and its remote address, which is null when no
    * connect was made.
    */
   protected abstract void onConnected (
      final SocketAddress localSocketAddress,
      final SocketAddress remoteSocketAddress
   );
   /**
    * onKey lets an IOException from onReadable propagate to its caller.
    */
   protected abstract void onReadable (final DatagramChannel channel) throws IOException;
   protected abstract void onUnresolvedAddress();
   protected abstract void onWritable (final DatagramChannel channel);
}
