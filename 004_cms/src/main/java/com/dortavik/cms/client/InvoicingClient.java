/*
 * Declares a Feign client that pushes invoice-setting sync data to the invoicing service and
 * returns the service's String result wrapped in a Response.
 */
package com.dortavik.cms.client;

import com.dortavik.cms.client.fallback.FeignClientFallback;
import com.dortavik.distributed.config.AuthorizationFeignClientConfig;
import com.dortavik.finance.response.Response;
import com.dortavik.invoicing.dtos.InvoiceSettingSyncDTO;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.stereotype.Component;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * The base address comes from the invoicing.feign.url property, read through a SpEL literal around
 * the placeholder.
 */
@Component
@FeignClient(
    name = "invoicing",
    url = "#{'${invoicing.feign.url}'}",
    fallback = FeignClientFallback.class,
    configuration = AuthorizationFeignClientConfig.class)
public interface InvoicingClient {
  /**
   * POSTs the DTO as the request body, and the consumes attribute marks that body as UTF-8 JSON.
   * There are no path or query parameters, so the DTO carries all of the sync data.
   */
  @RequestMapping(
      value = "/master/invoice/setting/sync",
      method = RequestMethod.POST,
      consumes = "application/json;charset=UTF-8")
  Response<String> syncInvoiceSettings(@RequestBody InvoiceSettingSyncDTO invoiceSettingSyncDto);
}
