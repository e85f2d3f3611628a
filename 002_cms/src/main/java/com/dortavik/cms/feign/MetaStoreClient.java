package com.dortavik.cms.feign;

import com.dortavik.finance.response.Response;
import com.dortavik.meta.dtos.SalesLocationMappingDTO;
import com.dortavik.meta.dtos.ZoomLocationRelationLiteDTO;
import com.dortavik.meta.enums.BusinessVertical;

import java.util.List;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * Meta service calls the lane import compressor needs. Not a Feign client of its own: the service's
 * Feign client com.dortavik.cms.client.MetaStoreClient extends it and is the bean injected here.
 */
public interface MetaStoreClient {

  /**
   * Returns every current child to parent location relation; the compressor builds a map keyed by
   * child code from it.
   */
  @RequestMapping(value = "/location/relation", method = RequestMethod.GET)
  Response<List<ZoomLocationRelationLiteDTO>> fetchCurrentRelations();

  /**
   * The business vertical enum is sent as a path segment.
   */
  @GetMapping("/sales/location/{businessVertical}")
  Response<List<SalesLocationMappingDTO>> fetchSalesMapping(
      @PathVariable("businessVertical") BusinessVertical businessVertical);
}
