/*
 * Listens on a port and turns each accepted IPv4 connection into a channel from the client's
 * address and port to one fixed destination. It opens that channel through the NetworkContext and
 * submits the socket, carrying the returned handler, to the shared executor. Connections it cannot
 * handle are closed at once.
 */
package portforward;

import firewall.NetworkContext;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.channels.SocketChannel;
import net.prinemex.Address;
import net.zennedor.ClientSocket;
import net.zennedor.NioServer;
import session.SessionHandler;

public class ForwardAcceptor extends NioServer {
	private final NetworkContext manager;
	private final Address destAddress, localAddress2;
	private final int destPort;

	/**
	 * The integer addresses are wrapped as Address values once, and listenPort is given to
	 * NioServer.
	 */
	public ForwardAcceptor(NetworkContext manager, int listenPort, int destAddress, int destPort, int localAddress) {
		super(listenPort);
		this.manager = manager;
		this.destAddress = new Address(destAddress);
		this.destPort = destPort;
		this.localAddress2 = new Address(localAddress);
	}

	@Override
	protected void onBound(InetSocketAddress addr) {
	}

	@Override
	protected void onAccepted(SocketChannel channel) throws IOException {
		SocketAddress addr = channel.socket().getRemoteSocketAddress();
		if(addr instanceof InetSocketAddress) {
			if(((InetSocketAddress)addr).getAddress() instanceof Inet4Address) {
				// Builds the client address from the raw four bytes of the IPv4 address.
				Address localAddress = new Address(((Inet4Address)((InetSocketAddress)addr).getAddress()).getAddress());
				// Connections from the destination itself or from loopback appear to come from the configured local address
				if(localAddress.equals(destAddress) || localAddress.value == 0x7F000001) localAddress = localAddress2;
				System.out.println("Incoming port forward from " + localAddress + ":" + ((InetSocketAddress)addr).getPort() + " to " + destAddress + ":" + destPort);
				// Flags are always 0 here; a null handler means the context refused the channel.
				SessionHandler handler = manager.openChannel(localAddress, ((InetSocketAddress)addr).getPort(), destAddress, destPort, (byte)0);
				if(handler == null) {
					System.out.println("Rejecting connection...");
					channel.close();
				} else {
					ClientSocket socket = new ClientSocket(channel);
					// The handler is attached before the socket is submitted, so it is in place
					// when the socket first runs.
					socket.setHandler(handler);
					manager.getExecutor().submit(socket);
				}
			} else {
				System.err.println("IPv6 port forwarding not yet supported!");
				channel.close();
			}
		} else {
			// A remote address that is not an InetSocketAddress cannot be forwarded, so the
			// channel is closed.
			System.err.println("WTF?!?!?");
			channel.close();
		}
	}

	@Override
	protected void onClosed() {
	}

	@Override
	protected boolean handleError(Exception e) {
		return false;
	}
}
