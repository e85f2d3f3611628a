/*
 * Declares a Spring Cloud OpenFeign client that asks the collection service whether a given
 * service type is disabled for a client. Spring generates the implementation at startup, and the
 * two arguments fill the path segments in order, client code first and then service type, with the
 * answer wrapped in a Response.
 */
package com.dortavik.cms.client;

import com.dortavik.cms.client.fallback.FeignClientFallback;
import com.dortavik.distributed.config.AuthorizationFeignClientConfig;
import com.dortavik.finance.response.Response;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.stereotype.Component;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * The url wraps a property placeholder in a SpEL string literal, so the base address is the value
 * of the collection.feign.url property.
 */
@Component
@FeignClient(
        name = "collection-service",
        url = "#{'${collection.feign.url}'}",
        fallback = FeignClientFallback.class,
        configuration = AuthorizationFeignClientConfig.class)
public interface CollectionServiceClient {
  // returns true if service is disabled for collection service for client
  @RequestMapping(value = "/credit-limits/service/{clientcode}/{servicetype}", method = RequestMethod.GET)
  Response<Boolean> isServiceDisabled(@PathVariable(name = "clientcode") String clientCode,
      @PathVariable(name = "servicetype") String serviceType);
}
