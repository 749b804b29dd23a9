/*
 * Copies bytes from a read source to a write sink through a ring buffer whose size is a power of
 * two. It acts as the read callback on the source and as the write callback on the sink.
 * writeIndex and readIndex only grow: their difference is the fill level, and masking turns either
 * one into an array position. The source stays registered only while free space exceeds threshold,
 * and the sink only while data is buffered. After requestClose, onFinished runs as soon as the
 * buffer is empty.
 */
package io.forward;

import app.net.callbacks.ReadCallback;
import app.net.callbacks.ReadSource;
import app.net.callbacks.WriteCallback;
import app.net.callbacks.WriteSink;

public abstract class CircularPipe implements ReadCallback, WriteCallback
{
    private final ReadSource source;
    private final WriteSink sink;
    private final int capacity;
    private final int mask;
    private final int threshold;
    private final byte[] buffer;
    /**
     * Because 2^32 is a multiple of capacity, the difference and the masked positions stay correct
     * even after the int counters overflow.
     */
    private volatile int writeIndex;
    private volatile int readIndex;
    private volatile boolean closeRequested;
    private volatile boolean hasSpace;
    private volatile boolean hasData;
    
    public static boolean isPowerOfTwo(final int capacity) {
        // Subtracting one and ANDing clears the lowest set bit, so the result is zero only for a
        // single set bit. For example, 8 & 7 = 0, while 12 & 11 = 8.
        return capacity > 0 && (capacity & capacity - 1) == 0x0;
    }
    
    public CircularPipe(final ReadSource source, final WriteSink sink, final int capacity, final int threshold) {
        // the capacity must be a power of two so that masking wraps the indexes
        if (threshold < 1 || threshold > capacity || !isPowerOfTwo(capacity)) {
            throw new IllegalArgumentException();
        }
        this.source = source;
        this.sink = sink;
        this.capacity = capacity;
        this.mask = capacity - 1;
        this.threshold = threshold;
        this.buffer = new byte[capacity];
        this.writeIndex = 0;
        this.readIndex = 0;
        this.closeRequested = false;
        this.hasSpace = true;
        this.hasData = false;
        // The sink gets null at first because nothing is buffered yet.
        this.source.requestRead(this, 1);
        this.sink.requestWrite(this.hasData ? this : null, 1);
    }
    
    @Override
    public void readEnd() {
        // A null buffer selects the path that pulls from the source itself.
        this.read(null, 0, 0, 0, 0);
    }
    
    @Override
    public int read(final byte[] buf, final int low, final int high, final int hint, final int mode) {
        // It is cleared first, so the source is dropped unless this pass leaves enough free room.
        this.hasSpace = false;
        int end;
        final int count = this.capacity - (this.writeIndex - this.readIndex);
        if (count == 0) {
            this.source.requestRead(this.hasSpace ? this : null, 1);
            end = 0;
        }
        else {
            final int start = this.writeIndex & this.mask;
            // Example: capacity 8, writeIndex 10 and readIndex 5 give 3 free bytes, start 2 and
            // limit min(3, 6) = 3. limit never runs past the array end, so each copy is contiguous
            // and the wrap is handled on a later call.
            final int limit = Math.min(count, this.capacity - start);
            if (buf == null) {
                end = this.source.read(this.buffer, start, limit);
            }
            else {
                end = Math.min(limit, high);
                System.arraycopy(buf, low, this.buffer, start, end);
            }
            if (end > 0) {
                this.writeIndex += end;
                // Example: with capacity 8 and threshold 2, reading resumes only when more than 2
                // bytes are free.
                if (this.capacity - (this.writeIndex - this.readIndex) > this.threshold) {
                    this.hasSpace = true;
                }
                this.hasData = true;
                this.source.requestRead(this.hasSpace ? this : null, 1);
                this.sink.requestWrite(this.hasData ? this : null, 1);
            }
        }
        return end;
    }
    
    @Override
    public boolean onReadError(final Exception error) {
        return false;
    }
    
    @Override
    public void writeEnd() {
        this.write(null, 0, 0, 0, 0);
    }
    
    @Override
    public int write(final byte[] buf, final int low, final int high, final int hint, final int mode) {
        // Cleared first, so the sink is dropped unless data remains after this pass.
        this.hasData = false;
        int size;
        final int count = this.writeIndex - this.readIndex;
        if (count == 0) {
            this.sink.requestWrite(this.hasData ? this : null, 1);
            size = 0;
        }
        else {
            final int start = this.readIndex & this.mask;
            final int limit = Math.min(count, this.capacity - start);
            if (buf == null) {
                size = this.sink.write(this.buffer, start, limit);
            }
            else {
                size = Math.min(limit, high);
                System.arraycopy(this.buffer, start, buf, low, size);
            }
            if (size > 0) {
                // Subclasses see the drained count before readIndex moves.
                this.onDrained(size);
                this.readIndex += size;
                if (this.writeIndex - this.readIndex > 0) {
                    this.hasData = true;
                }
                this.sink.requestWrite(this.hasData ? this : null, 1);
                if (this.capacity - (this.writeIndex - this.readIndex) > this.threshold) {
                    this.hasSpace = true;
                }
                this.source.requestRead(this.hasSpace ? this : null, 1);
                // The close completes only after the last buffered byte has left.
                if (this.closeRequested && !this.hasData) {
                    this.onFinished();
                }
            }
        }
        return size;
    }
    
    @Override
    public boolean onWriteError(final Exception error) {
        return false;
    }
    
    protected void onDrained(final int size) {
    }
    
    public void requestClose() {
        this.closeRequested = true;
        // If nothing is buffered, there is nothing to drain, so it finishes at once.
        if (this.writeIndex == this.readIndex) {
            this.onFinished();
        }
    }
    
    protected abstract void onFinished();
}
