package http2;

import java.util.LinkedHashMap;
import java.util.Map;

/** An HTTP request that a {@link Sender} sends. */
public class Request {

    public enum Method {
        GET, POST;

        public String getName() {
            return name();
        }
    }

    private final String url;
    private final Method method;
    /**
     * Insertion-ordered, so getHeaders() yields headers in the order they were first added.
     */
    private final Map<String, String> headers = new LinkedHashMap<>();

    public Request(String url) {
        this(url, Method.GET);
    }

    protected Request(String url, Method method) {
        this.url = url;
        this.method = method;
    }

    public String getUrl() {
        return url;
    }

    public Method getMethod() {
        return method;
    }

    /**
     * This is a view of the live map, not a copy.
     */
    public Iterable<Map.Entry<String, String>> getHeaders() {
        return headers.entrySet();
    }
}
