/*
 * Declares a Feign client that asks the zoom datastore's pincode service about serviceability for
 * many requests in one call. The answers come back keyed by the request DTOs that were sent.
 */
package com.dortavik.cms.client;

import com.dortavik.cms.client.fallback.FeignClientFallback;
import com.dortavik.zoom.datastore.client.dto.request.ExternalServiceabilityRequestDto;
import com.dortavik.zoom.datastore.client.dto.response.ExternalServiceabilityResponseDto;
import com.dortavik.zoom.util.rest.dto.Response;

import java.util.List;
import java.util.Map;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.stereotype.Component;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;

/**
 * The base address comes from the zoom.datastore.base.url property. No configuration class is
 * named, so the token is passed in on each call.
 */
@Component
@FeignClient(
        name = "zoom-datastore",
        url = "#{'${zoom.datastore.base.url}'}",
        fallback = FeignClientFallback.class)
public interface ZoomDatastoreClient {

  /**
   * The caller's token goes into the Authorization header as given. The request list is the JSON
   * body, and the response map pairs each request DTO with its result.
   */
  @PostMapping("/pincode-service/external/serviceability")
    Response<Map<ExternalServiceabilityRequestDto, ExternalServiceabilityResponseDto>> fetchServiceability(@RequestHeader(name = "Authorization") String token, @RequestBody List<ExternalServiceabilityRequestDto> requests);

}
