package http2;

import app.buffer.ByteArrayBuffer;
import app.stream.api.ByteSinkWriter;

/** A POST whose body is written into {@link #bodyStream()}. */
public class PostRequest extends Request {
    private final ByteArrayBuffer body = new ByteArrayBuffer();

    public PostRequest(String url) {
        super(url, Method.POST);
    }

    public ByteSinkWriter bodyStream() {
        return body;
    }

    /**
     * Never returns null: a body that was never written comes back as an empty array.
     */
    public byte[] getBody() {
        byte[] bytes = body.bytes();
        return bytes != null ? bytes : new byte[0];
    }
}
