/*
 * Builds the default 400, 404 and 500 responses as HTML bodies and caches each ResponseBuilder on
 * first request. The same instance is returned to every later caller, so changing a returned
 * builder changes what all callers get. The 404 template holds a null chunk between its two
 * halves, which HttpServer locates as the slot for per-request text.
 */
package http.server;

import http.HttpStatus;

class ErrorResponses {
	private static final byte[] badRequestBody = (	"<html><head>\r\n" + 
													"<meta http-equiv=\"content-type\" content=\"text/html;charset=utf-8\">\r\n" + 
													"<title>400 Bad Request</title>\r\n" + 
													"</head>\r\n" + 
													"<body text=#000000 bgcolor=#ffffff>\r\n" + 
													"<h1>Error: Bad Request</h1>\r\n" + 
													"<h2>The server could not understand the request.</h2>\r\n" + 
													"<h2></h2>\r\n" + 
													"</body></html>\r\n").getBytes();
	
	/**
	 * Ends inside an open code element, so whatever fills the placeholder chunk appears as code
	 * before notFoundBodyEnd closes it.
	 */
	private static final byte[] notFoundBodyStart = ("<html><head>\r\n" + 
													"<meta http-equiv=\"content-type\" content=\"text/html;charset=utf-8\">\r\n" + 
													"<title>404 Not Found</title>\r\n" + 
													"</head>\r\n" + 
													"<body text=#000000 bgcolor=#ffffff>\r\n" + 
													"<h1>Error: Not Found</h1>\r\n" + 
													"<h2>The requested URL <code>").getBytes();
	
	private static final byte[] notFoundBodyEnd = ("</code> was not found on this server.</h2>\r\n" + 
													"<h2></h2>\r\n" + 
													"</body></html>\r\n").getBytes();
	
	private static final byte[] internalErrorBodyStart = ("<html><head>\r\n" + 
													"<meta http-equiv=\"content-type\" content=\"text/html;charset=utf-8\">\r\n" + 
													"<title>500 Internal Server Error</title>\r\n" + 
													"</head>\r\n" + 
													"<body text=#000000 bgcolor=#ffffff>\r\n" + 
													"<h1>Error: Internal Server Error</h1>\r\n" + 
													"<h2>The request handler threw an exception:</h2>\r\n" + 
													"<code>").getBytes();
	
	private static final byte[] internalErrorBodyEnd = ("</code>\r\n" + 
													"</body></html>\r\n").getBytes();
	
	private static final byte[] internalErrorFallbackBody = ("<html><head>\r\n" + 
													"<meta http-equiv=\"content-type\" content=\"text/html;charset=utf-8\">\r\n" + 
													"<title>500 Internal Server Error</title>\r\n" + 
													"</head>\r\n" + 
													"<body text=#000000 bgcolor=#ffffff>\r\n" + 
													"<h1>Error: Internal Server Error</h1>\r\n" + 
													"<h2>The request handler caused an internal error.</h2>\r\n" + 
													"</body></html>\r\n").getBytes();

	/**
	 * Null until the matching factory method first runs.
	 */
	private static ResponseBuilder badRequestCache = null;
	private static ResponseBuilder notFoundCache = null;
	private static ResponseBuilder internalErrorCache = null;
	
	public static ResponseBuilder badRequest() {
		if (badRequestCache == null) {
			badRequestCache = new ResponseBuilder(HttpStatus.BAD_REQUEST);
			badRequestCache.addHeader("Content-Type", "text/html; charset=UTF-8");
			badRequestCache.addBody(badRequestBody);
		}
		return badRequestCache;
	}

	public static ResponseBuilder notFound() {
		if (notFoundCache == null) {
			notFoundCache = new ResponseBuilder(HttpStatus.NOT_FOUND);
			notFoundCache.addHeader("Content-Type", "text/html; charset=UTF-8");
			notFoundCache.addBody(notFoundBodyStart);
			// The null placeholder sits at index 1, between the start and end halves.
			notFoundCache.addEmptyChunk();
			notFoundCache.addBody(notFoundBodyEnd);
		}
		return notFoundCache;
	}
	
	public static ResponseBuilder internalServerError() {
		if (internalErrorCache == null) {
			internalErrorCache = new ResponseBuilder(HttpStatus.INTERNAL_SERVER_ERROR);
			internalErrorCache.addHeader("Content-Type", "text/html; charset=UTF-8");
			// Uses the fixed fallback text, so this template has no placeholder chunk and
			// HttpServer's scan for one finds -1.
			internalErrorCache.addBody(internalErrorFallbackBody);
		}
		return internalErrorCache;
	}
}
