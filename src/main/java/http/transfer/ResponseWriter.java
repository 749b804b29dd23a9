/*
 * Represents one received request and the channel for answering it. The constructor splits the URI
 * into path and query and records how the request body is framed, and getters expose the request.
 * A plain response is sent once through sendFull, which closes this writer and appends a
 * ResponseWriter2 to the connection. As a DuplexChannel it stores read and write callbacks and
 * forwards them to the delegate only after advanceState bridges an upgraded response; in a chunked
 * response, writes go through ChunkedEncoder.
 */
package http.transfer;

import app.net.callbacks.DataHandler;
import app.net.callbacks.DuplexChannel;
import app.net.callbacks.ReadCallback;
import app.net.callbacks.ShutdownMode;
import app.net.callbacks.WriteCallback;
import http.HttpHeaders;
import http.HttpRequestHead;
import http.HttpStatus;
import java.util.Map;

public class ResponseWriter implements DuplexChannel {

    private final ResponseConnection connection;
    private final DuplexChannel delegate;
    private final Object requestTag;
    private final boolean keepOpen;
    private final String method;
    private final String path;
    private final String query;
    private final int sendBufferSize;
    private final int recvBufferSize;
    private final HttpHeaders requestHeaders;
    private Map extraHeaders;
    private HttpHeaders responseHeaders;
    private final byte[] initialBody;
    private byte[] pendingBytes;
    private int bodyOffset;
    private int bodyLength;
    /**
     * Controls read and read forwarding; in this class only advanceState sets it, when an upgrade
     * is bridged.
     */
    private boolean readable;
    private BodyState bodyState;
    private ResponseState state;
    private ChunkedEncoder chunkEncoder;

    private DataHandler listener;
    private ShutdownMode closeReason;
    private boolean hasBody;
    private Exception failure;

    /**
     * Callbacks and flags kept from requestRead and requestWrite and replayed to the delegate on
     * bridging; outputSink and outputFlags are package-visible because ChunkedEncoder reads
     * outputSink directly.
     */
    private ReadCallback inputSink;
    private int inputFlags;
    WriteCallback outputSink;
    int outputFlags;

    /**
     * Called by ChunkedEncoder once all its header parts are sent. A chunked response moves to
     * content. An upgraded one becomes bridged, turns reading on and hands the stored callbacks to
     * the delegate, because until then requestRead and requestWrite only recorded them. Other
     * states are left unchanged.
     */
    void advanceState() {
        switch ( state ) {
            case CHUNKED_HEADER:
                state = ResponseState.CHUNKED_CONTENT;
                break;
            case UPGRADED_HEADER:
                state = ResponseState.UPGRADED_BRIDGED;
                readable = true;
                delegate.requestRead( inputSink, inputFlags );
                delegate.requestWrite( outputSink, outputFlags );
                break;
            default:
                break;
        }
    }

    public ResponseWriter(
            ResponseConnection connection,
            DuplexChannel delegate,
            Object requestTag,
            boolean keepOpen,
            HttpRequestHead requestHead,
            boolean isChunked,
            byte[] initialBody,
            byte[] pendingBytes,
            int bodyOffset,
            int bodyLength
            ) {
        String uri = requestHead.getUri();
        String query = "";
        // Splits at the first '?': "/a?x=1&y" gives path "/a" and query "x=1&y"; without a '?' the
        // query is empty.
        int pos = uri.indexOf( '?' );
        if ( pos >= 0 ) {
            query = uri.substring( pos + 1 );
            uri = uri.substring( 0, pos );
        }
        this.connection = connection;
        this.delegate = delegate;
        this.requestTag = requestTag;
        this.keepOpen = keepOpen;
        this.method = requestHead.getMethod();
        this.path = uri;
        this.query = query;
        // These two fields receive the request's major and minor version numbers, which sendFull
        // passes on to ResponseWriter2.
        this.sendBufferSize = requestHead.getMajorVersion();
        this.recvBufferSize = requestHead.getMinorVersion();
        this.requestHeaders = requestHead.getHeaders();
        this.extraHeaders = null;
        this.responseHeaders = null;
        this.initialBody = initialBody;
        this.pendingBytes = pendingBytes;
        this.bodyOffset = bodyOffset;
        this.bodyLength = bodyLength;
        this.readable = false;
        // A body given up front counts as complete; otherwise the chunked flag picks
        // chunked-length parsing or raw data.
        this.bodyState = initialBody == null ? ( isChunked ? BodyState.CHUNKED_LEN : BodyState.RAW_DATA ) : BodyState.CONTENT_DONE;
        this.state = ResponseState.PENDING;
        this.listener = null;
        this.inputSink = null;
        this.outputSink = null;
        this.closeReason = null;
        // hasBody decides in setHandler whether the handler is also told that the read side is
        // closed.
        this.hasBody = initialBody != null;
        this.failure = null;
    }

    //#region request introspection

    public Object getRequestTag() { return requestTag; }

    public String getMethod() { return method; }

    public String getPath() { return path; }

    public HttpHeaders getRequestHeaders() { return requestHeaders; }

    public String getRequestHeader( String name ) { return requestHeaders.getFirst( name ); }

    public byte[] getInitialBody() { return initialBody; }

    //#endregion request introspection

    //#region sending the response

    public void sendStatus( int statusCode, String reasonPhrase, byte[]... content ) {
        sendFull( statusCode, reasonPhrase, null, content );
    }

    public void sendStatusLine( HttpStatus status, byte[]... content ) {
        sendFull( status.code, status.reason, null, content );
    }

    public void sendOk( HttpHeaders headers, byte[]... content ) {
        sendFull( 200, "OK", headers, content );
    }

    public void sendStatusWithHeaders( HttpStatus status, HttpHeaders headers, byte[]... content ) {
        sendFull( status.code, status.reason, headers, content );
    }

    public void sendFull(
            int statusCode,
            String reasonPhrase,
            HttpHeaders headers,
            byte[]... content ) {
        // A writer answers once: the first call moves it to CLOSED, so a second call, or a call
        // after start, throws IllegalStateException.
        if ( state != ResponseState.PENDING ) {
            throw new IllegalStateException();
        } else {
            state = ResponseState.CLOSED;
            connection.reset();
            // ResponseWriter2 carries the status, headers and content; this writer only hands it
            // to the connection.
            ResponseWriter2 response = new ResponseWriter2(
                                                connection,
                                                delegate,
                                                statusCode,
                                                reasonPhrase,
                                                sendBufferSize,
                                                recvBufferSize,
                                                headers,
                                                content );
            connection.append( response );
        }
    }

    //#endregion sending the response

    //#region channel

    @Override
    public void setHandler( DataHandler handler ) {
        // Setting the same handler again does nothing; replacing one handler with another closes
        // the old one with MIGRATE, while clearing to null does not.
        if ( handler != listener ) {
            if ( listener != null && handler != null ) {
                listener.onClosed( ShutdownMode.MIGRATE, null );
            }
            listener = handler;
            if ( listener != null ) {
                // The new handler gets the request tag through onData. With no body and no close
                // reason nothing more follows; with a body or CLOSE_READ it also gets
                // onClosed(CLOSE_READ); otherwise it gets only onClosed with the stored reason and
                // failure.
                if ( closeReason == null && ! hasBody ) {
                    listener.onData( requestTag );
                } else if ( closeReason == ShutdownMode.CLOSE_READ || hasBody ) {
                    listener.onData( requestTag );
                    listener.onClosed( ShutdownMode.CLOSE_READ, null );
                } else {
                    listener.onClosed( closeReason, failure );
                }
            }
        }
    }

    @Override
    public void requestRead( ReadCallback sink, int minBytes ) {
        // Identical repeat requests are ignored; otherwise the callback is stored and forwarded
        // only when reading is on.
        if ( sink != inputSink || minBytes != inputFlags ) {
            inputSink = sink;
            inputFlags = minBytes;
            if ( readable ) {
                delegate.requestRead( sink, minBytes );
            }
        }
    }

    @Override
    public int read( byte[] bytes, int offset, int length ) {
        if ( ! readable ) {
            return 0;
        } else {
            return delegate.read( bytes, offset, length );
        }
    }

    @Override
    public boolean isReadable() {
        // Reports the delegate's state even while read still returns 0.
        return delegate.isReadable();
    }

    @Override
    public void requestWrite( WriteCallback sink, int minBytes ) {
        // Until the response is bridged the callback is only stored, and ChunkedEncoder reads it
        // from outputSink.
        if ( sink != outputSink || minBytes != outputFlags ) {
            this.outputSink = sink;
            this.outputFlags = minBytes;
            if ( state == ResponseState.UPGRADED_BRIDGED ) {
                delegate.requestWrite( sink, minBytes );
            }
        }
    }

    @Override
    public int write( byte[] bytes, int offset, int length ) {
        // Chunked content goes through the encoder's framing and bridged data goes straight to the
        // delegate; in any other state no bytes are accepted.
        switch ( state ) {
            case CHUNKED_CONTENT:
                return chunkEncoder.write( bytes, offset, length );
            case UPGRADED_BRIDGED:
                return delegate.write( bytes, offset, length );
            default:
                return 0;
        }
    }

    @Override
    public void start() {
        // For a chunked response, writeHeaders(null) queues the end-of-stream block, and a bridged
        // one starts the delegate. Every path leaves the writer CLOSED, so a later sendFull
        // throws.
        switch ( state ) {
            case CHUNKED_HEADER:
            case CHUNKED_CONTENT:
                chunkEncoder.writeHeaders( null );
                break;
            case UPGRADED_BRIDGED:
                delegate.start();
                break;
            default:
                break;
        }
        state = ResponseState.CLOSED;
    }

    @Override
    public void onError( Exception error ) {
        // Errors go straight to the delegate whatever the state.
        delegate.onError( error );
    }

    //#endregion channel
}
