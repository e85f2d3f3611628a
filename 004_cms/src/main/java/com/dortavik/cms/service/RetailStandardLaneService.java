package com.dortavik.cms.service;

import com.dortavik.cms.dtos.RetailStandardLaneDTO;
import com.dortavik.cms.entity.mysql.RetailStandardLane;

import java.math.BigDecimal;
import java.util.List;
import java.util.Optional;

public interface RetailStandardLaneService {

  /**
   * rate is a BigDecimal, so scale affects equals: 10.0 and 10.00 are unequal under equals
   * but equal under compareTo.
   */
  RetailStandardLane addStandardRate(String source, String destination, Long effectiveDate, BigDecimal rate);

  RetailStandardLaneDTO getStandardRate(String originPC, String destinationPC, String originBranch, String destinationBranch,
      Long timestamp);

  List<RetailStandardLaneDTO> getBulkStandardRate(List<String> reqShipmentSource,
      List<String> reqShipmentDestination, Long minimumTimestamp);

  /**
   * The Optional return makes the not-found case part of the contract.
   */
  Optional<RetailStandardLaneDTO> getStandardRateByCode(String code);
}
