/*
 * Stages of reading a request body: raw, chunked framing, done, closed, bridged.
 */
package http.transfer;

enum BodyState {
    RAW_DATA,
    CHUNKED_LEN,
    CHUNKED_LEN_CR,
    CHUNKED_LEN_LF,
    CHUNKED_DATA,
    CHUNKED_DATA_CR,
    CHUNKED_DATA_LF,
    CHUNKED_TRAILER,
    CONTENT_DONE,
    CLOSED,
    BRIDGED
}
