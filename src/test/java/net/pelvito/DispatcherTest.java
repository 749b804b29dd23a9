package net.pelvito;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import net.zennedor.ClientSocket;
import testing.Listener;
import org.junit.After;
import org.junit.Test;
import ratelimit.UsageMeter;
import session.CloseReason;
import session.SessionHandler;
import session.SessionListener;

/** The NIO loop that every server of the tethering service sits on. */
public class DispatcherTest {

    private final Dispatcher dispatcher;

    public DispatcherTest() throws IOException {
        // "NIO" names the loop thread, which the timed task test checks.
        dispatcher = new Dispatcher(System::currentTimeMillis, "NIO", 0, 0, true, new UsageMeter(1000)).start();
    }

    /**
     * Each test stops its dispatcher so the loop thread does not outlive it.
     */
    @After
    public void stop() {
        dispatcher.stop();
    }

    /** Sends back what it reads. */
    static class Echo implements SessionHandler {
        /**
         * One buffer per connection holds bytes read but not yet echoed.
         */
        final ByteBuffer buffer = ByteBuffer.allocate(4096);
        SessionListener listener;

        public void onAttached(SessionListener listener, Object attachment) {
            this.listener = listener;
            listener.setReadEnabled(true);
        }

        public void setReadChannel(ReadableByteChannel channel) throws IOException {
            channel.read(buffer);
            // Asks for writes only while bytes are waiting, so an idle connection is not woken to
            // write nothing.
            listener.setWriteEnabled(buffer.position() > 0);
        }

        public void setWriteChannel(WritableByteChannel channel) throws IOException {
            // flip exposes the unsent bytes for writing. compact then moves any unwritten tail to
            // the front so later reads append after it.
            buffer.flip();
            channel.write(buffer);
            buffer.compact();
            listener.setWriteEnabled(buffer.position() > 0);
        }

        public void onClosed(CloseReason reason, Exception error) {
            listener.close();
        }

        public boolean handleReadError(IOException error) {
            return false;
        }

        public boolean handleWriteError(IOException error) {
            return false;
        }
    }

    @Test(timeout = 20000)
    public void twoClientsEachGetTheirOwnBytesBack() throws Exception {
        // Each accepted channel gets its own Echo, so the two clients share no buffer.
        Listener server = Listener.open(dispatcher, channel -> {
            ClientSocket socket = new ClientSocket(channel);
            socket.setHandler(new Echo());
            dispatcher.submit(socket);
        });
        InetSocketAddress[] address = {server.address()};

        try (Socket a = new Socket(address[0].getAddress(), address[0].getPort());
             Socket b = new Socket(address[0].getAddress(), address[0].getPort())) {
            byte[] first = new byte[3000], second = new byte[2000];
            for (int i = 0; i < first.length; i++) first[i] = (byte) i;
            for (int i = 0; i < second.length; i++) second[i] = (byte) (7 * i + 1);
            // Both clients write before either reads. Reading b first shows its echo does not wait
            // on a's.
            a.getOutputStream().write(first);
            b.getOutputStream().write(second);
            byte[] gotA = new byte[first.length], gotB = new byte[second.length];
            new DataInputStream(b.getInputStream()).readFully(gotB);
            new DataInputStream(a.getInputStream()).readFully(gotA);
            assertArrayEquals(first, gotA);
            assertArrayEquals(second, gotB);
        } finally {
            server.close();
        }
    }

    @Test(timeout = 20000)
    public void timedTasksRunInDueOrderOnTheLoop() throws Exception {
        List<String> ran = new CopyOnWriteArrayList<>();
        CountDownLatch done = new CountDownLatch(3);
        // Tasks are submitted out of order, as c at 300 ms, a at 100 and b at 200. They must run
        // by due time.
        int[][] plan = {{300, 'c'}, {100, 'a'}, {200, 'b'}};
        for (int[] p : plan) {
            dispatcher.schedule(new TimedTask() {
                protected void execute() {
                    // The thread name proves each task ran on the dispatcher loop.
                    ran.add((char) p[1] + "@" + Thread.currentThread().getName());
                    done.countDown();
                }

                protected boolean handleError(Exception e) {
                    return false;
                }
            }, p[0]);
        }
        TimedTask cancelled = new TimedTask() {
            protected void execute() {
                ran.add("cancelled one ran");
            }

            protected boolean handleError(Exception e) {
                return false;
            }
        };
        // This task falls due between a and b, and the final list shows it never runs.
        dispatcher.schedule(cancelled, 150);
        cancelled.isExpired();
        done.await(10, TimeUnit.SECONDS);
        // The extra wait after the third countdown lets any stray run show up before the list is
        // compared.
        Thread.sleep(100);
        assertEquals(List.of("a@NIO", "b@NIO", "c@NIO"), ran);
    }
}
