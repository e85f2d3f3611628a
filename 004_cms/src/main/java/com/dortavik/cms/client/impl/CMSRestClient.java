/*
 * Sends JSON GET, PUT and POST requests through an injected RestTemplate and turns HTTP failures
 * into CMSException codes. Each public overload fills in defaults and ends in one of three full
 * methods, two for GET and one for PUT or POST. The full methods share the same steps: prepare the
 * headers, optionally add a bearer token taken from UserContext at call time, call exchange, and
 * send any failure to one of two error handlers. The failFast flag decides whether a failure
 * throws or returns null. The convenience overloads pass failFast as true.
 */
package com.dortavik.cms.client.impl;

import com.dortavik.cms.client.ICMSRestClient;
import com.dortavik.cms.constants.ResponseStatus;
import com.dortavik.cms.exceptions.CMSException;
import com.dortavik.finance.context.UserContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;

@Component
public class CMSRestClient implements ICMSRestClient {

  private static final Logger log = LoggerFactory.getLogger(CMSRestClient.class);
  /**
   * These are compared with the whole exception message, so a message with any extra text falls
   * through to the generic exchange error.
   */
  private static final String NOT_FOUND = "404 Not Found";
  private static final String NOT_AUTHORIZED = "401 Unauthorized";
  private static final String AUTHORIZATION_HEADER = "Authorization";
  private static final String AUTHORIZATION_PREFIX = "Bearer";

  @Autowired
  private RestTemplate restTemplate;

  /**
   * Built again on every request from the user context that is current at call time, giving a
   * value such as "Bearer abc".
   */
  private String getAuthorization() {
    return AUTHORIZATION_PREFIX + " " + UserContext.current().getToken();
  }

  /**
   * This overload and the other short ones always fail fast.
   */
  @Override
  public <T> ResponseEntity<T> executeGet(String url, HttpHeaders headers, Class<T> returnType,
      boolean isAuthenticated) {

    return executeGet(url, headers, returnType, true, isAuthenticated);
  }

  @Override
  public <T> ResponseEntity<T> executeGet(String url, HttpHeaders headers, Class<T> returnType) {
    return executeGet(url, headers, returnType, true, true);
  }

  @Override
  public <T> ResponseEntity<T> executeGet(
      String url, HttpHeaders headers, ParameterizedTypeReference<T> returnType,
      boolean isAuthenticated) {

    return this.executeGet(url, headers, returnType, true, isAuthenticated);
  }

  /**
   * This variant takes a ParameterizedTypeReference so callers can ask for generic bodies, such as
   * a list of DTOs, which a plain Class cannot express.
   */
  @Override
  public <T> ResponseEntity<T> executeGet(
      String url, HttpHeaders headers, ParameterizedTypeReference<T> returnType, boolean failFast,
      boolean isAuthenticated) {

    log.info("Executing Get call to url {}", url);
    // Non-null headers are changed in place, so the Content-Type and Authorization values stay on
    // the caller's object after the call.
    if (headers == null) {
      headers = new HttpHeaders();
    }

    headers.setContentType(MediaType.APPLICATION_JSON);

    // When false, no Authorization header is added, but one the caller already set is sent
    // unchanged.
    if (isAuthenticated) {
      headers.set(AUTHORIZATION_HEADER, getAuthorization());
    }

    HttpEntity<?> entity = new HttpEntity<>(headers);

    // HttpClientErrorException (4xx) must be caught before Exception. The broader catch takes
    // server errors, connection failures and body conversion errors.
    try {
      return restTemplate.exchange(url, HttpMethod.GET, entity, returnType);
    } catch (HttpClientErrorException ex) {
      return handleClientError(failFast, ex);
    } catch (Exception e) {
      return handleInternalError(failFast, e);
    }
  }

  @Override
  public <T> ResponseEntity<T> executeGet(
      String url, HttpHeaders headers, Class<T> returnType, boolean failFast,
      boolean isAuthenticated) {

    log.info("Executing Get call to url {}", url);
    if (headers == null) {
      headers = new HttpHeaders();
    }

    headers.setContentType(MediaType.APPLICATION_JSON);

    if (isAuthenticated) {
      headers.set(AUTHORIZATION_HEADER, getAuthorization());
    }

    HttpEntity<?> entity = new HttpEntity<>(headers);

    try {
      return restTemplate.exchange(url, HttpMethod.GET, entity, returnType);
    } catch (HttpClientErrorException ex) {
      return handleClientError(failFast, ex);
    } catch (Exception e) {
      return handleInternalError(failFast, e);
    }
  }

  @Override
  public <T> ResponseEntity<T> executePutPost(
      String url, HttpMethod httpMethod, HttpHeaders headers, Object payload, Class<T> returnType,
      boolean isAuthenticated) {

    return executePutPost(url, httpMethod, headers, payload, returnType, true, isAuthenticated);
  }

  @Override
  public <T> ResponseEntity<T> executePutPost(
      String url, HttpMethod httpMethod, HttpHeaders headers, Object payload,
      Class<T> returnType) {

    return executePutPost(url, httpMethod, headers, payload, returnType, true, true);
  }

  @Override
  public <T> ResponseEntity<T> executePutPost(
      String url, HttpMethod httpMethod, HttpHeaders headers, Object payload, Class<T> returnType,
      boolean failFast, boolean isAuthenticated) {

    // Any other method is silently replaced. For example, a DELETE request is sent as a POST that
    // carries the payload.
    if (!httpMethod.equals(HttpMethod.PUT) && !httpMethod.equals(HttpMethod.POST)) {
      log.info(" Cannot process {}. Resorting to default HTTP POST method", httpMethod);
      httpMethod = HttpMethod.POST;
    }
    log.info("Executing {} call to url {}...", httpMethod, url);
    if (headers == null) {
      headers = new HttpHeaders();
    }

    headers.setContentType(MediaType.APPLICATION_JSON);
    if (isAuthenticated) {
      headers.set(AUTHORIZATION_HEADER, getAuthorization());
    }

    // The payload becomes the request body and is converted according to the JSON content type.
    HttpEntity<?> entity = new HttpEntity<>(payload, headers);
    try {
      return restTemplate.exchange(url, httpMethod, entity, returnType);
    } catch (HttpClientErrorException ex) {
      return handleClientError(failFast, ex);
    } catch (Exception e) {
      return handleInternalError(failFast, e);
    }
  }

  /**
   * When failFast is false the result is null, not a ResponseEntity, so callers of the
   * non-fail-fast overloads must check for null.
   */
  private <T> ResponseEntity<T> handleInternalError(boolean failFast, Exception e) {
    log.info("Exception occoured while executing http. error - {}", e);

    if (failFast) {
      throw new CMSException(
          ResponseStatus.MICROSERVICE_INTERNAL_ERROR.getErrorCode(),
          ResponseStatus.MICROSERVICE_INTERNAL_ERROR.getErrorMessage());

    }

    return null;
  }

  private <T> ResponseEntity<T> handleClientError(boolean failFast, HttpClientErrorException ex) {

    log.info("Error communicating over HTTP. Error - {}", ex);

    // Non-fail-fast calls get null for 4xx responses too, with no sign of which status caused it.
    if (!failFast) {
      return null;
    }
    // Switching on a null String would throw NullPointerException, so a missing message skips the
    // switch and maps to the generic exchange error below.
    if (null != ex.getMessage()) {
      switch (ex.getMessage()) {

        case NOT_FOUND:
          throw new CMSException(
              ResponseStatus.MICROSERVICE_RESOURCE_NOT_FOUND.getErrorCode(),
              ResponseStatus.MICROSERVICE_RESOURCE_NOT_FOUND.getErrorMessage());
        case NOT_AUTHORIZED:
          throw new CMSException(
              ResponseStatus.MICROSERVICE_AUTHORIZATION_ERROR.getErrorCode(),
              ResponseStatus.MICROSERVICE_AUTHORIZATION_ERROR.getErrorMessage());
        default:
          throw new CMSException(
              ResponseStatus.MICROSERVICE_EXCHANGE_ERROR.getErrorCode(),
              ResponseStatus.MICROSERVICE_EXCHANGE_ERROR.getErrorMessage());
      }
    }
    throw new CMSException(
        ResponseStatus.MICROSERVICE_EXCHANGE_ERROR.getErrorCode(),
        ResponseStatus.MICROSERVICE_EXCHANGE_ERROR.getErrorMessage());
  }
}
