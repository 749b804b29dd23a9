/*
 * Immutable unsigned whole number of up to 52 bits held in a long. It offers Number conversions,
 * ordering, hashing and equality, all based on that value. The range is checked only by assert, so
 * it is enforced only when assertions are enabled.
 */
package bitset;

public final class Uint52 extends Number implements Comparable {
	public static final Uint52 ZERO = new Uint52(0);
	public static final Uint52 ONE = new Uint52(1);
	public static final Uint52 MAX = new Uint52(0xFFFFFFFFFFFFFL);

	private final static long[] masks = new long[7];

	static {
		masks[0] = 0;
		masks[1] = 0x3FL;
		masks[2] = 0x403FL;
		masks[3] = 0x40403FL;
		masks[4] = 0x1040403FL;
		masks[5] = 0x101040403FL;
		masks[6] = 0x10101040403FL;
	}

	@Override
	public int compareTo(Object object) {
		// Throws ClassCastException for any object that is not a Uint52.
		return compareValue((Uint52) object);
    }

	private final long value;

	public Uint52(long number) {
		assert(number >= 0 && number <= 0xFFFFFFFFFFFFFL);
		this.value = number;
	}

    public final byte byteValue() {
		return (byte) value;
    }

    public final short shortValue() {
		return (short) value;
    }

    public final int intValue() {
		return (int) value;
    }

    public final long longValue() {
		return value;
    }

    public final double doubleValue() {
		// Exact, since every value of up to 52 bits fits in a double's significand; floatValue can
		// round.
		return value;
    }

    public final float floatValue() {
		return value;
    }

	public int maskedInt(int mask) {
		return (int) (value & mask);
	}

	public final int compareValue(Uint52 that) {
		// A null argument counts as smaller, so the result is +1.
		if ((that == null) || (this.value > that.value)) {
			return +1;
		} else if (this.value == that.value) {
			return 0;
		} else {
			return -1;
		}
	}

	@Override
	public final int hashCode() {
		// Folds the high bits into the low 32 bits, the same way Long.hashCode does.
		return (int) (value ^ (value >>> 32));
	}

	@Override
	public final boolean equals(Object object) {
		return this == object                  || 
            (       object instanceof Uint52 &&
				this.value == ((Uint52)object).value);
    }

	@Override
	public String toString() {
		return Long.valueOf(value).toString();
	}
}
