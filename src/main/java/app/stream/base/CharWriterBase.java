/*
 * Adapts java.io.Writer to CharSink by routing int, array, string and append writes into the
 * abstract writeChar. A subclass can override write(char[], int, int) to copy ranges itself. flush
 * and close do nothing.
 */
package app.stream.base;

import app.stream.api.CharSink;

import java.io.Writer;

public abstract class CharWriterBase extends Writer implements CharSink {

    public CharWriterBase() {
    }

    public void write(int b) {
        // Keeps the low 16 bits of the int as one char.
        char _b = (char) b;
        writeChar(_b);
    }

    public void write(char[] b) {
        write(b, 0, b.length);
    }

    public void write(String str) {
        write(str, 0, str.length());
    }

    public void write(char[] b, int offset, int len) {
        if (offset < 0 ||
                len < 0 ||
                offset + len > b.length) {
            throw new IndexOutOfBoundsException();
        }

        int n = len + offset;

        for (int i = offset; i < n; i++) {
            writeChar(b[i]);
        }
    }

    public void write(String str, int offset, int len) {
        // Copies the whole string first; write(char[], int, int) then checks the range against its
        // length.
        char[] data = str.toCharArray();
        write(data, offset, len);
    }

    public Writer append(char b) {
        writeChar(b);
        return this;
    }

    public Writer append(CharSequence csq) {
        // A null sequence is written as the four chars "null", as Writer.append specifies.
        write(csq == null ? "null" : csq.toString());
        return this;
    }

    public Writer append(CharSequence csq, int start, int end) {
        write((csq == null ? "null" : csq).subSequence(start, end).toString());
        return this;
    }

    public void flush() {

    }

    public void close() {

    }

    public abstract void writeChar(char b);
}
