package com.dortavik.cms.service;

import com.dortavik.cms.dtos.RetailStandardLaneDTO;
import com.dortavik.cms.entity.mysql.RetailStandardLane;

import java.math.BigDecimal;
import java.util.List;
import java.util.Optional;

public interface RetailStandardLaneService {

  /**
   * contractRate is a BigDecimal, so scale affects equals: 10.0 and 10.00 are unequal under equals
   * but equal under compareTo.
   */
  RetailStandardLane addStandardRate(String source, String destination, Long vehicleTypeId, BigDecimal contractRate);

  RetailStandardLaneDTO getStandardRate(String source, String destination, String clientCode, String attribute,
      Long vehicleTypeId);

  List<RetailStandardLaneDTO> getBulkStandardRate(List<String> reqShipmentSource,
      List<String> reqShipmentDestination, Long vehicleTypeId);

  /**
   * The Optional return makes the not-found case part of the contract.
   */
  Optional<RetailStandardLaneDTO> getStandardRateByCode(String code);
}
