// Stand-in for the maker's finance library: writes the rows an import could not take, each with its error, to a CSV file.
package com.dortavik.finance.service.imports;

import com.dortavik.finance.service.document.impl.Row;

import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/**
 * Same columns as the imported file plus a last "Error" column, so a user can fix the lines and
 * import the file again.
 */
public class ErrorLogWriter implements Closeable {

  private final File file;
  private final char delimiter;
  private final BufferedWriter writer;
  private int errorCount;

  public ErrorLogWriter(File file, List<String> header, char delimiter) throws IOException {
    this.file = file;
    this.delimiter = delimiter;
    this.writer = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8);
    StringBuilder line = new StringBuilder();
    for (String column : header) {
      line.append(escape(column)).append(delimiter);
    }
    writer.write(line.append("Error").toString());
  }

  public synchronized void write(Row row, String errorMessage) {
    try {
      writer.newLine();
      writer.write(row.toCSV() + delimiter + escape(errorMessage));
      errorCount++;
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  public int getErrorCount() {
    return errorCount;
  }

  public File getFile() {
    return file;
  }

  @Override
  public void close() throws IOException {
    writer.close();
  }

  private String escape(String value) {
    if (value == null) {
      return "";
    }
    if (value.indexOf(delimiter) >= 0 || value.indexOf('"') >= 0 || value.indexOf('\n') >= 0) {
      return '"' + value.replace("\"", "\"\"") + '"';
    }
    return value;
  }
}
