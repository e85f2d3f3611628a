/*
 * Declares a Feign client that removes or re-adds a client's addresses in the zoom billing
 * service. It uses the same method shapes as PrimeBillingClient, but its paths sit under
 * master/cnbook and it names no configuration class.
 */
package com.dortavik.cms.client;

import com.dortavik.cms.client.fallback.FeignClientFallback;

import java.util.List;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.stereotype.Component;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * The base address comes from the zoom.billing.feign.url property.
 */
@Component
@FeignClient(
        name = "zoom-billing",
        url = "#{'${zoom.billing.feign.url}'}",
        fallback = FeignClientFallback.class)
public interface ZoomBillingClient {

  /**
   * The addressHash list expands into repeated query parameters next to a single clientCode. The
   * void return discards any response body.
   */
  @RequestMapping(value = "/master/cnbook/clientaddress/delete", method = RequestMethod.POST)
  void deleteAddress(@RequestParam(name = "clientCode") String clientCode,
                     @RequestParam(name = "addressHash") List<String> addressHashes);

  /**
   * The client code is sent only as a path segment, with no body.
   */
  @RequestMapping(value = "/master/cnbook/clientaddress/add/{clientcode}", method = RequestMethod.POST)
  void addAddress(@PathVariable(name = "clientcode") String clientCode);

}
