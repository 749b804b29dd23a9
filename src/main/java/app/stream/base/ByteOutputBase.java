/*
 * Adapts OutputStream to ByteSink by sending every write into writeByte, one byte at a time.
 */
package app.stream.base;

import app.stream.api.ByteSink;

import java.io.IOException;
import java.io.OutputStream;

public abstract class ByteOutputBase extends OutputStream implements ByteSink {

    public void write(byte[] b) {
        write(b, 0, b.length);
    }

    public void write(byte[] b, int offset, int len) {
        // Checks the range before writing, so a bad range writes nothing.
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
        // Keeps the low 8 bits, so write(300) stores 44.
        byte _b = (byte) b;
        writeByte(_b);
    }

    public void flush() {

    }

    public void close() throws IOException {

    }
}
