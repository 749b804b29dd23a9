/*
 * Contract for a channel: attach a data handler, report errors, start it.
 */
package app.net.callbacks;

public interface Channel {

    void setHandler(final DataHandler dataHandler);

    void onError(final Exception e);

    void start();
    
}
