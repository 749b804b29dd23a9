/*
 * Binds a BodyChannel to one HttpResponse, forwarding close to the response.
 */
package http.server;

class ResponseBodyChannel extends BodyChannel {
	final HttpResponse response;
	
	ResponseBodyChannel(HttpResponse response, byte[] bodyBuffer, int bodySize) {
		super(bodyBuffer, bodySize);
		this.response = response;
	}

	@Override
	public boolean isOpen() {
		return false;
	}

	@Override
	public void close() {
		response.close();
	}

	@Override
	protected void onDataConsumed() {
		// After buffered bytes run out, connection reads follow the response's flushing flag.
		response.connection.setReadEnabled(response.flushing);
	}
}
