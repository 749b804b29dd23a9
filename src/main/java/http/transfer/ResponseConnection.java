/*
 * Parses a request head, and a Content-Length body up to maxLength, from a channel, then hands a
 * ResponseWriter to the callback; it also queues outgoing encoders on the same channel. onData
 * saves the attachment and arms reading, and readEnd pulls bytes and feeds them to read until each
 * is consumed. When a request is complete, or over the size limit, finish clears the read request
 * and runs the callback. append and advance keep a linked queue of encoders whose head is the
 * channel's write target.
 */
package http.transfer;

import app.net.callbacks.DataHandler;
import app.net.callbacks.DuplexChannel;
import app.net.callbacks.ReadCallback;
import app.net.callbacks.ShutdownMode;
import http.HttpHeaders;
import http.HttpRequestHead;
import http.HttpStatus;

import java.util.List;

class ResponseConnection implements DataHandler, ReadCallback {
    private final DuplexChannel channel;
    private final boolean chunked;
    private final ResponseCallback callback;
    /**
     * Upper bound in bytes for a buffered body; a larger declared length is passed on with no
     * body.
     */
    private final int maxLength;

    private Object attachment;
    private HttpRequestHead parser;
    private byte[] bodyBuffer;
    private int bodyPos;
    /**
     * Nonzero only while a body is being collected; read uses it to tell body bytes from head
     * bytes.
     */
    private int bodyLength;

    private BaseEncoder head = null;

    private BaseEncoder tail = null;

    public ResponseConnection(DuplexChannel channel, ResponseCallback callback, int maxResponseSize) {
        this.channel = channel;
        this.chunked = false;
        this.callback = callback;
        this.maxLength = maxResponseSize;
        this.attachment = null;
        this.parser = new HttpRequestHead();
        this.bodyBuffer = null;
        this.bodyPos = 0;
        this.bodyLength = 0;
        channel.setHandler(this);
    }

    /**
     * Clears the read request, releases the body buffer and parser, and runs the callback; any
     * exception from the callback is printed and swallowed, so it does not leave this method.
     */
    private void finish(ResponseWriter writer) {
        channel.requestRead(null, 0);
        bodyBuffer = null;
        parser = null;
        try {
            callback.onComplete(writer);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void respond(HttpStatus status) {
        ResponseWriter writer = new ResponseWriter(this, channel, attachment, chunked, parser, false, null, null, 0, 0);
        writer.sendStatusLine(status);
    }

    /**
     * Only an encoder entering an empty queue goes to requestWrite; later ones wait behind it in
     * the next chain.
     */
    void append(BaseEncoder that) {
        if (head == null) {
            head = that;
            tail = that;
            channel.requestWrite(that, 1);
        } else {
            tail.next = that;
            tail = that;
        }
    }

    /**
     * Pops the finished head; with an empty queue the write request is cleared, otherwise the new
     * head becomes the write target.
     */
    void advance() {
        head = head.next;
        if (head == null) {
            tail = null;
            channel.requestWrite(null, 0);
        } else {
            channel.requestWrite(head, 1);
        }
    }

    void reset() {
        this.parser = new HttpRequestHead();
        this.bodyLength = 0;
        channel.requestRead(this, 1);
    }


    @Override
    public void onData(Object attachment) {
        this.attachment = attachment;
        channel.requestRead(this, 1);
    }

    @Override
    public int read(byte[] buffer, int offset, int count, int flags, int timeout) {
        // Takes at most the bytes the body still needs: with bodyLength 10, bodyPos 6 and 8 bytes
        // offered, 4 are copied, and the returned count tells readEnd where the rest begins.
        if (bodyLength > 0) {
            count = Math.min(count, bodyLength - bodyPos);
            System.arraycopy(buffer, offset, bodyBuffer, bodyPos, count);
            bodyPos += count;
            if (bodyPos >= bodyLength) {
                ResponseWriter writer =
                        new ResponseWriter(this, channel, attachment, chunked, parser, false, bodyBuffer, null, 0, 0);
                finish(writer);
            }
        } else {
            int headerCount = parser.parse(buffer, offset, count);
            if (headerCount < 0) {
                // -2 marks a malformed head
                if (headerCount == -2) {
                    respond(HttpStatus.BAD_REQUEST);
                }
                // For other negative results the whole chunk is reported consumed.
                return count;
            }
            HttpHeaders headers = parser.getHeaders();
            String transferEncoding = headers.getFirst("Transfer-Encoding");
            // A chunked request is not buffered: the writer gets true in place of false and no
            // body, and finish runs right after the head.
            if (transferEncoding != null && transferEncoding.toLowerCase().contains("chunked")) {
                ResponseWriter writer =
                        new ResponseWriter(this, channel, attachment, chunked, parser, true, null, null, 0, 0);
                finish(writer);
                return headerCount;
            }
            List<String> contentLengths = headers.getValues("Content-Length");
            if (contentLengths == null || contentLengths.isEmpty()) {
                ResponseWriter writer =
                        new ResponseWriter(this, channel, attachment, chunked, parser, false, EMPTY, null, 0, 0);
                finish(writer);
                return headerCount;
            }
            String contentLength = contentLengths.get(0);
            if (contentLength == null || contentLength.length() == 0) {
                respond(HttpStatus.BAD_REQUEST);
                return headerCount;
            }
            // all repeated Content-Length headers must agree
            for (int i = contentLengths.size() - 1; i > 0; --i) {
                if (!contentLengths.get(i).equals(contentLength)) {
                    respond(HttpStatus.BAD_REQUEST);
                    return headerCount;
                }
            }
            int value = 0;
            for (char ch : contentLength.toCharArray()) {
                if (!(ch >= '0' && ch <= '9')) {
                    respond(HttpStatus.BAD_REQUEST);
                    return headerCount;
                }
                // Digits stop accumulating once value exceeds maxLength; with maxLength 1000 and
                // "123456", value goes 1, 12, 123, 1234 and then stays 1234, which takes the
                // over-limit branch.
                if (value <= maxLength) {
                    value = value * 10 + ch - '0';
                }
            }
            // a body above the limit is not buffered
            if (value > maxLength) {
                ResponseWriter writer =
                        new ResponseWriter(this, channel, attachment, chunked, parser, false, null, null, 0, 0);
                finish(writer);
                return headerCount;
            }

            if (value == 0) {
                ResponseWriter writer =
                        new ResponseWriter(this, channel, attachment, chunked, parser, false, EMPTY, null, 0, 0);
                finish(writer);
                return headerCount;
            }
            bodyBuffer = new byte[value];
            bodyPos = 0;
            bodyLength = value;
            // Bytes after the head in the same chunk go straight to the body branch through a
            // recursive call, and the total consumed is returned.
            if (headerCount != count) {
                count = headerCount + read(buffer, offset + headerCount, count - headerCount, flags, timeout);
            } else {
                count = headerCount;
            }
        }
        return count;
    }

    private static final byte[] EMPTY = new byte[0];

    /**
     * Scratch buffer for readEnd; one channel read takes at most 1024 bytes.
     */
    byte[] buffer = new byte[1024];

    @Override
    public void readEnd() {
        int offset = 0;
        // Each read call returns how many bytes it consumed, so the loop keeps feeding until the
        // whole read has been parsed.
        int count = channel.read(buffer, offset, buffer.length);
        while (offset < count) {
            int n = read(buffer, offset, count - offset, 0, 0);
            offset += n;
        }
    }

    @Override
    public boolean onReadError(Exception e) {
        return false;
    }

    @Override
    public void onClosed(ShutdownMode mode, Exception reason) {

    }
}
