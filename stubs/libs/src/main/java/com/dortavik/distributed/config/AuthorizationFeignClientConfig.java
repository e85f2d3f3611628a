// Stand-in for the distributed library: Feign client configuration adding the service's SSO token.
package com.dortavik.distributed.config;

import com.dortavik.distributed.cache.impl.RedisSSOTokenServiceImpl;

import feign.RequestInterceptor;

import org.springframework.context.annotation.Bean;
import org.springframework.http.HttpHeaders;

/**
 * Named as configuration= of a Feign client, so it applies to that client only (deliberately no
 * @Configuration: its package is component-scanned). Feign calls run on Hystrix threads, so they
 * carry the service account's token; a request already carrying Authorization keeps its own.
 */
public class AuthorizationFeignClientConfig {

  @Bean
  public RequestInterceptor authorizationRequestInterceptor(RedisSSOTokenServiceImpl tokenService) {
    return template -> {
      if (!template.headers().containsKey(HttpHeaders.AUTHORIZATION)) {
        template.header(HttpHeaders.AUTHORIZATION, tokenService.getAuthToken());
      }
    };
  }
}
