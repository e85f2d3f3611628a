// Stand-in for the maker's finance library: REST envelope {response, appErrorCode, errorMessage}; a null code means success.
package com.dortavik.finance.response;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class Response<T> {

  private T response;
  private Integer appErrorCode;
  private String errorMessage;

  public Response(T response) {
    this.response = response;
  }
}
