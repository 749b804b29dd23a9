/*
 * Session factory that passes each framed query from a client session unchanged to a QueryHandler,
 * together with the session as the sink for the reply.
 */
package stream2;

import net.pelvito.Dispatcher;

import dnsresolver.PacketSink;
import dnsresolver.QueryHandler;

public class ForwardingSessionFactory extends SessionFactory {
    private final QueryHandler handler;

    public ForwardingSessionFactory(Dispatcher loop, QueryHandler handler) {
        super(loop);
        this.handler = handler;
    }

    @Override
    protected void dispatch(byte[] buf, int off, int len, boolean tcp, PacketSink sink) {
        handler.handle(buf, off, len, tcp, sink);
    }
}
