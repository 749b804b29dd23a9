package http2;

import app.text.TextUtils;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/** The status, headers and body of an HTTP response. */
public class Response {
    private final int statusCode;
    private final String message;
    private final byte[] body;
    private final Map<String, String> headers = new LinkedHashMap<>();

    /** Reads the whole body from the stream. */
    public Response(int statusCode, String message, InputStream body) throws IOException {
        this.statusCode = statusCode;
        this.message = message;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // The stream is always closed, even when a read throws. Reading stops at the first read()
        // result of zero or less.
        try {
            for (int n; (n = body.read(buffer)) > 0; ) out.write(buffer, 0, n);
        } finally {
            body.close();
        }
        this.body = out.toByteArray();
    }

    /**
     * Setting an existing name replaces its value but keeps the position where it was first set.
     */
    public void setHeader(String name, String value) {
        headers.put(name, value);
    }

    public int getStatusCode() {
        return statusCode;
    }

    /**
     * Decodes the whole stored body as UTF-8.
     */
    public String getBodyText() {
        return TextUtils.fromUtf8Bytes(body, 0, body.length);
    }
}
