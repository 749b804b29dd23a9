/*
 * Integer bit helpers: a power-of-two test and a branch-free 32-bit bit length found by table
 * lookup, plus the standard normal density coefficient.
 */
package app.math;

public class CyviDor {
    public static final double INV_SQRT_2PI = 1.0 / Math.sqrt(2 * Math.PI);

    private static final int[] EMPTY_INTS = new int[0];

    private static final int[] LOG2_32_TABLE = new int[] { 1, 10,  2, 11, 14, 22,  3, 30, 12, 15, 17, 19, 23, 26,  4, 31, 9, 13, 21, 29, 16, 18, 25,  8, 20, 28, 24, 7, 27,  6,  5, 32 };
    private static final int[] LOG2_64_TABLE =
            new int[] {
            1, 59,  2, 60, 48, 54,  3, 61, 40, 49, 28, 55, 34, 43,  4, 62, 52, 38, 41,
            50, 19, 29, 21, 56, 31, 35, 12, 44, 15, 23,  5, 63, 58, 47, 53, 39, 27, 33,
            42, 51, 37, 18, 20, 30, 11, 14, 22, 57, 46, 26, 32, 36, 17, 10, 13, 45, 25,
            16,  9, 24,  8,  7,  6, 64
            };

    /**
     * a - 1 clears the lowest set bit and sets the bits below it, so the AND is zero only when a
     * had one set bit; a > 0 rules out 0 and Integer.MIN_VALUE, whose single bit is the sign.
     */
    public static boolean isPowerOfTwo(int a) {
        return ((a > 0) && (0 == ((a - 1) & a)));
    }

    public static int bitLength(int value) {
        // Smear the highest set bit downwards, then look the result up with a de Bruijn multiply
        value |= value >>> 1;
        value |= value >>> 2;
        value |= value >>> 4;
        value |= value >>> 8;
        value |= value >>> 16;
        // After smearing, every bit at and below the highest set bit is on, e.g. 0b1010 becomes
        // 0b1111, and the top five bits of the product pick the entry.
        return LOG2_32_TABLE[(value * 130329821) >>> 27];
    }
}
