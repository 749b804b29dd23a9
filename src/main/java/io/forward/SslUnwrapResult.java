/*
 * Filled by unwrap: consumed, produced and buffered byte counts, plus the next state.
 */
package io.forward;

public class SslUnwrapResult {
    public int bytesConsumed;
    public int bytesProduced;
    public int bytesBuffered;
    public SslState state;

    protected SslUnwrapResult() {
    }
}
