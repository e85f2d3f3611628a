/*
 * Builds a ZoomLaneDTO from a retail standard lane DTO by copying code, cities and rate. It wraps
 * the effective date in a Joda DateTime and fills in a CFT value the source lane lacks. The CFT
 * comes from the RETAIL_SPOT_CFT dynamic property, with a fixed default when that lookup fails.
 */
package com.dortavik.cms.converter.impl;

import com.dortavik.cms.dtos.RetailStandardLaneDTO;
import com.dortavik.cms.dtos.ZoomLaneDTO;
import com.dortavik.cms.enums.DynamicPropertyType;
import com.dortavik.cms.service.DynamicPropertyService;
import com.dortavik.cms.utils.ZoomLaneUtil;

import java.beans.ConstructorProperties;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ZoomLaneDTORetailStandardLaneDTOConverter {

  private static final Logger log =
          LoggerFactory.getLogger(ZoomLaneDTORetailStandardLaneDTOConverter.class);

  private final DynamicPropertyService dynamicPropertyService;

  public ZoomLaneDTO convertTo(RetailStandardLaneDTO source) {
    if (source != null) {
      ZoomLaneDTO zoomLaneDTO = new ZoomLaneDTO();
      zoomLaneDTO.setCode(source.getCode());
      zoomLaneDTO.setDestinationCity(source.getDestinationCity());
      zoomLaneDTO.setOriginCity(source.getOriginCity());
      zoomLaneDTO.setRate(source.getRate());
      zoomLaneDTO.setEffectiveDate(new DateTime(source.getEffectiveDate()));
      // The CFT is read from the property service on every conversion, so converting many lanes
      // repeats the lookup once per lane.
      zoomLaneDTO.setCft(getRetailSpotDefaultCft());

      return zoomLaneDTO;
    }
    return null;
  }

  /**
   * Any failure falls back to the ZoomLaneUtil default: a missing property or value, or a
   * non-numeric value such as "abc" that Double.valueOf rejects. The error is logged instead of
   * failing the conversion.
   */
  private Double getRetailSpotDefaultCft() {
    try {
      return Double.valueOf(
              dynamicPropertyService.getProperty(DynamicPropertyType.RETAIL_SPOT_CFT, null, null)
                      .getValue());
    } catch (Exception e) {
      log.error("Failed to get retail spot cft property", e);
      return ZoomLaneUtil.RETAIL_SPOT_DEFAULT_CFT;
    }
  }

  @Autowired
  @ConstructorProperties("dynamicPropertyService")
  public ZoomLaneDTORetailStandardLaneDTOConverter(
          final DynamicPropertyService dynamicPropertyService) {
    this.dynamicPropertyService = dynamicPropertyService;
  }
}
