/*
 * Filled by wrap: consumed and produced byte counts, plus the next state.
 */
package io.forward;

public class SslWrapResult {
    public int bytesConsumed;
    public int bytesProduced;
    public SslState state;

    protected SslWrapResult() {
    }
}
