package net.fentarel;

/**
 * A byte sink that can accept bytes
 */
public interface ByteSink {

    /**
     * Post {@code length} bytes from {@code buffer}, starting at index {@code offset} of that buffer, to this sink.
     *
     * @param postedBy the object that posted the bytes
     * @param buffer the data buffer
     * @param offset where in the buffer to start
     * @param length how many bytes to handle
     *
     * @return number of bytes copied
     */
    int write(Object postedBy, byte[] buffer, int offset, int length);
}
