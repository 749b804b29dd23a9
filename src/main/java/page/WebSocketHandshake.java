package page;

import app.util.Factory;
import http.HttpStatus;
import http.server.HttpRequest;
import http.server.HttpResponse;
import http.server.ResponseBuilder;
import app.text.TextUtils;
import codec.base64.Base64;
import java.security.MessageDigest;

/** Opens a WebSocket (RFC 6455) to a page the factory makes. */
public class WebSocketHandshake {
	private static final String GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";

	/** What to answer: null once the socket is open, else the refusal. */
	public final ResponseBuilder response;

	private WebSocketHandshake(ResponseBuilder response) {
		this.response = response;
	}

	public static WebSocketHandshake upgrade(Factory pages, HttpRequest request) {
		String key = request.getHeader("Sec-WebSocket-Key");
		String upgrade = request.getHeader("Upgrade");
		// Without a key or a websocket Upgrade header nothing is started and the caller answers
		// 400.
		if (key == null || upgrade == null || !upgrade.equalsIgnoreCase("websocket"))
			return new WebSocketHandshake(new ResponseBuilder(HttpStatus.BAD_REQUEST));
		String accept;
		try {
			// The accept value is Base64 of the SHA-1 of the trimmed key followed by the fixed
			// GUID; the browser checks it before opening the socket.
			accept = Base64.encode(MessageDigest.getInstance("SHA-1").digest(TextUtils.toUtf8Bytes(key.trim() + GUID)));
		} catch (Exception e) {
			// The response is not started yet, so the caller can still answer 500.
			return new WebSocketHandshake(new ResponseBuilder(HttpStatus.INTERNAL_SERVER_ERROR));
		}
		HttpResponse response = request.startResponse();
		response.setStatus(HttpStatus.SWITCHING_PROTOCOLS);
		response.addHeader("Upgrade", "websocket");
		response.addHeader("Connection", "Upgrade");
		response.addHeader("Sec-WebSocket-Accept", accept);
		((Page) pages.create()).attach(response, null);
		// Null means the response is started and now owned by the page.
		return new WebSocketHandshake(null);
	}
}
