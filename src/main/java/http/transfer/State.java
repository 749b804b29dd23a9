/*
 * Phases that ResponseWriter2 passes through: head, body arrays, body slices, done.
 */
package http.transfer;

enum State {
    HEADER, ARRAYS, EXCERPTS, DONE
}
