package net.jalvovia;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Both date writers read the current clock in GMT and lay the fields out in the fixed-width HTTP
 * date form, so every date they produce has the same length; the Content-Length writer is the only
 * one whose output length varies.
 */
public class HttpHeaderWriter {
  /**
   * Returns the current time as a 29-character string such as "Sun, 06 Nov 1994 08:49:37 GMT": 3
   * (weekday) + 2 + 2 (day) + 1 + 3 (month) + 1 + 4 (year) + 1 + 8 (time) + 1 + 3 (zone) = 29.
   */
  public static String formatHttpDate() {
    // The array is sized for exactly the 29 characters written below, so adding or removing a
    // character means changing this length too.
    char[] retValue = new char[29];
    // A calendar fixed to GMT is used so the fields read below are already in the zone named by
    // the literal suffix; a default-zone calendar would give local fields under a GMT label.
    Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
    int i = 0;
    // Each case writes exactly three letters, which keeps every later field at the same offset
    // whatever the weekday.
    switch (c.get(Calendar.DAY_OF_WEEK)) {
      case Calendar.MONDAY:
        retValue[i++] = 'M';
        retValue[i++] = 'o';
        retValue[i++] = 'n';
        break;
      case Calendar.TUESDAY:
        retValue[i++] = 'T';
        retValue[i++] = 'u';
        retValue[i++] = 'e';
        break;
      case Calendar.WEDNESDAY:
        retValue[i++] = 'W';
        retValue[i++] = 'e';
        retValue[i++] = 'd';
        break;
      case Calendar.THURSDAY:
        retValue[i++] = 'T';
        retValue[i++] = 'h';
        retValue[i++] = 'u';
        break;
      case Calendar.FRIDAY:
        retValue[i++] = 'F';
        retValue[i++] = 'r';
        retValue[i++] = 'i';
        break;
      case Calendar.SATURDAY:
        retValue[i++] = 'S';
        retValue[i++] = 'a';
        retValue[i++] = 't';
        break;
      case Calendar.SUNDAY:
        retValue[i++] = 'S';
        retValue[i++] = 'u';
        retValue[i++] = 'n';
        break;
    }
    retValue[i++] = ',';
    retValue[i++] = ' ';
    // Day of month is 1 to 31; the tens digit is always written, so the 7th becomes "07".
    int day = c.get(Calendar.DAY_OF_MONTH);
    // Adding a digit value to '0' gives its ASCII character; for day 7, 7 / 10 % 10 = 0 gives '0'
    // and 7 % 10 = 7 gives '7'.
    retValue[i++] = (char)('0' + ((day / 10) % 10));
    retValue[i++] = (char)('0' + (day % 10));
    retValue[i++] = ' ';
    // Calendar months are zero-based constants, which the cases match by name rather than by
    // number.
    switch (c.get(Calendar.MONTH)) {
      case Calendar.JANUARY:
        retValue[i++] = 'J';
        retValue[i++] = 'a';
        retValue[i++] = 'n';
        break;
      case Calendar.FEBRUARY:
        retValue[i++] = 'F';
        retValue[i++] = 'e';
        retValue[i++] = 'b';
        break;
      case Calendar.MARCH:
        retValue[i++] = 'M';
        retValue[i++] = 'a';
        retValue[i++] = 'r';
        break;
      case Calendar.APRIL:
        retValue[i++] = 'A';
        retValue[i++] = 'p';
        retValue[i++] = 'r';
        break;
      case Calendar.MAY:
        retValue[i++] = 'M';
        retValue[i++] = 'a';
        retValue[i++] = 'y';
        break;
      case Calendar.JUNE:
        retValue[i++] = 'J';
        retValue[i++] = 'u';
        retValue[i++] = 'n';
        break;
      case Calendar.JULY:
        retValue[i++] = 'J';
        retValue[i++] = 'u';
        retValue[i++] = 'l';
        break;
      case Calendar.AUGUST:
        retValue[i++] = 'A';
        retValue[i++] = 'u';
        retValue[i++] = 'g';
        break;
      case Calendar.SEPTEMBER:
        retValue[i++] = 'S';
        retValue[i++] = 'e';
        retValue[i++] = 'p';
        break;
      case Calendar.OCTOBER:
        retValue[i++] = 'O';
        retValue[i++] = 'c';
        retValue[i++] = 't';
        break;
      case Calendar.NOVEMBER:
        retValue[i++] = 'N';
        retValue[i++] = 'o';
        retValue[i++] = 'v';
        break;
      case Calendar.DECEMBER:
        retValue[i++] = 'D';
        retValue[i++] = 'e';
        retValue[i++] = 'c';
        break;
    }
    retValue[i++] = ' ';
    // Exactly four digits are taken, most significant first: for 2024, 2024/1000%10 = 2,
    // 2024/100%10 = 0, 2024/10%10 = 2, 2024%10 = 4.
    int year = c.get(Calendar.YEAR);
    retValue[i++] = (char)('0' + ((year / 1000) % 10));
    retValue[i++] = (char)('0' + ((year / 100) % 10));
    retValue[i++] = (char)('0' + ((year / 10) % 10));
    retValue[i++] = (char)('0' + (year % 10));
    retValue[i++] = ' ';
    // HOUR_OF_DAY gives the 24-hour value 0 to 23, as the format needs; HOUR would give 12-hour
    // values.
    int hour = c.get(Calendar.HOUR_OF_DAY);
    retValue[i++] = (char)('0' + ((hour / 10) % 10));
    retValue[i++] = (char)('0' + (hour % 10));
    retValue[i++] = ':';
    int minute = c.get(Calendar.MINUTE);
    retValue[i++] = (char)('0' + ((minute / 10) % 10));
    retValue[i++] = (char)('0' + (minute % 10));
    retValue[i++] = ':';
    int second = c.get(Calendar.SECOND);
    retValue[i++] = (char)('0' + ((second / 10) % 10));
    retValue[i++] = (char)('0' + (second % 10));
    retValue[i++] = ' ';
    retValue[i++] = 'G';
    retValue[i++] = 'M';
    retValue[i++] = 'T';
    // The string is built from all 29 slots, with the index ending at 29 after the final 'T'.
    return new String(retValue);
  }
  /**
   * Writes "Date: " plus the same 29-character date and CRLF into buffer starting at pos, and
   * returns the count written. The caller must leave at least 37 bytes free from pos, or an
   * ArrayIndexOutOfBoundsException is thrown partway through.
   */
  public static int writeDateHeader(byte[] buffer, int pos) {
    // The clock is read again here rather than through formatHttpDate, which writes bytes straight
    // into the buffer without building a String first.
    Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
    int i = pos;
    buffer[i++] = 'D';
    buffer[i++] = 'a';
    buffer[i++] = 't';
    buffer[i++] = 'e';
    buffer[i++] = ':';
    buffer[i++] = ' ';
    // As in formatHttpDate, three bytes per case keep every later offset fixed.
    switch (c.get(Calendar.DAY_OF_WEEK)) {
      case Calendar.MONDAY:
        buffer[i++] = 'M';
        buffer[i++] = 'o';
        buffer[i++] = 'n';
        break;
      case Calendar.TUESDAY:
        buffer[i++] = 'T';
        buffer[i++] = 'u';
        buffer[i++] = 'e';
        break;
      case Calendar.WEDNESDAY:
        buffer[i++] = 'W';
        buffer[i++] = 'e';
        buffer[i++] = 'd';
        break;
      case Calendar.THURSDAY:
        buffer[i++] = 'T';
        buffer[i++] = 'h';
        buffer[i++] = 'u';
        break;
      case Calendar.FRIDAY:
        buffer[i++] = 'F';
        buffer[i++] = 'r';
        buffer[i++] = 'i';
        break;
      case Calendar.SATURDAY:
        buffer[i++] = 'S';
        buffer[i++] = 'a';
        buffer[i++] = 't';
        break;
      case Calendar.SUNDAY:
        buffer[i++] = 'S';
        buffer[i++] = 'u';
        buffer[i++] = 'n';
        break;
    }
    buffer[i++] = ',';
    buffer[i++] = ' ';
    // Character arithmetic is cast to byte here; the values are ASCII digits, so the cast loses
    // nothing.
    int day = c.get(Calendar.DAY_OF_MONTH);
    buffer[i++] = (byte)('0' + ((day / 10) % 10));
    buffer[i++] = (byte)('0' + (day % 10));
    buffer[i++] = ' ';
    switch (c.get(Calendar.MONTH)) {
      case Calendar.JANUARY:
        buffer[i++] = 'J';
        buffer[i++] = 'a';
        buffer[i++] = 'n';
        break;
      case Calendar.FEBRUARY:
        buffer[i++] = 'F';
        buffer[i++] = 'e';
        buffer[i++] = 'b';
        break;
      case Calendar.MARCH:
        buffer[i++] = 'M';
        buffer[i++] = 'a';
        buffer[i++] = 'r';
        break;
      case Calendar.APRIL:
        buffer[i++] = 'A';
        buffer[i++] = 'p';
        buffer[i++] = 'r';
        break;
      case Calendar.MAY:
        buffer[i++] = 'M';
        buffer[i++] = 'a';
        buffer[i++] = 'y';
        break;
      case Calendar.JUNE:
        buffer[i++] = 'J';
        buffer[i++] = 'u';
        buffer[i++] = 'n';
        break;
      case Calendar.JULY:
        buffer[i++] = 'J';
        buffer[i++] = 'u';
        buffer[i++] = 'l';
        break;
      case Calendar.AUGUST:
        buffer[i++] = 'A';
        buffer[i++] = 'u';
        buffer[i++] = 'g';
        break;
      case Calendar.SEPTEMBER:
        buffer[i++] = 'S';
        buffer[i++] = 'e';
        buffer[i++] = 'p';
        break;
      case Calendar.OCTOBER:
        buffer[i++] = 'O';
        buffer[i++] = 'c';
        buffer[i++] = 't';
        break;
      case Calendar.NOVEMBER:
        buffer[i++] = 'N';
        buffer[i++] = 'o';
        buffer[i++] = 'v';
        break;
      case Calendar.DECEMBER:
        buffer[i++] = 'D';
        buffer[i++] = 'e';
        buffer[i++] = 'c';
        break;
    }
    buffer[i++] = ' ';
    int year = c.get(Calendar.YEAR);
    buffer[i++] = (byte)('0' + ((year / 1000) % 10));
    buffer[i++] = (byte)('0' + ((year / 100) % 10));
    buffer[i++] = (byte)('0' + ((year / 10) % 10));
    buffer[i++] = (byte)('0' + (year % 10));
    buffer[i++] = ' ';
    int hour = c.get(Calendar.HOUR_OF_DAY);
    buffer[i++] = (byte)('0' + ((hour / 10) % 10));
    buffer[i++] = (byte)('0' + (hour % 10));
    buffer[i++] = ':';
    int minute = c.get(Calendar.MINUTE);
    buffer[i++] = (byte)('0' + ((minute / 10) % 10));
    buffer[i++] = (byte)('0' + (minute % 10));
    buffer[i++] = ':';
    int second = c.get(Calendar.SECOND);
    buffer[i++] = (byte)('0' + ((second / 10) % 10));
    buffer[i++] = (byte)('0' + (second % 10));
    buffer[i++] = ' ';
    buffer[i++] = 'G';
    buffer[i++] = 'M';
    buffer[i++] = 'T';
    // CRLF ends the header line, and these two bytes are part of the fixed 37: 6 + 29 + 2.
    buffer[i++] = '\r';
    buffer[i++] = '\n';
    // number of bytes written: the header line always has a fixed length
    return 37;
  }
  /**
   * Writes "Content-Length: " followed by len in decimal and CRLF at pos, returning the byte
   * count; for len 1234 that is 16 + 4 + 2 = 22, and for 0 it is 19.
   */
  public static int writeContentLengthHeader(
    int len, byte[] buffer, int pos)
  {
    // Negative lengths are rejected before anything is written, so the buffer is left untouched on
    // that path.
    if (len < 0) {
      throw new IllegalArgumentException();
    }
    int i = pos;
    buffer[i++] = 'C';
    buffer[i++] = 'o';
    buffer[i++] = 'n';
    buffer[i++] = 't';
    buffer[i++] = 'e';
    buffer[i++] = 'n';
    buffer[i++] = 't';
    buffer[i++] = '-';
    buffer[i++] = 'L';
    buffer[i++] = 'e';
    buffer[i++] = 'n';
    buffer[i++] = 'g';
    buffer[i++] = 't';
    buffer[i++] = 'h';
    buffer[i++] = ':';
    buffer[i++] = ' ';
    // Decimal digits are ASCII, so each char maps to one byte; the digit count varies from 1 to
    // 10, which is why the return value is computed rather than fixed.
    for (char co : Integer.toString(len).toCharArray()) {
      buffer[i++] = (byte)co;
    }
    buffer[i++] = '\r';
    buffer[i++] = '\n';
    // Subtracting the start gives the bytes written, so callers can advance their own position by
    // this amount.
    return i - pos;
  }
}
