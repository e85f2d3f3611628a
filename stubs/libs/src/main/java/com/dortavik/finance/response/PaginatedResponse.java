// Stand-in for the maker's finance library: paged REST answer (a Page).
package com.dortavik.finance.response;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
public class PaginatedResponse<T> extends Page<T> {

  public PaginatedResponse(List<T> data, long total, int page, int size) {
    super(data, total, page, size);
  }
}
