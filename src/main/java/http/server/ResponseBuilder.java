/*
 * Collects an HTTP response's status, headers and ordered body chunks. The status is fixed when
 * the builder is constructed, while headers and chunks are added afterwards. copy, which clone
 * also uses, gives a builder with its own headers and chunk list, but the list refers to the same
 * chunk objects.
 */
package http.server;

import app.buffer.slice.ByteSlice;
import http.HttpHeaders;
import http.HttpStatus;
import java.util.ArrayList;
import java.util.List;

public class ResponseBuilder {
	final HttpHeaders headers;
	/**
	 * Raw list kept in call order, holding ByteSlice entries or null markers from addEmptyChunk.
	 */
	final List bodyChunks;
	final int statusCode;
	final String reasonPhrase;

	@Override
	protected Object clone() {
		return copy();
	}
	
	public ResponseBuilder() {
		this.headers = new HttpHeaders();
		this.bodyChunks = new ArrayList();
		this.statusCode = 200;
		this.reasonPhrase = "OK";
	}
	
	public ResponseBuilder(HttpStatus status) {
		if (status == null)
			throw new IllegalArgumentException();
		this.headers = new HttpHeaders();
		this.bodyChunks = new ArrayList();
		this.statusCode = status.code;
		this.reasonPhrase = status.reason;
	}

	private ResponseBuilder(HttpHeaders headers, int statusCode, String reasonPhrase) {
		this.headers = headers;
		this.bodyChunks = new ArrayList();
		this.statusCode = statusCode;
		this.reasonPhrase = reasonPhrase;
	}
	
	protected final ResponseBuilder copy() {
		// New HttpHeaders filled value by value, so later header changes to either builder stay
		// separate.
		ResponseBuilder builder = new ResponseBuilder(new HttpHeaders(), statusCode, reasonPhrase);
		for (String name : headers.names())
			for (String value : headers.getValues(name))
				builder.headers.add(name, value);
		builder.bodyChunks.addAll(this.bodyChunks);
		return builder;
	}
	
	public final void addEmptyChunk() {
		// A null entry marks an empty chunk, so readers of bodyChunks must expect nulls.
		bodyChunks.add(null);
	}
	
	public final void addBody(byte[] body) {
		// A null body throws NullPointerException when body.length is read.
		bodyChunks.add(new ByteSlice(body, 0, body.length));
	}
	
	public final void addChunk(ByteSlice chunk) {
		bodyChunks.add(chunk);
	}
	
	public final void addHeader(String name, String value) {
		headers.set(name,value);
	}
	
	/**
	 * This class never calls this empty hook, and subclasses may override it.
	 */
	protected void onFinish() {
	}
	
	/**
	 * The three static factories hand off to ErrorResponses.
	 */
	public static ResponseBuilder badRequest() {
		return ErrorResponses.badRequest();
	}
		
	public static ResponseBuilder notFound() {
		return ErrorResponses.notFound();
	}
		
	public static ResponseBuilder internalServerError() {
		return ErrorResponses.internalServerError();
	}
}
