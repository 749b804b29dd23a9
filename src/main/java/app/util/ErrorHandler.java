/*
 * Callback interface that receives an Exception through its one method, onError.
 */
package app.util;

public interface ErrorHandler {
    void onError(Exception e);
}
