/*
 * Combines opening SOCKS requests with creating streams for them.
 */
package socks;

public interface SocksFactory extends SocksConnector, SocksStreamFactory {
}
