package page;

import http.server.HttpRequest;
import http.server.HttpResponse;

/** Streams a page into a hidden frame of the browser, as script calls of a function of its parent. */
public class PageRouter {

	/**
	 * Starts an HTML response that is never cached and hands it to the page for streaming.
	 */
	public static void route(Page page, HttpRequest request, String function) {
		HttpResponse response = request.startResponse();
		response.addHeader("Content-Type", "text/html; charset=UTF-8");
		response.addHeader("Cache-Control", "no-cache");
		page.attach(response, function);
	}
}
