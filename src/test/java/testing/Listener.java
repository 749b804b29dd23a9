package testing;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.SocketChannel;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import net.pelvito.Dispatcher;
import net.zennedor.NioServer;

/** A loopback listener on a dispatcher's loop that hands each accepted channel on. */
public final class Listener extends NioServer {
    private final Consumer<SocketChannel> accepted;
    private final CountDownLatch bound = new CountDownLatch(1);
    /**
     * Written on the dispatcher's loop, read by the test thread.
     */
    private volatile InetSocketAddress address;

    private Listener(Consumer<SocketChannel> accepted) {
        // Port 0 lets the system pick a free port; onBound reports the one chosen.
        super(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        this.accepted = accepted;
    }

    public static Listener open(Dispatcher dispatcher, Consumer<SocketChannel> accepted) throws InterruptedException {
        Listener listener = new Listener(accepted);
        dispatcher.submit(listener);
        // The await result is ignored, so after a timeout address() returns null.
        listener.bound.await(10, TimeUnit.SECONDS);
        return listener;
    }

    public InetSocketAddress address() {
        return address;
    }

    protected void onBound(InetSocketAddress address) {
        this.address = address;
        bound.countDown();
    }

    protected void onAccepted(SocketChannel channel) {
        accepted.accept(channel);
    }

    protected void onClosed() {
    }

    protected boolean handleError(Exception e) {
        return false;
    }
}
