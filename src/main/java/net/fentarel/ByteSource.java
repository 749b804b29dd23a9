package net.fentarel;

/**
 * An interface to a byte stream source.<br>
 * Bytes can be read as long as more are available
 */
public interface ByteSource {

    /**
     * Try to read at most {@code len} bytes from this source
     * into {@code b} at {@code off}
     *
     * @param b buffer to write to
     * @param off offset in buffer
     * @param len maximum number of bytes to read
     *
     * @return number of bytes actually read
     */
    int read(byte[] b, int off, int len);

    /**
     * Test if this source currently has bytes left
     * and can be read from
     *
     * @return true if more bytes can be read, false if probably no more
     */
    boolean available();

}
