/*
 * Byte output base that sends every array and int write through the abstract writeByte, one byte
 * at a time. Its flush and close do nothing. Subclasses such as ByteArrayBuffer override the array
 * paths to copy in bulk.
 */
package app.stream.base;

import app.stream.api.ByteSinkWriter;

public abstract class BaseByteStream extends ByteOutputBase implements ByteSinkWriter {

    public void write(byte[] b) {
        write(b, 0, b.length);
    }

    public void write(byte[] b, int offset, int len) {
        if (offset < 0 ||
                len < 0 ||
                offset + len > b.length) {
            throw new IndexOutOfBoundsException();
        }

        int n = len + offset;

        for (int i = offset; i < n; i++) {
            writeByte(b[i]);
        }
    }

    public void write(int b) {
        byte _b = (byte) b;
        writeByte(_b);
    }

    public void flush() {

    }

    public void close() {

    }

    public abstract void writeByte(byte b);
}
