package stream2;

import net.pelvito.Dispatcher;

import dnsresolver.PacketSink;

import session.SessionHandler;

/**
 * Creates length-framed TCP sessions that hand incoming DNS queries to {@link #dispatch}.
 */
public abstract class SessionFactory {

    private final Dispatcher loop;

    public SessionFactory(Dispatcher loop) {
        this.loop = loop;
    }

    /**
     * Creates a handler for a new session.
     *
     * @return the new session handler
     */
    public SessionHandler createSession() {
        // Each session gets its own handler with separate buffers, but all of them share this
        // factory's dispatch.
        return new FramedSession(this);
    }

    /**
     * Processes a DNS query from a connection. Replies are sent back through the given sink.
     *
     * @param buf the buffer that contains the query
     * @param off index at which the query starts
     * @param len length of the query
     * @param tcp whether or not the query is of TCP origin
     * @param sink the sink that sends the reply back
     */
    protected abstract void dispatch(byte[] buf, int off, int len, boolean tcp, PacketSink sink);
}
