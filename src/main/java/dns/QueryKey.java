/*
 * Map key for an upstream server address given as raw bytes, hashed from its first four bytes.
 */
package dns;

final class QueryKey implements Cloneable {
    @Override
    public Object clone() {
        return copy();
    }

    public final byte[] bytes;

    private final int hash;

    public QueryKey(byte[] bytes) {
        this.bytes = bytes;
        this.hash = (((int)bytes[0]&0xff)<<24) | (((int)bytes[1]&0xff)<<16) | (((int)bytes[2]&0xff)<<8) | ((int)bytes[3]&0xff);
    }

    private QueryKey(byte[] bytes, int hash) {
        this.bytes = bytes;
        this.hash = hash;
    }

    @Override
    public boolean equals(Object o) {
        boolean equal = true;

        if (!(o instanceof QueryKey)) {
            equal = false;
        }
        else if (o == this) {}
        else {
            QueryKey other = (QueryKey)o;
            if (other.hash != hash || other.bytes.length != bytes.length) {
                equal = false;
            }
            else {
                // Starting at 4 is enough, because equal hashes already mean that bytes 0 to 3 are
                // equal.
                for (int i=4; i<bytes.length; ++i) {
                    if (other.bytes[i] != bytes[i]) {
                        equal = false;
                        break;
                    }
                }
            }
        }

        return equal;
    }

    @Override
    public int hashCode() {
        return hash;
    }

    public QueryKey copy() {
        // The new key shares the same byte array; only the object is new.
        return new QueryKey(bytes, hash);
    }
}
