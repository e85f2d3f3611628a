/*
 * Logs the URI of each outgoing HTTP call made by a client this interceptor is registered on. It
 * then hands the request and body unchanged to the next execution step and returns that response
 * as is. An IOException from the call propagates without being logged here.
 */
package com.dortavik.cms.interceptor;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpRequest;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.stereotype.Component;

@Component
public class RestClientLoggingInterceptor implements ClientHttpRequestInterceptor {
  private static final Logger log = LoggerFactory.getLogger(RestClientLoggingInterceptor.class);
  @Override public ClientHttpResponse intercept(HttpRequest request, byte[] body,
      ClientHttpRequestExecution execution) throws IOException {
    log.info("Executing Http - {}", request.getURI());
    return execution.execute(request,body);
  }
}
