/*
 * Serializes an HTTP response with a fixed Content-Length. The constructor precomputes the head as
 * a list of byte chunks and keeps the body as either byte arrays or slices. Output moves through
 * the State phases, and chunkIndex and chunkOffset mark the exact resume point, so output can stop
 * at any byte and continue on the next call. write copies into a buffer the caller supplies, while
 * writeEnd pushes to the sink until it accepts nothing. Either path calls connection.advance once
 * on reaching DONE, which pops this encoder from ResponseConnection's queue.
 */
package http.transfer;

import app.buffer.slice.ByteSlice;
import app.net.callbacks.WriteSink;
import http.HeaderEntry;
import http.HttpHeaders;

import java.util.List;

public class ResponseWriter2 extends BaseEncoder {

    private static final byte[] CRLF = new byte[]{ '\r', '\n'};
    private static final byte[] CRLF_CRLF = new byte[]{ '\r', '\n', '\r', '\n' };
    private static final byte[] COLON_SPACE = new byte[]{ ':', ' ' };

    /**
     * Head pieces in output order; each header line is preceded by a CRLF, so the final CRLF_CRLF
     * both ends the last line and adds the blank line.
     */
    private final byte[][] headerChunks;
    private final byte[][] bodyArrays;
    /**
     * Used only when bodyArrays is null; a slice contributes length bytes starting at offset in
     * its array.
     */
    private final ByteSlice[] bodyExcerpts;
    private State state;
    /**
     * chunkIndex and chunkOffset point first into headerChunks, then are reset to zero and reused
     * for the body pieces.
     */
    private int chunkIndex;
    private int chunkOffset;

    public ResponseWriter2(
            ResponseConnection connection,
            WriteSink sink,
            int responseCode,
            String responseMessage,
            int httpMajorVersion,
            int httpMinorVersion,
            HttpHeaders headers,
            byte[][] bodyArrays) {

        // The public form always supplies body arrays; the slice path is reachable only through
        // the private constructor.
        this(connection, sink, responseCode, responseMessage, httpMajorVersion, httpMinorVersion, headers, bodyArrays, null);
    }
    private ResponseWriter2(
            ResponseConnection connection,
            WriteSink sink,
            int responseCode,
            String responseMessage,
            int httpMajorVersion,
            int httpMinorVersion,
            HttpHeaders headers,
            byte[][] bodyArrays,
            ByteSlice[] bodyExcerpts) {

        super(connection, sink);

        if (headers == null) {
            headers = new HttpHeaders();
        }
        // Null body pieces count as zero length; with arrays of 3 and 5 bytes and one null,
        // Content-Length becomes 8.
        int length = 0;
        if (bodyArrays != null) {
            for (byte[] array : bodyArrays) {
                if (array != null) {
                    length += array.length;
                }
            }
        } else {
            for (ByteSlice slice : bodyExcerpts) {
                if (slice != null) {
                    length += slice.length;
                }
            }
        }
        // The length header is set before capacity is counted, so it is included among the header
        // chunks.
        headers.set("Content-Length", Integer.toString(length));

        // status line, reason phrase, four chunks per header value, final blank line
        int capacity = 3;
        for (HeaderEntry headerLine : headers.entries()) {
            capacity += headerLine.values.size() * 4;
        }
        this.headerChunks = new byte[capacity][];
        this.bodyArrays = bodyArrays;
        this.bodyExcerpts = bodyExcerpts;

        // Each version number contributes one digit, its value mod 10, and the status code exactly
        // three, so version 1.1 with code 404 yields "HTTP/1.1 404 ".
        this.headerChunks[0] = new byte[] {
                'H','T','T','P','/', (byte)('0' + (httpMajorVersion % 10)), '.', (byte)('0' + (httpMinorVersion % 10)), ' ',
                (byte)('0' + ((responseCode / 100) % 10)), (byte)('0' + ((responseCode / 10) % 10)), (byte)('0' + (responseCode % 10)), ' '
        };
        // getBytes uses the platform default charset, as do the header name and value conversions
        // below.
        this.headerChunks[1] = responseMessage.getBytes();

        int i = 2;
        for (HeaderEntry headerEntry : headers.entries()) {
            for (String value : (List<String>) headerEntry.values) {
                this.headerChunks[i++] = CRLF;
                this.headerChunks[i++] = headerEntry.name.getBytes();
                this.headerChunks[i++] = COLON_SPACE;
                this.headerChunks[i++] = value.getBytes();
            }
        }
        this.headerChunks[i] = CRLF_CRLF;
        this.state = State.HEADER;
        this.chunkIndex = 0;
        this.chunkOffset = 0;
    }

    @Override
    public int write(byte[] userBuffer, int offset, int length, int flags, int timeout) {
        // srcPos is the next position to fill in userBuffer; the return value is how many bytes
        // were copied.
        int srcPos = offset;
        loop:while(length > 0) {
            int n;
            switch (state) {
                case HEADER:
                    // Copies as much of the current head chunk as fits; a partial copy leaves
                    // chunkOffset mid-chunk for the next call.
                    n = Math.min(headerChunks[chunkIndex].length - chunkOffset, length);
                    System.arraycopy(headerChunks[chunkIndex], chunkOffset, userBuffer, srcPos, n);
                    srcPos += n;
                    length -= n;
                    chunkOffset += n;
                    if (chunkOffset == headerChunks[chunkIndex].length) {
                        ++chunkIndex;
                        chunkOffset = 0;
                        if (chunkIndex == headerChunks.length) {
                            // If the head ends exactly as length reaches zero, the state switches
                            // but the body, and any advance, wait for another call.
                            state = bodyArrays == null ? State.EXCERPTS : State.ARRAYS;
                            chunkIndex = 0;
                        }
                    }
                    break;

                case ARRAYS:
                    while (chunkIndex != bodyArrays.length) { // a response with no body ends after its head
                        // Null entries are skipped without ending the loop; continue loop returns
                        // to the outer length check before copying from the next piece.
                        if (bodyArrays[chunkIndex] != null) {
                            n = Math.min(bodyArrays[chunkIndex].length - chunkOffset, length);
                            System.arraycopy(bodyArrays[chunkIndex], chunkOffset, userBuffer, srcPos, n);
                            srcPos += n;
                            length -= n;
                            chunkOffset += n;
                            if (chunkOffset == bodyArrays[chunkIndex].length) {
                                ++chunkIndex;
                                chunkOffset = 0;
                                if (chunkIndex == bodyArrays.length) {
                                    state = State.DONE;
                                    connection.advance();
                                    break loop;
                                }
                            }
                            continue loop;
                        }
                        ++chunkIndex;
                    }
                    // Reached when no non-null array remains, such as an empty array list or
                    // trailing nulls; the response ends there.
                    state = State.DONE;
                    connection.advance();
                    break loop;

                case EXCERPTS:
                    while (chunkIndex != bodyExcerpts.length) {
                       if (bodyExcerpts[chunkIndex] != null) {
                            n = Math.min(bodyExcerpts[chunkIndex].length - chunkOffset, length);
                            System.arraycopy(bodyExcerpts[chunkIndex].array, bodyExcerpts[chunkIndex].offset + chunkOffset, userBuffer, srcPos, n);
                            srcPos += n;
                            length -= n;
                            chunkOffset += n;
                            if (chunkOffset == bodyExcerpts[chunkIndex].length) {
                                ++chunkIndex;
                                chunkOffset = 0;
                                if (chunkIndex == bodyExcerpts.length) {
                                    state = State.DONE;
                                    connection.advance();
                                    break loop;
                                }
                            }
                            continue loop;
                        }
                        ++chunkIndex;
                    }
                    // Same ending as the arrays case, for when only null slices or none remain.
                    state = State.DONE;
                    connection.advance();
                    break loop;

                case DONE:
                    // Once done, further calls copy nothing and return 0.
                    break loop;
            }
        }
        return srcPos - offset;
    }

    @Override
    public void writeEnd() {
        int n;
        // "break loop" means the body is fully written; DONE is handled after the loop
        loop: while(true) {
            switch (state) {
                case HEADER:
                    // A zero-length chunk, such as an empty reason phrase, skips the sink call and
                    // moves on.
                    n = headerChunks[chunkIndex].length - chunkOffset;
                    if (n > 0) {
                        n = sink.write(headerChunks[chunkIndex], chunkOffset, n);
                        // The sink took nothing, so writing stops with the position kept; another
                        // call resumes at the same byte.
                        if (n == 0) {
                            return;
                        }
                    }
                    chunkOffset += n;
                    if (chunkOffset == headerChunks[chunkIndex].length) {
                        ++chunkIndex;
                        chunkOffset = 0;
                        if (chunkIndex == headerChunks.length) {
                            state = bodyArrays == null ? State.EXCERPTS : State.ARRAYS;
                            chunkIndex = 0;
                        }
                    }
                    break;

                case ARRAYS:
                    while (chunkIndex != bodyArrays.length) {
                        if (bodyArrays[chunkIndex] != null) {
                            n = bodyArrays[chunkIndex].length - chunkOffset;
                            if (n > 0) {
                                // A partial sink write only moves chunkOffset, and the next pass
                                // of the outer loop writes the rest of the same array.
                                n = sink.write(bodyArrays[chunkIndex], chunkOffset, n);
                                if (n == 0) {
                                   return;
                                }
                            }
                            chunkOffset += n;
                            if (chunkOffset == bodyArrays[chunkIndex].length) {
                                ++chunkIndex;
                                chunkOffset = 0;
                                if (chunkIndex == bodyArrays.length) {
                                    break loop;
                                }
                            }
                            continue loop;
                        }
                        ++chunkIndex;
                    }
                    break loop;

                case EXCERPTS:
                    while (chunkIndex != bodyExcerpts.length) {
                       if (bodyExcerpts[chunkIndex] != null) {
                            n = bodyExcerpts[chunkIndex].length - chunkOffset;
                            if (n > 0) {
                                n = sink.write(bodyExcerpts[chunkIndex].array, bodyExcerpts[chunkIndex].offset + chunkOffset, n);
                                if (n == 0) {
                                    return;
                                }
                            }
                            chunkOffset += n;
                            if (chunkOffset == bodyExcerpts[chunkIndex].length) {
                                ++chunkIndex;
                                chunkOffset = 0;
                                if (chunkIndex == bodyExcerpts.length) {
                                    break loop;
                                }
                            }
                            continue loop;
                       }
                        ++chunkIndex;
                    }
                    break loop;

                case DONE:
                    // Returning here keeps advance from running twice for one encoder.
                    return;
            }

        }
        // Every completed body path lands here, marking done before advance so the queue moves on
        // exactly once.
        state = State.DONE;
        connection.advance();
    }

    @Override
    public boolean onWriteError(Exception reason) {
        return false;
    }
}
