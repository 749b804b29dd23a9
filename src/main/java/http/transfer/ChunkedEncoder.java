/*
 * Frames a response body in chunked transfer encoding on top of a WriteSink. writeHeaders queues
 * trailer or terminator bytes as an array of parts and asks the sink for a write callback. The
 * sink then either pulls bytes with the five-argument write, where the encoder fills the sink's
 * buffer, or calls writeEnd, where the encoder pushes into the sink with sink.write. Body data
 * comes from the ResponseWriter's outputSink, or arrives through the three-argument write, which
 * sends a size header and then streams the chunk body. The state, the parts cursor and
 * chunkRemaining are shared by all of these paths.
 */
package http.transfer;

import app.math.CyviDor;
import app.net.callbacks.WriteCallback;
import app.net.callbacks.WriteSink;
import http.HeaderEntry;
import http.HttpHeaders;

/**
 * Serves both as the sink's WriteCallback and, for the ResponseWriter, as the WriteSink that body
 * bytes are written into.
 */
class ChunkedEncoder extends BaseEncoder implements WriteSink {

    /**
     * Uppercase hex digits indexed by a nibble value from 0 to 15.
     */
    private static final byte[] hexDigits = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
    private static final byte[] crlf = { '\r', '\n' };
    private static final byte[] colonSpace = { ':', ' ' };
    /**
     * A one-part list, so the end-of-stream block goes through the same parts cursor as a header
     * list: CRLF, size 0, CRLF, then the blank line's CRLF.
     */
    private static final byte[][] terminator = { { '\r', '\n', '0', '\r', '\n', '\r', '\n' } };
    /**
     * Opens a trailer: the CRLF that ends the previous chunk, then the zero size; the header lines
     * follow.
     */
    private static final byte[] zeroChunk = { '\r', '\n', '0' };

    private EncoderState state;
    /**
     * Byte arrays still to send in HEADER or TRAILER state.
     */
    private byte[][] parts;
    /**
     * partIndex selects the array in parts and partOffset counts the bytes of it already sent; in
     * CHUNK_SIZE state partOffset instead counts the bytes of sizeBuffer already sent.
     */
    private int partIndex, partOffset;
    /**
     * Twelve bytes hold a CRLF, up to eight hex digits of an int size, and a CRLF.
     */
    private byte[] sizeBuffer = new byte[ 12 ];
    private int sizeBufferLength;
    /**
     * Body bytes of the current chunk not yet passed to the sink; while this is above zero, the
     * three-argument write continues that chunk instead of starting a new one.
     */
    private int chunkRemaining;
    /**
     * Writer whose outputSink supplies body data and whose advanceState is called once all header
     * parts are sent.
     */
    private ResponseWriter response;

    /**
     * Queues header lines as trailer parts, or the bare terminator when headers is null, then asks
     * the sink to call back with at least 1 byte of room. Each header value gets its own line, so
     * a name with several values is repeated.
     */
    public void writeHeaders( HttpHeaders headers ) {
        partIndex = 0;
        partOffset = 0;
        state = EncoderState.TRAILER;
        if ( headers != null ) {
            // Three fixed parts (zeroChunk and two CRLFs), plus four per value: CRLF, name, ': ',
            // value. One header with values a and b gives 11 parts, which send \r\n0\r\nName:
            // a\r\nName: b\r\n\r\n.
            int numParts = 3;
            for ( HeaderEntry entry : headers.entries() ) {
                numParts += entry.values.size() * 4;
            }
            parts = new byte[ numParts ][];
            int index = 0;
            parts[ index ++ ] = zeroChunk;
            for ( HeaderEntry entry : headers.entries() ) {
                for ( String value : entry.values ) {
                    parts[ index ++ ] = crlf;
                    // String.getBytes encodes names and values in the platform default charset.
                    parts[ index ++ ] = entry.name.getBytes();
                    parts[ index ++ ] = colonSpace;
                    parts[ index ++ ] = value.getBytes();
                }
            }
            parts[ index ++ ] = crlf;
            // The second CRLF ends the trailer with an empty line.
            parts[ index ] = crlf;
            // write TRAILER state
            state = EncoderState.TRAILER;
            partIndex = 0;
            partOffset = 0;
            sink.requestWrite( this, 1 );
        } else {
            // write end of stream block
            parts = terminator;
            // In this branch the cursor and the TRAILER state were already set at the top of the
            // method.
            sink.requestWrite( this, 1 );
        }
    }

    @Override
    public int write( byte[] bytes, int offset, int length, int minSize, int maxSize ) {
        int sent = 0;
        int writeMax = 0;
        int result;
        for ( ; ; ) {
            // Stops once the caller's buffer is full; a zero length returns 0 at once.
            if ( length <= 0 ) {
                // check empty data condition
                return sent;
            }
            switch ( state ) {
                case HEADER:
                    // Copies as much of the current part as fits; a part split across calls
                    // resumes at partOffset on the next call.
                    result = Math.min( parts[ partIndex ].length - partOffset, length );
                    System.arraycopy( parts[ partIndex ], partOffset, bytes, offset + sent, result );
                    sent += result;
                    length -= result;
                    partOffset += result;

                    if ( partOffset == parts[ partIndex ].length ) {
                        partIndex ++;
                        partOffset = 0;
                        // All header parts are sent, so the encoder switches to body content and
                        // lets the response advance its own state.
                        if ( partIndex == parts.length ) {
                            parts = null;
                            state = EncoderState.CONTENT;
                            response.advanceState();
                            // With no body source registered, a null callback is passed to the
                            // sink and this call ends.
                            if ( response.outputSink == null ) {
                                sink.requestWrite( null, 0 );
                                return sent;
                            }
                        }
                    }
                    break;
                // CHUNK_SIZE and DONE place nothing in the caller's buffer.
                default:
                    return sent;
                case TRAILER:
                    result = Math.min( parts[ partIndex ].length - partOffset, length );
                    System.arraycopy( parts[ partIndex ], partOffset, bytes, offset + sent, result );
                    sent += result;
                    length -= result;
                    partOffset += result;

                    if ( partOffset == parts[ partIndex ].length ) {
                        partIndex ++;
                        partOffset = 0;
                        // After the last trailer byte the encoder is finished, the connection is
                        // told to advance, and no further bytes are produced.
                        if ( partIndex == parts.length ) {
                            parts = null;
                            state = EncoderState.DONE;
                            connection.advance();
                            return sent;
                        }
                    }
                    break;
                case CONTENT:
                    // Body bytes come from the response's registered output callback; without one,
                    // no frame is built.
                    WriteCallback src = response.outputSink;
                    if ( src == null ) {
                        return sent;
                    } else {
                        writeMax = length;
                    }
                    // each frame is '\r\n' + hex size + '\r\n' + data
                    if ( writeMax <= 0x0000FFFF + 8 ) {
                        if ( writeMax <= 0x000000FF + 6 ) {
                            if ( writeMax <= 0x00000010 + 4 ) {
                                // Five bytes or fewer leave no room for a framed byte, so nothing
                                // is written.
                                if ( writeMax <= 5 ) {
                                    return sent;
                                }
                                result = src.write( bytes, offset + sent + 4 + 1, length - 4 - 1, 0, 0 );
                                // If the source wrote nothing, no frame header is emitted and only
                                // bytes placed earlier in this call are reported.
                                if ( result == 0 ) {
                                    return sent;
                                }
                                bytes[ offset + sent ++ ] = '\r';
                                bytes[ offset + sent ++ ] = '\n';
                                // A single-digit size is used directly as the table index.
                                bytes[ offset + sent ++ ] = hexDigits[ result ];
                            } else {
                                result = src.write( bytes, offset + sent + 4 + 2, length - 4 - 2, 0, 0 );
                                if ( result == 0 ) {
                                    return sent;
                                }
                                bytes[ offset + sent ++ ] = '\r';
                                bytes[ offset + sent ++ ] = '\n';
                                bytes[ offset + sent ++ ] = hexDigits[ ( result >> 4 ) ];
                                bytes[ offset + sent ++ ] = hexDigits[ ( result & 0xF ) ];
                            }
                        } else {
                            if ( writeMax <= 0x00000FFF + 7 ) {
                                result = src.write( bytes, offset + sent + 4 + 3, length - 4 - 3, 0, 0 );
                                if ( result == 0 ) {
                                    return sent;
                                }
                                bytes[ offset + sent ++ ] = '\r';
                                bytes[ offset + sent ++ ] = '\n';
                                bytes[ offset + sent ++ ] = hexDigits[ ( result >> 8 ) ];
                                bytes[ offset + sent ++ ] = hexDigits[ ( result >> 4 ) & 0xF ];
                                bytes[ offset + sent ++ ] = hexDigits[ ( result >> 0 ) & 0xF ];
                            } else {
                                result = src.write( bytes, offset + sent + 4 + 4, length - 4 - 4, 0, 0 );
                                if ( result == 0 ) {
                                    return sent;
                                }
                                bytes[ offset + sent ++ ] = '\r';
                                bytes[ offset + sent ++ ] = '\n';
                                bytes[ offset + sent ++ ] = hexDigits[ ( result >> 12 ) ];
                                bytes[ offset + sent ++ ] = hexDigits[ ( result >>  8 ) & 0xF ];
                                bytes[ offset + sent ++ ] = hexDigits[ ( result >>  4 ) & 0xF ];
                                bytes[ offset + sent ++ ] = hexDigits[ ( result >>  0 ) & 0xF ];
                            }
                        }
                    } else {
                        if ( writeMax <= 0x0000FFFF + 10 ) {
                            if ( writeMax <= 0x000FFFFF + 9 ) {
                                result = src.write( bytes, offset + sent + 4 + 5, length - 4 - 5, 0, 0 );
                                if ( result == 0 ) {
                                    return sent;
                                }
                                bytes[ offset + sent ++ ] = '\r';
                                bytes[ offset + sent ++ ] = '\n';
                                bytes[ offset + sent ++ ] = hexDigits[ ( result >> 16 ) ];
                                bytes[ offset + sent ++ ] = hexDigits[ ( result >> 12 ) & 0xF ];
                                bytes[ offset + sent ++ ] = hexDigits[ ( result >>  8 ) & 0xF ];
                                bytes[ offset + sent ++ ] = hexDigits[ ( result >>  4 ) & 0xF ];
                                bytes[ offset + sent ++ ] = hexDigits[ ( result >>  0 ) & 0xF ];
                            } else {
                                result = src.write( bytes, offset + sent + 4 + 6, length - 4 - 6, 0, 0 );
                                if ( result == 0 ) {
                                    return sent;
                                }
                                bytes[ offset + sent ++ ] = '\r';
                                bytes[ offset + sent ++ ] = '\n';
                                bytes[ offset + sent ++ ] = hexDigits[ ( result >> 20 ) ];
                                bytes[ offset + sent ++ ] = hexDigits[ ( result >> 16 ) & 0xF ];
                                bytes[ offset + sent ++ ] = hexDigits[ ( result >> 12 ) & 0xF ];
                                bytes[ offset + sent ++ ] = hexDigits[ ( result >>  8 ) & 0xF ];
                                bytes[ offset + sent ++ ] = hexDigits[ ( result >>  4 ) & 0xF ];
                                bytes[ offset + sent ++ ] = hexDigits[ ( result >>  0 ) & 0xF ];
                            }
                        } else {
                            if ( writeMax <= 0x000FFFFF + 11 ) {
                                result = src.write( bytes, offset + sent + 4 + 7, length - 4 - 7, 0, 0 );
                                if ( result == 0 ) {
                                    return sent;
                                }
                                bytes[ offset + sent ++ ] = '\r';
                                bytes[ offset + sent ++ ] = '\n';
                                bytes[ offset + sent ++ ] = hexDigits[ ( result >> 24 ) ];
                                bytes[ offset + sent ++ ] = hexDigits[ ( result >> 20 ) & 0xF ];
                                bytes[ offset + sent ++ ] = hexDigits[ ( result >> 16 ) & 0xF ];
                                bytes[ offset + sent ++ ] = hexDigits[ ( result >> 12 ) & 0xF ];
                                bytes[ offset + sent ++ ] = hexDigits[ ( result >>  8 ) & 0xF ];
                                bytes[ offset + sent ++ ] = hexDigits[ ( result >>  4 ) & 0xF ];
                                bytes[ offset + sent ++ ] = hexDigits[ ( result >>  0 ) & 0xF ];
                            } else {
                                result = src.write( bytes, offset + sent + 4 + 8, length - 4 - 8, 0, 0 );
                                if ( result == 0 ) {
                                    return sent;
                                }
                                bytes[ offset + sent ++ ] = '\r';
                                bytes[ offset + sent ++ ] = '\n';
                                bytes[ offset + sent ++ ] = hexDigits[ ( result >> 28 ) ];
                                bytes[ offset + sent ++ ] = hexDigits[ ( result >> 24 ) & 0xF ];
                                bytes[ offset + sent ++ ] = hexDigits[ ( result >> 20 ) & 0xF ];
                                bytes[ offset + sent ++ ] = hexDigits[ ( result >> 16 ) & 0xF ];
                                bytes[ offset + sent ++ ] = hexDigits[ ( result >> 12 ) & 0xF ];
                                bytes[ offset + sent ++ ] = hexDigits[ ( result >>  8 ) & 0xF ];
                                bytes[ offset + sent ++ ] = hexDigits[ ( result >>  4 ) & 0xF ];
                                bytes[ offset + sent ++ ] = hexDigits[ ( result >>  0 ) & 0xF ];
                            }
                        }
                    }
                    // This CRLF fills the end of the reserved gap, so the data the source already
                    // wrote follows it without copying.
                    bytes[ offset + sent ++ ] = '\r';
                    bytes[ offset + sent ++ ] = '\n';
                    sent += result;
                    // Only one frame is built per call; the sink calls again for more.
                    return sent;
            }
        }
    }

    @Override
    public boolean onWriteError( Exception error ) {
        WriteCallback listener = response.outputSink;
        if ( state == EncoderState.CONTENT && listener != null ) {
            return listener.onWriteError( error );
        } else {
            return false;
        }
    }

    @Override
    public void writeEnd() {
        int result;
        for ( ; ; ) {
            switch ( state ) {
                case HEADER:
                    result = parts[ partIndex ].length - partOffset;
                    // An empty part skips the sink call; result stays 0, so the cursor still moves
                    // on to the next part.
                    if ( result > 0 ) {
                        result = sink.write( parts[ partIndex ], partOffset, result );
                        if ( result == 0 ) {
                            return;
                        }
                    }
                    partOffset += result;
                    if ( partOffset == parts[ partIndex ].length ) {
                        partIndex ++;
                        partOffset = 0;
                        if ( partIndex == parts.length ) {
                            parts = null;
                            state = EncoderState.CONTENT;
                            response.advanceState();
                            if ( response.outputSink == null ) {
                                sink.requestWrite( null, 0 );
                                return;
                            }
                        }
                    }
                    break;
                // Finishes a size header that the three-argument write could only partly send;
                // once it is complete the state returns to CONTENT, and the chunk body follows on
                // later writes through chunkRemaining.
                case CHUNK_SIZE:
                    result = sink.write( sizeBuffer, partOffset, sizeBufferLength - partOffset );
                    partOffset += result;
                    if ( partOffset >= sizeBufferLength ) {
                        state = EncoderState.CONTENT;
                    } else {
                        return;
                    }
                    break;
                case TRAILER:
                    result = parts[ partIndex ].length - partOffset;
                    if ( result > 0 ) {
                        result = sink.write( parts[ partIndex ], partOffset, result );
                        if ( result == 0 ) {
                            return;
                        }
                    }
                    partOffset += result;
                    if ( partOffset == parts[ partIndex ].length ) {
                        partIndex ++;
                        partOffset = 0;
                        if ( partIndex == parts.length ) {
                            parts = null;
                            state = EncoderState.DONE;
                            connection.advance();
                            return;
                        }
                    }
                    break;
                case CONTENT:
                    WriteCallback listener = response.outputSink;
                    if ( listener == null ) {
                        return;
                    } else {
                        // The body source is called once per call, and writeEnd returns right
                        // after it.
                        listener.writeEnd();
                        return;
                    }
                default:
                    return;
            }
        }
    }

    @Override
    public void requestWrite( WriteCallback listener, int minSize ) { }

    @Override
    public int write( byte[] bytes, int offset, int length ) {
        if ( length == 0 || state != EncoderState.CONTENT ) {
            return 0;
        }

        int actual;

        // While continuing a chunk it never sends more than is still owed, so the next call starts
        // a fresh size header exactly at the chunk's end.
        if ( chunkRemaining > 0 ) {
            actual = sink.write( bytes, offset, Math.min( length, chunkRemaining ) );
            chunkRemaining -= actual;
            return actual;
        }

        // The digit count is the CyviDor.bitLength(length) value rounded up to a multiple of four
        // and divided by four.
        int hexSize = ( CyviDor.bitLength( length ) + 3 ) >> 2;

        sizeBuffer[ 0 ] = '\r';
        sizeBuffer[ 1 ] = '\n';

        // Digits go most significant first: with hexSize 3 and length 300 (0x12C), shifts of 8, 4
        // and 0 give 1, 2 and C.
        for ( int i = 0; i < hexSize; i ++ ) {
            sizeBuffer[ i + 2 ] = hexDigits[ ( length >> ( ( hexSize - i - 1 ) * 4 ) ) & 0xF ];
        }
        sizeBuffer[ hexSize + 2 ] = '\r';
        sizeBuffer[ hexSize + 3 ] = '\n';

        partOffset = 0;
        sizeBufferLength = hexSize + 4;
        actual = sink.write( sizeBuffer, partOffset, sizeBufferLength );
        // The size header must be complete before any data, so the rest is left for writeEnd, the
        // whole length is recorded as the chunk size, and 0 tells the caller that none of its
        // bytes were taken yet.
        if ( actual < sizeBufferLength ) {
            state = EncoderState.CHUNK_SIZE;
            partOffset += actual;
            chunkRemaining = length;
            return 0;
        }

        // Bytes the sink refuses stay in chunkRemaining, and the following calls continue the
        // chunk with them.
        actual = sink.write( bytes, offset, length );
        chunkRemaining = length - actual;
        return actual;
    }

    /**
     * Not public, so instances come only from this package or from subclasses.
     */
    protected ChunkedEncoder() {
        super( null, null );
    }
}
