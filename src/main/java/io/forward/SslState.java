/*
 * States that SslHandler.processState dispatches on in its engine loop.
 */
package io.forward;

public enum SslState {
    NEEDS_WRAP,
    NEEDS_UNWRAP,
    READY,
    BUSY,
    CLOSED
}
