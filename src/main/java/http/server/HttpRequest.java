/*
 * Holds one parsed request and turns it into a response. The query string is split into parameters
 * lazily, on the first getParameter call. startResponse marks the request committed, builds the
 * HttpResponse and registers it on the connection before notifying the connection.
 */
package http.server;

import app.util.Constants;
import http.HttpHeaders;
import java.util.HashMap;
import java.util.Map;

public class HttpRequest {
	boolean committed = false;
	/**
	 * When set before startResponse, the response gets an empty byte array in place of the
	 * buffered body.
	 */
	boolean raw = false;

	private final ResponseConnection connection;
	private Map parameters;
	private final HttpHeaders headers;
	private final int minBufferSize;
	private final int maxBufferSize;
	private final boolean keepAlive;
	private final String method;
	private final Object attachment;
	private final String path;
	private final String queryString;

	private final byte[] body;
	private final int bodyLength;
	private final String contentType;
	private final String charset;

	HttpRequest(	ResponseConnection connection, Object attachment, boolean keepAlive,
					String method, String path, String queryString,
					int minBufferSize, int maxBufferSize, HttpHeaders headers,
					byte[] body, int bodyLength) {
		this.connection = connection;
		this.parameters = null;
		this.headers = headers;
		this.minBufferSize = minBufferSize;
		this.maxBufferSize = maxBufferSize;
		this.keepAlive = keepAlive;
		this.method = method;
		this.attachment = attachment;
		this.path = path;
		this.queryString = queryString;

		this.body = body;
		this.bodyLength = bodyLength;

		this.contentType = null;
		this.charset = "ISO-8859-1";
	}

	public String getMethod() {
		return method;
	}

	public String getPath() {
		return path;
	}

	public String getParameter(String name) {
		if (parameters == null)
			parseParameters();
		String[] values = (String[]) parameters.get(name);
		// A key that appeared without '=' stores null, so it reads the same as an absent key here.
		return values == null || values.length == 0 ? null : values[0];
	}

	/**
	 * Splits on '&' and then '=', keeping raw undecoded text and appending repeated keys in order.
	 * For "a=1&b&a=2" this gives a to ["1","2"] and b to [null]. A trailing '&' adds nothing,
	 * while "&&" adds an empty key.
	 */
	private void parseParameters() {
		parameters = new HashMap();
		int start = 0;
		int qLen = queryString.length();
		while (start < qLen) {
			int eqPos = queryString.indexOf('&', start);
			int ePos = queryString.indexOf('=', start);
			if (eqPos < 0)
				eqPos = qLen;

			String key, value;
			// An '=' counts only if it falls before the next '&'; otherwise the whole segment is a
			// key with no value.
			if (ePos >= 0 && ePos <= eqPos) {
				key = queryString.substring(start, ePos);
				value = queryString.substring(ePos + 1, eqPos);
			}
			else {
				key = queryString.substring(start, eqPos);
				value = null;
			}

			String[] values = (String[]) parameters.get(key);
			if (values == null) {
				values = new String[] { value };
				parameters.put(key, values);
			}
			else {
				String[] newValues = new String[values.length + 1];
				System.arraycopy(values, 0, newValues, 0, values.length);
				newValues[newValues.length - 1] = value;
				parameters.put(key, newValues);
			}

			start = eqPos + 1;
		}
	}
	
	public String getHeader(String name) {
		return headers.getFirst(name);
	}
	
	public String getHeaderValues(String name) {
		return headers.getFirstLower(name);
	}

	public HttpResponse startResponse() {
		committed = true;
		HttpResponse response = new HttpResponse(	connection, attachment,
													parameters, headers,
													minBufferSize, maxBufferSize,
													keepAlive, method, path, queryString,
													charset, bodyLength, contentType,
													raw ? Constants.EMPTY_BYTES : body);
		// Set before onResponseStarted so the callback can already see the response on the
		// connection.
		connection.response = response;
		connection.onResponseStarted(response);
		return response;
	}
}
