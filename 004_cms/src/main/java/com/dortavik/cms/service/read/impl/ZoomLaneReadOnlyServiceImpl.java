/*
 * Finds the rate lane that applies to a shipment between two locations for a client contract at a
 * booking time, one at a time or in bulk, and returns it as a ZoomLaneDTO. Each public lookup
 * picks a path by service type or request kind. It queries either the lane-successor store or the
 * legacy lane store, chosen by a per-client dynamic property, and then narrows the rows in memory
 * to one lane per origin-destination pair. When no negotiated lane matches, some paths fall back
 * to meta-store standard rates, retail standard lanes, a franchise rate snapshot, or a percentage
 * of the forward contract's lane. Results pass through the express sanitizer, and a missing lane
 * ends in a CMSException that may carry the client's contact details.
 */
package com.dortavik.cms.service.read.impl;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.dortavik.cms.cache.ICacheFactory;
import com.dortavik.cms.constants.Constants;
import com.dortavik.cms.constants.LaneRateBasis;
import com.dortavik.cms.constants.ResponseStatus;
import com.dortavik.cms.constants.ServiceType;
import com.dortavik.cms.constants.ZoomLaneStatus;
import com.dortavik.cms.converter.impl.ZoomLaneDTORetailStandardLaneDTOConverter;
import com.dortavik.cms.dao.ZoomLaneDao;
import com.dortavik.cms.dao.ZoomLaneSuccessorDao;
import com.dortavik.cms.dtos.BulkLaneRequestDTO;
import com.dortavik.cms.dtos.LaneRequestDTO;
import com.dortavik.cms.dtos.LaneRequestDTOWithAndWithoutFallback;
import com.dortavik.cms.dtos.LaneResponseDTO;
import com.dortavik.cms.dtos.RetailStandardLaneDTO;
import com.dortavik.cms.dtos.ZoomLaneDTO;
import com.dortavik.cms.entity.mongo.DynamicProperty;
import com.dortavik.cms.entity.mongo.StandardLaneRateSnapshot;
import com.dortavik.cms.entity.mongo.TrainingFallbackResponse;
import com.dortavik.cms.entity.mysql.ClientContract;
import com.dortavik.cms.entity.mysql.ClientContractLaneMapping;
import com.dortavik.cms.entity.mysql.ClientSpoc;
import com.dortavik.cms.entity.mysql.ZoomLane;
import com.dortavik.cms.entity.mysql.ZoomLaneSuccessor;
import com.dortavik.cms.enums.DynamicPropertyType;
import com.dortavik.cms.enums.RetailType;
import com.dortavik.cms.exceptions.CMSException;
import com.dortavik.cms.repository.mongo.StandardLaneRateSnapshotRepository;
import com.dortavik.cms.repository.mysql.ZoomLaneRepository;
import com.dortavik.cms.repository.mysql.ZoomLaneSuccessorRepository;
import com.dortavik.cms.service.ClientContractLaneMappingService;
import com.dortavik.cms.service.ClientContractService;
import com.dortavik.cms.service.ClientService;
import com.dortavik.cms.service.DynamicPropertyService;
import com.dortavik.cms.service.MetaStoreService;
import com.dortavik.cms.service.RetailStandardLaneService;
import com.dortavik.cms.service.ZoomLaneConversionService;
import com.dortavik.cms.service.impl.TrainingFallbackService;
import com.dortavik.cms.service.read.ZoomLaneReadOnlyService;
import com.dortavik.cms.utils.CommonUtils;
import com.dortavik.cms.utils.ZoomLaneUtil;
import com.dortavik.finance.entity.mysql.base.BaseEntity;
import com.dortavik.finance.enums.BusinessContext;
import com.dortavik.finance.zoom.enums.CNMovementType;
import com.dortavik.meta.dtos.RateDTO;
import com.dortavik.meta.enums.BusinessCFTMap;

import java.beans.ConstructorProperties;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections.CollectionUtils;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

/**
 * Holds no per-call state. Every instance field is a final collaborator set by the constructor,
 * and each lookup keeps its data in parameters and local collections.
 */
@Service
@Slf4j
public class ZoomLaneReadOnlyServiceImpl implements ZoomLaneReadOnlyService {

  /**
   * Used only by getPaginatedLanes, and only when the successor store is disabled for the
   * contract's client.
   */
  private final ZoomLaneDao zoomLaneDao;
  /**
   * Supplies the cached location-code map that every location code must appear in, and the
   * location order map that turns a city into a row or column of a franchise snapshot rate matrix.
   */
  private final ICacheFactory cacheFactory;
  private final ClientService clientService;
  private final MetaStoreService metaStoreService;
  /**
   * Legacy lane table. Its rows are wrapped with the ZoomLaneSuccessor constructor so that both
   * stores share one matching, filtering and conversion path.
   */
  private final ZoomLaneRepository zoomLaneRepository;
  private final ZoomLaneSuccessorDao zoomLaneSuccessorDao;
  private final ClientContractService clientContractService;
  private final DynamicPropertyService dynamicPropertyService;
  /**
   * Consulted before any lookup by the two single-lane entry points that take a contract code; a
   * non-null canned response replaces the whole lookup.
   */
  private final TrainingFallbackService trainingFallbackService;
  private final ZoomLaneConversionService zoomLaneConversionService;
  /**
   * Converts a RetailStandardLaneDTO into a ZoomLaneDTO on the retail-standard fallback paths,
   * both single and bulk.
   */
  private final ZoomLaneDTORetailStandardLaneDTOConverter zoomLaneDTORetailStandardLaneDTOConverter;

  /**
   * Successor store, queried either by contract code with a status filter or by lane reference
   * without one.
   */
  private final ZoomLaneSuccessorRepository zoomLaneSuccessorRepository;
  /**
   * Maps contract codes to lane references. In successor mode the order of those references sets
   * lookup priority, because the first reference that yields a match wins.
   */
  private final ClientContractLaneMappingService clientContractLaneMappingService;
  /**
   * Holds franchise rate matrices, looked up by the standardRateSnapshotId of a snapshot lane.
   */
  private final StandardLaneRateSnapshotRepository standardLaneRateSnapshotRepository;
  private final RetailStandardLaneService retailStandardLaneService;

  /**
   * Status set passed to every contract-code query, so those queries return only ACTIVE or EXPIRED
   * rows. An EXPIRED lane can still be chosen, since the queries select by effective date at or
   * before the booking time.
   */
  private static final Set<ZoomLaneStatus> statusesToFetch =
      Sets.newHashSet(ZoomLaneStatus.ACTIVE, ZoomLaneStatus.EXPIRED);

  /**
   * Single-lane lookup by contract code and service-type name. A training fallback response takes
   * precedence, then the contract is loaded and the lane is resolved, converted and
   * express-sanitized.
   */
  @Override
  public ZoomLaneDTO readActiveLaneForContract(String contractCode, Integer cft,
      String fromBranchCode, String toBranchCode, String fromPcCode, String toPcCode,
      String serviceType, Long timestamp) {
    // The fallback service is keyed by the ZOOM_LANE response type and the raw service-type
    // string; any non-null result is returned as is, without validation or sanitizing.
    ZoomLaneDTO laneDTO =
        (ZoomLaneDTO) trainingFallbackService
            .getResponse(
                TrainingFallbackResponse.FallbackResponseType.ZOOM_LANE,
                serviceType,
                TrainingFallbackResponse.FallbackResponseType.ZOOM_LANE.getClazz());
    if (laneDTO != null) {
      return laneDTO;
    }

    ClientContract clientContract = clientContractService
        .readClientContract(contractCode, Boolean.TRUE);

    // ServiceType.valueOf throws IllegalArgumentException for a name with no matching constant.
    // The inner call throws when no lane is found, so convert never receives null from it.
    ZoomLaneDTO zoomLaneDTO =
        zoomLaneConversionService.convert(
            readActiveLaneForContract(
                clientContract,
                cft,
                fromBranchCode,
                toBranchCode,
                fromPcCode,
                toPcCode,
                ServiceType.valueOf(serviceType),
                new DateTime(timestamp)));

    // The inner call already sanitized the entity. This call applies the same express rule to the
    // converted DTO.
    sanitizeExpressProperty(zoomLaneDTO, timestamp);
    return zoomLaneDTO;
  }

  /**
   * Retail bulk lookup with no retail-standard fallback: unmatched requests fall back to
   * meta-store standard rates only when their retail type is NORMAL, and any other unmatched
   * request throws.
   */
  @Override
  public List<LaneResponseDTO> getRetailBulkLanes(List<LaneRequestDTO> laneRequestDTOs) {
    if (!laneRequestDTOs.isEmpty()) {
      return readBulkRetailLanes(laneRequestDTOs, false);
    }
    throw new CMSException(
        "List of LaneRequestDTO cannot be empty while fetching RETAIL bulk lanes.");
  }

  /**
   * Corporate to-pay bulk lookup. CollectionUtils.isEmpty treats a null list as empty, so both
   * null and empty input end in the CMSException.
   */
  @Override
  public List<LaneResponseDTO> getCorporateToPayBulkLanes(List<LaneRequestDTO> laneRequestDTOs) {
    if (!CollectionUtils.isEmpty(laneRequestDTOs)) {
      return readBulkCorporateToPayLanes(laneRequestDTOs);
    }
    throw new CMSException(
        "List of LaneRequestDTO cannot be empty while fetching bulk lanes for CORPORATE to pay.");
  }

  /**
   * Runs two independent bulk lookups, one per group, and concatenates their responses with the
   * fallback group first. The call fails only when both groups are null or empty, or when neither
   * lookup returns a response.
   */
  @Override
  public List<LaneResponseDTO> getRetailBulkLanesWithAndWithoutFallback(
      LaneRequestDTOWithAndWithoutFallback laneRequestDTOWithAndWithoutFallback) {
    List<LaneRequestDTO> laneRequestsWithFallback =
        laneRequestDTOWithAndWithoutFallback.getLaneRequestsWithFallback();
    List<LaneRequestDTO> laneRequestsWithoutFallback =
        laneRequestDTOWithAndWithoutFallback.getLaneRequestsWithoutFallback();
    List<LaneResponseDTO> laneRequestToZoomLaneDTOMap = new ArrayList<>();

    if (CollectionUtils.isNotEmpty(laneRequestsWithFallback)) {
      // The true flag sends unmatched requests in this group to the retail standard lane service
      // instead of meta-store standard rates.
      laneRequestToZoomLaneDTOMap.addAll(readBulkRetailLanes(laneRequestsWithFallback, true));
    }
    if (CollectionUtils.isNotEmpty(laneRequestsWithoutFallback)) {
      laneRequestToZoomLaneDTOMap.addAll(readBulkRetailLanes(laneRequestsWithoutFallback, false));
    }
    if (CollectionUtils.isNotEmpty(laneRequestToZoomLaneDTOMap)) {
      return laneRequestToZoomLaneDTOMap;
    }
    throw new CMSException(
        "Empty lists of LaneRequestDTO received while fetching RETAIL bulk lanes with and"
            + " without fallback.");
  }

  /**
   * Same as getRetailBulkLanes except that unmatched requests of any retail type are answered from
   * retail standard lanes in one extra bulk query.
   */
  @Override
  public List<LaneResponseDTO> getRetailBulkLanesWithFallbackToRetailStandard(
      List<LaneRequestDTO> laneRequestDTOs) {
    if (!laneRequestDTOs.isEmpty()) {
      return readBulkRetailLanes(laneRequestDTOs, true);
    }
    throw new CMSException(
        "List of LaneRequestDTO cannot be empty while fetching RETAIL bulk lanes.");
  }


  /**
   * Resolves the contract active at the timestamp from the client code and contract attributes,
   * then follows the same lane resolution, conversion and express rule as the contract-code
   * lookup, without the training fallback.
   */
  @Override
  public ZoomLaneDTO readActiveLaneForClient(String clientCode, Integer cft, String fromBranch,
      String toBranch, String fromPc, String toPc, ServiceType serviceType, String retailType,
      String zoomMMCode, String consignorCode, CNMovementType movementType,
      Long timestamp) {
    ClientContract contract = clientContractService.readContractActiveAtTimestamp(clientCode,
        serviceType, retailType, zoomMMCode, consignorCode, movementType, timestamp);

    ZoomLaneDTO zoomLaneDTO =
        zoomLaneConversionService.convert(
            readActiveLaneForContract(
                contract, cft, fromBranch, toBranch, fromPc, toPc, serviceType,
                new DateTime(timestamp)));

    sanitizeExpressProperty(zoomLaneDTO, timestamp);
    return zoomLaneDTO;
  }

  /**
   * Pages lanes for one contract with optional filters. The store queried depends on whether the
   * successor store is enabled for the contract's client and service type.
   */
  @Override
  public List<ZoomLaneDTO> getPaginatedLanes(
      List<String> codes,
      ClientContract clientContract,
      String standardLaneCode,
      LaneRateBasis laneRateBasis,
      Integer cft,
      Long activeFrom,
      Long activeTo,
      List<String> fromCities,
      List<String> destCities,
      List<ZoomLaneStatus> statuses,
      Integer pageNumber,
      Integer pageSize) {

    // Successor mode also restricts by the contract's lane references. The legacy DAO call takes
    // no references and filters by contract code alone.
    if (isSuccessorEnabled(clientContract.getClientCode(), clientContract.getServiceType())) {
      List<String> laneReferences =
          clientContractLaneMappingService.readLaneReferences(clientContract.getCode());
      List<ZoomLaneSuccessor> zoomLaneSuccessors =
          zoomLaneSuccessorDao.readZoomLanes(
              codes,
              clientContract.getCode(),
              laneReferences,
              standardLaneCode,
              laneRateBasis,
              cft,
              activeFrom,
              activeTo,
              fromCities,
              destCities,
              statuses,
              pageNumber,
              pageSize);
      return zoomLaneConversionService.convertSuccessors(zoomLaneSuccessors, clientContract);
    }
    List<ZoomLane> zoomLanes =
        zoomLaneDao.readZoomLanes(
            codes,
            clientContract.getCode(),
            standardLaneCode,
            laneRateBasis,
            cft,
            activeFrom,
            activeTo,
            fromCities,
            destCities,
            statuses,
            pageNumber,
            pageSize);
    return zoomLaneConversionService.convert(zoomLanes, clientContract);
  }

  /**
   * Looks a code up in the successor store first and only falls back to the legacy store when the
   * successor store has no row for it.
   */
  @Override
  public ZoomLaneDTO fetchSuccessorOrLaneByCode(String code) {
    ZoomLaneSuccessor zoomLaneSuccessor = zoomLaneSuccessorRepository.readDistinctByCodeEquals(code);
    if (zoomLaneSuccessor != null) {
      return zoomLaneConversionService.convert(zoomLaneSuccessor);
    }
    ZoomLane zoomLane = zoomLaneRepository.readDistinctByCodeEquals(code);
    return zoomLaneConversionService.convert(zoomLane);
  }

  /**
   * Retail lookup by contract code that falls back to the retail standard lane service rather than
   * meta-store rates. The training fallback is keyed by the ZOOM_RETAIL name here, not by a
   * caller-supplied service type.
   */
  @Override
  public ZoomLaneDTO readActiveLaneForRetailContractFallBackToStandard(String contractCode, Integer cft,
      String fromBranchCode, String toBranchCode, String fromPcCode, String toPcCode,
      Long timestamp) {
    ZoomLaneDTO laneDTO =
        (ZoomLaneDTO) trainingFallbackService
            .getResponse(
                TrainingFallbackResponse.FallbackResponseType.ZOOM_LANE,
                ServiceType.ZOOM_RETAIL.name(),
                TrainingFallbackResponse.FallbackResponseType.ZOOM_LANE.getClazz());
    if (laneDTO != null) {
      return laneDTO;
    }

    ClientContract clientContract = clientContractService
        .readClientContract(contractCode, Boolean.TRUE);

    ZoomLaneDTO zoomLaneDTO = readActiveLaneForRetailContractFallBackToStandard(clientContract, cft, fromBranchCode, toBranchCode,
        fromPcCode, toPcCode, ServiceType.ZOOM_RETAIL, new DateTime(timestamp));

    sanitizeExpressProperty(zoomLaneDTO, timestamp);
    return zoomLaneDTO;
  }

  /**
   * Core single-lane resolution shared by the public lookups and by the return-contract fallback.
   * It returns the successor entity with the express rule applied, or throws when nothing matches.
   */
  @Override
  public ZoomLaneSuccessor readActiveLaneForContract(
      ClientContract clientContract,
      Integer cft,
      String fromBranchCode,
      String toBranchCode,
      String fromPcCode,
      String toPcCode,
      ServiceType serviceType,
      DateTime timestamp) {
    log.info(
        "Fetching lane for contract {} cft {} fromBranch {} toBranch {} fromPc {} toPc {} timestamp"
            + " {}",
        clientContract.getCode(),
        cft,
        fromBranchCode,
        toBranchCode,
        fromPcCode,
        toPcCode,
        timestamp);

    ZoomLaneSuccessor zoomLane = readZoomLaneActiveAtTimestamp(
        clientContract, cft, fromBranchCode, toBranchCode, fromPcCode, toPcCode, serviceType, timestamp);

    // throwErrorWithSamLeadContactInformation throws in every branch, so the code below runs only
    // with a non-null lane.
    if (zoomLane == null) {
      throwErrorWithSamLeadContactInformation(
          Constants.LANE_NOT_FOUND_ERROR_CODE,
          "Lane Rate Missing",
          clientContract.getClientCode(),
          clientContract.getServiceType().name());
    }

    sanitizeExpressProperty(zoomLane, timestamp.getMillis());
    return zoomLane;
  }

  /**
   * Passing true as the last argument to readLaneForRetail makes a NORMAL contract without a
   * consignor code return null instead of a meta-store rate. That null is what sends the lookup to
   * the retail standard lane service in the orElseGet branch.
   */
  public ZoomLaneDTO readActiveLaneForRetailContractFallBackToStandard(ClientContract clientContract,
      Integer cft, String fromBranchCode, String toBranchCode, String fromPcCode, String toPcCode,
      ServiceType serviceType, DateTime timestamp) {

    return Optional.ofNullable(readLaneForRetail(clientContract, fromBranchCode, toBranchCode, fromPcCode, toPcCode, cft, timestamp, true))
        .map(zoomLaneConversionService::convert)
        .orElseGet(() -> {
          RetailStandardLaneDTO retailStandardLaneDTO = retailStandardLaneService.getStandardRate(fromPcCode, toPcCode, fromBranchCode,
                  toBranchCode, timestamp.getMillis());
          // When the standard service also has no rate, the helper throws, so convertTo below
          // never receives null.
          if (retailStandardLaneDTO == null) {
            throwErrorWithSamLeadContactInformation(
                    Constants.LANE_NOT_FOUND_ERROR_CODE,
                    "Lane Rate Missing",
                    clientContract.getClientCode(),
                    clientContract.getServiceType().name());
          }
          return zoomLaneDTORetailStandardLaneDTOConverter.convertTo(retailStandardLaneDTO);
        });
  }

  /**
   * Validates the service type and all four location codes before any query, then dispatches by
   * service type. Unsupported types throw.
   */
  private ZoomLaneSuccessor readZoomLaneActiveAtTimestamp(
      ClientContract clientContract,
      Integer cft,
      String fromBranchCode,
      String toBranchCode,
      String fromPcCode,
      String toPcCode,
      ServiceType serviceType,
      DateTime timestamp) {
    validateBusinessContext(serviceType.name());
    validateLocationCode(fromBranchCode, toBranchCode, fromPcCode, toPcCode);
    // ServiceType values outside the five listed cases, including any that pass the
    // business-context check, reach the default branch and throw.
    switch (serviceType) {
      case ZOOM_CORPORATE:
      case DORTAVIK_AIR:
      case ZOOM_ECOMMERCE:
        // Only corporate, air and e-commerce contracts use lane references. Retail and franchise
        // lookups pass null references further down.
        List<String> laneReferences = clientContractLaneMappingService
                .readLaneReferencesOrdered(clientContract.getCode());
        return readLaneForCorporateOrAir(
                clientContract,
                fromBranchCode,
                toBranchCode,
                fromPcCode,
                toPcCode,
                laneReferences,
                timestamp);
      case ZOOM_RETAIL:
        return readLaneForRetail(
            clientContract, fromBranchCode, toBranchCode, fromPcCode, toPcCode, cft, timestamp);
      case ZOOM_FRANCHISE:
        return readLaneForFranchise(
            clientContract, fromBranchCode, toBranchCode, fromPcCode, toPcCode, cft, timestamp);
      default:
        throw new CMSException("Invalid service type " + serviceType);
    }
  }

  /**
   * Looks up a lane by lane references with no cft restriction. A RETURN contract is checked
   * before the standard-rate fallback, so a return contract never uses that fallback; it uses the
   * forward lane instead.
   */
  private ZoomLaneSuccessor readLaneForCorporateOrAir(
          ClientContract clientContract,
          String fromBranchCode,
          String toBranchCode,
          String fromPcCode,
          String toPcCode,
          List<String> laneReferences,
          DateTime timestamp) {
    ZoomLaneSuccessor zoomLane =
            readZoomLaneByParameters(
                    clientContract,
                    laneReferences,
                    fromBranchCode,
                    toBranchCode,
                    fromPcCode,
                    toPcCode,
                    null,
                    timestamp);
    // The contract attribute defaults to FORWARD when absent, so only an explicit RETURN value
    // switches to the return path.
    String cnMovementType =
        CommonUtils.getAttributeValue(
            clientContract,
            "CN_MOVEMENT_TYPE",
            CNMovementType.FORWARD.name());
    if (CNMovementType.RETURN.name().equals(cnMovementType)) {
      return getReturnFallbackLane(
              clientContract, fromBranchCode, toBranchCode, fromPcCode, toPcCode, timestamp, zoomLane);
    }
    // Standard rates apply only when the contract attribute is exactly "YES"; any other value, or
    // a missing attribute (default "NO"), returns null and the caller reports the lane as missing.
    if (zoomLane == null) {
      String fallBackToStdLanes =
          CommonUtils.getAttributeValue(
              clientContract,
              "FALLBACK_TO_STD_RATE",
              "NO");
      if ("YES".equals(fallBackToStdLanes)) {
        return getStandardLaneRateForCorporateOrAir(
                clientContract, fromBranchCode, toBranchCode, fromPcCode, toPcCode, timestamp);
      }
    }
    return zoomLane;
  }

  /**
   * Runs one bulk query built from the union of all requests, matches lanes to each request in
   * memory, then fills unmatched requests from the chosen fallback.
   */
  private List<LaneResponseDTO> readBulkRetailLanes(
      List<LaneRequestDTO> laneRequestDTOs, Boolean fallbackToRetailStandard) {
    // Also validates every location code and throws on the first unknown one, before any query
    // runs.
    BulkLaneRequestDTO bulkLaneRequestDTO = buildBulkLaneRequestDTO(laneRequestDTOs);
    // Uses the latest booking time in the batch as the effective-date bound. Lanes that take
    // effect after an earlier request's booking time are excluded later, per request, by
    // isLaneApplicableForRetailLaneRequest.
    List<ZoomLaneSuccessor> bulkZoomLanes =
        readBulkZoomLanesForRetail(
            bulkLaneRequestDTO.getContractCodes(),
            bulkLaneRequestDTO.getCfts(),
            bulkLaneRequestDTO.getFromLocations(),
            bulkLaneRequestDTO.getToLocations(),
            new DateTime(bulkLaneRequestDTO.getLatestBookingTimestamp()));

    Map<LaneRequestDTO, ZoomLaneSuccessor> laneRequestToZoomLaneSuccessorMap =
        getSingleApplicableLaneForRetail(laneRequestDTOs, bulkZoomLanes);

    if (fallbackToRetailStandard) {
      return getZoomLaneDTOAfterFallbackToRetailStandardIfNeeded(laneRequestToZoomLaneSuccessorMap);
    }

    return getZoomLaneDTOAfterFallbackToStandardRatesIfNeeded(laneRequestToZoomLaneSuccessorMap);
  }

  /**
   * Retail bulk reads always go to the legacy lane store, whatever the successor property says,
   * and wrap each row as a ZoomLaneSuccessor.
   */
  private List<ZoomLaneSuccessor> readBulkZoomLanesForRetail(
      List<String> contractCodes,
      List<Double> cfts,
      List<String> fromLocationCodes,
      List<String> toLocationCodes,
      DateTime timestamp) {
    return zoomLaneRepository
        .readByClientContractCodeInAndCftInAndOriginCityInAndDestinationCityInAndStatusInAndEffectiveDateLessThanEqualAndIsActiveIsTrue(
            contractCodes,
            cfts,
            fromLocationCodes,
            toLocationCodes,
            statusesToFetch,
            timestamp)
        .stream()
        .map(ZoomLaneSuccessor::new)
        .collect(Collectors.toList());
  }

  /**
   * Builds a HashMap keyed by request, so requests that compare equal share one entry. The
   * response list may therefore be shorter than the input, and it follows the map's iteration
   * order rather than the request order.
   */
  private Map<LaneRequestDTO, ZoomLaneSuccessor> getSingleApplicableLaneForRetail(
      List<LaneRequestDTO> laneRequestDTOs, List<ZoomLaneSuccessor> zoomLanes) {
    Map<LaneRequestDTO, ZoomLaneSuccessor> laneRequestToZoomLaneSuccessorMap = new HashMap<>();
    laneRequestDTOs.forEach(
        laneRequestDTO -> {
          List<ZoomLaneSuccessor> allApplicableLanes =
              getAllApplicableLanesForRetail(laneRequestDTO, zoomLanes);
          // filterLanes returns null when no candidate matches. The null is stored on purpose,
          // because the fallback steps treat a null value as unmatched.
          laneRequestToZoomLaneSuccessorMap.put(
              laneRequestDTO,
              filterLanes(
                  allApplicableLanes,
                  laneRequestDTO.getFromBranchCode(),
                  laneRequestDTO.getToBranchCode(),
                  laneRequestDTO.getFromPcCode(),
                  laneRequestDTO.getToPcCode()));
        });
    return laneRequestToZoomLaneSuccessorMap;
  }

  private List<ZoomLaneSuccessor> getAllApplicableLanesForRetail(
      LaneRequestDTO laneRequestDTO, List<ZoomLaneSuccessor> zoomLaneSuccessors) {
    return zoomLaneSuccessors.stream()
        .filter(
            zoomLaneSuccessor ->
                isLaneApplicableForRetailLaneRequest(zoomLaneSuccessor, laneRequestDTO))
        .collect(Collectors.toList());
  }

  /**
   * A lane matches when the contract code and cft are equal, the lane's origin is the request's
   * from-branch or from-PC, its destination is the to-branch or to-PC, and it took effect no later
   * than the booking time. The cft check uses equals on the boxed values.
   */
  private Boolean isLaneApplicableForRetailLaneRequest(
      ZoomLaneSuccessor zoomLaneSuccessor, LaneRequestDTO laneRequestDTO) {
    return laneRequestDTO.getContractCode().equals(zoomLaneSuccessor.getClientContractCode())
        && laneRequestDTO.getCft().equals(zoomLaneSuccessor.getCft())
        && Lists.newArrayList(
                laneRequestDTO.getFromBranchCode(), laneRequestDTO.getFromPcCode())
            .contains(zoomLaneSuccessor.getOriginCity())
        && Lists.newArrayList(
                laneRequestDTO.getToBranchCode(), laneRequestDTO.getToPcCode())
            .contains(zoomLaneSuccessor.getDestinationCity())
        && laneRequestDTO.getBookingTimestamp() >= zoomLaneSuccessor.getEffectiveDate().getMillis();
  }

  /**
   * Meta-store standard-rate fallback for one retail request, always under the ZOOM_RETAIL
   * business context. The request's cft is truncated to an int for the lookup and for the lane
   * code.
   */
  private ZoomLaneDTO getStandardLaneForLaneRequest(LaneRequestDTO laneRequestDTO) {
    RateDTO rateDTO =
        metaStoreService.fetchBranchPcLaneRateAtActiveTimestamp(
            laneRequestDTO.getCft().intValue(),
            BusinessContext.ZOOM_RETAIL,
            laneRequestDTO.getFromBranchCode(),
            laneRequestDTO.getToBranchCode(),
            laneRequestDTO.getFromPcCode(),
            laneRequestDTO.getToPcCode(),
            new DateTime(laneRequestDTO.getBookingTimestamp()));

    if (rateDTO != null) {
      String laneCode =
          ZoomLaneUtil.createStandardLaneCode(
              laneRequestDTO.getCft().intValue(),
              laneRequestDTO.getServiceType(),
              rateDTO.getRateVersion(),
              rateDTO.getFromCode(),
              rateDTO.getToCode());

      ZoomLaneSuccessor zoomLaneSuccessor =
          buildLaneFromRateDTO(rateDTO, laneRequestDTO.getContractCode(), laneCode);

      return convertAndSanitizeExpressProperty(
          zoomLaneSuccessor, laneRequestDTO.getBookingTimestamp());
    } else {
      // No meta-store rate ends in an exception. The helper always throws, so the trailing return
      // null is never reached.
      throwErrorWithSamLeadContactInformation(
          ResponseStatus.NOT_FOUND.getErrorCode(),
          "Lane Rate Missing",
          laneRequestDTO.getClientCode(),
          laneRequestDTO.getServiceType().name());
    }
    return null;
  }

  /**
   * Turns matched lanes into responses directly. Unmatched NORMAL requests get a meta-store
   * standard lane, and any other retail type throws with the contract, route and cft.
   */
  private List<LaneResponseDTO> getZoomLaneDTOAfterFallbackToStandardRatesIfNeeded(
      Map<LaneRequestDTO, ZoomLaneSuccessor> laneRequestToZoomLaneSuccessorMap) {
    List<LaneResponseDTO> laneResponseDTOs = new ArrayList<>();
    for (Map.Entry<LaneRequestDTO, ZoomLaneSuccessor> entry :
        laneRequestToZoomLaneSuccessorMap.entrySet()) {
      LaneRequestDTO laneRequestDTO = entry.getKey();
      if (entry.getValue() == null) {
        // Comparing with RetailType.NORMAL.equals means a request with a null retail type is
        // treated as non-NORMAL and throws.
        if (RetailType.NORMAL.equals(laneRequestDTO.getRetailType())) {
          laneResponseDTOs.add(
              buildLaneResponseDTO(
                  laneRequestDTO, getStandardLaneForLaneRequest(laneRequestDTO)));
        } else {
          throw new CMSException(
              String.format(
                  "Lane for contract: %s of Retail type %s not found fromBranch: %s, toBranch: %s,"
                      + " fromPc: %s, toPc: %s, for cft %d",
                  laneRequestDTO.getContractCode(),
                  laneRequestDTO.getRetailType(),
                  laneRequestDTO.getFromBranchCode(),
                  laneRequestDTO.getToBranchCode(),
                  laneRequestDTO.getFromPcCode(),
                  laneRequestDTO.getToPcCode(),
                  laneRequestDTO.getCft().intValue()));
        }
      } else {
        laneResponseDTOs.add(
            buildLaneResponseDTO(
                entry.getKey(),
                convertAndSanitizeExpressProperty(
                    entry.getValue(), laneRequestDTO.getBookingTimestamp())));
      }
    }
    return laneResponseDTOs;
  }

  /**
   * Matched requests are answered immediately. Unmatched ones are gathered, and a single bulk
   * query against the retail standard lane service answers them all, so the service is called at
   * most once per batch.
   */
  private List<LaneResponseDTO> getZoomLaneDTOAfterFallbackToRetailStandardIfNeeded(
      Map<LaneRequestDTO, ZoomLaneSuccessor> laneRequestToZoomLaneSuccessorMap) {

    List<LaneResponseDTO> laneResponseDTOs = new ArrayList<>();
    Set<LaneRequestDTO> bulkRetailStandardLaneRequests = new HashSet<>();
    List<String> fromLocations = new ArrayList<>();
    List<String> toLocations = new ArrayList<>();
    // Starts at Long.MIN_VALUE so that the first unmatched booking time always replaces it; for
    // example, booking times 100, 300 and 200 leave 300.
    Long latestBookingTimestamp = Long.MIN_VALUE;

    for (Map.Entry<LaneRequestDTO, ZoomLaneSuccessor> entry :
        laneRequestToZoomLaneSuccessorMap.entrySet()) {
      LaneRequestDTO laneRequestDTO = entry.getKey();

      if (entry.getValue() == null) {
        // Both the branch and the PC code of each unmatched request go into plain lists, so the
        // same code can appear more than once in the query arguments.
        fromLocations.addAll(
            Lists.newArrayList(laneRequestDTO.getFromBranchCode(), laneRequestDTO.getFromPcCode()));
        toLocations.addAll(
            Lists.newArrayList(laneRequestDTO.getToBranchCode(), laneRequestDTO.getToPcCode()));
        if (latestBookingTimestamp < laneRequestDTO.getBookingTimestamp()) {
          latestBookingTimestamp = laneRequestDTO.getBookingTimestamp();
        }
        bulkRetailStandardLaneRequests.add(laneRequestDTO);
      } else {
        // The matched lane's cft is overwritten with the request's cft before conversion, so the
        // response carries the requested cft.
        entry.getValue().setCft(laneRequestDTO.getCft());
        laneResponseDTOs.add(
            buildLaneResponseDTO(
                laneRequestDTO,
                convertAndSanitizeExpressProperty(
                    entry.getValue(), laneRequestDTO.getBookingTimestamp())));
      }
    }
    // Skipped when every request matched, so the standard service is not called needlessly.
    if (CollectionUtils.isNotEmpty(bulkRetailStandardLaneRequests)) {
      List<RetailStandardLaneDTO> bulkRetailStandardLanes =
          readBulkRetailStandardLanes(fromLocations, toLocations, latestBookingTimestamp);
      List<LaneResponseDTO> laneRequestToStandardZoomLaneDTOMap =
          getSingleApplicableRetailStandardLane(
              bulkRetailStandardLaneRequests, bulkRetailStandardLanes);
      laneResponseDTOs.addAll(laneRequestToStandardZoomLaneDTOMap);
    }

    return laneResponseDTOs;
  }

  private List<RetailStandardLaneDTO> readBulkRetailStandardLanes(
      List<String> origins, List<String> destinations, Long minimumTimestamp) {
    return retailStandardLaneService.getBulkStandardRate(origins, destinations, minimumTimestamp);
  }

  /**
   * Gives each unmatched request its first applicable standard lane. findTopStandardLane throws
   * for the first request that has none, which fails the whole batch.
   */
  private List<LaneResponseDTO> getSingleApplicableRetailStandardLane(
      Set<LaneRequestDTO> bulkRetailStandardLaneRequests,
      List<RetailStandardLaneDTO> retailStandardLaneDTOs) {
    return bulkRetailStandardLaneRequests.stream()
        .map(
            laneRequestDTO ->
                buildLaneResponseDTO(
                    laneRequestDTO, findTopStandardLane(retailStandardLaneDTOs, laneRequestDTO)))
        .collect(Collectors.toList());
  }

  /**
   * Takes the first standard lane in the service's list order whose route and effective date fit
   * the request. No cft check applies here, and the converted DTO gets the express rule for the
   * request's booking time.
   */
  private ZoomLaneDTO findTopStandardLane(
      List<RetailStandardLaneDTO> retailStandardLaneDTOs, LaneRequestDTO laneRequestDTO) {
    Optional<RetailStandardLaneDTO> applicableStandardLaneDTO =
        retailStandardLaneDTOs.stream()
            .filter(
                retailStandardLaneDTO ->
                    isRetailStandardLaneApplicableForLaneRequest(retailStandardLaneDTO, laneRequestDTO))
            .findFirst();

    if (applicableStandardLaneDTO.isPresent()) {
      Optional<ZoomLaneDTO> applicableZoomLaneDTO =
          applicableStandardLaneDTO.map(zoomLaneDTORetailStandardLaneDTOConverter::convertTo);
      if (applicableZoomLaneDTO.isPresent()) {
        sanitizeExpressProperty(applicableZoomLaneDTO.get(), laneRequestDTO.getBookingTimestamp());
        return applicableZoomLaneDTO.get();
      }
    }
    // Reached when no standard lane fits. The helper always throws, so null is never returned.
    throwErrorWithSamLeadContactInformation(
        ResponseStatus.NOT_FOUND.getErrorCode(),
        "Lane Rate Missing",
        laneRequestDTO.getClientCode(),
        laneRequestDTO.getServiceType().name());
    return null;
  }

  /**
   * Matches on the branch-or-PC origin and destination and on an effective date at or before the
   * booking time, with the effective date compared as a raw long.
   */
  private Boolean isRetailStandardLaneApplicableForLaneRequest(
      RetailStandardLaneDTO retailStandardLaneDTO, LaneRequestDTO laneRequestDTO) {
    return Lists.newArrayList(laneRequestDTO.getFromBranchCode(), laneRequestDTO.getFromPcCode())
            .contains(retailStandardLaneDTO.getOriginCity())
        && Lists.newArrayList(laneRequestDTO.getToBranchCode(), laneRequestDTO.getToPcCode())
            .contains(retailStandardLaneDTO.getDestinationCity())
        && laneRequestDTO.getBookingTimestamp() >= retailStandardLaneDTO.getEffectiveDate();
  }

  /**
   * Validates every request's locations and folds all requests into deduplicated sets of contract
   * codes, locations and cfts, plus the latest booking time, for one bulk query. Callers check
   * that the list is non-empty before calling, so the timestamp never stays at Long.MIN_VALUE.
   */
  private BulkLaneRequestDTO buildBulkLaneRequestDTO(List<LaneRequestDTO> laneRequestDTOs) {
    Set<String> contractCodes = new HashSet<>();
    Set<String> fromLocations = new HashSet<>();
    Set<String> toLocations = new HashSet<>();
    Set<Double> cfts = new HashSet<>();
    Long latestBookingTimestamp = Long.MIN_VALUE;

    for (LaneRequestDTO laneRequestDTO : laneRequestDTOs) {
      validateLocationCode(
          laneRequestDTO.getFromBranchCode(),
          laneRequestDTO.getToBranchCode(),
          laneRequestDTO.getFromPcCode(),
          laneRequestDTO.getToPcCode());
      contractCodes.add(laneRequestDTO.getContractCode());
      fromLocations.addAll(
          Lists.newArrayList(laneRequestDTO.getFromBranchCode(), laneRequestDTO.getFromPcCode()));
      toLocations.addAll(
          Lists.newArrayList(laneRequestDTO.getToBranchCode(), laneRequestDTO.getToPcCode()));
      cfts.add(laneRequestDTO.getCft());

      if (latestBookingTimestamp < laneRequestDTO.getBookingTimestamp()) {
        latestBookingTimestamp = laneRequestDTO.getBookingTimestamp();
      }
    }
    return BulkLaneRequestDTO.builder()
        .contractCodes(Lists.newArrayList(contractCodes))
        .fromLocations(Lists.newArrayList(fromLocations))
        .toLocations(Lists.newArrayList(toLocations))
        .cfts(Lists.newArrayList(cfts))
        .latestBookingTimestamp(latestBookingTimestamp)
        .build();
  }

  /**
   * Handles requests whose contracts have no lane references in successor mode. It queries those
   * requests by contract code in one bulk call and adds their matches to the given map, which it
   * both mutates and returns.
   */
  private Map<LaneRequestDTO, ZoomLaneSuccessor>
      getApplicableZoomLaneSuccessorForCorporateBasisContractCodeIfNeeded(
          Map<LaneRequestDTO, List<String>> laneRequestToReferenceMap,
          Map<LaneRequestDTO, ZoomLaneSuccessor> laneRequestToZoomLaneSuccessorMap) {

    Set<LaneRequestDTO> bulkLaneRequestsWithoutLaneReference = new HashSet<>();
    List<String> contractCodes = new ArrayList<>();
    List<String> fromLocationCodes = new ArrayList<>();
    List<String> toLocationCodes = new ArrayList<>();
    Long latestBookingTimestamp = Long.MIN_VALUE;

    for (Map.Entry<LaneRequestDTO, List<String>> entry : laneRequestToReferenceMap.entrySet()) {
      // A request with references was already resolved through them. Only reference-less requests
      // are collected here.
      if (CollectionUtils.isEmpty(entry.getValue())) {
        LaneRequestDTO laneRequestDTO = entry.getKey();
        contractCodes.add(laneRequestDTO.getContractCode());
        fromLocationCodes.addAll(
            Lists.newArrayList(laneRequestDTO.getFromBranchCode(), laneRequestDTO.getFromPcCode()));
        toLocationCodes.addAll(
            Lists.newArrayList(laneRequestDTO.getToBranchCode(), laneRequestDTO.getToPcCode()));
        bulkLaneRequestsWithoutLaneReference.add(laneRequestDTO);

        if (latestBookingTimestamp < laneRequestDTO.getBookingTimestamp()) {
          latestBookingTimestamp = laneRequestDTO.getBookingTimestamp();
        }
      }
    }
    // No query runs when every request had references; the map is returned unchanged.
    if (CollectionUtils.isNotEmpty(bulkLaneRequestsWithoutLaneReference)) {
      List<ZoomLaneSuccessor> bulkZoomLaneSuccessors =
          readBulkZoomLaneSuccessorsBasisContractCodes(
              contractCodes,
              fromLocationCodes,
              toLocationCodes,
              new DateTime(latestBookingTimestamp));
      laneRequestToZoomLaneSuccessorMap.putAll(
              getApplicableLaneForCorporateBasisContractCode(
                      Lists.newArrayList(bulkLaneRequestsWithoutLaneReference), bulkZoomLaneSuccessors));
    }
    return laneRequestToZoomLaneSuccessorMap;
  }

  /**
   * Contract-code query on the successor store restricted to statusesToFetch. Unlike the legacy
   * retail query, it does not filter by cft.
   */
  private List<ZoomLaneSuccessor> readBulkZoomLaneSuccessorsBasisContractCodes(
      List<String> contractCodes,
      List<String> fromLocationCodes,
      List<String> toLocationCodes,
      DateTime latestBookingTimestamp) {
    return zoomLaneSuccessorRepository
        .readByClientContractCodeInAndOriginCityInAndDestinationCityInAndStatusInAndEffectiveDateLessThanEqualAndIsActiveIsTrue(
            contractCodes,
            fromLocationCodes,
            toLocationCodes,
            statusesToFetch,
            latestBookingTimestamp);
  }

  /**
   * Corporate to-pay bulk lookup. Successor mode is decided once from the first request's client
   * and service type and then applied to the whole batch.
   */
  private List<LaneResponseDTO> readBulkCorporateToPayLanes(
      List<LaneRequestDTO> laneRequestDTOs) {
    BulkLaneRequestDTO bulkLaneRequestDTO = buildBulkLaneRequestDTO(laneRequestDTOs);
    // get() cannot fail here, because getCorporateToPayBulkLanes rejects null and empty lists
    // before calling this method.
    LaneRequestDTO defaultLaneRequestDTO = laneRequestDTOs.stream().findFirst().get();
    Boolean isSuccessorEnabled =
        isSuccessorEnabled(
            defaultLaneRequestDTO.getClientCode(), defaultLaneRequestDTO.getServiceType());
    Map<LaneRequestDTO, ZoomLaneSuccessor> laneRequestToZoomLaneSuccessorMap;
    // Successor path: read reference mappings for all contracts, then fetch every lane for all
    // references in one query. Each request is resolved by its references in priority order, and
    // reference-less requests are resolved by contract code.
    if (isSuccessorEnabled) {

      List<ClientContractLaneMapping> clientContractLaneMappings =
          clientContractLaneMappingService.readClientContractMappingsByContractCodes(
              bulkLaneRequestDTO.getContractCodes());
      Map<LaneRequestDTO, List<String>> laneRequestToReferenceMap =
          getAllApplicableLaneReferencesForLaneRequest(clientContractLaneMappings, laneRequestDTOs);
      List<ZoomLaneSuccessor> bulkZoomLaneSuccessors =
          readBulkZoomLaneSuccessorsBasisLaneReference(
              bulkLaneRequestDTO.getFromLocations(),
              bulkLaneRequestDTO.getToLocations(),
              new DateTime(bulkLaneRequestDTO.getLatestBookingTimestamp()),
              clientContractLaneMappings);
      // This step throws for any request that has references but no matching lane. After it, a
      // null value can come only from contract-code matching.
      laneRequestToZoomLaneSuccessorMap =
          getApplicableZoomLaneSuccessorForCorporateBasisLaneReference(
              bulkZoomLaneSuccessors, laneRequestToReferenceMap);
      laneRequestToZoomLaneSuccessorMap.putAll(
          getApplicableZoomLaneSuccessorForCorporateBasisContractCodeIfNeeded(
              laneRequestToReferenceMap, laneRequestToZoomLaneSuccessorMap));
    } else {
      // Legacy path: one contract-code query over the union of locations, then per-request
      // matching by contract code, route and effective date.
      List<ZoomLaneSuccessor> bulkZoomLaneSuccessors =
          readBulkZoomLanesFromZoomLaneRepoAndConvertToSuccessor(
              bulkLaneRequestDTO.getContractCodes(),
              bulkLaneRequestDTO.getFromLocations(),
              bulkLaneRequestDTO.getToLocations(),
              new DateTime(bulkLaneRequestDTO.getLatestBookingTimestamp()));
      laneRequestToZoomLaneSuccessorMap =
              getApplicableLaneForCorporateBasisContractCode(laneRequestDTOs, bulkZoomLaneSuccessors);
    }
    return getZoomLaneDTOForCorporate(laneRequestToZoomLaneSuccessorMap);
  }

  /**
   * Converts matched lanes to responses. An unmatched request reloads its contract and either
   * takes a meta-store standard lane, when the contract's FALLBACK_TO_STD_RATE is "YES", or throws
   * with the client's contact details.
   */
  private List<LaneResponseDTO> getZoomLaneDTOForCorporate(
      Map<LaneRequestDTO, ZoomLaneSuccessor> laneRequestToZoomLaneSuccessorMap) {
    List<LaneResponseDTO> laneResponseDTOs = new ArrayList<>();
    for (Map.Entry<LaneRequestDTO, ZoomLaneSuccessor> entry :
        laneRequestToZoomLaneSuccessorMap.entrySet()) {
      LaneRequestDTO laneRequestDTO = entry.getKey();
      if (entry.getValue() == null) {
        // The contract is read once per unmatched request, so a batch with many misses issues one
        // contract read for each of them.
        ClientContract clientContract =
            clientContractService.readClientContract(
                laneRequestDTO.getContractCode(), Boolean.TRUE);
        String fallBackToStdLanes =
            CommonUtils.getAttributeValue(
                clientContract, "FALLBACK_TO_STD_RATE",
                "NO");
        if ("YES".equals(fallBackToStdLanes)) {
          ZoomLaneSuccessor zoomLaneSuccessor =
              getStandardLaneRateForCorporateOrAir(
                  clientContract,
                  laneRequestDTO.getFromBranchCode(),
                  laneRequestDTO.getToBranchCode(),
                  laneRequestDTO.getFromPcCode(),
                  laneRequestDTO.getToPcCode(),
                  new DateTime(laneRequestDTO.getBookingTimestamp()));
          laneResponseDTOs.add(
              buildLaneResponseDTO(
                  laneRequestDTO,
                  convertAndSanitizeExpressProperty(
                      zoomLaneSuccessor, laneRequestDTO.getBookingTimestamp())));
        } else {
          throwErrorWithSamLeadContactInformation(
              ResponseStatus.NOT_FOUND.getErrorCode(),
              "Lane Rate Missing",
              clientContract.getClientCode(),
              clientContract.getServiceType().name());
        }
      } else {
        laneResponseDTOs.add(
            buildLaneResponseDTO(
                laneRequestDTO,
                convertAndSanitizeExpressProperty(
                    entry.getValue(), laneRequestDTO.getBookingTimestamp())));
      }
    }
    return laneResponseDTOs;
  }

  /**
   * Maps each request to the lane references of mappings whose contract code equals the request's,
   * in the order the mappings were returned. That order later decides which reference is tried
   * first.
   */
  private Map<LaneRequestDTO, List<String>> getAllApplicableLaneReferencesForLaneRequest(
      List<ClientContractLaneMapping> clientContractLaneMappings,
      List<LaneRequestDTO> laneRequestDTOs) {
    return laneRequestDTOs.stream()
        .collect(
            Collectors.toMap(
                Function.identity(),
                laneRequestDTO ->
                    clientContractLaneMappings.stream()
                        .filter(
                            clientContractLaneMapping ->
                                laneRequestDTO
                                    .getContractCode()
                                    .equals(clientContractLaneMapping.getContractCode()))
                        .map(ClientContractLaneMapping::getLaneReference)
                        .collect(Collectors.toList()),
                (existing, replacement) -> replacement));
  }

  /**
   * Pools the references of every mapping into one query. The query has no status or cft filter,
   * so per-request matching must restrict lanes by reference, route and effective date.
   */
  private List<ZoomLaneSuccessor> readBulkZoomLaneSuccessorsBasisLaneReference(
      List<String> fromLocationCodes,
      List<String> toLocationCodes,
      DateTime timestamp,
      List<ClientContractLaneMapping> clientContractLaneMappings) {
    List<String> bulkLaneReferences =
        clientContractLaneMappings.stream()
            .map(ClientContractLaneMapping::getLaneReference)
            .collect(Collectors.toList());
    return zoomLaneSuccessorRepository
        .readByLaneReferenceInAndOriginCityInAndDestinationCityInAndEffectiveDateLessThanEqualAndIsActiveIsTrue(
            bulkLaneReferences, fromLocationCodes, toLocationCodes, timestamp);
  }

  /**
   * Resolves only requests that have at least one reference. Requests with none are left out of
   * the result for the contract-code step to fill.
   */
  private Map<LaneRequestDTO, ZoomLaneSuccessor>
      getApplicableZoomLaneSuccessorForCorporateBasisLaneReference(
          List<ZoomLaneSuccessor> bulkZoomLaneSuccessors,
          Map<LaneRequestDTO, List<String>> laneVsReferenceMap) {
    Map<LaneRequestDTO, ZoomLaneSuccessor> laneRequestToZoomLaneSuccessorMap = new HashMap<>();
    laneVsReferenceMap.forEach(
        (laneRequestDTO, laneReferences) -> {
          if (CollectionUtils.isNotEmpty(laneReferences)) {
            laneRequestToZoomLaneSuccessorMap.put(
                laneRequestDTO,
                getSingleApplicableZoomLaneSuccessorForCorporateBasisLaneReference(
                    laneRequestDTO, bulkZoomLaneSuccessors, laneReferences));
          }
        });
    return laneRequestToZoomLaneSuccessorMap;
  }

  /**
   * Tries the references in order and returns the first lane that filterLanes picks. For example,
   * with references [R1, R2], a match under R1 wins even when R2 also has one; when none match,
   * the method throws.
   */
  private ZoomLaneSuccessor getSingleApplicableZoomLaneSuccessorForCorporateBasisLaneReference(
      LaneRequestDTO laneRequestDTO,
      List<ZoomLaneSuccessor> bulkZoomLaneSuccessors,
      List<String> laneReferences) {
    for (String laneReference : laneReferences) {
      List<ZoomLaneSuccessor> applicableZoomLaneSuccessors =
          getAllApplicableZoomLaneSuccessorsForCorporateBasisLaneReference(
              laneRequestDTO, bulkZoomLaneSuccessors, laneReference);
      ZoomLaneSuccessor zoomLaneSuccessor =
          filterLanes(
              applicableZoomLaneSuccessors,
              laneRequestDTO.getFromBranchCode(),
              laneRequestDTO.getToBranchCode(),
              laneRequestDTO.getFromPcCode(),
              laneRequestDTO.getToPcCode());
      if (zoomLaneSuccessor != null) {
        return zoomLaneSuccessor;
      }
    }
    throwErrorWithSamLeadContactInformation(
        ResponseStatus.NOT_FOUND.getErrorCode(),
        "Lane Rate Missing",
        laneRequestDTO.getClientCode(),
        laneRequestDTO.getServiceType().name());
    return null;
  }

  /**
   * Narrows the pooled lanes to those under one reference that also fit the request's route and
   * booking time.
   */
  private List<ZoomLaneSuccessor>
      getAllApplicableZoomLaneSuccessorsForCorporateBasisLaneReference(
          LaneRequestDTO laneRequestDTO,
          List<ZoomLaneSuccessor> bulkZoomLaneSuccessors,
          String laneReference) {
    return bulkZoomLaneSuccessors.stream()
        .filter(
            zoomLaneSuccessor ->
                isZoomLaneSuccessorApplicableForLaneReference(laneReference, zoomLaneSuccessor)
                    && isZoomLaneSuccessorApplicableForCorporateToPayLaneRequest(
                        zoomLaneSuccessor, laneRequestDTO))
        .collect(Collectors.toList());
  }

  private Boolean isZoomLaneSuccessorApplicableForLaneReference(
      String laneReference, ZoomLaneSuccessor zoomLaneSuccessor) {
    return laneReference.equals(zoomLaneSuccessor.getLaneReference());
  }

  /**
   * Shared route and time check for corporate lanes: origin in the request's from-branch or
   * from-PC, destination in its to-branch or to-PC, and an effective date no later than the
   * booking time.
   */
  private Boolean isZoomLaneSuccessorApplicableForCorporateToPayLaneRequest(
      ZoomLaneSuccessor zoomLaneSuccessor, LaneRequestDTO laneRequestDTO) {
    return Lists.newArrayList(laneRequestDTO.getFromBranchCode(), laneRequestDTO.getFromPcCode())
            .contains(zoomLaneSuccessor.getOriginCity())
        && Lists.newArrayList(laneRequestDTO.getToBranchCode(), laneRequestDTO.getToPcCode())
            .contains(zoomLaneSuccessor.getDestinationCity())
        && laneRequestDTO.getBookingTimestamp() >= zoomLaneSuccessor.getEffectiveDate().getMillis();
  }

  /**
   * Picks one lane per request out of a bulk contract-code result, storing null when nothing fits
   * so that getZoomLaneDTOForCorporate can apply the standard-rate fallback.
   */
  private Map<LaneRequestDTO, ZoomLaneSuccessor> getApplicableLaneForCorporateBasisContractCode(
          List<LaneRequestDTO> laneRequestDTOs, List<ZoomLaneSuccessor> zoomLaneSuccessors) {
    Map<LaneRequestDTO, ZoomLaneSuccessor> laneRequestToZoomLaneSuccessorMap = new HashMap<>();
    laneRequestDTOs.forEach(
        laneRequestDTO -> {
          List<ZoomLaneSuccessor> allApplicableLanes =
              getAllApplicableLanesForCorporateBasisContractCode(laneRequestDTO, zoomLaneSuccessors);
          laneRequestToZoomLaneSuccessorMap.put(
              laneRequestDTO,
              filterLanes(
                  allApplicableLanes,
                  laneRequestDTO.getFromBranchCode(),
                  laneRequestDTO.getToBranchCode(),
                  laneRequestDTO.getFromPcCode(),
                  laneRequestDTO.getToPcCode()));
        });
    return laneRequestToZoomLaneSuccessorMap;
  }

  private List<ZoomLaneSuccessor> getAllApplicableLanesForCorporateBasisContractCode(
          LaneRequestDTO laneRequestDTO,
          List<ZoomLaneSuccessor> zoomLanes) {
    return zoomLanes.stream()
            .filter(
                    zoomLaneSuccessor ->
                            isLaneApplicableForCorporateBasisContractCode(
                                    zoomLaneSuccessor, laneRequestDTO))
            .collect(Collectors.toList());
  }

  /**
   * Adds an exact contract-code match to the route and time check, because the bulk query returns
   * lanes for every contract in the batch.
   */
  private Boolean isLaneApplicableForCorporateBasisContractCode(
          ZoomLaneSuccessor zoomLaneSuccessor,
          LaneRequestDTO laneRequestDTO) {
    return zoomLaneSuccessor.getClientContractCode().equals(laneRequestDTO.getContractCode())
            && isZoomLaneSuccessorApplicableForCorporateToPayLaneRequest(
                    zoomLaneSuccessor, laneRequestDTO);
  }

  private LaneResponseDTO buildLaneResponseDTO(LaneRequestDTO request, ZoomLaneDTO lane) {
    return LaneResponseDTO.builder().laneRequestDTO(request).zoomLaneDTO(lane).build();
  }

  /**
   * Fetches candidate lanes for the branch-or-PC origin and destination up to the timestamp,
   * optionally restricted to one cft. It then picks one lane, by reference priority in successor
   * mode or by location priority otherwise.
   */
  private ZoomLaneSuccessor readZoomLaneByParameters(
      ClientContract clientContract,
      List<String> laneReferences,
      String fromBranchCode,
      String toBranchCode,
      String fromPcCode,
      String toPcCode,
      Double cft,
      DateTime timestamp) {
    List<String> fromLocationCodes = Lists.newArrayList(fromBranchCode, fromPcCode);
    List<String> toLocationCodes = Lists.newArrayList(toBranchCode, toPcCode);

    // The dynamic property is read on every call, so switching stores takes effect without a
    // restart as far as this code is concerned.
    if (isSuccessorEnabled(clientContract.getClientCode(), clientContract.getServiceType())) {
      List<ZoomLaneSuccessor> zoomLanes =
          fetchLanesFromZoomLaneSuccessor(
              clientContract, laneReferences, fromLocationCodes, toLocationCodes, cft, timestamp);
      return filterLanesOrderedByReference(
          zoomLanes, laneReferences, fromBranchCode, toBranchCode, fromPcCode, toPcCode);
    }
    List<ZoomLaneSuccessor> zoomLanes =
        fetchLanesFromZoomLane(clientContract, fromLocationCodes, toLocationCodes, cft, timestamp);
    return filterLanes(zoomLanes, fromBranchCode, toBranchCode, fromPcCode, toPcCode);
  }

  /**
   * Legacy-store fetch by contract code. A null cft drops the cft condition entirely, so lanes of
   * every cft compete in filterLanes.
   */
  private List<ZoomLaneSuccessor> fetchLanesFromZoomLane(
      ClientContract clientContract,
      List<String> fromLocationCodes,
      List<String> toLocationCodes,
      Double cft,
      DateTime timestamp) {
    List<ZoomLane> zoomLanes = new ArrayList<>();
    if (cft == null) {
      zoomLanes.addAll(
          zoomLaneRepository
              .readByClientContractCodeAndOriginCityInAndDestinationCityInAndStatusInAndEffectiveDateLessThanEqualAndIsActiveIsTrue(
                  clientContract.getCode(),
                  fromLocationCodes,
                  toLocationCodes,
                  statusesToFetch,
                  timestamp));
    } else {
      zoomLanes.addAll(
          zoomLaneRepository
              .readByClientContractCodeAndCftAndOriginCityInAndDestinationCityInAndStatusInAndEffectiveDateLessThanEqualAndIsActiveIsTrue(
                  clientContract.getCode(),
                  cft,
                  fromLocationCodes,
                  toLocationCodes,
                  statusesToFetch,
                  timestamp));
    }
    return zoomLanes.stream().map(ZoomLaneSuccessor::new).collect(Collectors.toList());
  }

  /**
   * Bulk legacy fetch for several contracts without a cft condition, wrapped as successors for the
   * shared matching code.
   */
  private List<ZoomLaneSuccessor> readBulkZoomLanesFromZoomLaneRepoAndConvertToSuccessor(
      List<String> contractCodes,
      List<String> fromLocationCodes,
      List<String> toLocationCodes,
      DateTime timestamp) {
    List<ZoomLane> zoomLanes = zoomLaneRepository
            .readByClientContractCodeInAndOriginCityInAndDestinationCityInAndStatusInAndEffectiveDateLessThanEqualAndIsActiveIsTrue(
                    contractCodes, fromLocationCodes, toLocationCodes, statusesToFetch, timestamp);
    return zoomLanes.stream().map(ZoomLaneSuccessor::new).collect(Collectors.toList());
  }

  /**
   * Chooses one of four successor-store queries from two questions: is cft given, and are there
   * references? Reference queries replace the contract-code condition and carry no status filter.
   */
  private List<ZoomLaneSuccessor> fetchLanesFromZoomLaneSuccessor(
      ClientContract clientContract,
      List<String> laneReferences,
      List<String> fromLocationCodes,
      List<String> toLocationCodes,
      Double cft,
      DateTime timestamp) {
    if (cft == null) {
      if (CollectionUtils.isEmpty(laneReferences)) {
        return zoomLaneSuccessorRepository
            .readByClientContractCodeAndOriginCityInAndDestinationCityInAndStatusInAndEffectiveDateLessThanEqualAndIsActiveIsTrue(
                clientContract.getCode(),
                fromLocationCodes,
                toLocationCodes,
                statusesToFetch,
                timestamp);
      }
      return zoomLaneSuccessorRepository
          .readByLaneReferenceInAndOriginCityInAndDestinationCityInAndEffectiveDateLessThanEqualAndIsActiveIsTrue(
              laneReferences, fromLocationCodes, toLocationCodes, timestamp);
    } else {
      if (CollectionUtils.isEmpty(laneReferences)) {
        return zoomLaneSuccessorRepository
            .readByClientContractCodeAndCftAndOriginCityInAndDestinationCityInAndStatusInAndEffectiveDateLessThanEqualAndIsActiveIsTrue(
                clientContract.getCode(),
                cft,
                fromLocationCodes,
                toLocationCodes,
                statusesToFetch,
                timestamp);
      }
      return zoomLaneSuccessorRepository
          .readByLaneReferenceInAndCftAndOriginCityInAndDestinationCityInAndEffectiveDateLessThanEqualAndIsActiveIsTrue(
              laneReferences, cft, fromLocationCodes, toLocationCodes, timestamp);
    }
  }

  /**
   * Walks the references in priority order and returns the first lane that filterLanes picks among
   * the lanes carrying that reference, or null when no reference yields one.
   */
  private ZoomLaneSuccessor filterLanesOrderedByReference(
      List<ZoomLaneSuccessor> zoomLanes,
      List<String> laneReferences,
      String fromBranchCode,
      String toBranchCode,
      String fromPcCode,
      String toPcCode) {
    for (String laneReference : laneReferences) {
      List<ZoomLaneSuccessor> priorityZoomLanes =
          zoomLanes.stream()
              .filter(zl -> laneReference.equals(zl.getLaneReference()))
              .collect(Collectors.toList());
      ZoomLaneSuccessor zoomLane =
          filterLanes(priorityZoomLanes, fromBranchCode, toBranchCode, fromPcCode, toPcCode);
      if (zoomLane != null) {
        return zoomLane;
      }
    }
    return null;
  }

  /**
   * Indexes the candidates by CommonUtils.getODKey, keeping the most recently created lane for
   * each key. Lookup order is branch-to-branch, then branch-to-PC, then PC-to-branch, then
   * PC-to-PC.
   */
  private ZoomLaneSuccessor filterLanes(
      List<ZoomLaneSuccessor> zoomLanes,
      String fromBranchCode,
      String toBranchCode,
      String fromPcCode,
      String toPcCode) {
    // The ascending sort on createdTimestamp plus the merge function that keeps the second value
    // make the newest lane win. For example, two lanes with the same key created at 1 and 5 leave
    // the one created at 5.
    Map<String, ZoomLaneSuccessor> laneMap =
        zoomLanes.stream()
            .sorted(Comparator.comparing(BaseEntity::getCreatedTimestamp))
            .collect(
                Collectors.toMap(
                    CommonUtils::getODKey, Function.identity(), (l1, l2) -> l2));

    // The nested getOrDefault calls evaluate every key up front but return the first key present.
    // A request whose branch-to-branch and PC-to-PC lanes both exist therefore gets the
    // branch-to-branch lane.
    return laneMap.getOrDefault(
        CommonUtils.getODKey(fromBranchCode, toBranchCode),
        laneMap.getOrDefault(
            CommonUtils.getODKey(fromBranchCode, toPcCode),
            laneMap.getOrDefault(
                CommonUtils.getODKey(fromPcCode, toBranchCode),
                laneMap.getOrDefault(CommonUtils.getODKey(fromPcCode, toPcCode), null))));
  }

  /**
   * Rejects a service-type name for which BusinessCFTMap has no entry, logging a warning and
   * throwing a bad-request CMSException.
   */
  private void validateBusinessContext(String businessContext) {
    BusinessCFTMap businessCFTMap = BusinessCFTMap.getBusinessCFTMap(businessContext);
    if (businessCFTMap == null) {
      log.warn("Invalid business type = {} sent in request", businessContext);
      throw new CMSException(ResponseStatus.BAD_REQUEST.getErrorCode(), "Invalid business type");
    }
  }

  /**
   * Each code must be a key in the cached location map. The loop stops at the first unknown code
   * and names it in the exception.
   */
  private void validateLocationCode(String... codes) {
    Map<String, String> locationMap = cacheFactory.getLocationCodesMap();
    for (String code : codes) {
      if (!locationMap.containsKey(code)) {
        throw new CMSException(String.format("Invalid Location Code: %s", code));
      }
    }
  }

  /**
   * Always throws. When the client has no first contact for the service type, the plain message is
   * used; otherwise the contact's name, optional phone and email are appended.
   */
  private void throwErrorWithSamLeadContactInformation(
      Integer appErrorCode, String appErrorMessage, String clientCode, String serviceType) {
    ClientSpoc clientSpoc = clientService.fetchFirstSpoc(clientCode, serviceType);
    if (clientSpoc == null) {
      throw new CMSException(appErrorCode, appErrorMessage);
    }
    StringBuilder errBuilder = new StringBuilder();
    // Produces "<message>. Please contact SAM <name> on <phone>/<email>", and leaves out
    // "<phone>/" when the phone number is null.
    String errMsg =
        errBuilder
            .append(appErrorMessage)
            .append(". ")
            .append("Please contact SAM ")
            .append(clientSpoc.getName())
            .append(" on ")
            .append(clientSpoc.getPhoneNumber() != null ? clientSpoc.getPhoneNumber() + "/" : "")
            .append(clientSpoc.getEmail())
            .toString();
    throw new CMSException(appErrorCode, errMsg);
  }

  /**
   * Return-contract fallback. It uses the return contract's own lane when one exists; otherwise it
   * prices the forward contract's lane at RETURN_LANE_RATE_PERCENTAGE percent.
   */
  private ZoomLaneSuccessor getReturnFallbackLane(
      ClientContract returnContract,
      String fromBranchCode,
      String toBranchCode,
      String fromPcCode,
      String toPcCode,
      DateTime timestamp,
      ZoomLaneSuccessor zoomLane) {
    // only fallback if no lane is found for the return contract
    if (zoomLane != null) {
      return zoomLane;
    }
    // The attribute is required, and a missing or empty value throws. A value that is not numeric
    // makes the BigDecimal constructor below throw NumberFormatException.
    String laneRatePercentage =
        CommonUtils.getAttributeValue(
            returnContract, "RETURN_LANE_RATE_PERCENTAGE", null);
    if (StringUtils.isEmpty(laneRatePercentage)) {
      throw new CMSException(
          "RETURN_LANE_RATE_PERCENTAGE attribute is not present in RETURN contract["
              + returnContract.getCode()
              + "]");
    }
    // The forward contract is the most recent active corporate FORWARD contract of the same client
    // and service type at the booking time.
    ClientContract forwardContract =
        clientContractService.readRecentActiveCorporateContract(
            returnContract.getClientCode(),
            returnContract.getServiceType(),
            CNMovementType.FORWARD,
            timestamp.getMillis());
    ZoomLaneSuccessor forwardLane =
        getForwardLane(
            forwardContract,
            returnContract.getCode(),
            fromBranchCode,
            toBranchCode,
            fromPcCode,
            toPcCode,
            timestamp);
    // The forward lane object is changed in place and returned as the return contract's lane.
    modifyForwardLane(forwardLane, returnContract.getCode(), new BigDecimal(laneRatePercentage));
    return forwardLane;
  }

  /**
   * Resolves the forward lane through the full corporate lookup with no cft, so it throws when the
   * forward contract is missing or has no lane on the route.
   */
  private ZoomLaneSuccessor getForwardLane(
      ClientContract forwardContract,
      String returnContractCode,
      String fromBranchCode,
      String toBranchCode,
      String fromPcCode,
      String toPcCode,
      DateTime timestamp) {
    if (forwardContract == null) {
      throw new CMSException(
          String.format(
              "No corresponding FORWARD contract found for RETURN Contract [%s]",
              returnContractCode));
    }
    // The forward lane is resolved under ZOOM_CORPORATE regardless of the return contract's
    // service type, and through readActiveLaneForContract it already carries the express rule.
    return readActiveLaneForContract(
        forwardContract,
        null,
        fromBranchCode,
        toBranchCode,
        fromPcCode,
        toPcCode,
        ServiceType.ZOOM_CORPORATE,
        timestamp);
  }

  private void modifyForwardLane(
      ZoomLaneSuccessor forwardLane, String contractCode, BigDecimal laneRatePercentage) {
    forwardLane.setCode(
        "R-ZX@@"
            + laneRatePercentage.toString()
            + "@@"
            + forwardLane.getCode());
    forwardLane.setClientContractCode(contractCode);
    // Divides after multiplying and rounds half-up to two decimals. For example, 123.45 at 33
    // percent is 4073.85 / 100 = 40.7385, which becomes 40.74.
    BigDecimal returnLaneRate =
        forwardLane
            .getRate()
            .multiply(laneRatePercentage)
            .divide(new BigDecimal(100), 2, BigDecimal.ROUND_HALF_UP);
    forwardLane.setRate(returnLaneRate);
  }

  /**
   * Builds a standard lane from meta-store rates for a corporate, air or e-commerce contract,
   * using the contract's cft attribute or the default cft constant, and throws with full context
   * when the meta store has no rate.
   */
  private ZoomLaneSuccessor getStandardLaneRateForCorporateOrAir(
          ClientContract clientContract,
          String fromBranchCode,
          String toBranchCode,
          String fromPcCode,
          String toPcCode,
          DateTime timestamp) {
    Double cft =
        CommonUtils.getCft(clientContract, com.dortavik.cms.utils.Constants.DEFAULT_CFT_VALUE);
    // BusinessContext.valueOf throws IllegalArgumentException if the contract's service-type name
    // has no constant of the same name.
    BusinessContext businessContext =
            BusinessContext.valueOf(clientContract.getServiceType().name());
    RateDTO rateDTO =
        metaStoreService.fetchBranchPcLaneRateAtActiveTimestamp(
            cft.intValue(),
            businessContext,
            fromBranchCode,
            toBranchCode,
            fromPcCode,
            toPcCode,
            timestamp);
    if (rateDTO == null) {
      String errorMessage =
          String.format(
              "Fallback standard rates not present in meta for service type : %s, cft : %s, "
                  + "fromBranchCode : %s, toBranchCode : %s, fromPcCode : %s, toPcCode : %s"
                  + " and timestamp %s",
              businessContext.name(),
              cft.intValue(),
              fromBranchCode,
              toBranchCode,
              fromPcCode,
              toPcCode,
              timestamp.getMillis());
      log.error(errorMessage);
      throw new CMSException(errorMessage);
    }
    String laneCode =
        ZoomLaneUtil.createStandardLaneCode(
            cft.intValue(),
            clientContract.getServiceType(),
            rateDTO.getRateVersion(),
            rateDTO.getFromCode(),
            rateDTO.getToCode());
    return buildLaneFromRateDTO(rateDTO, clientContract.getCode(), laneCode);
  }

  /**
   * Retail lane resolution driven by the contract's RETAIL_TYPE attribute. HOUSEHOLD, BOX, BIKE
   * and unknown types throw when no negotiated lane exists; NORMAL and contracts with no type fall
   * through to meta-store standard rates.
   */
  private ZoomLaneSuccessor readLaneForRetail(
      ClientContract clientContract,
      String fromBranch,
      String toBranch,
      String fromPc,
      String toPc,
      Integer cft,
      DateTime timestamp,
      boolean ignoreStandardRateIfNormalSpot) {
    ZoomLaneSuccessor zoomLane = null;
    String retailType =
        CommonUtils.getAttributeValue(
            clientContract, "RETAIL_TYPE", null);
    String consignorCode =
        CommonUtils.getAttributeValue(
            clientContract, "ZOOM_CONSIGNOR_CODE", null);
    // With an empty retail type the switch is skipped entirely, and the lookup goes straight to
    // meta-store standard rates.
    if (!StringUtils.isEmpty(retailType)) {
      // Stays true for every type except NORMAL, so only NORMAL may miss a negotiated lane without
      // throwing below.
      boolean fail = true;
      switch (retailType) {
        case "NORMAL":
          fail = false;
          zoomLane =
              readZoomLaneByParameters(
                  clientContract,
                  null,
                  fromBranch,
                  toBranch,
                  fromPc,
                  toPc,
                  cft.doubleValue(),
                  timestamp);
          break;
        case "HOUSEHOLD":
          zoomLane =
              readZoomLaneByParameters(
                  clientContract,
                  null,
                  fromBranch,
                  toBranch,
                  fromPc,
                  toPc,
                  cft.doubleValue(),
                  timestamp);
          break;
        case "BOX":
          // BOX requires a weight slab in the contract for the sequence given as cft. For example,
          // cft 3 needs a slab covering sequence 3, or the lookup throws before any lane query.
          if (!CommonUtils.slabExistsForSequence(
              clientContract,
              "SLAB|BOX_WEIGHT|FROM",
              "SLAB|BOX_WEIGHT|TO",
              cft)) {
            throw new CMSException(
                "Box  weight slab not found in contract for sequence number " + cft.toString());
          }
          zoomLane =
              readZoomLaneByParameters(
                  clientContract,
                  null,
                  fromBranch,
                  toBranch,
                  fromPc,
                  toPc,
                  cft.doubleValue(),
                  timestamp);
          break;
        case "BIKE":
          // BIKE applies the same sequence check against the contract's CC slabs.
          if (!CommonUtils.slabExistsForSequence(
              clientContract,
              "SLAB|CC|FROM",
              "SLAB|CC|TO",
              cft)) {
            throw new CMSException(
                "Bike CC slab not found in contract for sequence number " + cft.toString());
          }
          zoomLane =
              readZoomLaneByParameters(
                  clientContract,
                  null,
                  fromBranch,
                  toBranch,
                  fromPc,
                  toPc,
                  cft.doubleValue(),
                  timestamp);
          break;
        // An unknown retail type queries nothing and leaves the lane null with fail still true, so
        // it ends in the lane-not-found exception.
        default:
          break;
      }
      if (zoomLane == null && fail) {
        throw new CMSException(
            Constants.LANE_NOT_FOUND_ERROR_CODE,
            String.format(
                "Lane for contract: %s of Retail type %s not found fromBranch: %s, "
                    + "toBranch: %s, fromPc: %s, toPc: %s, for cft %d",
                clientContract.getCode(), retailType, fromBranch, toBranch, fromPc, toPc, cft));
      }
    }
    // When the caller asks for it, a NORMAL contract without a consignor code returns null here
    // instead of a meta-store rate, leaving the fallback to the caller.
    if (zoomLane == null && ignoreStandardRateIfNormalSpot && "NORMAL".equals(retailType)
            && StringUtils.isEmpty(consignorCode)) return null;
    if (zoomLane == null) {
      RateDTO rateDTO =
          metaStoreService.fetchBranchPcLaneRateAtActiveTimestamp(
              cft, BusinessContext.ZOOM_RETAIL, fromBranch, toBranch, fromPc, toPc, timestamp);
      // A missing meta-store rate leaves the lane null, and readActiveLaneForContract then reports
      // it as missing.
      if (rateDTO != null) {
        String laneCode =
            ZoomLaneUtil.createStandardLaneCode(
                cft,
                clientContract.getServiceType(),
                rateDTO.getRateVersion(),
                rateDTO.getFromCode(),
                rateDTO.getToCode());
        zoomLane = buildLaneFromRateDTO(rateDTO, clientContract.getCode(), laneCode);
      }
    }
    return zoomLane;
  }

  /**
   * Default retail resolution used by the service-type dispatcher, which always allows the
   * meta-store standard rate.
   */
  private ZoomLaneSuccessor readLaneForRetail(
          ClientContract clientContract,
          String fromBranch,
          String toBranch,
          String fromPc,
          String toPc,
          Integer cft,
          DateTime timestamp) {
    return readLaneForRetail(clientContract, fromBranch, toBranch, fromPc, toPc, cft, timestamp, false);
  }

  /**
   * Builds an unsaved lane from a meta-store rate with isExpress set to TRUE. The rate's cft goes
   * through intValue before widening, so any fractional part is dropped.
   */
  private ZoomLaneSuccessor buildLaneFromRateDTO(
      RateDTO rateDTO, String contractCode, String laneCode) {
    return ZoomLaneSuccessor.builder()
        .code(laneCode)
        .clientContractCode(contractCode)
        .rate(rateDTO.getRate())
        .cft((double) rateDTO.getCft().intValue())
        .isExpress(Boolean.TRUE)
        .destinationCity(rateDTO.getToCode())
        .originCity(rateDTO.getFromCode())
        .effectiveDate(new DateTime(rateDTO.getStartTimestamp()))
        .expiryDate(new DateTime(rateDTO.getEndTimestamp()))
        .build();
  }

  /**
   * Franchise lookup. It first tries a negotiated lane at the rounded cft, then a price from the
   * contract's rate snapshot for the branch pair.
   */
  private ZoomLaneSuccessor readLaneForFranchise(
      ClientContract clientContract,
      String fromBranchCode,
      String toBranchCode,
      String fromPcCode,
      String toPcCode,
      Integer cft,
      DateTime timestamp) {
    // Negotiated lanes and snapshots are both stored under the rounded cft, so lookups must use it
    // rather than the raw value.
    Double roundedCft = roundOffCftForContract(clientContract, cft);
    ZoomLaneSuccessor zoomLane =
        readZoomLaneByParameters(
            clientContract,
            null,
            fromBranchCode,
            toBranchCode,
            fromPcCode,
            toPcCode,
            roundedCft,
            timestamp);
    if (zoomLane != null) {
      return zoomLane;
    }

    zoomLane =
        readLaneFromSnapshotV2(
            clientContract, fromBranchCode, toBranchCode, fromPcCode, toPcCode, roundedCft, timestamp);
    return zoomLane;
  }

  /**
   * Rejects a null or negative cft with a bad-request CMSException before rounding.
   */
  private Double roundOffCftForContract(ClientContract clientContract, Integer cft) {
    if (cft == null || cft < 0) {
      throw new CMSException(
          ResponseStatus.BAD_REQUEST.getErrorCode(),
          "Provide valid cft for " + clientContract.getServiceType().getStr());
    }
    // Currently assuming only FRANCHISE is sent to here
    return roundOffCftForFranchiseContract(clientContract, cft);
  }

  /**
   * Rounds any cft to one of two contract values, DENSE_CFT (default 10) and LIGHT_CFT (default
   * 6). For example, cft 12 or 10 gives 10.0, while cft 7 gives 6.0.
   */
  private Double roundOffCftForFranchiseContract(ClientContract clientContract, Integer cft) {
    String denseCftValue =
        CommonUtils.getAttributeValue(
            clientContract, "DENSE_CFT", "10");
    Double denseCft = Double.valueOf(denseCftValue);
    if (cft >= denseCft) {
      return denseCft;
    }
    return Double.valueOf(
        CommonUtils.getAttributeValue(
            clientContract, "LIGHT_CFT", "6"));
  }

  /**
   * A snapshot lane is the newest row by id with no origin and no destination for the contract and
   * cft. Its matrix is priced for the from-branch and to-branch only, and null is returned when no
   * snapshot lane exists.
   */
  private ZoomLaneSuccessor readLaneFromSnapshotV2(
      ClientContract clientContract,
      String fromBranchCode,
      String toBranchCode,
      String fromPcCode,
      String toPcCode,
      Double cft,
      DateTime timestamp) {
    ZoomLaneSuccessor zoomLane;
    if (isSuccessorEnabled(clientContract.getClientCode(), clientContract.getServiceType())) {
      zoomLane =
          zoomLaneSuccessorRepository
              .readTopByClientContractCodeAndCftAndStatusInAndEffectiveDateLessThanEqualAndOriginCityIsNullAndDestinationCityIsNullAndIsActiveIsTrueOrderByIdDesc(
                  clientContract.getCode(), cft, statusesToFetch, timestamp);
    } else {
      ZoomLane snapshotLane =
          zoomLaneRepository
              .readTopByClientContractCodeAndCftAndStatusInAndEffectiveDateLessThanEqualAndOriginCityIsNullAndDestinationCityIsNullAndIsActiveIsTrueOrderByIdDesc(
                  clientContract.getCode(), cft, statusesToFetch, timestamp);
      zoomLane = snapshotLane == null ? null : new ZoomLaneSuccessor(snapshotLane);
    }

    // A snapshot lane is never returned as is; it is always replaced by a route-specific lane, or
    // the replacement step throws.
    if (zoomLane != null) {
      zoomLane =
          createStandardRateLaneFromSnapshotLane(zoomLane, fromBranchCode, toBranchCode);
    }

    if (zoomLane == null) {
      log.info(
          "Could not find negotiated/snapshot lane for contract code: {} , fromBranch: {},"
              + " toBranch: {}, fromPc: {}, toPc: {}, timestamp: {}",
          clientContract.getCode(),
          fromBranchCode,
          toBranchCode,
          fromPcCode,
          toPcCode,
          timestamp);
    }
    return zoomLane;
  }

  /**
   * Prices a route from the snapshot's two-dimensional rate list, indexed by the cached location
   * order of origin and destination. The new lane keeps the snapshot lane's contract, cft, dates,
   * express flag and rate basis.
   */
  private ZoomLaneSuccessor createStandardRateLaneFromSnapshotLane(
      ZoomLaneSuccessor standardLane, String originCity, String destinationCity) {
    StandardLaneRateSnapshot snapshot =
        standardLaneRateSnapshotRepository.readDistinctById(
            standardLane.getStandardRateSnapshotId());
    // A snapshot lane whose snapshot record cannot be read is reported as an internal error.
    if (snapshot == null) {
      throw new CMSException(
          ResponseStatus.INTERNAL_ERROR.getErrorCode(),
          "Failed to fetch snapshot for existing lane");
    }
    List<List<BigDecimal>> rates = snapshot.getRates();
    // subtracting 1 since the city order starts from 1 and the array index starts from 0
    int fromIdx = cacheFactory.getLocationCodeOrderMap().get(originCity) - 1;
    int toIdx = cacheFactory.getLocationCodeOrderMap().get(destinationCity) - 1;
    // Guards both dimensions and a null cell. For example, an origin of order 3 and a destination
    // of order 5 read rates[2][4], and a route outside the matrix throws not-found.
    if (rates.size() > fromIdx
        && rates.get(fromIdx).size() > toIdx
        && rates.get(fromIdx).get(toIdx) != null) {
      return ZoomLaneSuccessor.builder()
          .code(
              ZoomLaneUtil.createFranchiseStandardLaneCode(
                  standardLane.getCode(), originCity, destinationCity))
          .rate(rates.get(fromIdx).get(toIdx))
          .originCity(originCity)
          .destinationCity(destinationCity)
          .clientContractCode(standardLane.getClientContractCode())
          .cft(standardLane.getCft())
          .effectiveDate(standardLane.getEffectiveDate())
          .expiryDate(standardLane.getExpiryDate())
          .isExpress(standardLane.getIsExpress())
          .laneRateBasis(standardLane.getLaneRateBasis())
          .build();
    } else {
      throw new CMSException(
          ResponseStatus.NOT_FOUND.getErrorCode(),
          String.format("No Standard Lane exists for the route: %s -> %s", originCity, destinationCity));
    }
  }

  /**
   * Decides between the successor and legacy stores from the LANE_COMPRESSION_ACTIVE property for
   * the client and service type. A missing property means false, and Boolean.parseBoolean accepts
   * only "true" in any case.
   */
  private boolean isSuccessorEnabled(String clientCode, ServiceType serviceType) {
    DynamicProperty dynamicProperty =
        dynamicPropertyService.getProperty(
            DynamicPropertyType.LANE_COMPRESSION_ACTIVE, clientCode, serviceType.name());
    if (dynamicProperty == null) {
      return false;
    }
    return Boolean.parseBoolean(dynamicProperty.getValue());
  }

  /**
   * Converts an entity to a DTO and then applies the express rule for the given booking time.
   */
  private ZoomLaneDTO convertAndSanitizeExpressProperty(
      ZoomLaneSuccessor zoomLaneSuccessor, Long timestamp) {
    ZoomLaneDTO zoomLaneDTO = zoomLaneConversionService.convert(zoomLaneSuccessor);
    sanitizeExpressProperty(zoomLaneDTO, timestamp);
    return zoomLaneDTO;
  }

  /**
   * For bookings at or after the cutoff, forces isExpress to true on the DTO. Earlier bookings
   * keep the lane's own flag, and a null timestamp is judged by the current time.
   */
  private void sanitizeExpressProperty(ZoomLaneDTO zoomLaneDTO, Long timestamp) {
    if (isZoomDisabled(Optional.ofNullable(timestamp).orElse(System.currentTimeMillis()))) {
      zoomLaneDTO.setIsExpress(true);
    }
  }

  /**
   * Entity variant of the same rule, applied before conversion on the single-lane paths.
   */
  private void sanitizeExpressProperty(ZoomLaneSuccessor zoomLaneSuccessor, Long timestamp) {
    if (isZoomDisabled(Optional.ofNullable(timestamp).orElse(System.currentTimeMillis()))) {
      zoomLaneSuccessor.setIsExpress(true);
    }
  }

  /**
   * The comparison is inclusive, so a timestamp exactly equal to the cutoff already counts as
   * disabled.
   */
  private boolean isZoomDisabled(Long timestamp) {
    // epoch time of 15-Sep-2020 00:00 IST
    Long zoomServiceDisabledAfter = 1600108200000L;
    return timestamp >= zoomServiceDisabledAfter;
  }

  /**
   * The names in ConstructorProperties follow the parameter order, so tools that bind by property
   * name match each argument to the field of the same name; Spring injects all collaborators
   * through this constructor.
   */
  @ConstructorProperties({"zoomLaneDao", "cacheFactory", "clientService", "metaStoreService",
      "zoomLaneRepository", "zoomLaneSuccessorDao", "clientContractService",
      "dynamicPropertyService", "trainingFallbackService", "zoomLaneConversionService",
      "zoomLaneDTORetailStandardLaneDTOConverter", "zoomLaneSuccessorRepository",
      "clientContractLaneMappingService", "standardLaneRateSnapshotRepository",
      "retailStandardLaneService"})
  @Autowired
  public ZoomLaneReadOnlyServiceImpl(
      final ZoomLaneDao zoomLaneDao,
      final ICacheFactory cacheFactory,
      final ClientService clientService,
      final MetaStoreService metaStoreService,
      final ZoomLaneRepository zoomLaneRepository,
      final ZoomLaneSuccessorDao zoomLaneSuccessorDao,
      final ClientContractService clientContractService,
      final DynamicPropertyService dynamicPropertyService,
      final TrainingFallbackService trainingFallbackService,
      final ZoomLaneConversionService zoomLaneConversionService,
      final ZoomLaneDTORetailStandardLaneDTOConverter zoomLaneDTORetailStandardLaneDTOConverter,
      final ZoomLaneSuccessorRepository zoomLaneSuccessorRepository,
      final ClientContractLaneMappingService clientContractLaneMappingService,
      final StandardLaneRateSnapshotRepository standardLaneRateSnapshotRepository,
      final RetailStandardLaneService retailStandardLaneService) {
    this.zoomLaneDao = zoomLaneDao;
    this.cacheFactory = cacheFactory;
    this.clientService = clientService;
    this.metaStoreService = metaStoreService;
    this.zoomLaneRepository = zoomLaneRepository;
    this.zoomLaneSuccessorDao = zoomLaneSuccessorDao;
    this.clientContractService = clientContractService;
    this.dynamicPropertyService = dynamicPropertyService;
    this.trainingFallbackService = trainingFallbackService;
    this.zoomLaneConversionService = zoomLaneConversionService;
    this.zoomLaneDTORetailStandardLaneDTOConverter = zoomLaneDTORetailStandardLaneDTOConverter;
    this.zoomLaneSuccessorRepository = zoomLaneSuccessorRepository;
    this.clientContractLaneMappingService = clientContractLaneMappingService;
    this.standardLaneRateSnapshotRepository = standardLaneRateSnapshotRepository;
    this.retailStandardLaneService = retailStandardLaneService;
  }
}
