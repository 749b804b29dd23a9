/*
 * Shared constants: zero-length arrays of common element types, and Mode instances created once at
 * class load. A zero-length array has no element to write, so one instance can be shared. The Mode
 * classes are package-private, so code outside app.util reaches these instances only through these
 * fields.
 */
package app.util;

public class Constants {

    public static final byte[] EMPTY_BYTES = new byte[0];
    public static final int[] EMPTY_INTS = new int[0];
    public static final double[] EMPTY_DOUBLES = new double[0];
    public static final char[] EMPTY_CHARS = new char[0];
    public static final String[] EMPTY_STRINGS = new String[0];

    public static final Mode NOOP = new NoopMode();
    public static final Mode REVERSE = new ReverseMode();
    public static final Mode SHUFFLE = new ShuffleMode();
    public static final Mode SORT = new SortMode();
    public static final Mode CLEAR = new ClearMode();
    public static final Mode RESET = new ResetMode();

    private static final char[] HEX_DIGITS;

    static {
        HEX_DIGITS = "0123456789ABCDEF".toCharArray();
    }

}
