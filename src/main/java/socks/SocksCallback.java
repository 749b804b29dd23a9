/*
 * Error handler that is also told of completion and of a result.
 */
package socks;

import app.util.ErrorHandler;

public interface SocksCallback extends ErrorHandler {
    void onComplete();

    void onResult(Object result);
}
