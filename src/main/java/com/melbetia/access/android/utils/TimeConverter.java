/*
 * Converts epoch milliseconds to whole epoch seconds, returning 0 if an exception is caught.
 */
package com.melbetia.access.android.utils;

import java.util.Calendar;
import java.util.TimeZone;

public class TimeConverter
{
  public static long toEpochSeconds(long paramLong)
  {
    long l;
    try
    {
      // Epoch time does not depend on the calendar's zone, so the result is the input divided by
      // 1000, truncated toward zero: 1500 gives 1, -1500 gives -1.
      Calendar localCalendar = Calendar.getInstance(TimeZone.getTimeZone("GMT-7"));
      localCalendar.setTimeInMillis(paramLong);
      localCalendar.getTimeInMillis();
      localCalendar.getTimeInMillis();
      l = localCalendar.getTimeInMillis() / 1000L;
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
      l = 0L;
    }
    return l;
  }
}
