// Stand-in for the maker's finance library: collection helpers.
package com.dortavik.finance.utils;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

public final class CollectionUtils {

  private CollectionUtils() {
  }

  public static boolean isEmpty(Collection<?> collection) {
    return collection == null || collection.isEmpty();
  }

  public static Set<String> asSet(String[] values) {
    return values == null ? new LinkedHashSet<>() : new LinkedHashSet<>(Arrays.asList(values));
  }
}
