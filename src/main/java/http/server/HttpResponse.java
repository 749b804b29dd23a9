/*
 * Sends the status line and headers of one response, then hands the socket to a SessionHandler for
 * the body, and routes incoming body bytes to that handler through a BodyChannel. Headers go out
 * one line at a time through a reusable byte array; a partial write returns, and the next writeTo
 * call resumes from the same buffer position. The flags closed, flushing and finished2 steer both
 * readFrom and writeTo. After close, reads are drained and discarded, and the connection is closed
 * once the headers are written.
 */
package http.server;

import http.HttpHeaders;
import http.HttpStatus;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.Iterator;
import java.util.Map;
import net.jalvovia.HttpHeaderWriter;
import net.pelvito.FlagTask;
import session.CloseReason;
import session.SessionHandler;
import session.SessionListener;

public class HttpResponse extends FlagTask implements SessionListener {
	private static final ThreadLocal bufferPool = new ByteBufferThreadLocal();
	
	private byte[] headerBuffer;
	private ByteBuffer writeBuffer;
	private Iterator headerNames;
	private Iterator headerValues;
	private int valueOffset;
	private boolean closed;
	
	SessionHandler listener;
	final ResponseConnection connection;

	private final Object attachment;
	private final Map parameters;
	private final HttpHeaders requestHeaders;
	private final int majorVersion;
	private final int minorVersion;
	private final boolean keepAlive;
	private final String scheme;
	private final String host;
	private final String pathValue;
	private final String queryValue;
	private final int bodySize;
	private final String contentEncoding;

	private final HttpHeaders responseHeaders;
	private int statusCode;
	private String reasonPhrase;
	private boolean headersSent;
	
	boolean flushing;
	private boolean firstWrite;
	private boolean addDateHeader;
	private boolean addTrailer;
	/**
	 * Becomes true once the blank line ending the headers has been written.
	 */
	private boolean finished2;
	
	private final BodyChannel body;

	HttpResponse(	ResponseConnection connection, Object attachment,
					Map parameters, HttpHeaders requestHeaders,
					int majorVersion, int minorVersion, boolean keepAlive,
					String scheme, String host, String pathValue, String queryValue,
					int bodySize, String contentEncoding, byte[] bodyBuffer) {
		this.connection = connection;
		this.attachment = attachment;
		this.parameters = parameters;
		this.requestHeaders = requestHeaders;
		this.majorVersion = majorVersion;
		this.minorVersion = minorVersion;
		this.keepAlive = keepAlive;
		this.scheme = scheme;
		this.host = host;
		this.pathValue = pathValue;
		this.queryValue = queryValue;
		this.bodySize = bodySize;
		this.contentEncoding = contentEncoding;

		this.responseHeaders = new HttpHeaders();
		this.statusCode = 200;
		this.reasonPhrase = "OK";
		this.headersSent = false;
		this.flushing = false;
		this.firstWrite = true;
		this.addDateHeader = true;
		this.addTrailer = true;
		this.finished2 = false;
		
		this.body = new ResponseBodyChannel(this, bodyBuffer, bodySize);
	}
	
	@Override
	public void setHandler(SessionHandler listener) {
		this.listener = listener;
	}
	
	@Override
	public void setReadEnabled(boolean flushing) {
		// Acts only on a change of the flag. When it turns true while buffered body bytes remain,
		// finish() is called instead of enabling reads on the connection.
		if (this.flushing != flushing) {
			this.flushing = flushing;

			if (flushing && body.hasData())
				finish();
			else
				connection.setReadEnabled(flushing);
		}
	}
	
	@Override
	public void setWriteEnabled(boolean finished) {
		// Any true argument latches headersSent, after which setStatus throws.
		headersSent |= finished;
		connection.setWriteEnabled(finished);
	}
	
	@Override
	public void close() {
		// Enabling both directions lets readFrom drain the input and lets writeTo reach
		// connection.close().
		closed = true;
		flushing = true;
		connection.setReadEnabled(true);
		connection.setWriteEnabled(true);
	}
	
	@Override
	public void onError(Exception e) {
		connection.onError(e);
	}

	@Override
	protected void execute() {
		if (!closed) {
			// Buffered body bytes are handed to the listener first; reads are enabled only after
			// they are gone.
			if (flushing && body.hasData() && listener != null) {
				try { listener.setReadChannel(body); }
				catch (IOException e) { e.printStackTrace(); }
			}
			if (flushing) {
				if (body.hasData())
					finish();
				else
					connection.setReadEnabled(true);
			}
		}
	}

	@Override
	protected void invoke() {
	}

	@Override
	protected boolean handleError(Exception e) {
		return false;
	}

	void readFrom(ReadableByteChannel channel) throws IOException {
		if (closed) {
			// Drain and discard whatever is left to read
			ByteBuffer buffer = (ByteBuffer) bufferPool.get();
			int r;
			do {
				((Buffer) buffer).clear();
				r = channel.read(buffer);
			} while (r > 0);
			if (r < 0)
				setReadEnabled(false);
		}
		else {
			this.body.source = channel;
			if (listener != null)
				listener.setReadChannel(this.body);
		}
		
	}
	
	boolean handleIOException(IOException e) {
		return listener == null ? false : listener.handleReadError(e);
	}

	void writeTo(WritableByteChannel channel) throws IOException {
		if (finished2) {
			if (closed)
				connection.close();
			else {
				if (listener != null)
					listener.setWriteChannel(channel);
			}
			return;
		}
		
		if (firstWrite) {
			firstWrite = false;
			
			// Capacity must fit the longest single line, because each line overwrites the last.
			// The status line needs reason + 15 ("HTTP/x.y NNN " plus CRLF), each header line
			// needs name + 4 (": " and CRLF) + value, and 37 is the floor.
			int maxHeaderSize = Math.max(37, reasonPhrase.length() + 15);
			for (Iterator hh = responseHeaders.names().iterator(); hh.hasNext(); ) {
				String h = (String) hh.next();
				
				int count = h.length() + 4;
				// A caller-supplied Date header, matched ignoring case, suppresses the generated
				// one.
				if (h.toLowerCase().equals("date"))
					addDateHeader = false;
				
				for (Iterator vi = responseHeaders.getValues(h).iterator(); vi.hasNext(); ) {
					String v = (String) vi.next();
					
					maxHeaderSize = Math.max(maxHeaderSize, count + v.length());
				}
			}

			if (headerBuffer == null || headerBuffer.length < maxHeaderSize) {
				headerBuffer = new byte[maxHeaderSize];
				writeBuffer = ByteBuffer.wrap(headerBuffer);			
			}
			
			int pos = 0;
			
			// Top header
			headerBuffer[pos++] = 'H';
			headerBuffer[pos++] = 'T';
			headerBuffer[pos++] = 'T';
			headerBuffer[pos++] = 'P';
			headerBuffer[pos++] = '/';
			headerBuffer[pos++] = (byte) (majorVersion + '0');
			headerBuffer[pos++] = '.';
			headerBuffer[pos++] = (byte) (minorVersion + '0');
			headerBuffer[pos++] = ' ';
			
			// Each decimal digit of the code is written separately, so 404 yields '4','0','4'.
			headerBuffer[pos++] = (byte) ('0' + (statusCode/100%10));
			headerBuffer[pos++] = (byte) ('0' + (statusCode/10%10));
			headerBuffer[pos++] = (byte) ('0' + (statusCode%10));
			headerBuffer[pos++] = ' ';			
			// Each char is narrowed to a single byte.
			for (char c : reasonPhrase.toCharArray())				
				headerBuffer[pos++] = (byte) c;				
			headerBuffer[pos++] = '\r';
			headerBuffer[pos++] = '\n';
			((Buffer) writeBuffer).limit(pos);
			
			headerNames = responseHeaders.names().iterator();
			// Starting with an empty value iterator makes the first loop pass go straight to the
			// first header name.
			headerValues = ResponseConnection.EMPTY_ITERATOR;
		}

		while (!finished2) {
			channel.write(writeBuffer);
			// Partial write: return with the position kept so the next call continues this line.
			if (writeBuffer.hasRemaining())
				return;
			((Buffer) writeBuffer).rewind();
			
			if (headerValues.hasNext()) {
				String v = (String) headerValues.next();
				
				// Further values of the same header reuse the "Name: " prefix still in the array,
				// so each one goes out as its own "Name: value" line.
				int pos = valueOffset;
				for (char c : v.toCharArray())
					headerBuffer[pos++] = (byte) c;
				
				headerBuffer[pos++] = '\r';
				headerBuffer[pos++] = '\n';
				((Buffer) writeBuffer).limit(pos);
			}
			else if (headerNames.hasNext()) {
				String h = (String) headerNames.next();

				int pos = 0;
				for (char c : h.toCharArray())
					headerBuffer[pos++] = (byte) c;
					
				headerBuffer[pos++] = ':';
				headerBuffer[pos++] = ' ';

				valueOffset = pos;
				headerValues = responseHeaders.getValues(h).iterator();
				for (char c : ((String) headerValues.next()).toCharArray())
					headerBuffer[pos++] = (byte) c;

				headerBuffer[pos++] = '\r';
				headerBuffer[pos++] = '\n';
				((Buffer) writeBuffer).limit(pos);
			}
			else if (addDateHeader) {
				int pos = HttpHeaderWriter.writeDateHeader(headerBuffer, 0);
				((Buffer) writeBuffer).limit(pos);
				addDateHeader = false;
			}
			else if (addTrailer) {
				// Resend the last two bytes (CRLF) as the blank line ending the headers
				((Buffer) writeBuffer).position(writeBuffer.limit() - 2);
				addTrailer = false;
			}
			else
				finished2 = true;
		}
		// Header state is released once all lines are out.
		headerBuffer = null;
		writeBuffer = null;

		if (closed)
			connection.close();
		else {
			if (listener != null)
				listener.setWriteChannel(channel);
		}
	}
	
	boolean handleIOExceptionLater(IOException e) {
		return listener == null ? false : listener.handleWriteError(e);
	}
	
	void onClosed(CloseReason cr, Exception e) {
		if (listener != null)
			listener.onClosed(cr, e);
		// The listener is told first, then the task is finished.
		finish(false);
	}

	/**
	 * Only affects output if called before the first writeTo, which is when the status line is
	 * built.
	 */
	public void setStatus(HttpStatus status) {
		if (headersSent)
			throw new IllegalStateException();
		statusCode = status.code;
		reasonPhrase = status.reason;
	}

	public final void addHeader(String name, String value) {
		// Uses set, so a second call with the same name replaces the earlier value.
		responseHeaders.set(name, value);
	}
}
