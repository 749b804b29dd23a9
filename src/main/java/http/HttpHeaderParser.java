/*
 * Parses an HTTP message head incrementally, one byte at a time, as a state machine. The head is
 * either a request line (method, URI, HTTP/x.y) or a status line (HTTP/x.y, three-digit code,
 * reason), followed by header fields and an empty line. The constructor picks the starting state,
 * and parse may be called repeatedly with successive chunks, because the state, the buffer and the
 * pending header name persist between calls. Each header is stored only when the next line shows
 * it is not folded. Results are read through the getters and the protected fields once parse
 * returns a non-negative index.
 */
package http;

class HttpHeaderParser {
	private ParserState state = ParserState.METHOD;
	/**
	 * Collects the token being read, so a token split across chunks is joined.
	 */
	private final StringBuilder buffer = new StringBuilder();

	private int majorVersion = -1;
	private int minorVersion = -1;
	/**
	 * True while a value's leading spaces and tabs are still being skipped. It is set again at the
	 * start of each value and each folded line.
	 */
	private boolean valueStarted = true;

	/**
	 * Name of the header whose value is in buffer; it stays set after storing. Null means no
	 * header line has been read yet, which makes a folded line invalid.
	 */
	private String headerName = null;
	private final HttpHeaders headers = new HttpHeaders();

	protected String method = null;
	protected String uri = null;

	// filled from the status line of a response
	protected int statusCode = -1;
	protected String reasonPhrase = null;

	/**
	 * Accepts HTTP header data in parts and changes the {@code HttpHeaderParser}'s internal state
	 * 
	 * @param data
	 *            byte[] holding the HTTP header
	 * @param offset
	 *            index of the first byte to parse
	 * @param length
	 *            count of bytes to be parsed
	 * @return
	 *         <ul>
	 *         <li>{@code -1} if all bytes were consumed and the header is not complete yet,
	 *         <li>{@code -2} in case of an unacceptable character,
	 *         <li>otherwise the index right after the end of the header
	 *         </ul>
	 */
	public int parse(byte[] data, int offset, int length) {
		// Turns length into an end index: offset 5 with length 3 scans indices 5, 6 and 7.
		length += offset;
		while (offset < length) {
			// Masking maps signed bytes to 0–255, so byte -1 becomes 255 and passes the 128–255
			// checks.
			char b = ((char) (data[offset++] & 0xFF));

			switch (state) {
				case METHOD:
					if (b == ' ') {
						if (buffer.length() < 1) {
							state = ParserState.ERROR;
							return -2;
						}
						method = buffer.toString();
						buffer.setLength(0);
						state = ParserState.URI;
						continue;
					}
					if (isTokenChar(b)) {
						buffer.append(b);
						continue;
					}
					state = ParserState.ERROR;
					return -2;
				case URI:
					if (b == ' ') {
						if (buffer.length() < 1) {
							state = ParserState.ERROR;
							return -2;
						}
						uri = buffer.toString();
						state = ParserState.R_H;
						continue;
					}
					if (isUriChar(b)) {
						buffer.append(b);
						continue;
					}
					state = ParserState.ERROR;
					return -2;
				case R_H:
					if (b == 'H') {
						state = ParserState.R_T1;
						continue;
					}
					state = ParserState.ERROR;
					return -2;
				case R_T1:
					if (b == 'T') {
						state = ParserState.R_T2;
						continue;
					}
					state = ParserState.ERROR;
					return -2;
				case R_T2:
					if (b == 'T') {
						state = ParserState.R_P;
						continue;
					}
					state = ParserState.ERROR;
					return -2;
				case R_P:
					if (b == 'P') {
						state = ParserState.R_SLASH;
						continue;
					}
					state = ParserState.ERROR;
					return -2;
				case R_SLASH:
					if (b == '/') {
						state = ParserState.R_MAJOR;
						continue;
					}
					state = ParserState.ERROR;
					return -2;
				case R_MAJOR:
					if (b >= '0' && b <= '9') {
						// Only one digit is taken per version part, so "HTTP/1.1" gives major 1
						// and minor 1, while "HTTP/10.0" fails at R_DOT.
						majorVersion = b - '0';
						state = ParserState.R_DOT;
						continue;
					}
					state = ParserState.ERROR;
					return -2;
				case R_DOT:
					if (b == '.') {
						state = ParserState.R_MINOR;
						continue;
					}
					state = ParserState.ERROR;
					return -2;
				case R_MINOR:
					if (b >= '0' && b <= '9') {
						minorVersion = b - '0';
						// The request line must end with CR right after the minor digit. Its LF is
						// then handled by the same LF state as header lines.
						state = ParserState.CR;
						continue;
					}
					state = ParserState.ERROR;
					return -2;
				case CR:
					if (b == '\r') {
						state = ParserState.LF;
						continue;
					}
					state = ParserState.ERROR;
					return -2;
				case S_H:
					if (b == 'H') {
						state = ParserState.S_T1;
						continue;
					}
					state = ParserState.ERROR;
					return -2;
				case S_T1:
					if (b == 'T') {
						state = ParserState.S_T2;
						continue;
					}
					state = ParserState.ERROR;
					return -2;
				case S_T2:
					if (b == 'T') {
						state = ParserState.S_P;
						continue;
					}
					state = ParserState.ERROR;
					return -2;
				case S_P:
					if (b == 'P') {
						state = ParserState.S_SLASH;
						continue;
					}
					state = ParserState.ERROR;
					return -2;
				case S_SLASH:
					if (b == '/') {
						state = ParserState.S_MAJOR;
						continue;
					}
					state = ParserState.ERROR;
					return -2;
				case S_MAJOR:
					if (b >= '0' && b <= '9') {
						majorVersion = b - '0';
						state = ParserState.S_DOT;
						continue;
					}
					state = ParserState.ERROR;
					return -2;
				case S_DOT:
					if (b == '.') {
						state = ParserState.S_MINOR;
						continue;
					}
					state = ParserState.ERROR;
					return -2;
				case S_MINOR:
					if (b >= '0' && b <= '9') {
						minorVersion = b - '0';
						state = ParserState.SPACE;
						continue;
					}
					state = ParserState.ERROR;
					return -2;
				case SPACE:
					if (b == ' ') {
						state = ParserState.STATUS_CODE;
						continue;
					}
					state = ParserState.ERROR;
					return -2;
				case STATUS_CODE:
					if (b >= '0' && b <= '9') {
						buffer.append(b);
						continue;
					}
					if (b == ' ') {
						// Exactly three digits are required: "200" gives statusCode 200, while
						// "20" or "2000" fails.
						if (buffer.length() != 3) {
							state = ParserState.ERROR;
							return -2;
						}
						statusCode = Integer.parseInt(buffer.toString());
						buffer.setLength(0);
						state = ParserState.STATUS_MESSAGE;
						continue;
					}
					// any other character is skipped
					break;
				case STATUS_MESSAGE:
					if (isTextChar(b)) {
						buffer.append(b);
						continue;
					}
					// CR ends the reason, which may be empty, as in "HTTP/1.1 204 \r".
					if (b == '\r') {
						reasonPhrase = buffer.toString();
						buffer.setLength(0);
						state = ParserState.LF;
						continue;
					}
					state = ParserState.ERROR;
					return -2;
				case LF:
					if (b == '\n') {
						state = ParserState.HEADER;
						continue;
					}
					state = ParserState.ERROR;
					return -2;
				// HEADER is entered after every LF and decides what the next line is. Whitespace
				// means a folded continuation of the previous value, and CR means the empty line
				// ending the head. Anything else starts a new header after the pending one is
				// stored.
				case HEADER:
					if (b == ' ' || b == '\t') {
						if (headerName == null) {
							state = ParserState.ERROR;
							return -2;
						}
						// Trims trailing spaces and tabs from the value so far, reusing b as the
						// last buffer char (0 when empty), so the fold is joined with one space.
						b = buffer.length() > 0 ? buffer.charAt(buffer.length() - 1) : 0;
						while ((buffer.length() > 0) && (b == ' ' || b == '\t')) {
							buffer.setLength(buffer.length() - 1);
							b = buffer.length() > 0 ? buffer.charAt(buffer.length() - 1) : 0;
						}
						buffer.append(' ');

						valueStarted = true;
						state = ParserState.VALUE;
						// Stepping back lets VALUE see the whitespace byte again, where
						// valueStarted skips it with the rest of the leading whitespace.
						--offset;
						continue;
					}

					if (headerName != null) {
						headers.add(headerName, buffer.toString());
					}
					// empty line: final CRLF
					if (b == '\r') {
						state = ParserState.LASTLF;
						continue;
					}
					buffer.setLength(0);
					state = ParserState.NAME;
					// Re-reads this byte as the first character of the name.
					--offset;
					continue;
				case NAME:
					// ':' is not a token char, so it ends the name; "Host: x" gives name "Host".
					if (b == ':') {
						if (buffer.length() < 1) {
							state = ParserState.ERROR;
							return -2;
						}
						headerName = buffer.toString();
						valueStarted = true;
						buffer.setLength(0);
						state = ParserState.VALUE;
						continue;
					}
					if (isTokenChar(b)) {
						buffer.append(b);
						continue;
					}
					state = ParserState.ERROR;
					return -2;
				case VALUE:
					if (b == '\r') {
						state = ParserState.LF;
						continue;
					}
					// Leading whitespace is dropped, but once a visible char is seen, later spaces
					// and tabs are kept inside the value.
					if (b == ' ' || b == '\t') {
						if (!valueStarted) {
							buffer.append(b);
						}
						continue;
					}
					if (isVisibleChar(b)) {
						valueStarted = false;
						buffer.append(b);
						continue;
					}
					state = ParserState.ERROR;
					return -2;
				case LASTLF:
					if (b == '\n') {
						state = ParserState.DONE;
						// offset already points past the LF, so this is the index right after the
						// head.
						return offset;
					}
					state = ParserState.ERROR;
					return -2;
				case DONE:
					// A call made after completion returns the offset it was given, since offset
					// was advanced once.
					return offset - 1;
				// Covers ERROR, so after a failure every call that has bytes to read returns -2.
				default:
					return -2;
			}
		}
		return -1;
	}

	public HttpHeaderParser(ParserState initialState) {
		state = initialState;
	}

	public int getMajorVersion() {
		return majorVersion;
	}

	public int getMinorVersion() {
		return minorVersion;
	}

	public HttpHeaders getHeaders() {
		return headers;
	}

	/**
	 * Accepts A–Z, '^' to '~' except braces (lowercase included), and '!' to '9' except '"',
	 * parentheses, ',' and '/'. Space and ':' fall outside, which is what ends methods and names.
	 */
	private boolean isTokenChar(char b) {
		return (b >= 'A' && b <= 'Z') || (b >= '^' && b <= '~' && b != '{' && b != '}')
				|| (b >= '!' && b <= '9' && b != '"'
						&& b != '(' && b != ')' && b != ',' && b != '/');
	}

	/**
	 * Accepts letters, digits and the punctuation in these ranges, but not space, so a space ends
	 * the URI.
	 */
	private boolean isUriChar(char b) {
		return (b >= 'a' && b <= 'z') || (b >= '?' && b <= '[') || (b >= '$' && b <= ';')
				|| b == '_' || b == '!' || b == '=' || b == ']' || b == '~'
				|| b == '{' || b == '}';
	}

	/**
	 * Printable ASCII without space, plus bytes 128–255.
	 */
	private boolean isVisibleChar(char b) {
		return (b >= '!' && b <= '~') || (b >= 128 && b <= 255);
	}

	/**
	 * Same as isVisibleChar plus space and tab; used for the reason phrase.
	 */
	private boolean isTextChar(char b) {
		return (b >= ' ' && b <= '~') || (b >= 128 && b <= 255) || b == '\t';
	}
}
