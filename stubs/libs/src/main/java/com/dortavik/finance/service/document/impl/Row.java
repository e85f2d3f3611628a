// Stand-in for the maker's finance library: one data line of a delimited file, read by column name.
package com.dortavik.finance.service.document.impl;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Column names are matched ignoring case and every non-word character, so "Lane Rate (in Rs/Kg)",
 * "lanerate(inrs/kg)" and "LANERATEINRSKG" name the same column. Line numbers count the header as
 * line 1. JSON- and Java-serialisable (rows travel through Kafka).
 */
@Getter
@Setter
@NoArgsConstructor
@EqualsAndHashCode(exclude = "index")
@ToString(exclude = {"columns", "index"})
public class Row implements Serializable {

  private int lineNo;
  private char delimiter = ',';
  /** Header names as written in the file. */
  private List<String> columns;
  private List<String> values;

  @JsonIgnore
  @Getter(AccessLevel.NONE)
  @Setter(AccessLevel.NONE)
  private transient Map<String, Integer> index;

  Row(int lineNo, char delimiter, List<String> columns, List<String> values, Map<String, Integer> index) {
    this.lineNo = lineNo;
    this.delimiter = delimiter;
    this.columns = columns;
    this.values = values;
    this.index = index;
  }

  /** The cell of that column, or null when the cell is empty, the line is short or the file has no such column. */
  public String getColumnValue(String column) {
    Integer position = index().get(normalise(column));
    if (position == null || position >= values.size() || values.get(position).isEmpty()) {
      return null;
    }
    return values.get(position);
  }

  /** The line again, cells escaped as CSV. */
  public String toCSV() {
    return values.stream().map(value -> escape(value, delimiter))
        .collect(Collectors.joining(String.valueOf(delimiter)));
  }

  public static String normalise(String column) {
    return column == null ? "" : column.replaceAll("\\W", "").toLowerCase();
  }

  static Map<String, Integer> buildIndex(List<String> columns) {
    Map<String, Integer> index = new HashMap<>();
    for (int i = 0; i < columns.size(); i++) {
      index.putIfAbsent(normalise(columns.get(i)), i);
    }
    return index;
  }

  static String escape(String value, char delimiter) {
    if (value == null) {
      return "";
    }
    if (value.indexOf(delimiter) >= 0 || value.indexOf('"') >= 0 || value.indexOf('\n') >= 0
        || value.indexOf('\r') >= 0) {
      return '"' + value.replace("\"", "\"\"") + '"';
    }
    return value;
  }

  private Map<String, Integer> index() {
    if (index == null) {
      index = columns == null ? new HashMap<>() : buildIndex(columns);
    }
    return index;
  }
}
