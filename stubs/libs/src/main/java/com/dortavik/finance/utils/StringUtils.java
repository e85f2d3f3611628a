// Stand-in for the maker's finance library: string helpers.
package com.dortavik.finance.utils;

import java.util.Collection;

public final class StringUtils {

  private StringUtils() {
  }

  public static boolean isEmpty(String value) {
    return value == null || value.isEmpty();
  }

  public static boolean isNotEmpty(String value) {
    return !isEmpty(value);
  }

  public static boolean isBlank(String value) {
    return value == null || value.trim().isEmpty();
  }

  public static boolean isNotBlank(String value) {
    return !isBlank(value);
  }

  /** The value as one CSV cell: quoted (quotes doubled) when it holds a comma, quote or line break; null gives "". */
  public static String escapeCsv(String value) {
    if (value == null) {
      return "";
    }
    if (value.indexOf(',') >= 0 || value.indexOf('"') >= 0 || value.indexOf('\n') >= 0
        || value.indexOf('\r') >= 0) {
      return '"' + value.replace("\"", "\"\"") + '"';
    }
    return value;
  }

  /** Comma-separated, no spaces: ["A", "B"] gives "A,B". */
  public static String join(Collection<String> values) {
    return values == null ? null : String.join(",", values);
  }

  /** Keeps letters, digits and '_': "Lane Rate (in Rs/Kg)" gives "LaneRateinRsKg". */
  public static String removeNonWordChars(String value) {
    return value == null ? null : value.replaceAll("\\W", "");
  }

  public static String trimString(String value) {
    return value == null ? null : value.trim();
  }
}
