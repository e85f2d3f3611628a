// Stand-in for the maker's finance library: date helpers.
package com.dortavik.finance.utils;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public final class DateUtils {

  private static final DateTimeZone IST = DateTimeZone.forID("Asia/Kolkata");

  private DateUtils() {
  }

  /** Same instant, shown in Indian Standard Time. */
  public static DateTime setZoneAsIST(DateTime dateTime) {
    return dateTime == null ? null : dateTime.withZone(IST);
  }
}
