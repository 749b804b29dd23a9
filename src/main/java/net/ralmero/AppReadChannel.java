/*
 * Exposes decrypted inbound data to the connection's handler as a ReadableByteChannel. Each read
 * first drains plaintext left in the owner's appInBuffer, flipping it into read mode once and
 * tracking that in appBufferFlipped. When that buffer is empty, it reads ciphertext from source
 * into netInBuffer and unwraps it straight into the caller's buffer, with any overflow going into
 * appInBuffer. The owner sets source only around each handler callback and checks endOfInput
 * afterward.
 */
package net.ralmero;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;

import javax.net.ssl.SSLEngineResult;

class AppReadChannel implements ReadableByteChannel {

    /**
     * Unwrap targets: slot 0 is the caller's buffer, set on each read, and slot 1 is appInBuffer,
     * which takes whatever doesn't fit.
     */
    private ByteBuffer[] applicationBuffers;
    ReadableByteChannel source;
    final SslConnection owner;
    boolean endOfInput;

    AppReadChannel(SslConnection owner) {
        this.owner = owner;
        applicationBuffers = new ByteBuffer[2];
        applicationBuffers[1] = owner.appInBuffer;
    }

    @Override
    public int read(ByteBuffer dest) throws IOException {
        int bytes = 0;
        if (!owner.appBufferFlipped) {
            ((Buffer) owner.appInBuffer).flip();
            owner.appBufferFlipped = true;
        }
        if (owner.appInBuffer.hasRemaining()) {
            int pos = dest.position();
            // When more plaintext is buffered than dest can take, the limit is narrowed for the
            // copy. For example, with 100 bytes buffered and 40 bytes of room, 40 are copied and
            // 60 stay.
            if (owner.appInBuffer.remaining() > dest.remaining()) {
                int lim = owner.appInBuffer.limit();
                ((Buffer) owner.appInBuffer).limit(owner.appInBuffer.position() + dest.remaining());
                dest.put(owner.appInBuffer);
                ((Buffer) owner.appInBuffer).limit(lim);
            } else {
                dest.put(owner.appInBuffer);
            }
            bytes = dest.position() - pos;

        } else if (source != null || owner.netInBuffer.position() > 0) {
            // Read from the network, if it can, and unwrap what is buffered into dest
            int read = source == null ? 0 : source.read(owner.netInBuffer);
            // Nothing new was read and nothing is buffered, so the read result (0 or -1) is
            // returned and end of input is flagged.
            if (read <= 0 && owner.netInBuffer.position() == 0) {
                endOfInput = true;
                bytes = read;
            } else {
                ((Buffer) owner.appInBuffer).clear();
                owner.appBufferFlipped = false;
                applicationBuffers[0] = dest;
                int pos = dest.position();
                ((Buffer) owner.netInBuffer).flip();
                SSLEngineResult res;
                while (owner.netInBuffer.hasRemaining()) {
                    res = owner.engine.unwrap(owner.netInBuffer, applicationBuffers);
                    // Stops once the engine takes no bytes, as when only a partial record remains;
                    // the compact below keeps that tail for the next read.
                    if (res.bytesConsumed() == 0) break;
                }
                owner.netInBuffer.compact();
                bytes = dest.position() - pos;
                // Zero plaintext with no new input counts as end of input, for example when only a
                // partial record is buffered.
                if (bytes == 0 && read <= 0) endOfInput = true;
            }
        } else {
            endOfInput = true;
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
