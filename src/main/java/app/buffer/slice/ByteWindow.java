/*
 * Mutable counterpart of ByteSlice: callers may reassign array, offset and length. Equality
 * against a ByteWindow, a ByteSlice or a byte array follows the same byte-by-byte rules. hashCode
 * is recomputed on every call, so it reflects the current fields.
 */
package app.buffer.slice;

public class ByteWindow {

    /**
     * The fields start as null and 0; while length is 0 no element is read, and hashCode returns
     * 1.
     */
    public byte[] array;
    public int offset;
    public int length;

    @Override
    public boolean equals(Object o) {
        boolean result = true;

        if (o instanceof ByteWindow) {
            if (o == this) {
                result = true;
            } else {
                ByteWindow that = (ByteWindow)o;

                // A length mismatch decides at once without touching either array.
                if (that.length != this.length) {
                    result = false;
                } else if (that.offset != this.offset) {
                    int i, j, limit;

                    limit = this.offset + this.length;

                    // Walks the two ranges in step from their own offsets until this range ends.
                    for (i=this.offset, j=that.offset; i<limit;) {
                        if (that.array[j++] != this.array[i++]) {
                            result = false;
                            break;
                        }
                    }
                } else if (that.array != this.array) {
                    // Same offset on different arrays, so a single index reads both.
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
        } else if (o instanceof ByteSlice) {
            // Uses the same rules as ByteSlice.equals, so a window and a slice over equal bytes
            // compare equal from either side.
            ByteSlice that = (ByteSlice)o;
            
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
            result = false;
        }

        return result;
    }

    @Override
    public int hashCode() {
        int i, h, limit;

        // Same formula as ByteSlice.hashCode, so equal windows and slices hash alike; an empty
        // range gives 1.
        for (h=1, i=this.offset, limit=this.offset+this.length; i<limit; i++) {
            h = 31 * h + this.array[i];
        }

        return h;
    }
}
