/*
 * Closeable target that accepts single bytes, whole arrays or array ranges.
 */
package app.stream.api;

import app.io.CloseableResource;

public interface ByteSink extends CloseableResource {

    void writeByte(byte b);
    void write(byte[] b);
    void write(byte[] b, int offset, int len);

}
