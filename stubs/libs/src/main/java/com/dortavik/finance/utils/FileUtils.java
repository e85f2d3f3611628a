// Stand-in for the maker's finance library: file helpers.
package com.dortavik.finance.utils;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

public final class FileUtils {

  private FileUtils() {
  }

  public static byte[] toByteArray(InputStream inputStream) throws IOException {
    return IOUtils.toByteArray(inputStream);
  }
}
