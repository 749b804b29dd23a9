/*
 * Groups the data, read and write callbacks so one object can serve all three.
 */
package app.net.callbacks;

public interface CombinedHandler extends DataHandler, ReadCallback, WriteCallback {
    
}
