/*
 * Declares a Feign client that registers clients with the OPC service and updates their CMS client
 * codes. Both calls return the raw String response body, with no Response wrapper.
 */
package com.dortavik.cms.client;

import com.dortavik.cms.client.fallback.FeignClientFallback;
import com.dortavik.cms.dtos.OPCClientDTO;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.stereotype.Component;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * The base address comes from opc.feign.url. Unlike most clients here, this one declares no
 * configuration class.
 */
@Component
@FeignClient(
    name = "opc",
    url = "#{'${opc.feign.url}'}",
    fallback = FeignClientFallback.class)
public interface OPCClient {
  /**
   * POSTs the whole OPCClientDTO as a UTF-8 JSON body and returns the response text unparsed.
   */
  @RequestMapping(
      value = "/clients/add",
      method = RequestMethod.POST,
      consumes = "application/json;charset=UTF-8")
  String addClient(@RequestBody OPCClientDTO opcClientDTO);

  /**
   * Sends no body. Both codes travel as required query parameters, for example
   * clientCode=X&cmsClientCode=Y.
   */
  @RequestMapping(
      value = "/clients/cms_client_code_update",
      method = RequestMethod.POST,
      consumes = "application/json;charset=UTF-8")
  String updateClientCode(
      @RequestParam(name = "clientCode") String clientCode,
      @RequestParam(name = "cmsClientCode") String cmsClientCode);
}
