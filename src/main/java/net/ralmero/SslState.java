/*
 * Tracks whether the connection is handshaking, connected, or has attached its handler.
 */
package net.ralmero;

enum SslState {
    HANDSHAKE,
    CONNECTED,
    ON_CONNECT_CALLED
}
