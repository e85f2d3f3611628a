// Stand-in for the maker's finance library: one page of results with the total count.
package com.dortavik.finance.response;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class Page<T> {

  private List<T> data;
  private long total;
  private int page;
  private int size;

  public Page(List<T> data, long total, int page, int size) {
    this.data = data;
    this.total = total;
    this.page = page;
    this.size = size;
  }
}
