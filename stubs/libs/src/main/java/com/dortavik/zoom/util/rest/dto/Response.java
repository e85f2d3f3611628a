// Stand-in for the zoom util library: the zoom services' REST answer envelope (written from the callers).
package com.dortavik.zoom.util.rest.dto;

import com.dortavik.zoom.util.rest.enums.ResponseStatus;

import lombok.Data;

@Data
public class Response<T> {
  private ResponseStatus status;
  private String errorMessage;
  private T payload;
}
