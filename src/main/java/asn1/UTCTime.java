package asn1;

/**
 * Объект времени, согласно ASN1.<br>
 * См. RFC3280
 * <br>
 * <ul>
 * <li><code>four-digit-year = 4DIGIT</code>
 * <li><code>two-digit-year = 2DIGIT</code>
 * <li><code>   year = two-digit-year | four-digit-year</code>
 * <li><code> % two letters</code><br>
 * <li><code>   month = 2DIGIT</code>
 * <li><code> % two letters</code><br>
 * <li><code>   day = 2DIGIT</code>
 * <li><code>   hour = 2DIGIT</code>
 * <li><code>   minute = 2DIGIT</code>
 * <li><code>   second = 2DIGIT</code>
 * <li><code>   number = 1*DIGIT</code>
 * <li><code>   decimal-seconds = number | number &quot;.&quot; number</code>
 * <li><code> % 14DIGIT</code><br>
 * <li><code>   generalized-time = four-digit-year month day hour minute second</code><br>
 * <li><code>   [ decimal-seconds ] [ &quot;Z&quot; | time-zone ]</code>
 * <li><code> % 12DIGIT</code><br>
 * <li><code>   utc-time = year month day hour minute second [ &quot;Z&quot; |</code><br>
 * <li><code>   time-zone ]</code>
 * <li>
 * <li><code>   time-zone = ( &quot;+&quot; | &quot;-&quot; ) hour [ minute ]</code><br>
 * </ul>
 */
public class UTCTime {

	/**
	 * Each cache is filled from the other, so the bytes and the text always match.
	 */
	private String cachedString = null;
	private byte[] cachedBytes = null;

	/** Если true, строковое представление не поддерживается. */
	public final boolean immutable;

	/** Год: [19.., 20..] */
	public final int year;

	/** Календарный месяц: [1..12] */
	public final int month;

	/** Календарный день: [1..31] */
	public final int day;

	/** Календарный час: [0..23] */
	public final int hour;

	/** Календарная минута: [0..59] */
	public final int minute;

	/** Календарная секунда: [0..59] */
	public final int second;

	/** Миллисекунды: [0..999] */
	public final int millis;

	/** Часовое смещение: [-24 .. 24] */
	public final int offsetHours;

	/** Минутное смещение: [-59 .. 59] */
	public final int offsetMinutes;

	private final char separator;

	private UTCTime(boolean immutable, int year, int month, int day, int hour,
			int minute, int seconds, char separator, int millis,
			int tzHours, int tzMinutes) {
		this.immutable = immutable;
		this.year = year;
		this.month = month;
		this.day = day;
		this.hour = hour;
		this.minute = minute;
		this.second = seconds;
		this.separator = separator;
		this.millis = millis;
		this.offsetHours = tzHours;
		this.offsetMinutes = tzMinutes;
	}

	/**
	 * Создать объект ASN1 время, согласно стандарту RFC 3280.
	 * @param year календарный год: [19.., 20..]
	 * @param month календарный месяц: [1..12]
	 * @param day календарный день: [1..31]
	 * @param hour календарный час: [0..23]
	 * @param minute календарная минута: [0.59]
	 * @param second календарные секунды: [0.59]
	 */
	public UTCTime(int year, int month, int day, int hour, int minute, int second) {
		// Gives a string-capable value with no milliseconds and a zero offset, written with 'Z'.
		this(false, year, month, day, hour, minute, second, '.', 0, 0, 0);
	}

	/**
	 * Возвращает сериализованный объект, используемый в X.509v3 сертификатах.
	 * @return сеарилизованый объект 
	 */
	public byte[] getEncoded() {
		// Text holds only digits, 'Z', '+' and '-', so the default charset does not change the
		// bytes.
		if (cachedBytes != null)
			return cachedBytes;
		else if (cachedString != null)
			return cachedBytes = cachedString.getBytes();
		else
			return cachedBytes = this.toString().getBytes();
	}

	/**
	 * Встроенное представление объекта, в соответствии с ASN1<br>
	 * Например, 070713235959-0300
	 */
	@Override
	public String toString() {
		if (cachedString != null)
			return cachedString;
		else if (cachedBytes != null)
			return cachedString = new String(cachedBytes);

		// Without a cache, an immutable instance has no text form.
		if (immutable)
			throw new UnsupportedOperationException();

		char[] b;
		// The ten digits YYMMDDhhmm plus 'Z' make 11 chars. Seconds add 2. An offset replaces 'Z'
		// with a sign and four digits, adding 4, so 070713235959-0300 is 17 chars.
		int offset = 11;
		if (second != 0)
			offset+=2;
		if (offsetHours != 0 || offsetMinutes != 0)
			offset+=4;

		b = new char[offset]; 

		// Starts at -1 because every write pre-increments.
		offset = -1;

		// Only the last two year digits are written, so 2007 gives "07".
		b[++offset] = (char) (((year/10)%10)+'0');
		b[++offset] = (char) (((year)%10)+'0');
		b[++offset] = (char) ((month/10)+'0');
		b[++offset] = (char) ((month%10)+'0');
		b[++offset] = (char) ((day/10)+'0');
		b[++offset] = (char) ((day%10)+'0');
		b[++offset] = (char) ((hour/10)+'0');
		b[++offset] = (char) ((hour%10)+'0');
		b[++offset] = (char) ((minute/10)+'0');
		b[++offset] = (char) ((minute%10)+'0');

		// Zero seconds are left out entirely, so 23:59:00 ends in "2359" followed by the zone.
		if (second == 0) {
			if (offsetHours == 0 && offsetMinutes == 0) {
				b[++offset] = 'Z';
				return cachedString = new String(b);
			} else if (offsetHours >= 0 && offsetMinutes >= 0) {
				b[++offset] = '+';
				b[++offset] = (char) ((offsetHours/10)+'0');
				b[++offset] = (char) ((offsetHours%10)+'0');
				b[++offset] = (char) ((offsetMinutes/10)+'0');
				b[++offset] = (char) ((offsetMinutes%10)+'0');
				return cachedString = new String(b);
			} else {
				b[++offset] = '-';
				// Each offset part is negated into its digit, so offsetHours = -3 writes "03".
				b[++offset] = (char) ((- offsetHours/10)+'0');
				b[++offset] = (char) ((- offsetHours%10)+'0');
				b[++offset] = (char) ((- offsetMinutes/10)+'0');
				b[++offset] = (char) ((- offsetMinutes%10)+'0');
				return cachedString = new String(b);
			}
		}
		b[++offset] = (char) ((second/10)+'0');
		b[++offset] = (char) ((second%10)+'0');

		if (offsetHours == 0 && offsetMinutes == 0) {
			b[++offset] = 'Z';
			return cachedString = new String(b);
		} else if (offsetHours >= 0 && offsetMinutes >= 0) {
			b[++offset] = '+';
			b[++offset] = (char) ((offsetHours/10)+'0');
			b[++offset] = (char) ((offsetHours%10)+'0');
			b[++offset] = (char) ((offsetMinutes/10)+'0');
			b[++offset] = (char) ((offsetMinutes%10)+'0');
			return cachedString = new String(b);
		} else {
			b[++offset] = '-';
			b[++offset] = (char) ((- offsetHours/10)+'0');
			b[++offset] = (char) ((- offsetHours%10)+'0');
			b[++offset] = (char) ((- offsetMinutes/10)+'0');
			b[++offset] = (char) ((- offsetMinutes%10)+'0');
			return cachedString = new String(b);
		}
	}
}
