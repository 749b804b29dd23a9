/*
 * Receives each incoming SOCKS connection along with its context and key.
 */
package socks;

public interface SocksListener {
    void connect(Object context, Object key, SocksConnection connection);
}
