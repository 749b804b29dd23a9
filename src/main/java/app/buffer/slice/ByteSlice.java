/*
 * Wraps a fixed range of a byte array as a value whose equality and hash depend only on the bytes
 * in that range. equals accepts another ByteSlice, a ByteWindow or a plain byte array. It compares
 * byte by byte unless both sides cover the same array at the same offset. hashCode applies a
 * 31-based formula to the range and caches the result after the first call.
 */
package app.buffer.slice;

import java.lang.ref.WeakReference;

public class ByteSlice {

    public final byte[] array;
    public final int offset;
    public final int length;

    /**
     * Null until the first hashCode call fills it; later calls return this value.
     */
    private Integer cachedHash = null;
    private WeakReference arrayRef = new WeakReference(null);

    public ByteSlice(byte[] arr, int off, int len) {
        array  = arr;
        offset = off;
        length = len;
    }

    public ByteSlice(byte[] arr) {
        array  = arr;
        offset = 0;
        length = arr.length;
    }

    @Override
    public boolean equals(Object o) {
        // Starts true, so the branches below only need to clear it; any path that finds no
        // mismatch returns true.
        boolean result = true;

        if (o instanceof ByteSlice) {
            if (o == this) {
                result = true;
            } else {
                ByteSlice that = (ByteSlice)o;

                // Slices of different lengths are never equal, so no bytes are read.
                if (that.length != this.length) {
                    result = false;
                } else if (that.offset != this.offset) {
                    // The offsets differ, so i walks this range and j walks that range in step.
                    // For example, offsets 2 and 5 with length 3 compare this[2..4] with
                    // that[5..7].
                    int i, j, limit;

                    limit = this.offset + this.length;

                    for (i=this.offset, j=that.offset; i<limit;) {
                        if (that.array[j++] != this.array[i++]) {
                            result = false;
                            break;
                        }
                    }
                } else if (that.array != this.array) {
                    // Same offset on different arrays, so one index serves both. Same offset on
                    // the same array skips every branch and result stays true.
                    int i, limit;

                    limit = this.offset + this.length;

                    for (i=this.offset; i<limit; i++) {
                        if (that.array[i] != this.array[i]) {
                            result = false;
                            break;
                        }
                    }
                }
            }
        } else if (o instanceof ByteWindow) {
            ByteWindow that = (ByteWindow)o;
            
            if (that.length != this.length) {
                result = false;
            } else if (that.offset != this.offset) {
                int i, j, limit;

                limit = this.offset + this.length;

                for (i=this.offset, j=that.offset; i<limit;) {
                    if (that.array[j++] != this.array[i++]) {
                        result = false;
                        break;
                    }
                }
            } else if (that.array != this.array) {
                int i, limit;

                limit = this.offset + this.length;

                for (i=this.offset; i<limit; i++) {
                    if (that.array[i] != this.array[i]) {
                        result = false;
                        break;
                    }
                }
            }
        } else if (o instanceof byte[]) {
            byte[] that = (byte[])o;
            
            if (that.length != this.length) {
                result = false;
            } else if ((that != this.array) || (this.offset != 0) || (this.length != this.array.length)) {
                int i, j, limit;

                limit = this.offset + this.length;

                for (i=this.offset, j=0; i<limit;) {
                    if (this.array[i++] != that[j++]) {
                        result = false;
                        break;
                    }
                }
            }
        } else {
            // Null and every other type are unequal.
            result = false;
        }

        return result;
    }

    @Override
    public int hashCode() {
        int i, limit, h;

        if (cachedHash == null) {
            // h starts at 1 and folds in each byte as 31*h+b, the same formula Arrays.hashCode
            // uses. For bytes {1,2}: 31*1+1=32, then 32*31+2=994.
            for (h=1, i=this.offset, limit=this.offset+this.length; i<limit; i++) {
                h = 31 * h + this.array[i];
            }

            cachedHash = h;
        }

        return cachedHash;
    }
}
