// Stand-in for the maker's finance library: splits one delimited line into its cells.
package com.dortavik.finance.service.document.impl;

import com.dortavik.finance.exceptions.FinanceException;

import java.io.IOException;
import java.io.StringReader;
import java.util.Iterator;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;

public final class LineParser {

  private LineParser() {
  }

  public static String[] parseTokens(String line, char delimiter) {
    if (line == null) {
      return new String[0];
    }
    try (CSVParser parser = CSVFormat.DEFAULT.builder().setDelimiter(delimiter).build()
        .parse(new StringReader(line))) {
      Iterator<CSVRecord> records = parser.iterator();
      return records.hasNext() ? DelimitedFileParser.values(records.next()).toArray(new String[0])
          : new String[0];
    } catch (IOException e) {
      throw new FinanceException("Could not parse line: " + e.getMessage());
    }
  }
}
