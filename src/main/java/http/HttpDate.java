/*
 * Builds the current time as a fixed-width HTTP date string, such as "Tue, 12 Jul 2005 16:20:30
 * GMT". Each field is read from a GMT calendar and written character by character into a 29-slot
 * array.
 */
package http;

import java.util.Calendar;
import java.util.TimeZone;

public class HttpDate 
{

	public HttpDate()
	{

	}

	public static String httpDateNow()
	{
		// The length is 29: day name 3, ", " 2, day 2, space 1, month 3, space 1, year 4, space 1,
		// "hh:mm:ss" 8, space 1 and "GMT" 3.
		char[] chars = new char[29];

		// The calendar uses the GMT zone, so every field is GMT whatever the JVM's default zone
		// is.
		Calendar nc = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		// Format: Tue, 12 Jul 2005 16:20:30 GMT
		int tmp = nc.get(Calendar.DAY_OF_WEEK);
		int pos = 0;
		switch(tmp)
		{
			case Calendar.SUNDAY:
				chars[pos++] = 'S';
				chars[pos++] = 'u';
				chars[pos++] = 'n';
				break;
			case Calendar.MONDAY:
				chars[pos++] = 'M';
				chars[pos++] = 'o';
				chars[pos++] = 'n';
				break;
			case Calendar.TUESDAY:
				chars[pos++] = 'T';
				chars[pos++] = 'u';
				chars[pos++] = 'e';
				break;
			case Calendar.WEDNESDAY:
				chars[pos++] = 'W';
				chars[pos++] = 'e';
				chars[pos++] = 'd';
				break;
			case Calendar.THURSDAY:
				chars[pos++] = 'T';
				chars[pos++] = 'h';
				chars[pos++] = 'u';
				break;
			case Calendar.FRIDAY:
				chars[pos++] = 'F';
				chars[pos++] = 'r';
				chars[pos++] = 'i';
				break;
			case Calendar.SATURDAY:
				chars[pos++] = 'S';
				chars[pos++] = 'a';
				chars[pos++] = 't';
				break;
		}

		chars[pos++] = ',';
		chars[pos++] = ' ';

		tmp = nc.get(Calendar.DAY_OF_MONTH);
		// The day of the month is always two digits, padded with a leading zero. For example, 5
		// gives '0' then '5'.
		chars[pos++] = (char)((tmp/10%10)+'0');
		chars[pos++] = (char)(tmp%10+'0');

		chars[pos++] = ' ';

		// Calendar.MONTH counts from zero, but the cases compare against the Calendar constants,
		// so no offset is needed.
		tmp = nc.get(Calendar.MONTH);
		switch(tmp)
		{
			case Calendar.JANUARY:
				chars[pos++] = 'J';
				chars[pos++] = 'a';
				chars[pos++] = 'n';
				break;
			case Calendar.FEBRUARY:
				chars[pos++] = 'F';
				chars[pos++] = 'e';
				chars[pos++] = 'b';
				break;
			case Calendar.MARCH:
				chars[pos++] = 'M';
				chars[pos++] = 'a';
				chars[pos++] = 'r';
				break;
			case Calendar.APRIL:
				chars[pos++] = 'A';
				chars[pos++] = 'p';
				chars[pos++] = 'r';
				break;
			case Calendar.MAY:
				chars[pos++] = 'M';
				chars[pos++] = 'a';
				chars[pos++] = 'y';
				break;
			case Calendar.JUNE:
				chars[pos++] = 'J';
				chars[pos++] = 'u';
				chars[pos++] = 'n';
				break;
			case Calendar.JULY:
				chars[pos++] = 'J';
				chars[pos++] = 'u';
				chars[pos++] = 'l';
				break;
			case Calendar.AUGUST:
				chars[pos++] = 'A';
				chars[pos++] = 'u';
				chars[pos++] = 'g';
				break;
			case Calendar.SEPTEMBER:
				chars[pos++] = 'S';
				chars[pos++] = 'e';
				chars[pos++] = 'p';
				break;
			case Calendar.OCTOBER:
				chars[pos++] = 'O';
				chars[pos++] = 'c';
				chars[pos++] = 't';
				break;
			case Calendar.NOVEMBER:
				chars[pos++] = 'N';
				chars[pos++] = 'o';
				chars[pos++] = 'v';
				break;
			case Calendar.DECEMBER:
				chars[pos++] = 'D';
				chars[pos++] = 'e';
				chars[pos++] = 'c';
				break;
		}

		chars[pos++] = ' ';

		tmp = nc.get(Calendar.YEAR);
		// Exactly four year digits are written. For 2005: 2005/1000%10=2, 2005/100%10=0,
		// 2005/10%10=0, 2005%10=5.
		chars[pos++] = (char)((tmp/1000%10)+'0');
		chars[pos++] = (char)((tmp/100%10)+'0');
		chars[pos++] = (char)((tmp/10%10)+'0');
		chars[pos++] = (char)(tmp%10+'0');


		chars[pos++] = ' ';

		tmp = nc.get(Calendar.HOUR_OF_DAY);
		// HOUR_OF_DAY runs from 0 to 23, so 9 o'clock is written as "09".
		chars[pos++] = (char)((tmp/10%10)+'0');
		chars[pos++] = (char)(tmp%10+'0');
		chars[pos++] = ':';

		tmp = nc.get(Calendar.MINUTE);
		chars[pos++] = (char)((tmp/10%10)+'0');
		chars[pos++] = (char)(tmp%10+'0');
		chars[pos++] = ':';

		tmp = nc.get(Calendar.SECOND);
		chars[pos++] = (char)((tmp/10%10)+'0');
		chars[pos++] = (char)(tmp%10+'0');

		chars[pos++] = ' ';
		chars[pos++] = 'G';
		chars[pos++] = 'M';
		chars[pos++] = 'T';

		// All 29 slots have been filled by this point, so the string has no unset characters.
		return new String(chars);

	}

}
