package http;

/** The HTTP status lines the servers answer with. */
public enum HttpStatus {
	SWITCHING_PROTOCOLS(101, "Switching Protocols"),
	OK(200, "OK"),
	BAD_REQUEST(400, "Bad Request"),
	NOT_FOUND(404, "Not Found"),
	INTERNAL_SERVER_ERROR(500, "Internal Server Error");

	/**
	 * Always three digits, because HttpResponse writes exactly three.
	 */
	public final int code;
	public final String reason;

	HttpStatus(int code, String reason) {
		this.code = code;
		this.reason = reason;
	}
}
