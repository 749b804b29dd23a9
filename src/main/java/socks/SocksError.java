/*
 * Reasons that SocksConnection.fail can report for a rejected request.
 */
package socks;

public enum SocksError {
    HOST_NOT_FOUND,
    PORT_NOT_FOUND,
    NOT_ALLOWED,
    NOT_SUPPORTED
}
