/*
 * Imports firewall rules from a multipart/form-data upload, parsing the body as bytes arrive.
 * handleImport checks the Content-Type, takes the boundary and builds a parser that registers
 * itself as the response's handler. Each setReadChannel call reads at most 256 bytes and drives a
 * state machine whose position (state, matchIndex, partial address and name) lives in fields
 * between calls. The body must open with the delimiter and a part whose Content-Disposition
 * mentions importfile. Then each "allow" or "block" line with an IPv4 address, a host name or a
 * "*." name adds a rule to the HostRuleList, other lines are skipped, and the closing delimiter
 * ends the response with OK.
 */
package firewall;

import app.buffer.CharArrayBuffer;
import app.link.ConnectionBase;
import http.HttpRequestHead;
import http.HttpStatus;
import http.server.HttpRequest;
import http.server.HttpResponse;
import http.server.ResponseBuilder;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import net.prinemex.Address;
import session.CloseReason;
import session.SessionHandler;
import session.SessionListener;

public class MultipartImportParser
		implements SessionHandler {
	// Remaining letters of the "allow " and "block " keywords after their first letter
	private static final byte[] allowKeywordLower = new byte[]{'l', 'l', 'o', 'w', ' '};
	private static final byte[] allowKeywordUpper = new byte[]{'L', 'L', 'O', 'W', ' '};
	private static final byte[] blockKeywordLower = new byte[]{'l', 'o', 'c', 'k', ' '};
	private static final byte[] blockKeywordUpper = new byte[]{'L', 'O', 'C', 'K', ' '};
	/**
	 * Each read fills at most these 256 bytes, so every state must be able to stop and resume in
	 * the middle of a token.
	 */
	private final byte[] buffer = new byte[256];
	private final ByteBuffer bufferView = ByteBuffer.wrap(buffer);
	/**
	 * Opening delimiter; the closing delimiter is matched against this same array minus its final
	 * CRLF.
	 */
	private final byte[] boundary;
	private final HostRuleList rules;
	private final HttpResponse response;
	private final ConnectionBase callback;
	private final HttpRequestHead multipartParser;
	private final CharArrayBuffer hostBuilder;
	/**
	 * matchIndex counts the matched bytes of whichever fixed sequence, delimiter or keyword, the
	 * current state compares.
	 */
	private ParseState state = ParseState.START_BOUNDARY;
	private boolean allowed;
	private int matchIndex = 0;
	/**
	 * Shifted left 8 bits per octet; four shifts push out every bit of a previous line's address,
	 * so no reset is needed.
	 */
	private int address;
	/**
	 * Holds -1 until a digit of the current octet is read, so a '.' can reject an empty octet.
	 */
	private int octet;
	private int octetCount;
	private boolean lastWasDot;
	private boolean lastWasHyphen;
	/**
	 * Set by any letter, because the check is b >= 65; a host name is accepted only when this is
	 * true.
	 */
	private boolean hasUpperCase;
	private boolean wildcard;
	private boolean ruleChanged;

	public static ResponseBuilder handleImport(ConnectionBase controller, HostRuleList ruleList, HttpRequest request) {
		String contentType = request.getHeader("Content-Type");
		// A missing or non-multipart type answers NOT_FOUND without reading the body.
		if (contentType == null || !contentType.toLowerCase().startsWith("multipart/form-data")) {
			System.out.println("No or invalid content-type header --> returning error");
			return new ResponseBuilder(HttpStatus.NOT_FOUND);
			}
		int boundaryPos = contentType.toLowerCase().indexOf("boundary=");
		if (boundaryPos < 0) {
			System.out.println("Invalid content-type header --> returning error");
			return new ResponseBuilder(HttpStatus.NOT_FOUND);
			}
		// The 9 skips "boundary=", e.g. "multipart/form-data; boundary=xyz" gives "xyz".
		String boundary = contentType.substring(boundaryPos + 9);
		System.out.println("Boundary: " + boundary);
		// The parser sets itself as the response handler, so it needs no reference here; returning
		// null leaves the reply to it.
		new MultipartImportParser(controller, ruleList, request, boundary);
		return null;
		}

	private MultipartImportParser(ConnectionBase controller, HostRuleList ruleList, HttpRequest request, String boundary) {
		// Delimiter line: "--" + boundary + CRLF
		byte[] boundaryBytes = boundary.getBytes();
		int boundaryLength = boundaryBytes.length;
		// e.g. boundary "xyz" gives the 7 bytes "--xyz\r\n"; getBytes uses the platform default
		// charset.
		this.boundary = new byte[boundaryLength + 4];
		this.boundary[0] = '-';
		this.boundary[1] = '-';
		System.arraycopy(boundaryBytes, 0, this.boundary, 2, boundaryLength);
		this.boundary[boundaryLength + 2] = '\r';
		this.boundary[boundaryLength + 3] = '\n';
		callback = controller;
		rules = ruleList;
		response = request.startResponse();
		multipartParser = new HttpRequestHead(true);
		hostBuilder = new CharArrayBuffer();
		ruleChanged = false;
		response.setHandler(this);
		// Status starts as OK, and the error paths overwrite it with BAD_REQUEST before closing.
		response.setStatus(HttpStatus.OK);
		response.setReadEnabled(true);
		}

	@Override
	public void onAttached(SessionListener socket, Object identifier) {
		}

	@Override
	public void setReadChannel(ReadableByteChannel stream)
			throws IOException {
		((Buffer) bufferView).clear();
		int read = stream.read(bufferView);
		int next;
		// A negative count means end of stream, which closes the response in whatever state the
		// parser is.
		if (read < 0) {
			response.close();
			return;
			}
		int i = 0;
		// A state that only picks the next state steps i back, so that state sees the same byte
		// again.
		while (i < read) {
			switch (state) {
				case START_BOUNDARY:
					++i;
					// matchIndex persists between reads, so a delimiter split across two reads
					// still matches, while any mismatch fails the request.
					if (buffer[i - 1] == boundary[matchIndex++]) {
						if (matchIndex == boundary.length) {
							state = ParseState.HEADERS;
							break;
							}
						break;
						}
					System.out.println("Invalid message body");
					response.setStatus(HttpStatus.BAD_REQUEST);
					response.close();
					return;
				case HEADERS:
					// -1 means more input is needed and ends this buffer, other negative values
					// are errors, and a non-negative value is the index just past the part
					// headers.
					next = multipartParser.parse(buffer, i, read - i);
					if (next == -1) {
						i = read;
						break;
						}
					if (next < 0) {
						System.out.println("Invalid section header");
						response.setStatus(HttpStatus.BAD_REQUEST);
						response.close();
						return;
						}
					String contentDisposition = multipartParser.getHeaders().getFirst("Content-Disposition");
					if (contentDisposition == null || !contentDisposition.toLowerCase().startsWith("form-data")
							|| !contentDisposition.toLowerCase().contains("importfile")) {
						System.out.println("Invalid content-disposition header");
						response.setStatus(HttpStatus.BAD_REQUEST);
						response.close();
						return;
						}
					i = next;
					state = ParseState.LINE_START;
					break;
				case LINE_START:
					switch (buffer[i++]) {
						case 'a':
						case 'A':
							matchIndex = 0;
							state = ParseState.ALLOW;
							break;
						case 'b':
						case 'B':
							matchIndex = 0;
							state = ParseState.BLOCK;
							break;
						case '-':
							// The '-' just read is boundary[0], so matching goes on at index 1.
							matchIndex = 1;
							state = ParseState.END_BOUNDARY;
							break;
						case ' ':
						case '\t':
							break;
						default:
							--i;
							state = ParseState.LF;
						}
					break;
				case ALLOW:
					// Each letter matches in either case, e.g. "aLlOw " is accepted; matchIndex 5
					// means the trailing space matched too.
					if (buffer[i++] != allowKeywordLower[matchIndex++] && buffer[i - 1] != allowKeywordUpper[matchIndex - 1]) {
						--i;
						state = ParseState.LF;
						break;
						}
					if (matchIndex != 5)
						break;
					allowed = true;
					state = ParseState.HOST_START;
					break;
				case BLOCK:
					++i;
					if (buffer[i - 1] != blockKeywordLower[matchIndex++] && buffer[i - 1] != blockKeywordUpper[matchIndex - 1]) {
						--i;
						state = ParseState.LF;
						break;
						}
					if (matchIndex != 5)
						break;
					allowed = false;
					state = ParseState.HOST_START;
					break;
				case HOST_START:
					// Only looks at the byte: a digit starts an IPv4 attempt, a letter a host
					// name, and '*' must be followed by '.'.
					byte b = buffer[i];
					if (b >= 48 && b <= 57) {
						hostBuilder.reset();
						octet = -1;
						octetCount = 0;
						lastWasDot = true;
						lastWasHyphen = false;
						hasUpperCase = false;
						wildcard = false;
						state = ParseState.IPv4_HOST;
						break;
						}
					if ((b >= 97 && b <= 122) || (b >= 65 && b <= 90)) {
						hostBuilder.reset();
						lastWasDot = true;
						lastWasHyphen = false;
						hasUpperCase = false;
						wildcard = false;
						state = ParseState.STRING_HOST;
						break;
						}
					if (b == 42) {
						++i;
						state = ParseState.NEEDS_DOT;
						break;
						}
					if (b == 32 || b == 9) {
						++i;
						break;
						}
					state = ParseState.LF;
					break;
				case IPv4_HOST:
					++i;
					b = buffer[i - 1];
					if (b >= 48 && b <= 57) {
						hostBuilder.append((char)b);
						lastWasDot = false;
						// Digits build the value in base 10, e.g. "19": -1 becomes 1, then 1*10+9
						// = 19; any value over 255 drops the line.
						octet = ((((octet == -1) ? 0 : octet * 10) + b) - 48);
						if (octet > 255) {
							state = ParseState.LF;
							break;
							}
						break;
						}
					// A dot needs a digit before it and at most three are taken, each folding the
					// finished octet into address.
					if (b == 46 && octet >= 0 && octetCount < 3) {
						hostBuilder.append((char)b);
						lastWasDot = true;
						address <<= 8;
						address |= octet;
						++octetCount;
						octet = -1;
						break;
						}
					if ((b == 32 || b == 9 || b == 13 || b == 10) && octet >= 0 && octetCount == 3) {
						address <<= 8;
						address |= octet;
						System.out.println((allowed ? "Allow " : "Block ") + new Address(address));
						if (rules != null) {
							rules.addAddressRule(new Address(address), allowed);
							ruleChanged = true;
							}
						--i;
						state = ParseState.LF;
						break;
						}
					// Not a complete IPv4 address: continue as a host name
					--i;
					// hostBuilder keeps the characters read so far, so "123abc" ends up as the
					// name "123abc".
					state = ParseState.STRING_HOST;
					break;
				case STRING_HOST:
					++i;
					b = buffer[i - 1];
					if ((b >= 97 && b <= 122) || (b >= 65 && b <= 90) || (b >= 48 && b <= 57)) {
						hostBuilder.append((char)b);
						lastWasDot = false;
						lastWasHyphen = false;
						if (b < 65)
							break;
						hasUpperCase = true;
						break;
						}
					// A hyphen may not begin a label and a dot may not follow a dot or hyphen, so
					// empty labels are refused.
					if (b == 45 && !lastWasDot) {
						hostBuilder.append((char)b);
						lastWasHyphen = true;
						break;
						}
					if (b == 46 && !lastWasDot && !lastWasHyphen) {
						hostBuilder.append((char)b);
						lastWasDot = true;
						break;
						}
					// Any other character, or a name without a letter, drops the whole line
					// without adding a rule.
					if ((b == 32 || b == 9 || b == 13 || b == 10) && hasUpperCase && !hostBuilder.isEmpty()) {
						System.out.println((allowed ? "Allow " : "Block ") + (wildcard ? "*." : "") + hostBuilder.toString());
						if (rules != null) {
							rules.addHostRule(hostBuilder.toString(), wildcard, allowed);
							ruleChanged = true;
							}
						--i;
						state = ParseState.LF;
						break;
						}
					--i;
					state = ParseState.LF;
					break;
				case NEEDS_DOT:
					b = buffer[i++];
					// The reset is done here because HOST_START consumed the '*' without resetting
					// hostBuilder.
					if (b == 46) {
						hostBuilder.reset();
						lastWasDot = true;
						lastWasHyphen = false;
						hasUpperCase = false;
						wildcard = true;
						state = ParseState.STRING_HOST;
						break;
						}
					--i;
					state = ParseState.LF;
					break;
				case LF:
					++i;
					// Everything up to and including LF is skipped, so a CR before it needs no
					// case of its own.
					if (buffer[i - 1] == '\n') {
						state = ParseState.LINE_START;
						break;
						}
					break;
				case END_BOUNDARY:
					++i;
					// A mismatch means the line starting with '-' was not a delimiter, and it is
					// skipped like any other line.
					if (buffer[i - 1] != boundary[matchIndex++]) {
						state = ParseState.LF;
						break;
						}
					if (ruleChanged) {
						if (callback != null)
							callback.detach();
						// Cleared so that onClosed does not detach the controller a second time.
						ruleChanged = false;
						}
					// The closing delimiter is matched without its trailing CRLF
					if (matchIndex != boundary.length - 2)
						break;
					// e.g. boundary "xyz": matching stops at matchIndex 5, after "--xyz", and the
					// bytes after it are not read.
					response.setStatus(HttpStatus.OK);
					response.close();
					return;
				}
			}
		}

	@Override
	public boolean handleReadError(IOException exception) {
		return false;
		}

	@Override
	public void setWriteChannel(WritableByteChannel stream) {
		}

	@Override
	public boolean handleWriteError(IOException exception) {
		return false;
		}

	@Override
	public void onClosed(CloseReason reason, Exception exception) {
		// A close after rules were added but before the closing delimiter still detaches the
		// controller.
		if (!ruleChanged)
			return;
		if (callback != null)
			callback.detach();
		}
}
