/*
 * Gives the connection's handler an outbound channel that encrypts instead of sending. Each write
 * wraps src into the owner's netOutBuffer and returns the plaintext bytes consumed, or -1 once the
 * engine is closed. The owner sets sink only while the handler's write callback runs and flushes
 * netOutBuffer afterward; with no sink, writes take nothing.
 */
package net.ralmero;

import app.util.UtilException;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;

import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLException;

class AppWriteChannel implements WritableByteChannel {

    public WritableByteChannel sink;
    final SslConnection owner;

    AppWriteChannel(SslConnection owner) {
        this.owner = owner;
    }

    @Override
    public int write(ByteBuffer src) throws SSLException {
        int bytes;
        if (sink == null) {
            bytes = 0;
        } else {
            SSLEngineResult res = owner.engine.wrap(src, owner.netOutBuffer);
            // Stored so the owner's write loop sees whether wrapping started a new handshake step.
            owner.handshakeStatus = res.getHandshakeStatus();
            switch (res.getStatus()) {
                case OK:
                    bytes = res.bytesConsumed();
                    break;
                case CLOSED:
                    bytes = -1;
                    break;
                // If the session's packet size exceeds capacity, the buffer is enlarged and the
                // bytes already written are kept. If the buffer is big enough and still empty, no
                // record can fit, so the connection is ended. Otherwise the consumed count is
                // returned, and the rest waits until the owner flushes.
                case BUFFER_OVERFLOW:
                    int sz = owner.engine.getSession().getPacketBufferSize();
                    if (sz > owner.netOutBuffer.capacity()) {
                        ByteBuffer tmp = ByteBuffer.allocate(sz);
                        ((Buffer) owner.netOutBuffer).flip();
                        tmp.put(owner.netOutBuffer);
                        owner.netOutBuffer = tmp;
                        bytes = res.bytesConsumed();
                    } else if (owner.netOutBuffer.position() == 0){
                        owner.closeWithError(null);
                        throw new UtilException();
                    } else {
                        bytes = res.bytesConsumed();
                    }
                    break;
                case BUFFER_UNDERFLOW:
                    owner.closeWithError(null);
                    throw new UtilException();
                default:
                    bytes = res.bytesConsumed();
                    break;
            }
        }

        return bytes;
    }

    @Override
    public boolean isOpen() {
        return true;
    }

    @Override
    public void close() {
        owner.close();
    }

}
