/*
 * Turns a byte range into uppercase hexadecimal text, two characters per byte.
 */
package hex;

public class HexEncoder
{
    
    public static String toHex(byte[] data, int off, int len) {
        // Null gives null and zero length gives "" before the bounds check, so off is not
        // validated in those cases.
        if (data == null) return null;
        if (len == 0) return "";
        if (len < 0 || off < 0 || len > data.length - off) { throw new IndexOutOfBoundsException(); }
        
        final byte[] hexData = new byte[len << 1];
        final int end = off + len;
        
        for (int i = off, j = 0, hi, lo; i < end; i++) {
            // Adding 256 makes the value non-negative: byte -1 becomes 255, which gives "FF".
            hi = ((int) data[i] + 256) >>> 4 & 0xF;
            lo = ((int) data[i] + 256) & 0xF;
            hexData[j++] = (byte) (hi < 10 ? '0' + hi : ('A' + hi - 10));
            hexData[j++] = (byte) (lo < 10 ? '0' + lo : ('A' + lo - 10));
        }
        
        return new String(hexData);
    }
    
    public static String toHex(byte[] data) {
        return toHex(data, 0, data.length);
    }
    
}
