/*
 * Declares a Feign client that tells the prime billing service to remove or re-add a client's
 * addresses. Its methods take the same shape as ZoomBillingClient's, but the base URL and paths
 * differ. Both calls return void, so callers never see a response body.
 */
package com.dortavik.cms.client;

import com.dortavik.cms.client.fallback.FeignClientFallback;
import com.dortavik.distributed.config.AuthorizationFeignClientConfig;

import java.util.List;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.stereotype.Component;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * The base address comes from the prime.billing.feign.url property.
 */
@Component
@FeignClient(
        name = "prime-billing",
        url = "#{'${prime.billing.feign.url}'}",
        fallback = FeignClientFallback.class,
        configuration = AuthorizationFeignClientConfig.class)
public interface PrimeBillingClient {

  /**
   * The hash list expands into repeated addressHash parameters, for example [h1, h2] becomes
   * addressHash=h1&addressHash=h2, next to a single clientCode.
   */
  @RequestMapping(value = "/unauth/clientaddress/delete", method = RequestMethod.POST)
  void deleteAddress(@RequestParam(name = "clientCode") String clientCode,
                     @RequestParam(name = "addressHash") List<String> addressHashes);

  /**
   * Only the client code is sent, as a path segment, and the request has no body or query
   * parameters.
   */
  @RequestMapping(value = "/unauth/clientaddress/add/{clientcode}", method = RequestMethod.POST)
  void addAddress(@PathVariable(name = "clientcode") String clientCode);

}
