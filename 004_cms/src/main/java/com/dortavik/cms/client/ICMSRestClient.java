package com.dortavik.cms.client;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;

/**
 * Interface for RestClient
 */
public interface ICMSRestClient {

  <T> ResponseEntity<T> executeGet(final String url, final HttpHeaders headers, final Class<T>
      responseType, final boolean skipRefresh, final boolean logResponse);

  <T> ResponseEntity<T> executeGet(String url, HttpHeaders headers, Class<T> responseType,
                                   boolean logResponse);

  <T> ResponseEntity<T> executeGet(String url, HttpHeaders headers, Class<T> responseType);

  <T> ResponseEntity<T> executeGet(final String url, final HttpHeaders headers, final
  ParameterizedTypeReference<T> responseType,
                                   final boolean logResponse);

  <T> ResponseEntity<T> executeGet(final String url, final HttpHeaders headers, final
  ParameterizedTypeReference<T> responseType,
                                   final boolean logResponse, final boolean logRequest);

  <T> ResponseEntity<T> executePutPost(final String url, final HttpMethod requestType,
                                       final HttpHeaders headers, final Object requestEntity,
                                       final Class<T> responseType, final boolean logResponse,
                                       final boolean logRequest);

  <T> ResponseEntity<T> executePutPost(final String url, final HttpMethod requestType,
                                       final HttpHeaders headers, final Object requestEntity,
                                       final Class<T> responseType, final boolean logResponse);

  <T> ResponseEntity<T> executePutPost(final String url, final HttpMethod requestType,
                                       final HttpHeaders headers, final Object requestEntity,
                                       final Class<T> responseType);
}
