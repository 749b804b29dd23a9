/*
 * Holds the arcs of an ASN.1 object identifier, checked once in the constructor. format builds the
 * dotted or the braced text on first request and keeps each in its own cache field; toString uses
 * the braced form. equals accepts another identifier, a bare int array or a string in either text
 * form, and hashCode is computed from the array content and cached.
 */
package asn1;

import java.util.Arrays;

/**
 * Дескриптор набора из объектов, согласно ASN1<br>
 * Идентификаторы вида {1 3 6 1 2 1 1 1}<br>
 * Или в строчном представлении вида 1.3.6.1.2.1 
 */
public final class ObjectIdentifier {

	/** Набор идентификаторов, например { 1, 3, 14, 3, 2 } */
	public final int[] identifiers;

	/**
	 * Each text form is built by format the first time it is asked for, then reused.
	 */
	private String dottedCache = null, bracedCache = null;

	private Integer cachedHash = null;

	/**
	 * Создать ASN1 идентификатор<br>
	 * IllegalArgumentException - если длина массива меньше двух или ассоциированные 
	 * с элементами значения неправильны.
	 */
	public ObjectIdentifier(int... identifiers) {

		if (identifiers.length < 2)
			throw new IllegalArgumentException();
		this.identifiers = identifiers;

		dottedCache = bracedCache = null;
		cachedHash = null;

		// The first arc must be 0, 1 or 2, and under 0 or 1 the second arc may not exceed 39: (1,
		// 40) is rejected, (2, 100) is accepted.
		if (identifiers[0] > 2 || identifiers[0] < 2 && identifiers[1] > 39)
			throw new IllegalArgumentException();

		for (int i : identifiers)
			if (i < 0)
				throw new IllegalArgumentException();
	}

	/**
	 * Строковое представление ASN1 идентификатора.
	 * @param dottedFormat <code>true</code> - формат 1.3.2, <code>false</code> - формат { 1 3 2 }
	 * @return строчное представление идентификатора
	 */
	public String format(boolean dottedFormat) {
		// The separator is written before every element except the first, so {1, 3, 6} gives
		// "1.3.6" or "{1 3 6}".
		boolean first = true;
		if (dottedFormat) {
			if (dottedCache == null) {
				final StringBuilder b = new StringBuilder();
				for (int i : identifiers) {
					if (first)
						first = false;
					else
						b.append('.');
					b.append(i);
				}
				return dottedCache = b.toString();
			}
			return dottedCache;
		}

		if (bracedCache == null) {
			final StringBuilder b = new StringBuilder();
			b.append('{');
			for (int i : identifiers) {
				if (first)
					first = false;
				else
					b.append(' ');
				b.append(i);
			}
			return bracedCache = b.append('}').toString();
		}
		return bracedCache;
	}

	/**
	 * Равенство двух ASN1 объектов
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof ObjectIdentifier) {
			int[] id = ((ObjectIdentifier)obj).identifiers;
			if (id.length != identifiers.length)
				return false;
			for (int i = identifiers.length-1; i>=0; --i)
				if (identifiers[i] != id[i])
					return false;
			return true;
		} else if (obj instanceof int[]) {
			int[] id = (int[]) obj;
			if (id.length != identifiers.length)
				return false;
			for (int i = identifiers.length-1; i>=0; --i)
				if (identifiers[i] != id[i])
					return false;
			return true;
		} else if (obj instanceof String) {
			String id = (String)obj;
			char delim;
			// A string wrapped in braces is read with spaces between arcs; any other string is
			// read with dots.
			if (id.charAt(0) == '{' && id.charAt(id.length()-1) == '}') {
				id = id.substring(1, id.length()-1);
				delim = ' ';
			} else {
				delim = '.';
			}

			int value = 0;
			boolean first = true;
			int index = 0;
			for (char c : id.toCharArray()) {
				if (c >= '0' && c <= '9') {
					// The guard before the multiply and the sign check after it reject an arc too
					// large for an int, such as 2147483648, which would wrap to a negative value.
					if (value > Integer.MAX_VALUE / 10)
						return false;
					value = value*10 + (c - '0');
					if (value < 0)
						return false;
					first = false;
				} else if (first || c != delim || identifiers[index++]!= value || index == identifiers.length) {
					return false;
				} else {
					first = true;
					value = 0;
				}
			}
			// The last arc has no trailing delimiter, so it is matched here: "1.3.6" against {1,
			// 3, 6} ends with index 2 and value 6.
			if (index == identifiers.length-1 && !first && identifiers[index] == value)
				return true;
		}
		return false;
	}

	/**
	 * Понятное представление объекта ASN1
	 */
	@Override
	public String toString() {
		return "ASN1ObjectID [identifiers=" + format(false) + "]";
	}

	@Override
	public int hashCode() {
		return cachedHash != null ? cachedHash : (cachedHash=Arrays.hashCode(identifiers));
	}
}
