/*
 * Phases of a ResponseWriter: pending, closed, chunked body, upgraded and bridged.
 */
package http.transfer;

enum ResponseState {
    PENDING,
    CLOSED,
    CHUNKED_HEADER,
    CHUNKED_CONTENT,
    UPGRADED_HEADER,
    UPGRADED_BRIDGED
}
