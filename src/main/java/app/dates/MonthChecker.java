package app.dates;

import java.util.Calendar;

public class MonthChecker
{
  private static final StackTraceElement[] EMPTY_STACK_TRACE = new StackTraceElement[0];

  /**
   * <p>Returns true if the given month-year is the same as or before the current
   * month-year as defined by the system running this program.</p>
   * @param month the 1-based month of the year in which the date appears 
   *   (1=January, 2=February, etc)
   * @param year the year in which the date appears
   * @return true if the given month-year is not after the current month-year
   *   as defined by the system running this program.
   */
  public static boolean isPastMonthYear(int month, int year)
  {
    // determine the local year and month, then compare the given month-year against those
    boolean isPast = false;
    // This uses the default time zone and locale, so near a month boundary the answer can differ
    // between machines.
    Calendar now = Calendar.getInstance();
    int currentYear = now.get(Calendar.YEAR);
    if (currentYear >= year)
    {
      if (currentYear > year)
      {
        isPast = true;
      }
      else
      {
        // calendar months are zero-based, but coming into the method we use 1-based
        int currentMonth = now.get(Calendar.MONTH) + 1;
        // An equal month counts as past. If the current month is 3, a month of 3 gives true and 4
        // gives false. The month is not range-checked.
        if (currentMonth >= month)
        {
          isPast = true;
        }
      }
    }
    return isPast;
  }
}
