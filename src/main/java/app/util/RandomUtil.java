/*
 * Random bytes and ints drawn from one SecureRandom shared by every call. randomBytes unpacks each
 * int into four bytes, low byte first, and fills any trailing one to three bytes from the low
 * bytes of one more int.
 */
package app.util;

import java.security.SecureRandom;

public class RandomUtil {
    private static final SecureRandom RANDOM = new SecureRandom();
    public static byte[] randomBytes(int length) {
        // A negative length throws NegativeArraySizeException here; zero yields an empty array.
        byte[] bytes = new byte[length];
        int value = nextRandomInt();
        int n = length / 4;
        int offset = 0;
        // Four bytes per random int, little-endian; the remainder comes from one more int
        for (int i = n; i > 0; i--) {
            bytes[offset++] = (byte)value;
            bytes[offset++] = (byte)(value >>> 8);
            bytes[offset++] = (byte)(value >>> 16);
            bytes[offset++] = (byte)(value >>> 24);
            value = nextRandomInt();
        }
        int extra = length % 4;
        while (extra > 0) {
            bytes[offset++] = (byte)value;
            value >>>= 8;
            extra--;
        }
        return bytes;
    }

    public static int nextRandomInt() {
        return RANDOM.nextInt();
    }
}
