/*
 * Works out from the first byte whether a client speaks HTTP proxy, SOCKS4/4a or SOCKS5, then
 * parses its request through a ProxyState machine whose progress lives in fields, so parsing can
 * resume across calls. read drives the machine, readEnd feeds it single bytes pulled from the
 * channel, and write and writeEnd send the two-byte SOCKS5 method reply kept in buffer. Once a
 * target is known it pairs it with the client address from connection.second in a new
 * HandshakeState, runs the authenticator if there is one, and passes a reply object to the
 * SocksListener. attachConnection (directly or through onData) must run first, as it stores
 * connection and starts reading.
 */
package app.session;

import app.net.callbacks.CombinedHandler;
import app.net.callbacks.DuplexChannel;
import app.net.callbacks.ShutdownMode;
import auth.Authenticator;
import http.HeaderEntry;
import http.HttpHeaders;
import http.HttpRequestHead;
import net.prinemex.Address;
import net.prinemex.HandshakeState;
import net.prinemex.HostPort;
import net.prinemex.HostnameAddress;
import net.prinemex.IpAddress;
import net.prinemex.Ipv6Address;
import socks.SocksListener;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Iterator;
import java.util.List;

class SocksProxyHandler implements CombinedHandler {

	private final DuplexChannel channel;
	private final Authenticator authenticator;
	private final boolean enabled;
	/**
	 * Starts as the value given to the constructor; when an authenticator is set, each request
	 * replaces it with the authenticator's result before it goes to the listener.
	 */
	private Object filterResult;
	private final Object attachment;
	private final SocksListener handler;

	private ProxyState state;

	private HandshakeState connection;

	/**
	 * Scratch space reused in turn for the SOCKS5 method list, the two-byte method reply, then the
	 * domain name or the 16 IPv6 bytes; bufferPos and bufferLen track whichever use is current.
	 */
	private byte[] buffer;
	private int bufferPos;
	private int bufferLen;

	private HttpRequestHead httpRequest = null;
	private StringBuilder domainBuilder;
	/**
	 * IPv4 address packed big-endian, e.g. bytes 10, 0, 0, 1 give 0x0A000001.
	 */
	private int address;
	private int port;
	private boolean hasFilter;

	@Override
	public void onData(Object data) {
		attachConnection((HandshakeState) data);
	}

	public SocksProxyHandler(DuplexChannel channel, Object attachment,
			Authenticator authenticator, boolean enabled, Object filterResult,
			SocksListener handler) {
		this.channel = channel;
		this.authenticator = authenticator;
		this.enabled = enabled;
		this.filterResult = filterResult;
		this.attachment = attachment;
		this.handler = handler;
		// No read is requested yet; that waits for attachConnection, so connection is set before
		// any target is built from it.
		channel.setHandler(this);
		state = ProxyState.FIRST_BYTE;
		hasFilter = authenticator != null;
	}

	public void attachConnection(HandshakeState c) {
		connection = c;
		channel.requestRead(this, 1);
	}

	@Override
	public int read(byte b[], int offset, int length, int readOffset,
			int selector) {
		// pos walks the input and the method returns the count consumed, pos - offset, so bytes
		// after the request stay in the channel.
		int pos = offset;
		while (length > 0) {
			byte val = b[pos++];
			--length;
			switch (state) {
			case FIRST_BYTE:
				// Since && binds tighter than ||, each range's exclusions apply only to that
				// range; an accepted byte can start an HTTP method (e.g. 'G' of GET), while 4 and
				// 5 select SOCKS4 and SOCKS5.
				if (val >= 'A' && val <= 'Z' || val >= '^' && val <= '~'
						&& val != '{' && val != '}' || val >= '!' && val <= '9'
						&& val != '"' && val != '(' && val != ')' && val != ','
						&& val != '/') {
					// Step back so the HTTP state also parses this byte as the start of the
					// request line.
					--pos;
					++length;
					state = ProxyState.HTTP;
					httpRequest = new HttpRequestHead();
				} else if (val == 0x04) {
					state = ProxyState.SOCKS4_CD;
				} else if (val == 0x05) {
					state = ProxyState.SOCKS5_NMETHODS;
				} else {
					state = ProxyState.ERROR;
				}
				break;
			case HTTP: {
				// The loop already took one byte; undo that so the parser sees all remaining input
				// from pos.
				--pos;
				++length;
				int bytesParsed = httpRequest.parse(b, pos, length);
				if (bytesParsed == -2) { // parse error
					state = ProxyState.ERROR;
				} else if (bytesParsed == -1) { // request head not complete yet
					// Reports every remaining byte as consumed, so the next call brings only new
					// data.
					return pos + length - offset;
				} else {
					if ("CONNECT".equals(httpRequest.getMethod())) {
						// Reading stops before the listener takes over, so no more request bytes
						// reach this handler.
						channel.requestRead(null, 0);
						// For CONNECT the request URI is the host:port target itself.
						HandshakeState httpC = new HandshakeState(
								(HostPort) connection.second,
								HostPort.parse(httpRequest.getUri()));
						if (hasFilter)
							filterResult = authenticator.authenticate(httpC,
									null, null);

						handler.connect(attachment, filterResult,
								new ConnectReply(channel, httpC));
						httpRequest = null;
						state = ProxyState.CONNECTED;
						// The parse result is used as an end position in b: subtracting offset
						// gives the count consumed.
						return bytesParsed - offset;
					} else {
						// Proxy-only headers are dropped before the request is rebuilt for the
						// target.
						httpRequest.getHeaders().remove("Proxy-Connection");
						httpRequest.getHeaders().remove("Proxy-Authorization");
						HostPort dstAddr = null;
						String uri = null;
						try {
							URI url = new URI(httpRequest.getUri());
							// Only http URIs yield a target; another scheme or a
							// URISyntaxException leaves dstAddr null, which leads to ERROR.
							if ("http".equalsIgnoreCase(url.getScheme())) {
								int dstPort = url.getPort();
								if (dstPort < 0)
									dstPort = 80;
								dstAddr = new HostPort(IpAddress.parse(url
										.getHost()), dstPort);
								uri = url.getRawPath();
								String query = url.getRawQuery();
								if (query != null)
									uri += '?' + query;
								String fragment = url.getFragment();
								if (fragment != null)
									uri += '#' + fragment;
							}
						} catch (URISyntaxException e) {
							e.printStackTrace();
						}
						if (dstAddr != null) {
							HttpHeaders headers = httpRequest.getHeaders();
							channel.requestRead(null, 0);
							// Method and uri, plus 5 for "HTTP/", 3 for the version digits and
							// dot, and 6 for two spaces and two CRLFs; e.g. GET / HTTP/1.1 gives
							// 3+1+5+3+6 = 18 bytes with the closing blank line.
							int requestLen = httpRequest.getMethod().length()
									+ uri.length() + 5 + 3 + 6;
							Iterator it = headers.entries().iterator();
							HeaderEntry entry;
							while (it.hasNext()) {
								entry = (HeaderEntry) it.next();
								// Each value becomes one "name: value" line with CRLF; a header
								// X-A with values 1 and 22 adds 2*(3+4)+1+2 = 17.
								requestLen += (entry.values.size() * (entry.name.length() + 4));
								Iterator it2 = entry.values.iterator();
								while (it2.hasNext()) {
									requestLen += ((String) it2.next())
											.length();
								}
							}
							byte[] requestBytes = new byte[requestLen];
							int pos2 = 0;
							int len = httpRequest.getMethod().length();
							// This String.getBytes form copies the low eight bits of each char,
							// one byte per char, which keeps the char counts above equal to the
							// bytes written.
							httpRequest.getMethod().getBytes(0, len,
									requestBytes, pos2);
							pos2 += len;
							requestBytes[pos2++] = ' ';
							len = uri.length();
							uri.getBytes(0, len, requestBytes, pos2);
							pos2 += len;
							requestBytes[pos2++] = ' ';
							requestBytes[pos2++] = 'H';
							requestBytes[pos2++] = 'T';
							requestBytes[pos2++] = 'T';
							requestBytes[pos2++] = 'P';
							requestBytes[pos2++] = '/';
							// Adding the version number to '0' gives its digit, e.g. 1 becomes
							// '1'.
							requestBytes[pos2++] = (byte) ('0' + httpRequest
									.getMajorVersion());
							requestBytes[pos2++] = '.';
							requestBytes[pos2++] = (byte) ('0' + httpRequest
									.getMinorVersion());
							requestBytes[pos2++] = '\r';
							requestBytes[pos2++] = '\n';
							// Host lines are written first, right after the request line, and
							// skipped in the loop below.
							List<String> hosts = headers.getValues("Host");
							if (hosts != null) {
								it = hosts.iterator();
								while (it.hasNext()) {
									String host = (String) it.next();
									requestBytes[pos2++] = 'H';
									requestBytes[pos2++] = 'o';
									requestBytes[pos2++] = 's';
									requestBytes[pos2++] = 't';
									requestBytes[pos2++] = ':';
									requestBytes[pos2++] = ' ';
									len = host.length();
									host.getBytes(0, len, requestBytes, pos2);
									pos2 += len;
									requestBytes[pos2++] = '\r';
									requestBytes[pos2++] = '\n';
								}
							}
							it = headers.entries().iterator();
							while (it.hasNext()) {
								entry = (HeaderEntry) it.next();
								if ("Host".equalsIgnoreCase(entry.name))
									continue;
								len = entry.name.length();
								Iterator it2 = entry.values.iterator();
								while (it2.hasNext()) {
									String value = (String) it2.next();
									entry.name.getBytes(0, len, requestBytes,
											pos2);
									pos2 += len;
									requestBytes[pos2++] = ':';
									requestBytes[pos2++] = ' ';
									int valueLen = value.length();
									value.getBytes(0, valueLen, requestBytes, pos2);
									pos2 += valueLen;
									requestBytes[pos2++] = '\r';
									requestBytes[pos2++] = '\n';
								}
							}
							// The blank line ends the head; pos2 now equals requestLen.
							requestBytes[pos2++] = '\r';
							requestBytes[pos2++] = '\n';
							HandshakeState httpC = new HandshakeState(
									(HostPort) connection.second, dstAddr);
							if (hasFilter)
								filterResult = authenticator.authenticate(
										httpC, null, null);

							handler.connect(attachment, filterResult,
									new HttpForwardRequest(channel, httpC,
											requestBytes));
							httpRequest = null;
							state = ProxyState.CONNECTED;
						} else {
							state = ProxyState.ERROR;
						}
						return bytesParsed - offset;
					}
				}
				break;
			}
			case SOCKS4_CD:
				// Only command byte 1 is accepted; anything else goes to ERROR.
				if (val == 0x01) {
					state = ProxyState.SOCKS4_PORT1;
				} else {
					state = ProxyState.ERROR;
				}
				break;
			case SOCKS4_PORT1:
				// Port is big-endian, e.g. bytes 0x1F, 0x90 give 8080.
				port = (val & 0xFF) << 8;
				state = ProxyState.SOCKS4_PORT2;
				break;
			case SOCKS4_PORT2:
				port |= (val & 0xFF);
				state = ProxyState.SOCKS4_IP1;
				break;
			case SOCKS4_IP1:
				address = (val & 0xFF) << 24;
				state = ProxyState.SOCKS4_IP2;
				break;
			case SOCKS4_IP2:
				address |= (val & 0xFF) << 16;
				state = ProxyState.SOCKS4_IP3;
				break;
			case SOCKS4_IP3:
				address |= (val & 0xFF) << 8;
				state = ProxyState.SOCKS4_IP4;
				break;
			case SOCKS4_IP4:
				address |= (val & 0xFF);
				state = ProxyState.SOCKS4_USERID;
				break;
			case SOCKS4_USERID:
				// User id bytes are skipped up to the terminating zero; they are not kept.
				if (val == 0) {
					// An address of 0.0.0.x with x nonzero marks SOCKS4a, so a hostname follows
					// the user id.
					if ((address & 0xFFFFFF00) == 0 && address != 0) {
						domainBuilder = new StringBuilder();
						state = ProxyState.SOCKS4A_DOMAIN;
					} else {
						channel.requestRead(null, 0);
						HandshakeState sockC = new HandshakeState(
								(HostPort) connection.second, new HostPort(
										new Address(address), port));
						if (hasFilter)
							filterResult = authenticator.authenticate(sockC,
									null, null);

						handler.connect(attachment, filterResult,
								new Socks4Reply(channel, sockC));
						state = ProxyState.CONNECTED;
					}
				}
				break;
			case SOCKS4A_DOMAIN:
				// Only printable ASCII other than space is kept; any other nonzero byte goes to
				// ERROR.
				if (val >= 33 && val <= 126) {
					domainBuilder.append((char) val);
				} else if (val == 0) {
					channel.requestRead(null, 0);
					HandshakeState sockC = new HandshakeState(
							(HostPort) connection.second, new HostPort(
									new HostnameAddress(domainBuilder
											.toString()), port));
					if (hasFilter)
						filterResult = authenticator.authenticate(sockC, null,
								null);

					handler.connect(attachment, filterResult, new Socks4Reply(
							channel, sockC));
					domainBuilder = null;
					state = ProxyState.CONNECTED;
				} else {
					state = ProxyState.ERROR;
				}
				break;
			case SOCKS5_NMETHODS:
				// A count of zero methods goes to ERROR.
				if (val == 0) {
					state = ProxyState.ERROR;
				} else {
					// 255 covers any one-byte count, so the same array later fits any domain
					// length.
					buffer = new byte[255];
					bufferPos = 0;
					bufferLen = val & 0xFF;
					state = ProxyState.SOCKS5_METHODS;
				}
				break;
			case SOCKS5_METHODS:
				// A method byte of 0xFF goes to ERROR.
				if (val == -1) {
					state = ProxyState.ERROR;
					break;
				}
				buffer[bufferPos++] = val;
				if (bufferPos == bufferLen) {
					bufferPos = 0;
					while (bufferPos < bufferLen) {
						// Method 0 anywhere in the list selects reply {5, 0}; if absent the reply
						// is {5, 0xFF}. Either way reading pauses and a two-byte write is
						// requested, and returning here leaves later bytes unread.
						if (buffer[bufferPos] == 0) {
							state = ProxyState.SOCKS5_SEND_METHOD;
							buffer[0] = 5;
							buffer[1] = 0;
							bufferPos = 0;
							bufferLen = 2;
							channel.requestRead(null, 0);
							channel.requestWrite(this, 2);
							return pos - offset;
						}
						++bufferPos;
					}
					state = ProxyState.SOCKS5_SEND_NO_METHOD;
					bufferPos = 0;
					buffer[0] = 5;
					buffer[1] = -1;
					bufferLen = 2;
					channel.requestRead(null, 0);
					channel.requestWrite(this, 2);
					return pos - offset;
				}
				break;
			case SOCKS5_VERSION:
				// Reached only after finishWrite has sent the accepted method.
				if (val == 0x05) {
					state = ProxyState.SOCKS5_CMD;
				} else {
					state = ProxyState.ERROR;
				}
				break;
			case SOCKS5_CMD:
				if (val == 0x01) {
					state = ProxyState.SOCKS5_RSV;
				} else {
					state = ProxyState.ERROR;
				}
				break;
			case SOCKS5_RSV:
				if (val == 0x00) {
					state = ProxyState.SOCKS5_ATYP;
				} else {
					state = ProxyState.ERROR;
				}
				break;
			case SOCKS5_ATYP: {
				switch (val) {
				case 0x01:
					state = ProxyState.SOCKS5_IP4_1;
					break;
				case 0x03:
					state = ProxyState.SOCKS5_DOMAIN_LEN;
					break;
				case 0x04:
					// The IPv6 bytes reuse buffer from the methods stage, starting at index 0.
					bufferPos = 0;
					state = ProxyState.SOCKS5_IP6;
					break;
				default:
					state = ProxyState.ERROR;
					break;
				}
				break;
			}
			case SOCKS5_IP4_1:
				address = (val & 0xFF) << 24;
				state = ProxyState.SOCKS5_IP4_2;
				break;
			case SOCKS5_IP4_2:
				address |= (val & 0xFF) << 16;
				state = ProxyState.SOCKS5_IP4_3;
				break;
			case SOCKS5_IP4_3:
				address |= (val & 0xFF) << 8;
				state = ProxyState.SOCKS5_IP4_4;
				break;
			case SOCKS5_IP4_4:
				address |= (val & 0xFF);
				state = ProxyState.SOCKS5_IP4_PORT1;
				break;
			case SOCKS5_IP4_PORT1:
				port = (val & 0xFF) << 8;
				state = ProxyState.SOCKS5_IP4_PORT2;
				break;
			case SOCKS5_IP4_PORT2: {
				port |= (val & 0xFF);
				channel.requestRead(null, 0);
				HandshakeState sockC = new HandshakeState(
						(HostPort) connection.second, new HostPort(new Address(
								address), port));
				if (hasFilter)
					filterResult = authenticator
							.authenticate(sockC, null, null);

				// All three SOCKS5 address types are handed over as SessionHandler rather than a
				// reply class from this package.
				handler.connect(attachment, filterResult, new SessionHandler(
						channel, sockC));
				// buffer is dropped, so a later write would have nothing to send.
				buffer = null;
				state = ProxyState.CONNECTED;
				break;
			}
			case SOCKS5_DOMAIN_LEN:
				if (val == 0) {
					state = ProxyState.ERROR;
				} else {
					bufferPos = 0;
					bufferLen = val & 0xFF;
					state = ProxyState.SOCKS5_DOMAIN;
				}
				break;
			case SOCKS5_DOMAIN:
				buffer[bufferPos++] = val;
				if (bufferPos == bufferLen)
					state = ProxyState.SOCKS5_DOMAIN_PORT1;
				break;
			case SOCKS5_DOMAIN_PORT1:
				port = (val & 0xFF) << 8;
				state = ProxyState.SOCKS5_DOMAIN_PORT2;
				break;
			case SOCKS5_DOMAIN_PORT2: {
				port |= (val & 0xFF);
				channel.requestRead(null, 0);
				HandshakeState sockC = new HandshakeState(
						(HostPort) connection.second, new HostPort(
								new HostnameAddress(new String(buffer, 0, bufferLen)),
								port));
				if (hasFilter)
					filterResult = authenticator
							.authenticate(sockC, null, null);

				handler.connect(attachment, filterResult, new SessionHandler(
						channel, sockC));
				buffer = null;
				state = ProxyState.CONNECTED;
				break;
			}
			case SOCKS5_IP6:
				buffer[bufferPos++] = val;
				if (bufferPos == 16)
					state = ProxyState.SOCKS5_IP6_PORT1;
				break;
			case SOCKS5_IP6_PORT1:
				port = (val & 0xFF) << 8;
				state = ProxyState.SOCKS5_IP6_PORT2;
				break;
			case SOCKS5_IP6_PORT2: {
				port |= (val & 0xFF);
				channel.requestRead(null, 0);
				HandshakeState sockC = new HandshakeState(
						(HostPort) connection.second, new HostPort(new Ipv6Address(
								buffer), port));
				if (hasFilter)
					filterResult = authenticator
							.authenticate(sockC, null, null);

				handler.connect(attachment, filterResult, new SessionHandler(
						channel, sockC));
				buffer = null;
				state = ProxyState.CONNECTED;
				break;
			}
			case ERROR:
				// Reports the error, then falls through to return without counting the current
				// byte.
				channel.onError(null);
				// fall through
			case CONNECTED:
			case SOCKS5_SEND_METHOD:
			case SOCKS5_SEND_NO_METHOD:
				// Any byte arriving after handover or during the method reply is given back
				// unconsumed.
				return pos - 1 - offset;
			}
		}
		// If the final byte set ERROR, the loop ended before the ERROR case could report it, so it
		// is reported here.
		if (state == ProxyState.ERROR)
			channel.onError(null);
		return pos - offset;
	}

	@Override
	public void readEnd() {
		// a byte at a time: what follows the request stays in the channel for the destination
		byte[] extra = new byte[1];
		// The count from channel.read becomes length, so a result of zero or less runs no state
		// step.
		int read = channel.read(extra, 0, 1);
		read(extra, 0, read, 0, 0);
	}

	@Override
	public boolean onReadError(Exception ex) {
		return false;
	}

	@Override
	public int write(byte[] b, int offset, int length, int writeOffset,
			int selector) {
		// Copies as much of the pending reply as fits; when all of it fits, finishWrite runs and
		// the returned length is the bytes left, since bufferPos is not advanced. E.g. a 2-byte
		// reply into 10 bytes returns 2.
		if (length < bufferLen - bufferPos) {
			System.arraycopy(buffer, bufferPos, b, offset, length);
			bufferPos += length;
		} else {
			System.arraycopy(buffer, bufferPos, b, offset, bufferLen - bufferPos);
			finishWrite();
			length = bufferLen - bufferPos;
		}
		return length;
	}

	@Override
	public void writeEnd() {
		// A short write advances bufferPos so the next call resumes where this one stopped.
		int written = channel.write(buffer, bufferPos, bufferLen - bufferPos);
		if (written < bufferLen - bufferPos) {
			bufferPos += written;
		} else
			finishWrite();
	}

	private void finishWrite() {
		switch (state) {
		// After the accepted method the client's request follows, starting with its version byte,
		// so reading resumes with this handler.
		case SOCKS5_SEND_METHOD:
			state = ProxyState.SOCKS5_VERSION;
			channel.requestWrite(null, 0);
			channel.requestRead(this, 10);
			break;
		case SOCKS5_SEND_NO_METHOD:
			// With no usable method the handshake ends in ERROR once the reply is out.
			state = ProxyState.ERROR;
			channel.requestWrite(null, 0);
			channel.start();
			break;
		}
	}

	@Override
	public boolean onWriteError(Exception ex) {
		return false;
	}

	@Override
	public void onClosed(ShutdownMode mode, Exception ex) {
		/* NOP */}
}
