/*
 * Collects chars in doubling arrays the same way ByteArrayBuffer collects bytes, and joins them
 * into one char array for toCharArray and toString. Single chars go through writeChar. Arrays, and
 * strings passed on by the base Writer, go through the overriding write(char[], int, int), which
 * copies whole ranges instead of one char at a time. reset() drops every array and restarts the
 * size at 1024.
 */
package app.buffer;

import app.stream.base.CharWriterBase;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

public class CharArrayBuffer extends CharWriterBase {

    /**
     * Every array but the last is full. total counts the chars in closed arrays, and pos counts
     * those in the open last one.
     */
    protected List chunks = new ArrayList<>();
    private boolean null_output = false;

    private int nextChunkSize = 1024;

    protected int pos = 0;
    protected int total = 0;

    private PrintWriter newToStringWriter = null;
    private PrintStream newToStringStream = null;

    public CharArrayBuffer() {
        super();
    }

    public void reset() {
        chunks.clear();

        nextChunkSize = 1024;
        pos = 0;
        total = 0;

        null_output = false;
    }

    public void writeChar(char chunk) {
        char[] current = null;

        if (pos == 0) {
            null_output = false;

            current = new char[nextChunkSize];
            nextChunkSize *= 2;

            chunks.add(current);
        } else {
            current = (char[]) chunks.get(chunks.size() - 1);
        }

        current[pos++] = chunk;

        if (pos == current.length) {
            total += current.length;
            pos = 0;
        }
    }

    public void write(char[] chunks) {
        write(chunks, 0, chunks.length);
    }

    public void write(char[] chunks, int offset, int length) {
        if (offset < 0 ||
                length < 0 ||
                offset + length > chunks.length) {
            throw new IndexOutOfBoundsException();
        }

        if (length == 0) return;

        // Raising the size to length lets the array allocated next hold everything left after the
        // current one is filled.
        if (length > nextChunkSize)
            nextChunkSize = length;

        char[] current = null;

        if (pos == 0) {
            null_output = false;

            current = new char[nextChunkSize];
            nextChunkSize *= 2;

            this.chunks.add(current);
        } else {
            current = (char[]) this.chunks.get(this.chunks.size() - 1);
        }

        int available = current.length - pos;

        if (length > available) {
            System.arraycopy(chunks, offset, current, pos, available);

            offset += available;
            length -= available;

            total += current.length;
            pos = 0;

            current = new char[nextChunkSize];
            nextChunkSize *= 2;

            this.chunks.add(current);
        }

        System.arraycopy(chunks, offset, current, pos, length);

        pos += length;

        if (pos == current.length) {
            total += current.length;
            pos = 0;
        }
    }

    public char[] toCharArray() {
        char[] chars = null;
        if (null_output) {
            return null;
        } else if (chunks.size() == 0) {
            return new char[0];
        } else if (pos != 0 || chunks.size() != 1) {
            // Joins all arrays into one of exactly total + pos chars and keeps it as the only
            // chunk, so a repeated call returns it directly.
            total += pos;
            chars = new char[total];

            int offset = 0;
            for (int i = 0; i < chunks.size() - 1; i++) {
                char[] chunk = (char[]) chunks.get(i);

                System.arraycopy(chunk, 0, chars, offset, chunk.length);
                offset += chunk.length;
            }

            char[] chunk = (char[]) chunks.get(chunks.size() - 1);
            int chunk_length = pos == 0 ? chunk.length : pos;

            System.arraycopy(chunk, 0, chars, offset, chunk_length);

            chunks.clear();
            chunks.add(chars);

            pos = 0;
        } else {
            chars = (char[]) chunks.get(0);
        }

        return chars;
    }

    public boolean isEmpty() {
        return total + pos == 0;
    }

    /**
     * Builds a new String on each call from the joined array; the buffer keeps its contents.
     */
    public String toString() {
        return new String(toCharArray());
    }
}
