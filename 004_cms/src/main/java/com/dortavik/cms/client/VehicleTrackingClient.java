/*
 * Declares a Feign client that fetches all prime clients from the vehicle-tracking service as a
 * plain list.
 */
package com.dortavik.cms.client;

import com.dortavik.cms.client.fallback.FeignClientFallback;
import com.dortavik.cms.dtos.PrimeClientDTO;

import java.util.ArrayList;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.stereotype.Component;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * The base address comes from vehicle.tracking.feign.url. No configuration class is named.
 */
@Component
@FeignClient(
        name = "vehicle-tracking",
        url = "#{'${vehicle.tracking.feign.url}'}",
        fallback = FeignClientFallback.class)
public interface VehicleTrackingClient {
  /**
   * The response JSON array is decoded directly into an ArrayList, with no Response wrapper around
   * it.
   */
  @RequestMapping(value = "/clients/get_all", method = RequestMethod.GET)
  ArrayList<PrimeClientDTO> getPrimeClientsInformation();
}
