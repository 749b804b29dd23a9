/*
 * Checks a base-62 code that ends in two base-53 check digits and returns the number in front of
 * them.
 */
package net.renvatec;

import bitset.Uint52;
import codec.basen.BaseNCodec;

public class CodeParser {

	public static Integer parse(String code) {
		Uint52 val = BaseNCodec.parse(code, BaseNCodec.base62Digits);
		if (val == null) return null;
		long n = val.longValue();
		
		long[] b = new long[7];
		b[6] = n % 53;
		n /= 53;
		b[5] = n % 53;
		n /= 53;
		b[4] = n % 53;
		n /= 53;
		b[3] = n % 53;
		n /= 53;
		b[2] = n % 53;
		n /= 53;
		b[1] = n % 53;
		n /= 53;
		b[0] = n;
		
		// Both check digits are power sums of the other digits mod 53; a mismatch or an unparsable
		// code yields null.
		if (b[5] != ((b[0] + b[1] * b[1] + b[2] * b[2] * b[2] + b[3] * b[3] * b[3] * b[3] + b[4] * b[4] * b[4] * b[4] * b[4]) % 53)) return null;
		if (b[6] != ((b[4] + b[3] * b[3] + b[2] * b[2] * b[2] + b[1] * b[1] * b[1] * b[1] + b[0] * b[0] * b[0] * b[0] * b[0]) % 53)) return null;

		return (int) (val.longValue() / 2809); // 53 * 53
	}
	
}
