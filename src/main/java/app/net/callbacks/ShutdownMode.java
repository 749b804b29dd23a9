/*
 * The five shutdown modes that DataHandler.onClosed can receive.
 */
package app.net.callbacks;

public enum ShutdownMode { CLOSE_READ, CLOSE_WRITE, CLOSE_BOTH, MIGRATE, TERMINATE };
