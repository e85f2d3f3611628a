/*
 * Declares one batch serviceability call that returns its results in a map keyed by request DTO.
 */
package com.dortavik.cms.service;

import com.dortavik.zoom.datastore.client.dto.request.ExternalServiceabilityRequestDto;
import com.dortavik.zoom.datastore.client.dto.response.ExternalServiceabilityResponseDto;

import java.util.List;
import java.util.Map;

public interface ZoomDatastoreService {

  /**
   * Keying the result by request DTO depends on that class's equals and hashCode.
   */
  Map<ExternalServiceabilityRequestDto, ExternalServiceabilityResponseDto>
  getExternalServiceability(List<ExternalServiceabilityRequestDto> requests);

}
