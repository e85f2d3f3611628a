/*
 * Converts ZoomLane and ZoomLaneSuccessor entities into ZoomLaneDTOs, looking up origin and
 * destination city names in the cached location-code map and rounding rates to two decimals. The
 * list conversions first compute the contract's CHARGE_WEIGHT attribute once and stamp it on every
 * DTO. For ZOOM_FRANCHISE or ZOOM_RETAIL contracts they then make one batched meta-store call for
 * standard rates and attach each rate to the lane with the same origin and destination.
 */
package com.dortavik.cms.service.impl;

import com.dortavik.cms.cache.ICacheFactory;
import com.dortavik.cms.constants.ServiceType;
import com.dortavik.cms.dtos.ZoomLaneDTO;
import com.dortavik.cms.entity.mysql.ClientContract;
import com.dortavik.cms.entity.mysql.ClientContractAttribute;
import com.dortavik.cms.entity.mysql.ZoomLane;
import com.dortavik.cms.entity.mysql.ZoomLaneSuccessor;
import com.dortavik.cms.service.MetaStoreService;
import com.dortavik.cms.service.ZoomLaneConversionService;
import com.dortavik.finance.enums.BusinessContext;
import com.dortavik.meta.dtos.RateDTO;
import com.dortavik.meta.dtos.RateRequestDto;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

@Service
@AllArgsConstructor(onConstructor = @__(@Autowired))
public class ZoomLaneConversionServiceImpl implements ZoomLaneConversionService {

  private final ICacheFactory cacheFactory;

  private final MetaStoreService metaStoreService;

  @Override
  public ZoomLaneDTO convert(ZoomLane zoomLane) {
    if (zoomLane == null) {
      return null;
    }

    // Rate is rounded HALF_UP to two places, so 12.345 becomes 12.35 and 12.344 becomes 12.34; a
    // null rate stays null rather than failing in setScale.
    return ZoomLaneDTO.builder()
        .id(zoomLane.getId())
        .code(zoomLane.getCode())
        .clientContractCode(zoomLane.getClientContractCode())
        .cft(zoomLane.getCft())
        .originCity(zoomLane.getOriginCity())
        .originCityName(getLocationNameByCode(zoomLane.getOriginCity()))
        .destinationCity(zoomLane.getDestinationCity())
        .destinationCityName(getLocationNameByCode(zoomLane.getDestinationCity()))
        .effectiveDate(zoomLane.getEffectiveDate())
        .expiryDate(zoomLane.getExpiryDate())
        .rate(zoomLane.getRate() != null ? zoomLane.getRate().setScale(2, RoundingMode.HALF_UP)
            : null)
        .isExpress(zoomLane.getIsExpress())
        .laneRateBasis(zoomLane.getLaneRateBasis())
        .parentStandardLaneCode(zoomLane.getParentStandardLaneCode())
        .status(zoomLane.getStatus())
        .build();
  }

  @Override
  public ZoomLaneDTO convert(ZoomLaneSuccessor zoomLaneSuccessor) {
    if (zoomLaneSuccessor == null) {
      return null;
    }

    // Same mapping as the ZoomLane overload, plus laneReferenceUuid taken from the successor's
    // lane reference.
    return ZoomLaneDTO.builder()
        .id(zoomLaneSuccessor.getId())
        .code(zoomLaneSuccessor.getCode())
        .clientContractCode(zoomLaneSuccessor.getClientContractCode())
        .laneReferenceUuid(zoomLaneSuccessor.getLaneReference())
        .cft(zoomLaneSuccessor.getCft())
        .originCity(zoomLaneSuccessor.getOriginCity())
        .originCityName(getLocationNameByCode(zoomLaneSuccessor.getOriginCity()))
        .destinationCity(zoomLaneSuccessor.getDestinationCity())
        .destinationCityName(getLocationNameByCode(zoomLaneSuccessor.getDestinationCity()))
        .effectiveDate(zoomLaneSuccessor.getEffectiveDate())
        .expiryDate(zoomLaneSuccessor.getExpiryDate())
        .rate(zoomLaneSuccessor.getRate() != null ? zoomLaneSuccessor.getRate()
            .setScale(2, RoundingMode.HALF_UP)
            : null)
        .isExpress(zoomLaneSuccessor.getIsExpress())
        .laneRateBasis(zoomLaneSuccessor.getLaneRateBasis())
        .parentStandardLaneCode(zoomLaneSuccessor.getParentStandardLaneCode())
        .status(zoomLaneSuccessor.getStatus())
        .build();
  }

  /**
   * Builds the DTO through the public overload and then adds the charge weight basis; the null
   * guard is needed because the public overload returns null and the setter call would then throw.
   */
  private ZoomLaneDTO convert(ZoomLane zoomLane, String chargeWeightBasis) {
    if (zoomLane == null) {
      return null;
    }
    ZoomLaneDTO laneDTO = convert(zoomLane);
    laneDTO.setChargeWeightBasis(chargeWeightBasis);

    return laneDTO;
  }

  private ZoomLaneDTO convert(ZoomLaneSuccessor zoomLane, String chargeWeightBasis) {
    if (zoomLane == null) {
      return null;
    }
    ZoomLaneDTO laneDTO = convert(zoomLane);
    laneDTO.setChargeWeightBasis(chargeWeightBasis);

    return laneDTO;
  }

  @Override
  public List<ZoomLaneDTO> convert(List<ZoomLane> zoomLanes, ClientContract clientContract) {
    if (CollectionUtils.isEmpty(zoomLanes)) {
      return new ArrayList<>(0);
    }
    List<ZoomLaneDTO> laneDTOs = new ArrayList<>();
    // Looked up once for the whole list; null when there is no contract or the contract has no
    // CHARGE_WEIGHT attribute.
    String chargeWeightBasis = clientContract != null ? getChargeWeightBasis(clientContract) : null;

    zoomLanes.forEach(lane -> laneDTOs.add(convert(lane, chargeWeightBasis)));

    // Only franchise and retail contracts get standard rates; for other service types standardRate
    // is left unset on every DTO.
    if (clientContract != null && (ServiceType.ZOOM_FRANCHISE
        .equals(clientContract.getServiceType()) || ServiceType.ZOOM_RETAIL.equals(
        clientContract.getServiceType()))) {
      setStandardRates(laneDTOs, clientContract.getServiceType());
    }

    return laneDTOs;
  }

  /**
   * Mirrors convert(List, ClientContract) for successor lanes, including the standard-rate step.
   */
  @Override
  public List<ZoomLaneDTO> convertSuccessors(List<ZoomLaneSuccessor> zoomLanes,
      ClientContract clientContract) {
    if (CollectionUtils.isEmpty(zoomLanes)) {
      return new ArrayList<>(0);
    }
    List<ZoomLaneDTO> laneDTOs = new ArrayList<>();
    String chargeWeightBasis = clientContract != null ? getChargeWeightBasis(clientContract) : null;

    zoomLanes.forEach(lane -> laneDTOs.add(convert(lane, chargeWeightBasis)));

    if (clientContract != null && (ServiceType.ZOOM_FRANCHISE
        .equals(clientContract.getServiceType()) || ServiceType.ZOOM_RETAIL.equals(
        clientContract.getServiceType()))) {
      setStandardRates(laneDTOs, clientContract.getServiceType());
    }

    return laneDTOs;
  }

  /**
   * The ServiceType name is mapped to a BusinessContext with valueOf, so a service type with no
   * constant of the same name in BusinessContext throws IllegalArgumentException. Returned rates
   * are keyed by origin and destination; if two rates share a route, the later one in the list
   * overwrites the earlier. A lane with no matching rate gets a null standard rate.
   */
  private void setStandardRates(List<ZoomLaneDTO> laneDTOs, ServiceType serviceType) {
    List<RateDTO> standardRates = metaStoreService
        .fetchMultipleLaneRates(buildRateRequestDto(laneDTOs),
            BusinessContext.valueOf(serviceType.toString()));
    Map<String, BigDecimal> routeToRateMap = new HashMap<>();
    standardRates.forEach(rateDTO ->
        routeToRateMap
            .put(buildFromToHash(rateDTO.getFromCode(), rateDTO.getToCode()), rateDTO.getRate())
    );

    laneDTOs.forEach(lane ->
        lane.setStandardRate(routeToRateMap.get(buildFromToHash(lane.getOriginCity(),
            lane.getDestinationCity())))
    );
  }

  /**
   * Route key used on both sides of the rate match, e.g. from "A1" and to "B2" give "A1_B2".
   */
  private String buildFromToHash(String from, String to) {
    return from.concat("_").concat(to);
  }

  /**
   * Builds one request per lane, in lane order; the lane's cft is truncated to an int, so 6.8 is
   * sent as 6.
   */
  private List<RateRequestDto> buildRateRequestDto(List<ZoomLaneDTO> zoomLaneDTOs) {
    List<RateRequestDto> rateRequestDtos = new ArrayList<>();
    zoomLaneDTOs.forEach(zoomLaneDTO ->
        rateRequestDtos.add(new RateRequestDto(zoomLaneDTO.getCft().intValue(),
            zoomLaneDTO.getOriginCity(), zoomLaneDTO.getDestinationCity()))
    );
    return rateRequestDtos;
  }

  /**
   * Null or empty codes return null without consulting the cache.
   */
  private String getLocationNameByCode(String code) {
    if (!StringUtils.isEmpty(code)) {
      return cacheFactory.getLocationCodesMap().get(code);
    }
    return null;
  }

  /**
   * Returns the value of the first attribute named CHARGE_WEIGHT, whether or not it is active, or
   * null when none exists.
   */
  private String getChargeWeightBasis(ClientContract clientContract) {
    for (ClientContractAttribute attribute : clientContract.getAttributes()) {
      if ("CHARGE_WEIGHT".equals(attribute.getName())) {
        return attribute.getValue();
      }
    }

    return null;
  }
}
