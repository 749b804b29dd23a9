/*
 * Acts as the server end of an SSTP connection. parseInput takes raw inbound bytes, which may
 * arrive split across calls, and feeds them through a byte-at-a-time state machine whose position
 * is kept in state and counter. It first checks the HTTP request head, then matches a fixed
 * handshake frame, then alternates between data frames and control frames: data frames hand their
 * PPP payload to the ByteSink, and control frames cover connected, abort, disconnect and echo.
 * Replies are not sent directly; a step that answers stores one byte array in outputBuffer, which
 * the caller polls with hasPendingOutput and copies out with drainOutput. prependHeader is the
 * outbound path and frames a payload in place.
 */
package sstp;

import app.util.RandomUtil;

import hdlc.LinkOptions;

import http.HttpHeaders;

import http.HttpRequestHead;

import net.jalvovia.HttpHeaderWriter;

import output.ByteSink;

public class SstpSession implements LinkOptions {

	static private final byte[] badRequestResponse = {'H','T','T','P','/','1','.','1',' ','4','0','0',' ','B','a','d',' ','R','e','q','u','e','s','t',0x0d,0x0a,0x0d,0x0a};
	/**
	 * Ends with "Server: " so the accept key copied after it becomes that header's value; the run
	 * of underscores after "Date: " is overwritten per response.
	 */
	static private final byte[] okResponse = {'H','T','T','P','/','1','.','1',' ','2','0','0',' ','O','K',13,10,'C','o','n','t','e','n','t','-','L','e','n','g','t','h',':',' ','1','8','4','4','6','7','4','4','0','7','3','7','0','9','5','5','1','6','1','5',13,10,'D','a','t','e',':',' ','_','_','_','_','_','_','_','_','_','_','_','_','_','_','_','_','_','_','_','_','_','_','_','_','_','_','_','_','_',13,10,'S','e','r','v','e','r',':',' '};
	static private final byte[] sstpHandshakeHeader = {0x10, 0x01, 0x00, 0x0e, 0x00, 0x01, 0x00, 0x01, 0x00, 0x01, 0x00, 0x06, 0x00, 0x01};
	/**
	 * The 32 zero bytes starting at index 16 are overwritten with a fresh nonce when the handshake
	 * frame has been fully matched.
	 */
	static private final byte[] helloReplyPacket = {0x10, 0x01, 0x00, 0x30, 0x00, 0x02, 0x00, 0x01, 0x00, 0x04, 0x00, 0x28, 0, 0, 0, 0x03,
			0,0,0,0,0,0,0,0,
			0,0,0,0,0,0,0,0,
			0,0,0,0,0,0,0,0,
			0,0,0,0,0,0,0,0};
	static private final byte[] errorPacket = {(byte)0x10, 0x01, 0x00, 0x14, 0x00, 0x05, 0x00, 0x01, 0x00, 0x02, 0x00, 0x0c, 0x00, 0x00, 0x00, 0x02, 0x00, 0x00, 0x00, 0x07};
	static private final byte[] abortAckPacket = {(byte)0x10, 0x01, 0x00, 0x08, 0x00, 0x05, 0x00, 0x00};
	static private final byte[] disconnectAckPacket = {(byte)0x10, 0x01, 0x00, 0x08, 0x00, 0x07, 0x00, 0x00};
	static private final byte[] echoReplyPacket = {(byte)0x10, 0x01, 0x00, 0x08, 0x00, 0x09, 0x00, 0x00};
	
	private final HttpRequestHead httpParser;
	/**
	 * Set through setRxCompression; while false, a data frame whose payload does not start with
	 * 0xff is treated as a protocol error.
	 */
	private boolean pppReady = false;
	/**
	 * DONE has no transition out, so once it is reached every later call to parseInput returns
	 * without consuming anything.
	 */
	private ParseStep state;
	private final ByteSink listener;
	
	/**
	 * Holds at most one pending reply, with null meaning nothing to send; assigning it replaces
	 * any reply not yet drained.
	 */
	private byte[] outputBuffer;
	/**
	 * counter is reused as the handshake match index and as the count of bytes left to skip or
	 * read in attribute states; packetLength is the payload still expected for data frames but the
	 * whole frame length for control frames.
	 */
	private int counter, packetLength, abortReason, abortDetail, payloadOffset;
	private boolean debugEnabled = false;
	/**
	 * Only used when a payload spans several parseInput calls; it grows to fit packetLength and
	 * never shrinks.
	 */
	private byte[] payloadBuffer = new byte[4096];
	private String hostName, correlationId, queryString;
	private final byte[] acceptKey;
	private byte[] nonce;
	
	public SstpSession(final ByteSink listener, final String acceptKey) {
		this.listener = listener;
		httpParser = new HttpRequestHead();
		state = ParseStep.HTTP;
		outputBuffer = null;
		
		// getBytes() with no argument uses the platform default charset.
		this.acceptKey = acceptKey.getBytes();
	}
	@Override
	public void setRxCompression(boolean enable) {
		pppReady = enable;
	}
	@Override
	public void setTxCompression(boolean enable) {
		debugEnabled = enable;
	}
	@Override
	public void setRxAccm(int txAccm) {
		// Not relevant for SSTP
	}
	@Override
	public void setTxAccm(int txAccm) {
		// Not relevant for SSTP
	}
	@Override
	public void setMru(int mru) {
		System.out.println("MRU: "+mru);
	}
	@Override
	public void setMtu(int mtu) {
		System.out.println("MTU: "+mtu);
	}
	@Override
	public void reset() {
		System.out.println("Authenticated!!!");
	}
	
	/**
	 * Consumes buffer[offset, offset+length) and returns when the bytes run out, leaving state,
	 * counter and packetLength so the next call resumes mid-frame; it also stops early once DONE
	 * is set.
	 */
	public void parseInput(byte[] buffer, int offset, int length) {
		int pos = offset, remaining = length;

		parseLoop:
		while(remaining > 0) {
			switch(state) {
				case HTTP:
					String path, query;
					HttpHeaders headers;
					
					System.out.println("Parsing "+remaining+" byte(s)");
					int result = httpParser.parse(buffer, pos, remaining);
					System.out.println("Result: "+result);
					// A result of -1 means more bytes are needed; any other negative value means a
					// malformed head and queues the 400 reply.
					if(result < 0) { // either the packet is incomplete ...
						if(result != -1) { // ... or invalid
							outputBuffer = badRequestResponse; 
							state = ParseStep.DONE;
						}
						break parseLoop;
					}

					// Path should look like /sra_{ba195980-cd49-458b-9e23-c84ee0adcd75}/
					path = httpParser.getUri();
					query = "";
					// The query is split off before the path is compared, so "/sra_{...}/?a=1"
					// yields path "/sra_{...}/" and query "a=1".
					int queryIndex = path.indexOf('?');
					if(queryIndex >= 0) {
						query = path.substring(queryIndex + 1);
						path = path.substring(0, queryIndex);
					}
					
					// Request should look like this:
					// SSTP_DUPLEX_POST /sra_{ba195980-cd49-458b-9e23-c84ee0adcd75}/ HTTP/1.1
					// Content-Length: 18446744073709551615
					headers = httpParser.getHeaders();
					// All five checks must pass: version exactly 1.1, the method matched
					// case-insensitively, the path compared in lower case, and the Content-Length
					// value equal to that exact string.
					if(	(httpParser.getMajorVersion() != 1)
						|| (httpParser.getMinorVersion() != 1)
						|| (!httpParser.getMethod().toUpperCase().equals("SSTP_DUPLEX_POST"))
						|| (!path.toLowerCase().equals("/sra_{ba195980-cd49-458b-9e23-c84ee0adcd75}/"))
						|| (!"18446744073709551615".equals(headers.getFirst("Content-Length")))) {
						// Unsupported request
						outputBuffer = badRequestResponse; 
						state = ParseStep.DONE;
						break parseLoop;
					}
					
					hostName = headers.getFirst("Host");
					correlationId = headers.getFirst("SSTPCORRELATIONID");
					queryString = query;
					
					// Sized for the template plus the key plus 4 bytes for the CRLF CRLF that ends
					// the header block.
					outputBuffer = new byte[okResponse.length + acceptKey.length + 4];
					System.arraycopy(okResponse, 0, outputBuffer, 0, okResponse.length);
					// 55 is where "Date: " starts in the template: 15 bytes of status line, 2 of
					// CRLF, 16 of "Content-Length: ", 20 digits and 2 more of CRLF.
					HttpHeaderWriter.writeDateHeader(outputBuffer, 55);
					System.arraycopy(acceptKey, 0, outputBuffer, okResponse.length, acceptKey.length);
					outputBuffer[okResponse.length + acceptKey.length] = '\r';
					outputBuffer[okResponse.length + acceptKey.length + 1] = '\n';
					outputBuffer[okResponse.length + acceptKey.length + 2] = '\r';
					outputBuffer[okResponse.length + acceptKey.length + 3] = '\n';
					
					// Only the bytes the parser consumed are skipped; anything after the head in
					// the same buffer goes straight into CONNECT in this call.
					pos += result;
					remaining -= result;
					state = ParseStep.CONNECT;
					counter = 0;
					break;
					
				case CONNECT:
					// Each byte must equal the next expected handshake byte; counter keeps the
					// match position across calls, and any mismatch ends the session.
					if(buffer[pos++] != sstpHandshakeHeader[counter++]) {
						sendProtocolError();
						break parseLoop;
					}
					
					remaining--;
					
					if(counter == sstpHandshakeHeader.length) {
						nonce = RandomUtil.randomBytes(32);
						System.arraycopy(nonce, 0, helloReplyPacket, 16, 32);
						outputBuffer = helloReplyPacket;
						state = ParseStep.SSTP_VERSION; 
					}
					
					break;
					
				case SSTP_VERSION:
					// Every frame after the handshake must start with 0x10.
					if(buffer[pos++] != 0x10) {
						sendProtocolError();
						break parseLoop;
					}
					remaining--;
					state = ParseStep.SSTP_TYPE;
					
					break;
					
				case SSTP_TYPE:
					remaining--;
					// The low bit of the second byte picks the path: set means a control message,
					// clear means a data frame.
					state = ((buffer[pos++] & 0x01) > 0)? ParseStep.SSTP_LENGTH_1 : ParseStep.PPP_LENGTH_1;
					
					break;
					
				case PPP_LENGTH_1:
					// Only the low 4 bits of the first length byte are kept, as bits 8 to 11;
					// bytes 0x00 0x20 give 32, which PPP_LENGTH_2 then reduces to 28.
					packetLength = (buffer[pos++] & 0xf) << 8;
					remaining--;
					state = ParseStep.PPP_LENGTH_2;
					
					break;
					
				case PPP_LENGTH_2:
					packetLength |= buffer[pos++] & 0xff;
					remaining--;
					payloadOffset = 0;
					packetLength -= 4; // Length includes the 4-byte SSTP header
					if(payloadBuffer.length < packetLength) {
						payloadBuffer = new byte[packetLength];
					}
					state = ParseStep.PPP_ADDRESS_OR_DATA;
					break;
					
				case PPP_ADDRESS_OR_DATA:
					// Peeks without consuming: 0xff means address and control bytes precede the
					// payload, and both are stripped and deducted, so 28 becomes 26 delivered
					// bytes; any other value stays as the first payload byte.
					if(buffer[pos] == (byte)0xff) { // we see address and control fields (followed by protocol field)
						pos++;
						remaining--;
						packetLength -= 2;
						state = ParseStep.PPP_CONTROL;
						break;
					}
					
					if(!pppReady) { // data instead of link control protocol packet. Not what we were expecting.
						sendProtocolError();
						break parseLoop;
					}
					
					state = ParseStep.PPP_DATA;
					break;
					
				case PPP_CONTROL:
					if(buffer[pos++] != 0x03) {
						sendProtocolError();
						break parseLoop;
					}
					
					remaining--;
					state = ParseStep.PPP_DATA;
					break;
					
				case PPP_DATA:
					// Fast path: when nothing is buffered yet and the whole payload is present,
					// the listener gets a slice of the input without a copy.
					if(payloadOffset == 0 && remaining >= packetLength) {
						state = ParseStep.SSTP_VERSION;
						listener.write(buffer, pos, packetLength);
						pos += packetLength;
						remaining -= packetLength;
						break;
					}
					
					// Otherwise copy whatever is available and finish on a later call once
					// payloadOffset reaches packetLength.
					result = Math.min(packetLength - payloadOffset, remaining);
					System.arraycopy(buffer, pos, payloadBuffer, payloadOffset, result);
					pos += result;
					remaining -= result;
					payloadOffset += result;
					
					if(payloadOffset == packetLength) {
						state = ParseStep.SSTP_VERSION;
						listener.write(payloadBuffer, 0, packetLength);
					}
					break;
					
				case SSTP_LENGTH_1:
					packetLength = (buffer[pos++] & 0xf) << 8;
					remaining--;
					state = ParseStep.SSTP_LENGTH_2;
					break;
					
				case SSTP_LENGTH_2:
					packetLength |= buffer[pos++] & 0xff;
					remaining--;
					state = ParseStep.SSTP_MSG_1;
					break;
					
				case SSTP_MSG_1:
					if(buffer[pos++] != 0x00) {
						sendProtocolError();
						break parseLoop;
					}
					
					remaining--;
					state = ParseStep.SSTP_MSG_2;
					break;
					
				case SSTP_MSG_2:
					switch(buffer[pos++]) {
						case 0x04: // SSTP_MSG_CALL_CONNECTED
							// Here packetLength still includes the header: 4 header bytes, 2
							// message type, 2 attribute count and the 104-byte binding attribute
							// make 112.
							if(packetLength != 112) {
								sendProtocolError();
								break parseLoop;
							}
							
							remaining--;
							state = ParseStep.SSTP_COND_NUM_1;
							break;
							
						case 0x05: // SSTP_MSG_CALL_ABORT
							if((packetLength != 8) && (packetLength != 20)) { // We won't abort with attributes (length 20) But remote could do it if it wants to
								sendProtocolError();
								break parseLoop;
							}
							
							remaining--;
							state = ParseStep.SSTP_ABRT_NUM_1;
							break;
							
						case 0x06: // SSTP_MSG_CALL_DISCONNECT
							if((packetLength != 8) && (packetLength != 20)) { // We won't disconnect with attributes (length 20) But remote could do it if it wants to
								sendProtocolError();
								break parseLoop;
							}
							
							remaining--;
							state = ParseStep.SSTP_DISC_NUM_1;
							break;
							
						case 0x08: // SSTP_MSG_ECHO_REQUEST
							if(packetLength != 8) {
								sendProtocolError();
								break parseLoop;
							}
							
							remaining--;
							state = ParseStep.SSTP_ECHO_NUM_1;
							break;
							
						default:
							sendProtocolError();
							break parseLoop;
					}
					
					break;
					
				case SSTP_COND_NUM_1:
					// Together with the next state this requires an attribute count of exactly 1,
					// as bytes 0x00 0x01.
					if(buffer[pos++] != 0x00) {
						sendProtocolError();
						break parseLoop;
					}
					
					remaining--;
					state = ParseStep.SSTP_COND_NUM_2;					
					break;
					
				case SSTP_COND_NUM_2:
					if(buffer[pos++] != 0x01) {
						sendProtocolError();
						break parseLoop;
					}
					
					remaining--;
					state = ParseStep.SSTP_COND_RES_1;
					break;
					
				case SSTP_COND_RES_1:
					// Reserved byte, skipped without checking.
					pos++;
					remaining--;
					state = ParseStep.SSTP_COND_ATTRIB;
					break;
					
				case SSTP_COND_ATTRIB:
					if(buffer[pos++] != 0x03) { // CRYPTO_BINDING
						sendProtocolError();
						break parseLoop;
					}
					
					remaining--;
					state = ParseStep.SSTP_COND_LEN_1;
					break;
					
				case SSTP_COND_LEN_1:
					// The low nibble of the attribute length's high byte must be zero.
					if((buffer[pos++] & 0x0f) != 0) {
						sendProtocolError();
						break parseLoop;
					}
					
					remaining--;
					state = ParseStep.SSTP_CONN_LEN_2;
					break;
					
				case SSTP_CONN_LEN_2: // length of CRYPTO_BINDING attribute
					if(buffer[pos++] != 0x68) { // 0x68 = 104
						sendProtocolError();
						break parseLoop;
					}
					
					remaining -= 1;
					// The 104-byte attribute minus the 4 bytes already read (reserved, id, two
					// length bytes) leaves 100 bytes, which are skipped unread.
					counter = 100;
					state = ParseStep.SSTP_CONN_AUTH;
					break;
					
				case SSTP_CONN_AUTH:
					// Skips up to counter bytes per pass, so the skip can span several calls.
					result = Math.min(remaining, counter);
					counter -= result;
					pos += result;
					remaining -= result;
					if(counter == 0) {
						state = ParseStep.SSTP_VERSION;
						System.out.println("SSTP_MSG_CALL_CONNECTED");
					}
					break;
					
				case SSTP_ABRT_NUM_1:
					if(buffer[pos++] != 0x00) {
						sendProtocolError();
						break parseLoop;
					}
					
					remaining--;
					state = ParseStep.SSTP_ABRT_NUM_2;
					break;
					
				case SSTP_ABRT_NUM_2:
					switch(buffer[pos++]) {
						case 0x00: // no attributes
							// An abort without attributes must be exactly 8 bytes; the
							// acknowledgement is queued and parsing ends.
							if(packetLength != 8) {
								sendProtocolError();
								break parseLoop;
							}
						
							System.out.println("SSTP_MSG_CALL_ABORT");
							outputBuffer = abortAckPacket;
							state = ParseStep.DONE;
							break parseLoop;
							
						case 0x01: // one attribute
							if(packetLength != 20) {
								sendProtocolError();
								break parseLoop;
							}
							
							remaining--;
							state = ParseStep.SSTP_ABRT_RES_1;
							break;
							
						default:
							sendProtocolError();
							break parseLoop;
					}
					
					break;
					
				case SSTP_ABRT_RES_1:
					pos++;
					remaining--;
					state = ParseStep.SSTP_ABRT_ATTR_1;
					break;
					
				case SSTP_ABRT_ATTR_1:
					if(buffer[pos++] != 0x02) { // Status info
						sendProtocolError();
						break parseLoop;
					}
					
					remaining--;
					state = ParseStep.SSTP_ABRT_LEN_1;
					break;
					
				case SSTP_ABRT_LEN_1:
					if((buffer[pos++] & 0x0f) != 0) {
						sendProtocolError();
						break parseLoop;
					}
					
					remaining--;
					state = ParseStep.SSTP_ABRT_LEN_2;
					break;
					
				case SSTP_ABRT_LEN_2:
					// Attribute length 12 is the 4 bytes already read, 3 skipped, 1 reason byte
					// and 4 status bytes, giving the 20-byte frame checked earlier.
					if(buffer[pos++] != 0x0c) {
						sendProtocolError();
						break parseLoop;
					}
					
					remaining -= 1;
					counter = 3;
					state = ParseStep.SSTP_ABRT_RES_2;
					break;
					
				case SSTP_ABRT_RES_2:
					result = Math.min(remaining, counter);
					counter -= result;
					pos += result;
					remaining -= result;
					if(counter == 0) {
						state = ParseStep.SSTP_ABRT_ATTR_2;
					}
					break;
					
				case SSTP_ABRT_ATTR_2:
					// The reason is read as unsigned and must lie in 1 to 4.
					abortReason = buffer[pos++] & 0xff;
					if((abortReason < 0x01) || (abortReason > 0x04)) {
						sendProtocolError();
						break parseLoop;
					}
					
					remaining--;
					counter = 4;
					abortDetail = 0;
					state = ParseStep.SSTP_ABRT_STATUS;
					break;
					
				case SSTP_ABRT_STATUS:
					// The four status bytes are built big-endian, so 00 00 01 02 gives 258.
					abortDetail = (abortDetail << 8) | (buffer[pos++] & 0xff);
					remaining--;
					counter--;
					if(counter == 0) {
						System.out.println("SSTP_MSG_CALL_ABORT: "+abortReason+", "+abortDetail);
						outputBuffer = abortAckPacket;
						state = ParseStep.DONE;
						break parseLoop;
					}
					break;
					
				case SSTP_DISC_NUM_1:
					if(buffer[pos++] != 0x00) {
						sendProtocolError();
						break parseLoop;
					}
					
					remaining--;
					state = ParseStep.SSTP_DISC_NUM_2;
					break;
					
				case SSTP_DISC_NUM_2:
					switch(buffer[pos++]) {
						case 0x00: // no attributes
							if(packetLength != 8) {
								sendProtocolError();
								break parseLoop;
							}
						
							System.out.println("SSTP_MSG_CALL_DISCONNECT");
							outputBuffer = disconnectAckPacket;
							state = ParseStep.DONE;
							break parseLoop;
							
						case 0x01: // one attribute
							if(packetLength != 20) {
								sendProtocolError();
								break parseLoop;
							}
							
							remaining--;
							state = ParseStep.SSTP_DISC_RES_1;
							break;
							
						default:
							sendProtocolError();
							break parseLoop;
					}
					
					break;
					
				case SSTP_DISC_RES_1:
					pos++;
					remaining--;
					state = ParseStep.SSTP_DISC_ATTR_1;
					break;
					
				case SSTP_DISC_ATTR_1:
					if(buffer[pos++] != 0x02) { // Status info
						sendProtocolError();
						break parseLoop;
					}
					
					remaining--;
					state = ParseStep.SSTP_DISC_LEN_1;
					break;
					
				case SSTP_DISC_LEN_1:
					if((buffer[pos++] & 0x0f) != 0) {
						sendProtocolError();
						break parseLoop;
					}
					
					remaining--;
					state = ParseStep.SSTP_DISC_LEN_2;
					break;
					
				case SSTP_DISC_LEN_2:
					if(buffer[pos++] != 0x0c) {
						sendProtocolError();
						break parseLoop;
					}
					
					remaining -= 1;
					counter = 3;
					state = ParseStep.SSTP_DISC_RES_2;
					break;
					
				case SSTP_DISC_RES_2:
					result = Math.min(remaining, counter);
					counter -= result;
					pos += result;
					remaining -= result;
					if(counter == 0) {
						// After the 3 skipped bytes, the remaining 5 bytes of the 12-byte
						// attribute (reason plus status) must all be zero.
						counter = 5;
						state = ParseStep.SSTP_DISC_REST;
					}
					break;
					
				case SSTP_DISC_REST:
					if(buffer[pos++] != 0) {
						sendProtocolError();
						break parseLoop;
					}
					
					remaining--;
					counter--;
					if(counter == 0) {
						System.out.println("SSTP_MSG_CALL_DISCONNECT");
						outputBuffer = disconnectAckPacket;
						state = ParseStep.DONE;
						break parseLoop;
					}
					break;
					
				case SSTP_ECHO_NUM_1:
					if(buffer[pos++] != 0x00) {
						sendProtocolError();
						break parseLoop;
					}
					
					remaining--;
					state = ParseStep.SSTP_ECHO_NUM_2;
					break;
					
				case SSTP_ECHO_NUM_2:
					// An echo request must carry zero attributes; the reply is queued and parsing
					// continues with the next frame in the same call.
					if(buffer[pos++] != 0x00) {
						sendProtocolError();
						break parseLoop;
					}
					
					remaining--;
					System.out.println("SSTP_MSG_ECHO_REQUEST");
					outputBuffer = echoReplyPacket;
					state = ParseStep.SSTP_VERSION;
					break;
					
				case DONE:
					break parseLoop;
			}
		}
	}
	
	/**
	 * Queues the error packet and ends the session; each caller breaks out of the loop right
	 * after.
	 */
	private void sendProtocolError() {
		System.out.println("PROTOCOL ERROR!");
		outputBuffer = errorPacket;
		state = ParseStep.DONE;
	}
	
	public boolean hasPendingOutput() {
		return (outputBuffer != null);
	}
	
	/**
	 * Copies the whole pending reply to buffer at offset, so the caller needs room for its full
	 * length; returns the byte count, or 0 when nothing is pending, and clears the reply.
	 */
	public int drainOutput(byte[] buffer, int offset) {
		int result;
		
		if(outputBuffer != null) {
			result = outputBuffer.length;
			System.arraycopy(outputBuffer, 0, buffer, offset, result);
			outputBuffer = null;
		} else {
			result = 0;
		}
		return result;
	}
	
	/**
	 * Frames a payload in place by writing 6 bytes just before offset, and returns the new start;
	 * a 20-byte payload at offset 6 gets length 26, bytes 0 to 5 are filled, and 0 is returned.
	 */
	public int prependHeader(byte[] data, int offset, int length) {
		boolean isPpp = ((length > 2) && ((data[offset] == (byte)0xc0) && (data[offset+1] == 0x21) && (data[offset+2] >= 0x01) && (data[offset+2] <= 0x07)));
		
		if(debugEnabled && !isPpp) {
		}
		
		// Six bytes of room before the payload are required.
		if(offset < 6) {
			throw new IllegalArgumentException();
		}
		
		// SSTP frame header
		length += 6;
		data[--offset] = 0x03; // Control
		data[--offset] = (byte)0xff; // Address
		// Written backwards, so the high byte ends up before the low byte, giving big-endian
		// order.
		data[--offset] = (byte)(length); // Length low-byte
		data[--offset] = (byte)((length) >> 8); // Length high-byte
		data[--offset] = 0x00; // No SSTP_C_BIT_CONTROL
		data[--offset] = 0x10; // SSTP version 1.0
		
		return offset;
	}
}
