package app.http;

import http.transfer.ResponseCallback;

/** Answers the requests of the setup web server (port 8820). */
public interface HttpRequestRouter extends ResponseCallback {
}
