/*
 * Shared constants: zero-length arrays of common element types that callers can reuse, the six
 * Sentinel instances FOUR to NINE (each of its own class), and a private table of hex digits.
 */
package sentinels;

public class Defaults

{
	public static final byte[] EMPTY_BYTES = new byte[0];
	public static final int[] EMPTY_INTS = new int[0];
	public static final double[] EMPTY_DOUBLES = new double[0];

	public static final char[] EMPTY_CHARS = new char[0];

	public static final String[] EMPTY_STRINGS = new String[0];

	public static final Sentinel FOUR = new SentinelFour();
	public static final Sentinel FIVE = new SentinelFive();
	public static final Sentinel SIX = new SentinelSix();
	public static final Sentinel SEVEN = new SentinelSeven();
	public static final Sentinel EIGHT = new SentinelEight();
	public static final Sentinel NINE = new SentinelNine();

	private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();
}
