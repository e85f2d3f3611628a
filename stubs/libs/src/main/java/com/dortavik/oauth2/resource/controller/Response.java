// Stand-in for the sign-in (oauth2) library: the SSO answer envelope (written from the callers).
package com.dortavik.oauth2.resource.controller;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class Response<T> {
  private T response;
  private RequestStatus status;
  private String errorMessage;

  public enum RequestStatus {
    SUCCESS,
    FAILURE
  }
}
