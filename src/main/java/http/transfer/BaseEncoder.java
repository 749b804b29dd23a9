package http.transfer;

import app.net.callbacks.WriteCallback;
import app.net.callbacks.WriteSink;

/*
 * Chunked encoder
 * ---------------
 *
 * Wraps a WriteSink with chunked encoding semantics.
 *
 * Writing headers:
 *
 *  '\r\n0' ( '\r\n' [name] ': ' [value] ) * '\r\n'
 *
 * Content frames:
 *
 *  [ '\r\n' shex '\r\n' byte * size ] * '\r\n0\r\n\r\n'
 *
 * The shex sequence is the frame size in hexadecimal digits, using ASCII characters.
 *
 */
abstract class BaseEncoder implements WriteCallback {

    /**
     * Starts null; left package-private so other classes in http.transfer can set it directly.
     */
    BaseEncoder next = null;
    protected final ResponseConnection connection;
    protected final WriteSink sink;

    /**
     * Subclasses supply the WriteCallback methods; both references are stored as given.
     */
    public BaseEncoder( ResponseConnection connection, WriteSink sink ) {
        this.connection = connection;
        this.sink = sink;
    }
}
