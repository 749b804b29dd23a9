/*
 * Single-method callback that is handed a ResponseWriter through onComplete.
 */
package http.transfer;

public interface ResponseCallback {

    void onComplete( ResponseWriter response );

}
