package stream;

/**
 * An exception thrown when a chunked stream exceeds its size limit or is
 * used in an inconsistent state.
 */
public class StreamLimitException extends RuntimeException { }
