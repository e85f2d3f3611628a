// Stand-in for the maker's finance library: reads a delimited (CSV) stream into Rows keyed by its header line.
package com.dortavik.finance.service.document.impl;

import com.dortavik.finance.exceptions.FinanceException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.io.input.BOMInputStream;

public class DelimitedFileParser {

  private final InputStream inputStream;
  private final char delimiter;

  public DelimitedFileParser(InputStream inputStream, char delimiter) {
    this.inputStream = inputStream;
    this.delimiter = delimiter;
  }

  /** The first line is the header; blank lines are skipped. The stream is closed once read. */
  public RowIterator parse() {
    try {
      CSVParser parser = CSVFormat.DEFAULT.builder().setDelimiter(delimiter).build()
          .parse(new InputStreamReader(new BOMInputStream(inputStream), StandardCharsets.UTF_8));
      return new RowIterator(parser, delimiter);
    } catch (IOException e) {
      throw new FinanceException("Could not read file: " + e.getMessage());
    }
  }

  static List<String> values(CSVRecord record) {
    List<String> values = new ArrayList<>(record.size());
    record.forEach(values::add);
    return values;
  }

  public static class RowIterator implements Iterator<Row> {

    private final CSVParser parser;
    private final Iterator<CSVRecord> records;
    private final char delimiter;
    private final List<String> header;
    private final Map<String, Integer> index;
    private Row next;

    RowIterator(CSVParser parser, char delimiter) {
      this.parser = parser;
      this.records = parser.iterator();
      this.delimiter = delimiter;
      this.header = records.hasNext() ? Collections.unmodifiableList(values(records.next()))
          : Collections.emptyList();
      this.index = Row.buildIndex(header);
    }

    /** Column names of the header line, as written. */
    public List<String> getHeader() {
      return header;
    }

    @Override
    public boolean hasNext() {
      try {
        while (next == null && records.hasNext()) {
          CSVRecord record = records.next();
          List<String> values = values(record);
          if (values.stream().anyMatch(value -> !value.trim().isEmpty())) {
            next = new Row((int) record.getRecordNumber(), delimiter, header, values, index);
          }
        }
      } catch (RuntimeException e) {
        close();
        throw new FinanceException("Could not read file: " + e.getMessage());
      }
      if (next == null) {
        close();
      }
      return next != null;
    }

    @Override
    public Row next() {
      if (!hasNext()) {
        throw new NoSuchElementException();
      }
      Row row = next;
      next = null;
      return row;
    }

    private void close() {
      try {
        parser.close();
      } catch (IOException ignored) {
        // nothing left to read
      }
    }
  }
}
