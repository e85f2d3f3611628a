/*
 * Enum of error kinds, each pairing an HTTP-style code with a default message. The MICROSERVICE_
 * entries cover calls to remote services. Codes repeat across constants (NOT_AUTHORIZED and
 * MICROSERVICE_AUTHORIZATION_ERROR both give 401), so a code alone does not identify the constant.
 */
package com.dortavik.cms.constants;

/**
 * Application error codes (HTTP-like) and default messages carried by CMSException.
 */
public enum ResponseStatus {

  BAD_REQUEST(400, "Invalid Request Parameters."),
  /**
   * The messages for these two constants come from ResponseMessage, while the others are written
   * inline.
   */
  NOT_AUTHORIZED(401, ResponseMessage.NOT_AUTHORIZED),
  NOT_FOUND(404, ResponseMessage.NOT_FOUND),
  INTERNAL_ERROR(500, "Something went wrong!"),
  MICROSERVICE_AUTHORIZATION_ERROR(401, "Not authorized to access the remote service"),
  MICROSERVICE_RESOURCE_NOT_FOUND(404, "Resource not found on the remote service"),
  MICROSERVICE_INTERNAL_ERROR(500, "Remote service failed to process the request"),
  MICROSERVICE_EXCHANGE_ERROR(502, "Error communicating with the remote service");

  private final Integer errorCode;
  private final String errorMessage;

  ResponseStatus(Integer errorCode, String errorMessage) {
    this.errorCode = errorCode;
    this.errorMessage = errorMessage;
  }

  public Integer getErrorCode() {
    return errorCode;
  }

  public String getErrorMessage() {
    return errorMessage;
  }
}
