/*
 * Cursor states of ChunkedEncoder, from header bytes through body frames to done.
 */
package http.transfer;

enum EncoderState {
    HEADER,
    CHUNK_SIZE,
    CONTENT,
    TRAILER,
    DONE
}
