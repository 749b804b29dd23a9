/*
 * Byte sink that redeclares the same three write methods under its own type.
 */
package app.stream.api;

public interface ByteSinkWriter extends ByteSink {
    void writeByte(byte b);

    void write(byte[] b);

    void write(byte[] b, int offset, int len);
}
