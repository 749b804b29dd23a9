package http2;

/** Sends HTTP requests. */
public interface Sender {

    /**
     * Any Response already holds its full body, because its constructor drains the stream.
     */
    Response send(Request request);
}
