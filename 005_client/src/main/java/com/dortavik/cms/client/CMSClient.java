/*
 * Declares a Feign HTTP client for the "cms" service, with its base URL taken from the
 * cms.feign.url property. Its one call posts client codes to /clients/client-siblings and returns
 * the matching ClientSearchDTO list wrapped in a Response.
 */
package com.dortavik.cms.client;

import com.dortavik.cms.dtos.ClientSearchDTO;
import com.dortavik.finance.response.Response;

import java.util.List;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.stereotype.Component;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;

/**
 * OpenFeign builds the implementation at runtime, so callers inject this interface rather than
 * implementing it.
 */
@Component
@FeignClient(name = "cms", url = "${cms.feign.url}")
public interface CMSClient {

  /**
   * Sends the client codes as the JSON request body.
   */
  @PostMapping(value = "/clients/client-siblings")
  Response<List<ClientSearchDTO>> getClientSiblings(@RequestBody List<String> clientCodes);
}
