/*
 * Creates and looks up retail standard lane rates in MySQL, keyed by origin and destination city.
 * Each new rate for a city pair is stored as a new row with a version-numbered code, and no older
 * row is changed, so lookups choose among rows by effective date and id. Read methods convert rows
 * to DTOs through the lane converter.
 */
package com.dortavik.cms.service.impl;

import com.dortavik.cms.converter.impl.RetailStandardLaneConverter;
import com.dortavik.cms.dtos.RetailStandardLaneDTO;
import com.dortavik.cms.entity.mysql.RetailStandardLane;
import com.dortavik.cms.repository.mysql.RetailStandardLaneRepository;
import com.dortavik.cms.service.RetailStandardLaneService;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@AllArgsConstructor(onConstructor = @__(@Autowired))
public class RetailStandardLaneServiceImpl implements RetailStandardLaneService {

  private final RetailStandardLaneRepository retailStandardLaneRepository;
  private final RetailStandardLaneConverter converter;

  @Override
  @Transactional
  public RetailStandardLane addStandardRate(
      final String origin,
      final String destination,
      final Long effectiveDate,
      final BigDecimal rate) {

    // Collects the ids already held for this pair within the same transaction as the save; their
    // count decides the version.
    final List<Long> uploadedLanes =
        retailStandardLaneRepository.findIdsByOriginCityAndDestinationCityForUpdate(
            origin, destination);

    // Version is the number of existing rows plus one: no rows gives 1 and two rows give 3, so
    // origin A and destination B with two rows get a code ending in -A-B-3.
    final long version = CollectionUtils.isEmpty(uploadedLanes) ? 1 : uploadedLanes.size() + 1;
    RetailStandardLane retailStandardLane = new RetailStandardLane();
    retailStandardLane.setCode(String.format("R-ZRS-%s-%s-%s", origin, destination, version));
    retailStandardLane.setDestinationCity(destination);
    retailStandardLane.setOriginCity(origin);
    retailStandardLane.setEffectiveDate(effectiveDate);
    retailStandardLane.setRate(rate);

    return retailStandardLaneRepository.save(retailStandardLane);
  }

  @Override
  @Transactional
  public RetailStandardLaneDTO getStandardRate(
      String originPC,
      String destinationPC,
      String originBranch,
      String destinationBranch,
      Long timestamp) {
    // Both the branch and the PC value are tried as origin city, and both as destination city;
    // among rows effective at or before timestamp the one with the highest id wins, and no match
    // returns null.
    return retailStandardLaneRepository
        .findTopByOriginCityInAndDestinationCityInAndEffectiveDateLessThanEqualOrderByIdDesc(
            Arrays.asList(originBranch, originPC),
            Arrays.asList(destinationPC, destinationBranch),
            timestamp)
        .map(converter::convertFrom)
        .orElse(null);
  }

  @Override
  @Transactional
  public List<RetailStandardLaneDTO> getBulkStandardRate(
      List<String> origins, List<String> destinations, Long minimumTimestamp) {
    // Keeps every lane whose origin and destination are in the given lists and whose effective
    // date is at or before minimumTimestamp, highest id first.
    return retailStandardLaneRepository
        .findByOriginCityInAndDestinationCityInAndEffectiveDateLessThanEqualOrderByIdDesc(
            origins, destinations, minimumTimestamp)
        .stream()
        .map(converter::convertFrom)
        .collect(Collectors.toList());
  }

  @Override
  @Transactional
  public Optional<RetailStandardLaneDTO> getStandardRateByCode(String code) {
    // Only active lanes match a code; an inactive or unknown code gives an empty Optional.
    return retailStandardLaneRepository
        .findByCodeAndIsActiveIsTrue(code)
        .map(converter::convertFrom);
  }
}
