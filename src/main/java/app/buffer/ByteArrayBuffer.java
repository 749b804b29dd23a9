/*
 * Collects written bytes in a list of arrays that double in size, and joins them into one array on
 * demand. Each write fills the last array at pos. Once that array is full, its length moves into
 * total and pos returns to zero, so the next write starts a fresh array. bytes() copies everything
 * into one exactly sized array, keeps it as the only chunk and returns it. A buffer made or reset
 * with null reports null until something is written.
 */
package app.buffer;

import app.stream.api.DualByteSink;
import app.stream.base.BaseByteStream;

import java.util.ArrayList;
import java.util.List;

public class ByteArrayBuffer extends BaseByteStream implements DualByteSink {

    /**
     * Holds byte[] arrays. total counts the bytes in arrays already closed, and pos counts those
     * in the open last array, so size() is always total + pos.
     */
    protected List chunks = new ArrayList<>();
    private boolean null_output = false;

    /**
     * Size of the next array to allocate. It doubles after each allocation, giving 1024, then
     * 2048, 4096 and so on.
     */
    private int nextChunkSize = 1024;

    protected int pos = 0;
    protected int total = 0;

    public ByteArrayBuffer() {
    }

    public ByteArrayBuffer(byte[] data) {
        super();

        if (data != null) {
            chunks.add(data);
            total += data.length;
        } else {
            null_output = true;
        }
    }

    public void writeByte(byte chunk) {
        byte[] current = null;

        if (pos == 0) {
            null_output = false;

            current = new byte[nextChunkSize];
            nextChunkSize *= 2;

            chunks.add(current);
        } else {
            current = (byte[]) chunks.get(chunks.size() - 1);
        }

        current[pos++] = chunk;

        if (pos == current.length) {
            total += current.length;
            pos = 0;
        }
    }

    public void write(int b) {
        byte chunk = (byte)b;

        byte[] current = null;

        if (pos == 0) {
            null_output = false;

            current = new byte[nextChunkSize];
            nextChunkSize *= 2;

            chunks.add(current);
        } else {
            current = (byte[]) chunks.get(chunks.size() - 1);
        }

        current[pos++] = chunk;

        if (pos == current.length) {
            total += current.length;
            pos = 0;
        }
    }

    public void write(byte[] chunks) {
        write(chunks, 0, chunks.length);
    }

    public void write(byte[] chunks, int offset, int length) {
        if (offset < 0 ||
                length < 0 ||
                offset + length > chunks.length) {
            throw new IndexOutOfBoundsException();
        }

        if (length == 0) return;

        // Raising the size to length makes the array allocated next big enough for the whole
        // remainder, so at most two arrays are touched. Example: with pos 1000 in a 1024 array and
        // length 3000, 24 bytes fill the old array and the other 2976 go into a new array of 3000.
        if (length > nextChunkSize)
            nextChunkSize = length;

        byte[] current = null;

        if (pos == 0) {
            null_output = false;

            current = new byte[nextChunkSize];
            nextChunkSize *= 2;

            this.chunks.add(current);
        } else {
            current = (byte[]) this.chunks.get(this.chunks.size() - 1);
        }

        int available = current.length - pos;

        if (length > available) {
            System.arraycopy(chunks, offset, current, pos, available);

            offset += available;
            length -= available;

            total += current.length;
            pos = 0;

            current = new byte[nextChunkSize];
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

    public byte[] bytes() {
        byte[] bytes;
        if (null_output) {
            return null;
        } else if (chunks.size() == 0) {
            return new byte[0];
        } else if (pos != 0 || chunks.size() != 1) {
            total += pos;
            bytes = new byte[total];

            int ofs = 0;
            int last = chunks.size() - 1;
            for (int i = 0; i < last; i++) {
                byte[] chunk = (byte[]) chunks.get(i);

                System.arraycopy(chunk, 0, bytes, ofs, chunk.length);
                ofs += chunk.length;
            }

            byte[] last_chunk = (byte[]) chunks.get(last);
            int chunk_length = pos == 0 ? last_chunk.length : pos;

            System.arraycopy(last_chunk, 0, bytes, ofs, chunk_length);

            chunks.clear();
            chunks.add(bytes);

            pos = 0;
        } else {
            // A lone array with pos at zero is already complete, such as one given to the
            // constructor or to reset, and is returned as is.
            bytes = (byte[]) chunks.get(0);
        }

        return bytes;
    }

    public void reset(byte[] data) {
        chunks.clear();
        nextChunkSize = 1024;
        pos = 0;
        null_output = (data == null);

        if (data == null) {
            total = 0;
        } else {
            chunks.add(data);
            total = data.length;
        }
    }

    public int size() {
        return total + pos;
    }

    public boolean isNull() {
        return null_output;
    }

    public boolean isEmpty() {
        return total + pos == 0;
    }
}
