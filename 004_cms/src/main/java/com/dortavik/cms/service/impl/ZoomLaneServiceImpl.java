/*
 * Manages rate lanes for client contracts: it resolves lane codes into lane DTOs, validates and
 * stores new or edited lanes, moves lanes through an approval state machine, and expires or
 * discards lanes in bulk. Lane codes are routed by prefix, and codes such as R-ZT, R-AT, R-RT,
 * R-ZS, R-RS and R-ZX are rebuilt on each read from MetaStore rates, from a stored standard-rate
 * snapshot matrix indexed through the cached 1-based location order, or from another lane. Writes
 * run validate, then create or update, then changeStatus, which after a successful transition
 * calls manageOverlappingLanes and autoActivateOrExpire, so one status change can cascade into
 * discarding, trimming or expiring other lanes and their negotiated lanes. System-driven
 * transitions switch the shared UserContext to a SYSTEM user with an extra role and restore it
 * afterwards. Successor lanes follow a separate batch path that expires existing lanes by route
 * hash before inserting the new ones.
 */
package com.dortavik.cms.service.impl;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.dortavik.cms.cache.ICacheFactory;
import com.dortavik.cms.constants.ContractStatus;
import com.dortavik.cms.constants.LaneRateBasis;
import com.dortavik.cms.constants.ResponseStatus;
import com.dortavik.cms.constants.Role;
import com.dortavik.cms.constants.ServiceType;
import com.dortavik.cms.constants.ZoomLaneStatus;
import com.dortavik.cms.converter.impl.ZoomLaneDTORetailStandardLaneDTOConverter;
import com.dortavik.cms.dao.ZoomLaneDao;
import com.dortavik.cms.dtos.AutoTagLaneToFailedCnDTO;
import com.dortavik.cms.dtos.BulkExpireLaneDTO;
import com.dortavik.cms.dtos.FailedConsignmentLiteDTO;
import com.dortavik.cms.dtos.StandardLaneDto;
import com.dortavik.cms.dtos.ZoomLaneDTO;
import com.dortavik.cms.entity.mongo.StandardLaneRateSnapshot;
import com.dortavik.cms.entity.mysql.ClientContract;
import com.dortavik.cms.entity.mysql.ZoomLane;
import com.dortavik.cms.entity.mysql.ZoomLaneBaseline;
import com.dortavik.cms.entity.mysql.ZoomLaneSuccessor;
import com.dortavik.cms.enums.CMSEntityType;
import com.dortavik.cms.enums.LaneBaselineType;
import com.dortavik.cms.exceptions.CMSException;
import com.dortavik.cms.repository.mongo.StandardLaneRateSnapshotRepository;
import com.dortavik.cms.repository.mysql.EntityActionLedgerRepositoryTemp;
import com.dortavik.cms.repository.mysql.ZoomLaneBaselineRepository;
import com.dortavik.cms.repository.mysql.ZoomLaneRepository;
import com.dortavik.cms.repository.mysql.ZoomLaneSuccessorRepository;
import com.dortavik.cms.service.ClientContractLaneMappingService;
import com.dortavik.cms.service.ClientContractService;
import com.dortavik.cms.service.DocumentsUploadService;
import com.dortavik.cms.service.LaneImportCompressorService;
import com.dortavik.cms.service.MetaStoreService;
import com.dortavik.cms.service.RemarkService;
import com.dortavik.cms.service.RetailStandardLaneService;
import com.dortavik.cms.service.SequenceService;
import com.dortavik.cms.service.ZoomLaneConversionService;
import com.dortavik.cms.service.ZoomLaneService;
import com.dortavik.cms.service.read.ZoomLaneReadOnlyService;
import com.dortavik.cms.utils.CommonUtils;
import com.dortavik.cms.utils.Constants;
import com.dortavik.cms.utils.LaneUtils;
import com.dortavik.cms.utils.ZoomLaneUtil;
import com.dortavik.distributed.annotation.Lock;
import com.dortavik.distributed.annotation.Locks;
import com.dortavik.distributed.enums.LockNamespace;
import com.dortavik.finance.constants.EntityType;
import com.dortavik.finance.context.UserContext;
import com.dortavik.finance.entity.mongo.ImportLog;
import com.dortavik.finance.entity.mysql.EntityActionLedger;
import com.dortavik.finance.enums.BusinessContext;
import com.dortavik.finance.enums.ImportType;
import com.dortavik.finance.enums.StateTransitionResponseCode;
import com.dortavik.finance.pojo.EntityAction;
import com.dortavik.finance.response.PaginatedResponse;
import com.dortavik.finance.service.entityApproval.EntityApprovalService;
import com.dortavik.finance.service.imports.ImportJobService;
import com.dortavik.meta.dtos.RateDTO;
import com.dortavik.meta.dtos.RatesDTO;
import com.dortavik.meta.enums.BusinessCFTMap;

import java.beans.ConstructorProperties;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.util.Pair;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;
import org.springframework.web.multipart.MultipartFile;

@Service
public class ZoomLaneServiceImpl implements ZoomLaneService {

  private static final Logger log = LoggerFactory.getLogger(ZoomLaneServiceImpl.class);

  private final MetaStoreService metaStoreService;
  private final ZoomLaneRepository zoomLaneRepository;
  private final ZoomLaneSuccessorRepository zoomLaneSuccessorRepository;
  private final ZoomLaneBaselineRepository zoomLaneBaselineRepository;
  private final EntityActionLedgerRepositoryTemp entityActionLedgerRepositoryTemp;
  private final StandardLaneRateSnapshotRepository standardLaneRateSnapshotRepository;
  private final ClientContractService clientContractService;
  private final ClientContractLaneMappingService clientContractLaneMappingService;
  /**
   * Consulted first by readLaneByCode; a non-null lane from it ends the lookup before any prefix
   * routing.
   */
  private final TrainingFallbackService trainingFallbackService;
  /**
   * Used for bulk expiry of lanes by hash and for batch insertion of successor lanes.
   */
  private final ZoomLaneDao zoomLaneDao;
  private final DocumentsUploadService documentsUploadService;
  private final SequenceService sequenceService;
  /**
   * Supplies location code maps; the order map is 1-based, so every index into a snapshot rate
   * matrix subtracts one from its value.
   */
  private final ICacheFactory cacheFactory;
  private final EntityApprovalService entityApprovalService;
  private final RemarkService remarkService;
  private final ImportJobService importJobService;
  private final ZoomLaneReadOnlyService zoomLaneReadOnlyService;
  private final ZoomLaneConversionService zoomLaneConversionService;
  private final LaneImportCompressorService laneImportCompressorService;
  private final RetailStandardLaneService retailStandardLaneService;
  private final ZoomLaneDTORetailStandardLaneDTOConverter zoomLaneDTORetailStandardLaneDTOConverter;

  @Override
  @Transactional
  public ZoomLane createRatesSnapshot(ZoomLane zoomLane, ServiceType serviceType) {
    // Finds the newest snapshot stored for this CFT and service type; its creation time goes to
    // MetaStore as updatedAfter, and null is sent when no snapshot exists yet.
    List<StandardLaneRateSnapshot> latestSnapshot = standardLaneRateSnapshotRepository
        .findTopByCftEqualsAndServiceTypeEqualsOrderByCreatedTimestampDesc(zoomLane.getCft().intValue(),
                serviceType);
    Long updatedAfter = null;
    if (!CollectionUtils.isEmpty(latestSnapshot)) {
      updatedAfter = latestSnapshot.get(0).getCreatedTimestamp();
    }
    try {
      RatesDTO ratesDTO = metaStoreService.fetchLatestRates(zoomLane.getCft().intValue(),
          BusinessContext.valueOf(serviceType.toString()), updatedAfter);
      // An empty matrix or one whose cells are all null counts as no standard rates; this
      // exception passes through the catch below, which rethrows it unless its code is the
      // no-modification code.
      if (checkIfAllRatesNull(ratesDTO.getRates())) {
        throw new CMSException(
                ResponseStatus.BAD_REQUEST.getErrorCode(),
                "No standard rates are present.");
      }
      // The new snapshot is stamped with the current time, which becomes the updatedAfter value on
      // the next call for this CFT and service type.
      StandardLaneRateSnapshot standardLaneRateSnapshot = ratesDTOToStandardLaneRateSnapshot
          .apply(ratesDTO);
      StandardLaneRateSnapshot savedSnapshot = standardLaneRateSnapshotRepository
          .save(standardLaneRateSnapshot);
      // Only the snapshot id is set on the lane here; saving the lane is left to the caller, and
      // attachStandardSnapshotId saves it when asked to.
      zoomLane.setStandardRateSnapshotId(savedSnapshot.getId());
    } catch (CMSException ex) {
      // Only STANDARD_RATE_NO_MODIFICATION is swallowed: the lane is then pointed at the latest
      // existing snapshot instead of a new one being saved. Every other error code is rethrown
      // unchanged.
      if (!ex.getAppErrorCode().equals(Constants.STANDARD_RATE_NO_MODIFICATION)) {
        throw ex;
      }
      log.info("Reusing latest snapshot {} as no modification in standard lanes detected",
          latestSnapshot.get(0).getId());
      zoomLane.setStandardRateSnapshotId(latestSnapshot.get(0).getId());
    }
    return zoomLane;
  }

  @Override
  public ZoomLaneDTO readLaneByCode(String laneCode) {
    // A lane supplied by the training fallback service is returned as is, so none of the prefix
    // routing below runs for such codes.
    ZoomLaneDTO laneDTO = trainingFallbackService.getLane(laneCode);
    if (laneDTO != null) {
      return laneDTO;
    }
    ZoomLaneDTO rateLane = null;
    // Routing is by prefix: stored lanes (R-ZC, R-AC, R-ZF, R-RN) go through the read-only
    // service, while R-ZT, R-AT, R-RT, R-ZS, R-RS, R-ZRS and R-ZX lanes are built from MetaStore
    // rates, a standard snapshot, the retail standard service or another lane. R-RS and R-ZRS
    // cannot both match one code, so their order does not matter.
    if (laneCode.startsWith("R-ZC")) {
      rateLane = zoomLaneReadOnlyService.fetchSuccessorOrLaneByCode(laneCode);
    } else if (laneCode.startsWith("R-AC")) {
      rateLane = zoomLaneReadOnlyService.fetchSuccessorOrLaneByCode(laneCode);
    } else if (laneCode.startsWith("R-ZT")) {
      rateLane = fetchCorporateOrAirLaneByCode(laneCode);
    } else if (laneCode.startsWith("R-AT")) {
      rateLane = fetchCorporateOrAirLaneByCode(laneCode);
    } else if (laneCode.startsWith("R-ZX")) {
      rateLane = fetchZoomCorporateReturnFallbackLaneByCode(laneCode);
    } else if (laneCode.startsWith("R-ZS")) {
      rateLane = fetchZoomStandardLaneByCode(laneCode, ServiceType.ZOOM_FRANCHISE);
    } else if (laneCode.startsWith("R-ZF")) {
      rateLane = zoomLaneReadOnlyService.fetchSuccessorOrLaneByCode(laneCode);
    } else if (laneCode.startsWith("R-RS")) {
      rateLane = fetchZoomStandardLaneByCode(laneCode, ServiceType.ZOOM_RETAIL);
    } else if (laneCode.startsWith("R-ZRS")) {
      rateLane = fetchZoomRetailNormalStandardLaneByCode(laneCode);
    } else if (laneCode.startsWith("R-RN")) {
      rateLane = zoomLaneReadOnlyService.fetchSuccessorOrLaneByCode(laneCode);
    } else if (laneCode.startsWith("R-RT")) {
      rateLane = fetchZoomRetailLaneByCode(laneCode);
    } else {
      throw new CMSException(ResponseStatus.BAD_REQUEST.getErrorCode(), String
          .format("Invalid lane code format: %s",
              laneCode));
    }
    // A stored-lane lookup that finds nothing ends here; every malformed prefix has already thrown
    // BAD_REQUEST above, so a null result is reported as NOT_FOUND.
    if (rateLane == null) {
      throw new CMSException(ResponseStatus.NOT_FOUND.getErrorCode(),
          String.format("Rate Lane not found with code %s", laneCode));
    }
    return rateLane;
  }

  @Override
  public ZoomLaneDTO getLaneByCode(String laneCode) {
    // Same prefix routing as readLaneByCode, except that no training fallback is consulted and
    // stored lane codes are read straight from the lane repository by exact code and converted,
    // instead of going through the read-only service.
    ZoomLaneDTO rateLane = null;

    if (laneCode.startsWith("R-ZC")) {
      rateLane = zoomLaneConversionService
          .convert(zoomLaneRepository.findDistinctByCodeEquals(laneCode));
    } else if (laneCode.startsWith("R-AC")) {
      rateLane = zoomLaneConversionService
          .convert(zoomLaneRepository.findDistinctByCodeEquals(laneCode));
    } else if (laneCode.startsWith("R-ZT")) {
      rateLane = fetchCorporateOrAirLaneByCode(laneCode);
    } else if (laneCode.startsWith("R-AT")) {
      rateLane = fetchCorporateOrAirLaneByCode(laneCode);
    } else if (laneCode.startsWith("R-ZX")) {
      rateLane = fetchZoomCorporateReturnFallbackLaneByCode(laneCode);
    } else if (laneCode.startsWith("R-ZS")) {
      rateLane = fetchZoomStandardLaneByCode(laneCode, ServiceType.ZOOM_FRANCHISE);
    } else if (laneCode.startsWith("R-ZF")) {
      rateLane = zoomLaneConversionService
          .convert(zoomLaneRepository.findDistinctByCodeEquals(laneCode));
    } else if (laneCode.startsWith("R-RS")) {
      rateLane = fetchZoomStandardLaneByCode(laneCode, ServiceType.ZOOM_RETAIL);
    } else if (laneCode.startsWith("R-RN")) {
      rateLane = zoomLaneConversionService
          .convert(zoomLaneRepository.findDistinctByCodeEquals(laneCode));
    } else if (laneCode.startsWith("R-RT")) {
      rateLane = fetchZoomRetailLaneByCode(laneCode);
    } else if (laneCode.startsWith("R-ZRS")) {
      rateLane = fetchZoomRetailNormalStandardLaneByCode(laneCode);
    } else {
      throw new CMSException(ResponseStatus.BAD_REQUEST.getErrorCode(), String
          .format("Invalid lane code format: %s",
              laneCode));
    }
    if (rateLane == null) {
      throw new CMSException(ResponseStatus.NOT_FOUND.getErrorCode(),
          String.format("Rate Lane not found with code %s", laneCode));
    }
    return rateLane;
  }

  private ZoomLaneDTO fetchZoomRetailNormalStandardLaneByCode(String laneCode) {
    // Retail normal standard lanes come from the retail standard lane service; an empty result is
    // reported as BAD_REQUEST, unlike the NOT_FOUND used by the other lookups.
    return retailStandardLaneService
        .getStandardRateByCode(laneCode)
        .map(zoomLaneDTORetailStandardLaneDTOConverter::convertTo)
        .orElseThrow(() -> new CMSException(ResponseStatus.BAD_REQUEST.getErrorCode(),
            String.format("Rate Lane not found with code %s", laneCode))
        );
  }

  private ZoomLaneDTO fetchZoomStandardLaneByCode(String laneCode, ServiceType serviceType) {
    // The code has the shape R-ZS@@<stored standard lane code>@@<from>@@<to>, or R-RS for retail;
    // R-ZS@@R-ZF-C1-LS00003@@A1@@B1 yields group 1 R-ZF-C1-LS00003, origin A1 and destination B1.
    // find() accepts the pattern anywhere in the string, not only as a full match.
    Pattern p = Pattern.compile(fetchStandardLaneCodeRegex(serviceType));
    Matcher matcher = p.matcher(laneCode);
    if (matcher.find()) {
      String snapshotLaneCode = matcher.group(1);
      String fromCode = matcher.group(2);
      String toCode = matcher.group(3);

      // Group 1 must name a stored standard lane, because its snapshot supplies the rate cell for
      // the from/to pair.
      ZoomLane standardLane = zoomLaneRepository.findDistinctByCodeEquals(snapshotLaneCode);
      if (standardLane == null) {
        throw new CMSException(ResponseStatus.NOT_FOUND.getErrorCode(),
            String.format("Rate Lane not found with code %s", laneCode));
      }
      return zoomLaneConversionService.convert(
              createStandardRateLaneFromSnapshotLane(standardLane, serviceType, fromCode, toCode));
    } else {
      throw new CMSException(ResponseStatus.BAD_REQUEST.getErrorCode(),
          String.format("Invalid lane code format: %s", laneCode));
    }

  }

  private ZoomLaneDTO fetchCorporateOrAirLaneByCode(String laneCode) {

    String laneCodeRegex = null;
    // The prefix only picks the regex; both regexes have the same five groups: CFT digits,
    // business context word, rate version digits, origin and destination.
    if (laneCode.startsWith("R-ZT")) {
      laneCodeRegex = fetchCorporateLaneCodeRegex();
    } else if (laneCode.startsWith("R-AT")) {
      laneCodeRegex = fetchAirLaneCodeRegex();
    } else {
      throw new CMSException(ResponseStatus.BAD_REQUEST.getErrorCode(), String
          .format("Invalid lane code format: %s",
              laneCode));
    }

    Pattern p = Pattern.compile(laneCodeRegex);
    Matcher matcher = p.matcher(laneCode);
    if (matcher.find()) {
      // For R-ZT@@6@@ZOOM_CORPORATE@@3@@A1@@B1 this yields CFT 6, context ZOOM_CORPORATE, version
      // 3, origin A1 and destination B1.
      Integer cft = Integer.valueOf(matcher.group(1));
      BusinessContext businessContext;
      try {
        // A context word that names no BusinessContext makes valueOf throw; that is reported as
        // NOT_FOUND with the format message.
        businessContext = BusinessContext.valueOf(matcher.group(2));
      } catch (Exception e) {
        throw new CMSException(ResponseStatus.NOT_FOUND.getErrorCode(),
            String.format("Invalid lane code format: %s", laneCode));
      }
      Long rateVersion = Long.parseLong(matcher.group(3));
      String originCity = matcher.group(4);
      String destinationCity = matcher.group(5);
      // The lane is built from the MetaStore rate for that exact version; the builder returns null
      // when MetaStore has no rate.
      return zoomLaneConversionService
          .convert(fetchCorporateOrAirLaneFromVersion(originCity, destinationCity, cft,
              businessContext, rateVersion));
    }

    throw new CMSException(ResponseStatus.BAD_REQUEST.getErrorCode(),
        String.format("Invalid lane code format: %s", laneCode));
  }

  private ZoomLaneDTO fetchZoomCorporateReturnFallbackLaneByCode(String laneCode) {

    if (!laneCode.startsWith("R-ZX")) {
      throw new CMSException("Invalid return fallback lane code [ "+laneCode+"]");
    }

    // Decipher lane code into individual components
    // R-ZX@@20@@@R-ZT@@2@@ZOOMCON@@11111@@DLH@@JAI
    String[] laneCodeComponents = laneCode.split("R-", 3);

    // Splitting the example with limit 3 gives an empty string, ZX@@20@@@ and
    // ZT@@2@@ZOOMCON@@11111@@DLH@@JAI; fewer than three parts means the code holds no embedded R-
    // lane code.
    if (laneCodeComponents.length < 3){
      throw new CMSException("Invalid number of components in return fallback lane code [ "+laneCode+"]");
    }
    // Fetch return fallback lane configuration % and corporate lane code
    String returnLaneComponents = laneCodeComponents[1];
    String originalLaneCodeComponent = laneCodeComponents[2];

    // fetch original corporate lane
    String[] fallBackLaneComponents = returnLaneComponents.split("@@");
    // Splitting ZX@@20@@@ on @@ gives ZX, 20 and @, so index 1 holds the percentage, 20 in the
    // example.
    String returnLaneRatePercentage = fallBackLaneComponents[1];
    // The embedded code is resolved through readLaneByCode, so it may use any supported prefix,
    // and the training fallback is consulted for it even when this method was reached from
    // getLaneByCode.
    ZoomLaneDTO originalZoomLaneDTO = readLaneByCode(
        "R-" + originalLaneCodeComponent);
    if (originalZoomLaneDTO == null) {
      throw new CMSException(ResponseStatus.NOT_FOUND.getErrorCode(),
          String.format("Rate Lane not found with code %s", laneCode));
    }

    // calculate return lane rates
    BigDecimal returnLaneRate = originalZoomLaneDTO.getRate()
        .multiply(new BigDecimal(returnLaneRatePercentage))
        .divide(new BigDecimal(100), 2, BigDecimal.ROUND_HALF_UP);

    // create a new lane code response for return fallback
    originalZoomLaneDTO.setRate(returnLaneRate);
    // The DTO returned for the embedded lane is changed in place: its rate becomes rate ×
    // percentage / 100 rounded half-up to two places (150.00 × 20 / 100 = 30.00), and its code
    // becomes the full return-fallback code.
    originalZoomLaneDTO.setCode(laneCode);
    return originalZoomLaneDTO;
  }

  private ZoomLaneDTO fetchZoomRetailLaneByCode(String laneCode) {

    // Parses R-RT@@<cft>@@<context>@@<version>@@<from>@@<to>, the format written by
    // createRetailLaneCode, so a code built there parses back into the same parts.
    Pattern p = Pattern.compile(fetchRetailLaneCodeRegex());
    Matcher matcher = p.matcher(laneCode);
    if (matcher.find()) {
      Integer cft = Integer.valueOf(matcher.group(1));
      BusinessContext businessContext;
      try {
        businessContext = BusinessContext.valueOf(matcher.group(2));
      } catch (Exception e) {
        throw new CMSException(ResponseStatus.NOT_FOUND.getErrorCode(),
            String.format("Invalid lane code format: %s", laneCode));
      }
      Long rateVersion = Long.parseLong(matcher.group(3));
      String originCity = matcher.group(4);
      String destinationCity = matcher.group(5);
      return zoomLaneConversionService
          .convert(
              fetchLaneForZoomRetailFromVersion(originCity, destinationCity, cft, businessContext,
                  rateVersion));
    }
    throw new CMSException(ResponseStatus.BAD_REQUEST.getErrorCode(),
        String.format("Invalid lane code format: %s", laneCode));
  }

  @Override
  public ResponseEntity<byte[]> fetchSnapshotWithStandardRates(String laneCode,
      Boolean hideNegotiated) {
    // Only an active lane row is considered, and its stored snapshot id names the rate matrix to
    // export.
    ZoomLane zoomLane = zoomLaneRepository.findByCodeAndIsActiveIsTrue(laneCode);
    if (zoomLane == null) {
      log.warn("Lane code not found.");
      throw new CMSException(ResponseStatus.NOT_FOUND.getErrorCode(),
          String.format("Rate Lane not found with code %s", laneCode));
    }
    String snapShotId = zoomLane.getStandardRateSnapshotId();
    if (snapShotId == null) {
      log.warn("Snapshot id for lane {} not found", laneCode);
      throw new CMSException(ResponseStatus.INTERNAL_ERROR.getErrorCode(),
          String.format("Snapshot not found for lane: %s", laneCode));
    }
    // File name is <lane code>_<snapshot id>.csv, which flushBytes also uses as the attachment
    // name.
    String fileName = String.format("%s_%s%s", zoomLane.getCode(), snapShotId, ".csv");
    StandardLaneRateSnapshot snapshot = standardLaneRateSnapshotRepository
        .findDistinctById(snapShotId);
    List<String> locationCodesOrderList = cacheFactory.getLocationCodesOrderedList();
    List<List<BigDecimal>> rates;
    // With hideNegotiated true, cells on routes of approved negotiated lanes in the same contract
    // are set to null before export, so the CSV shows them as "-"; a null flag is treated as
    // false.
    if (hideNegotiated != null && hideNegotiated) {
      rates = replaceNegotiatedRates(zoomLane, snapshot.getRates());
    } else {
      rates = snapshot.getRates();
    }
    return makeRatesCSV(locationCodesOrderList, rates, fileName);
  }

  private StandardLaneRateSnapshot getStandardLaneRateSnapshot(ZoomLane zoomLane) {
    String snapShotId = zoomLane.getStandardRateSnapshotId();
    if (snapShotId == null) {
      log.warn("Snapshot id for lane {} not found", zoomLane.getCode());
      throw new CMSException(ResponseStatus.INTERNAL_ERROR.getErrorCode(),
          "Standard rates snapshot not found for given lanecode.");
    }
    return standardLaneRateSnapshotRepository.findDistinctById(snapShotId);
  }

  private List<List<BigDecimal>> replaceNegotiatedRates(ZoomLane snapshotLane,
      List<List<BigDecimal>> standardRates2DArray) {
    // Selects approved, active-row NEGOTIATED lanes of the same contract and CFT whose window lies
    // inside the snapshot lane's window: effective on or after its effective date and expiring on
    // or before its expiry.
    List<ZoomLane> negotiatedLanes = zoomLaneRepository
        .findByClientContractCodeAndCftAndLaneRateBasisAndEffectiveDateGreaterThanEqualAndExpiryDateLessThanEqualAndStatusInAndIsActiveIsTrue(
            snapshotLane.getClientContractCode(), snapshotLane.getCft(), LaneRateBasis.NEGOTIATED,
            snapshotLane.getEffectiveDate(), snapshotLane.getExpiryDate(),
            Arrays.asList(ZoomLaneStatus.APPROVED));
    Map<String, Integer> locationCodeOrderMap = cacheFactory.getLocationCodeOrderMap();
    for (ZoomLane negotiatedLane : negotiatedLanes) {
      Integer fromCodeIdx, toCodeIdx;
      try {
        // Order map values are 1-based: origin order 3 and destination order 7 blank row 2, column
        // 6. A code absent from the map unboxes null and throws, which is turned into an
        // INTERNAL_ERROR asking the caller to retry.
        fromCodeIdx = locationCodeOrderMap.get(negotiatedLane.getOriginCity()) - 1;
        toCodeIdx = locationCodeOrderMap.get(negotiatedLane.getDestinationCity()) - 1;
      } catch (Exception e) {
        log.error("Location code not found in cache: {}", e.getMessage());
        throw new CMSException(ResponseStatus.INTERNAL_ERROR.getErrorCode(), "Please try again.");
      }
      standardRates2DArray.get(fromCodeIdx).set(toCodeIdx, null);
    }
    return standardRates2DArray;
  }

  private ResponseEntity<byte[]> makeRatesCSV(List<String> locationsList,
      List<List<BigDecimal>> rates2DArray, String fileName) {
    StringBuilder builder = new StringBuilder();
    builder.append("From/To").append(',');
    // The header takes as many location codes from the cached order list as the matrix has rows,
    // and each following row starts with the location code at the same index.
    builder.append(locationsList.subList(0, rates2DArray.size()).
        stream().collect(Collectors.joining(",", "", "\n")));
    for (Integer i = 0; i < rates2DArray.size(); i++) {
      builder.append(locationsList.get(i));
      builder.append(',');
      builder.append(rates2DArray.get(i).stream().map(rate -> ratesFormatter(rate))
          .collect(Collectors.joining(",", "", "\n")));
    }
    // Every row ends in a newline from the joining suffix; the last one is removed so the file
    // does not end with an empty line.
    builder.deleteCharAt(builder.length() - 1);
    return flushBytes(builder.toString().getBytes(), fileName);
  }

  @Override
  public ResponseEntity<byte[]> flushBytes(byte[] bytes, String key) {
    HttpHeaders httpHeaders = new HttpHeaders();
    // The bytes are sent as an octet-stream attachment with the key as file name and an exact
    // content length.
    httpHeaders.setContentType(MediaType.APPLICATION_OCTET_STREAM);
    httpHeaders.setContentLength(bytes.length);
    httpHeaders.setContentDispositionFormData("attachment", key);
    return new ResponseEntity<>(bytes, httpHeaders, HttpStatus.OK);
  }

  private String ratesFormatter(BigDecimal rate) {
    // Null cells, which cover routes without a rate and blanked negotiated routes alike, print as
    // "-".
    if (rate == null) {
      return "-";
    }
    return rate.toString();
  }

  @Override
  @Transactional
  public ZoomLane upsert(ZoomLaneDTO zoomLaneDTO, boolean createNew) {
    // The contract is fetched with true as second argument, then the full validate pass runs
    // before either branch, so creates and updates get the same checks.
    ClientContract contract = clientContractService
        .getClientContract(zoomLaneDTO.getClientContractCode(), true);
    validate(zoomLaneDTO, contract);
    if (!createNew) {
      return update(zoomLaneDTO, contract);
    }
    return create(zoomLaneDTO, contract);
  }

  @Override
  @Transactional
  public void createBatchZoomLanes(List<ZoomLaneDTO> zoomLaneDTOS, ServiceType serviceType,
      int sequence, String contractCode, Long effectiveDate, String currentLaneReference,
      Map<String, List<String>> parentToChildMap) {
    // Starts one below the given sequence so that addAndGet(1) hands out sequence, sequence+1 and
    // so on: sequence 41 with three DTOs gives lane numbers 41, 42 and 43, printed as 00041 to
    // 00043 by buildLaneCode.
    AtomicInteger atomicInteger = new AtomicInteger(sequence - 1);
    // Create List<Lane>
    List<ZoomLaneSuccessor> zoomLanes = zoomLaneDTOS.stream().map(zoomLaneDTO -> convertSuccessor(
                zoomLaneDTO, serviceType, zoomLaneDTO.getStatus(),
                atomicInteger.addAndGet(1)))
        .collect(Collectors.toList());

    // Get all the laneReferences from ClientContractLaneMapping
    List<String> activeLaneReferences = clientContractLaneMappingService
        .getActiveLaneReference(contractCode);
    // The reference of the lanes being created is taken out of the list the mapping service
    // returned, so hashes under a reference are built only for the other active references.
    activeLaneReferences.remove(currentLaneReference);

    List<String> referenceHash = new ArrayList<>(0);
    // For every new lane the hashes cover the route with no reference and the route under each
    // other active reference, each also repeated for every child origin × child destination in
    // parentToChildMap. An origin with children [A1, A], a destination with [B1, B] and two other
    // references give 1 + 4 + 2 × (1 + 4) = 15 hashes; routes absent from the map add no child
    // hashes.
    zoomLanes.forEach(zoomLane -> {
      // Hash without any lane reference
      referenceHash.add(LaneUtils.getHash(zoomLane.getOriginCity(), zoomLane.getDestinationCity(),
          null, contractCode));
      // Iterate parentToChild as laneReference's origin & destination
      parentToChildMap.getOrDefault(zoomLane.getOriginCity(), new ArrayList<>(0))
          .forEach(origin -> parentToChildMap.getOrDefault(zoomLane.getDestinationCity(),
              new ArrayList<>(0))
              .forEach(destination -> referenceHash
                  .add(LaneUtils.getHash(origin, destination, null, contractCode))));
      // After all hashes are collected they are sent to the DAO in chunks of at most 1000,
      // expiring matched lanes one millisecond before the new effective date, and only then are
      // the new lanes inserted, so they are not yet stored when the expiry runs.
      activeLaneReferences.forEach(activeLaneReference -> {
        // CurrentLaneReference -> ActiveLaneReferences
        referenceHash.add(LaneUtils.getHash(zoomLane.getOriginCity(), zoomLane.getDestinationCity(),
            activeLaneReference, contractCode));
        // Iterate parentToChild as laneReference's origin & destination
        parentToChildMap.getOrDefault(zoomLane.getOriginCity(), new ArrayList<>(0))
            .forEach(origin -> parentToChildMap.getOrDefault(zoomLane.getDestinationCity(),
                new ArrayList<>(0))
                .forEach(destination -> referenceHash
                    .add(LaneUtils.getHash(origin, destination, activeLaneReference,
                        contractCode))));
      });
    });

    // Expire all lanes matching these hashes one millisecond before the new lane's effective date
    Lists.partition(referenceHash, 1000).forEach(referenceHashSubset -> zoomLaneDao
        .expireLanes(referenceHashSubset, effectiveDate - 1));
    // Persist the creates.
    zoomLaneDao.createBatchLanes(zoomLanes, effectiveDate);
  }

  @Override
  @Transactional
  public ZoomLane createActiveApproved(ZoomLaneDTO zoomLaneDTO) {
    // Same contract fetch and validation as upsert; the private overload then builds an APPROVED
    // or ACTIVE lane without any approval workflow.
    ClientContract contract = clientContractService
        .getClientContract(zoomLaneDTO.getClientContractCode(), true);
    validate(zoomLaneDTO, contract);
    return createActiveApproved(zoomLaneDTO, contract);
  }

  private ZoomLane update(ZoomLaneDTO dto, ClientContract contract) {
    log.info("Updating lane - {}", dto.getCode());
    // The active lane is loaded with failFast, so an unknown code throws before any edit, and
    // franchise or retail standard lanes are refused next.
    ZoomLane lane = getZoomLaneByCode(dto.getCode(), true);
    throwErrorIfStandardLane(lane, contract.getServiceType());
    return update(dto, lane, contract.getServiceType());
  }

  private static void throwErrorIfStandardLane(ZoomLane lane, ServiceType serviceType) {
    // Returns unless the service is ZOOM_FRANCHISE or ZOOM_RETAIL and the stored lane is STANDARD;
    // such a lane can only be replaced by creating a new overlapping one.
    if (!((ServiceType.ZOOM_FRANCHISE.equals(serviceType) || ServiceType.ZOOM_RETAIL
        .equals(serviceType)) && LaneRateBasis.STANDARD.equals(lane.getLaneRateBasis()))) {
      return;
    }
    throw new CMSException(ResponseStatus.BAD_REQUEST.getErrorCode(),
        "Standard Rate Lane can not be edited. Please create a new one to overlap existing!");
  }

  private void validate(final ZoomLaneDTO zoomLaneDTO, final ClientContract contract) {

    // Checks run in a fixed order: payload shape, contract status and window, CFT, location codes,
    // parent bounds for negotiated lanes, rates, and finally the duplicate lookup, which also
    // copies the duplicate's snapshot id onto the DTO for attachStandardSnapshotId.
    zoomLaneDTO.validatePayload(contract.getServiceType());
    validateAgainstContract(zoomLaneDTO, contract);
    validateCFT(zoomLaneDTO, contract.getServiceType(), contract);
    // Franchise and retail STANDARD lanes, whose rates come from a snapshot matrix, skip the
    // location check; every other lane must use origin and destination codes present in the cached
    // location map.
    if (!((contract.getServiceType().equals(ServiceType.ZOOM_FRANCHISE)
          || (contract.getServiceType().equals(ServiceType.ZOOM_RETAIL)) ) && (zoomLaneDTO
          .getLaneRateBasis().equals(LaneRateBasis.STANDARD)))) {
      validateLocationCodes(zoomLaneDTO.getOriginCity(), zoomLaneDTO.getDestinationCity());
    }
    // Negotiated franchise and retail lanes must fit inside their parent standard lane's window,
    // and that parent must be neither EXPIRED nor DISCARDED.
    if ((contract.getServiceType().equals(ServiceType.ZOOM_FRANCHISE)
          || (contract.getServiceType().equals(ServiceType.ZOOM_RETAIL) ) ) && (zoomLaneDTO
          .getLaneRateBasis().equals(LaneRateBasis.NEGOTIATED))) {
      validateNegotiatedLaneDates(zoomLaneDTO.getParentStandardLaneCode(),
          zoomLaneDTO.getEffectiveDate(), zoomLaneDTO.getExpiryDate());
    }
    validateRates(zoomLaneDTO, contract.getServiceType());
    validateDuplicateStandardLane(zoomLaneDTO);
  }

  private void validateDuplicateStandardLane(ZoomLaneDTO zoomLaneDTO) {
    // Without duplicateOf nothing happens; with it, the referenced active lane must exist
    // (failFast) and its snapshot id is stored on the DTO so that no new snapshot is fetched at
    // creation.
    if (StringUtils.isEmpty(zoomLaneDTO.getDuplicateOf())) {
      return;
    }
    ZoomLane duplicate = getZoomLaneByCode(zoomLaneDTO.getDuplicateOf(), true);
    zoomLaneDTO.setDuplicateStandardRateSnapshotId(duplicate.getStandardRateSnapshotId());
  }

  private void validateAgainstContract(ZoomLaneDTO dto, ClientContract contract) {
    // Contracts that are EXPIRED, REJECTED, DRAFTED or DISCARDED take no lanes, while statuses
    // such as PENDING_BD_OWNER pass. The lane window must then lie inside the contract window,
    // with both ends inclusive.
    if (CommonUtils
        .equalsAny(contract.getStatus(), ContractStatus.EXPIRED, ContractStatus.REJECTED,
            ContractStatus.DRAFTED, ContractStatus.DISCARDED)) {
      throw new CMSException((ResponseStatus.BAD_REQUEST.getErrorCode()),
          "Lane cannot be created when the contract is " + contract.getStatus());
    }

    if (dto.getExpiryDate().getMillis() > contract.getExpiryTimestamp().getMillis()
        || dto.getEffectiveDate().getMillis() < contract.getActivationTimestamp().getMillis()) {
      throw new CMSException((ResponseStatus.BAD_REQUEST.getErrorCode()),
          "Lane can only be Active when the Contract is Active");
    }
  }

  private void validateAgainstContractSuccessor(ZoomLaneDTO dto, ClientContract contract) {
    // Stricter on status than validateAgainstContract: only ACTIVE or APPROVED contracts pass.
    // Only the effective date is bounded by the contract window here; the lane expiry is not
    // compared.
    if (!CommonUtils
        .equalsAny(contract.getStatus(), ContractStatus.ACTIVE, ContractStatus.APPROVED)) {
      throw new CMSException((ResponseStatus.BAD_REQUEST.getErrorCode()),
          "Lane cannot be created when the contract is " + contract.getStatus());
    }

    if (dto.getEffectiveDate().getMillis() < contract.getActivationTimestamp().getMillis()
        || dto.getEffectiveDate().getMillis() > contract.getExpiryTimestamp().getMillis()) {
      throw new CMSException((ResponseStatus.BAD_REQUEST.getErrorCode()),
          "Lane can only be Active when the Contract is Active");
    }
  }

  private void validateCFT(ZoomLaneDTO dto, ServiceType serviceType, ClientContract contract) {
    // Service types with no case in this switch get no CFT check at all.
    switch (serviceType) {
      case ZOOM_CORPORATE:
      case DORTAVIK_AIR:
      case ZOOM_ECOMMERCE:
        // For ZOOM_CORPORATE, DORTAVIK_AIR and ZOOM_ECOMMERCE the CFT comes from the contract;
        // when the contract has none, the lane must use Constants.DEFAULT_CFT_VALUE.
        Double contractCft = clientContractService.getCft(contract);

        if (contractCft == null && !dto.getCft().equals(Constants.DEFAULT_CFT_VALUE)) {
          throw new CMSException("Invalid default cft value for Zoom Corporate lanes.");
        }
        if (contractCft != null && LaneRateBasis.MANUAL.equals(dto.getLaneRateBasis())
            && !contractCft.equals(dto.getCft())) {
          throw new CMSException("Invalid cft value as per contract for Zoom Corporate lanes.");
        }
        // STANDARD lanes compare the contract CFT cut to an integer with the lane CFT: contract
        // 6.5 and lane 6.0 pass, lane 6.5 fails. MANUAL lanes above need an exact Double match,
        // and other rate bases are not compared.
        if (contractCft != null && LaneRateBasis.STANDARD.equals(dto.getLaneRateBasis())
            && (contractCft.intValue() != dto.getCft().doubleValue())) {
          throw new CMSException("Invalid cft value as per contract for Zoom Corporate lanes.");
        }
        return;
      case ZOOM_RETAIL:
        // Retail and franchise accept only CFTs whose integer part is in the business's allowed
        // set, so 6.9 is checked as 6.
        if (!BusinessCFTMap.ZOOM_RETAIL.getCft().contains(dto.getCft().intValue())) {
          throw new CMSException("Invalid cft value for Zoom Retail lanes.");
        }
        return;
      case ZOOM_FRANCHISE:
        if (!BusinessCFTMap.ZOOM_FRANCHISE.getCft().contains(dto.getCft().intValue())) {
          throw new CMSException("Invalid cft value for Zoom Franchise lanes.");
        }
        return;
    }
  }

  /**
   * Returns codes of lanes overlapping with the given lane
   */
  @Override
  public Set<String> getOverlappingLanes(ZoomLaneDTO zoomLaneDTO, Boolean forApproval) {
    // forApproval limits the search to APPROVED and ACTIVE lanes; otherwise NOT_SUBMITTED and
    // pending lanes count as overlapping too.
    List<ZoomLaneStatus> statusesForFilter = forApproval
        ? Arrays.asList(overlappingStatusForApproval) : Arrays.asList(overlappingStatusGlobal);
    List<ZoomLane> overlappingLanes = getOverlappingLanes(zoomLaneDTO, statusesForFilter);
    if (!CollectionUtils.isEmpty(overlappingLanes)) {
      return overlappingLanes.stream().map(ZoomLane::getCode).collect(Collectors.toSet());
    }
    return Collections.emptySet();
  }

  @Override
  public ZoomLane getZoomLaneByCode(String laneCode, boolean failFast) {
    ZoomLane zoomLane = zoomLaneRepository.findByCodeAndIsActiveIsTrue(laneCode);
    // With failFast false a missing code returns null instead of throwing; only rows with isActive
    // true are ever found.
    if (failFast && zoomLane == null) {
      throw new CMSException("No lane found with code [" + laneCode + "].");
    }
    return zoomLane;
  }

  @Override
  @Transactional
  public StateTransitionResponseCode validateContractAndChangeStatus(String laneCode,
      ZoomLaneStatus toStatus, Boolean systemApproved, String remarks, Boolean forceOverlap) {
    ZoomLane zoomLane = getZoomLaneByCode(laneCode, true);
    ClientContract clientContract = clientContractService
        .getClientContract(zoomLane.getClientContractCode());
    // The contract must have reached a status that allows the requested lane status; this runs
    // before changeStatus applies its own contract test.
    validateContractStatusForLaneStatusChange(toStatus, clientContract.getStatus());
    return changeStatus(zoomLane, toStatus, systemApproved, remarks, forceOverlap);
  }

  private void validateContractStatusForLaneStatusChange(ZoomLaneStatus toLaneStatus,
      ContractStatus contractStatus) {
    // Each target tier refuses more contract statuses: NOT_SUBMITTED, REJECTED and
    // PENDING_BD_OWNER refuse DRAFTED, EXPIRED, DISCARDED and REJECTED contracts;
    // PENDING_FINANCE_MANAGER also refuses PENDING_BD_OWNER; APPROVED and ACTIVE also refuse
    // PENDING_FINANCE_MANAGER. Targets such as EXPIRED or DISCARDED are not checked.
    switch (toLaneStatus) {
      case NOT_SUBMITTED:
      case REJECTED:
      case PENDING_BD_OWNER:
        if (CommonUtils.equalsAny(contractStatus, ContractStatus.DRAFTED, ContractStatus.EXPIRED,
            ContractStatus.DISCARDED, ContractStatus.REJECTED)) {
          throw new CMSException("Invalid status of contract. Get is approved first!");
        }
        return;
      case PENDING_FINANCE_MANAGER:
        if (CommonUtils
            .equalsAny(contractStatus, ContractStatus.DRAFTED, ContractStatus.EXPIRED,
                ContractStatus.DISCARDED, ContractStatus.REJECTED,
                ContractStatus.PENDING_BD_OWNER)) {
          throw new CMSException("Invalid status of contract. Get is approved first!");
        }
        return;
      case APPROVED:
      case ACTIVE:
        if (CommonUtils
            .equalsAny(contractStatus, ContractStatus.DRAFTED, ContractStatus.EXPIRED,
                ContractStatus.DISCARDED, ContractStatus.REJECTED,
                ContractStatus.PENDING_BD_OWNER, ContractStatus.PENDING_FINANCE_MANAGER)) {
          throw new CMSException("Invalid status of contract. Get is approved first!");
        }
    }
  }

  @Override
  @Transactional
  public StateTransitionResponseCode changeStatus(String laneCode, ZoomLaneStatus toStatus,
      Boolean systemApproved, String remarks, Boolean forceOverlap) {
    // Resolves the active lane by code, throwing when it is absent, and delegates to the overload
    // that takes the entity.
    ZoomLane zoomLane = getZoomLaneByCode(laneCode, true);
    return changeStatus(zoomLane, toStatus, systemApproved, remarks, forceOverlap);
  }

  @Override
  @Transactional
  public StateTransitionResponseCode changeStatus(ZoomLane zoomLane, ZoomLaneStatus toStatus,
      Boolean systemApproved, String remarks, Boolean forceOverlap) {

    ClientContract clientContract = clientContractService
        .getClientContract(zoomLane.getClientContractCode());
    StateTransitionResponseCode code = null;

    // Once the contract is EXPIRED, REJECTED or DISCARDED, a lane may only move to EXPIRED,
    // REJECTED or DISCARDED; any other target throws with the contract-expired error code.
    if (!toStatus.equals(ZoomLaneStatus.EXPIRED) && !toStatus.equals(ZoomLaneStatus.REJECTED)
        && !toStatus.equals(ZoomLaneStatus.DISCARDED) && (clientContract.getStatus()
        .equals(ContractStatus.EXPIRED) || clientContract.getStatus()
        .equals(ContractStatus.REJECTED) || clientContract.getStatus()
        .equals(ContractStatus.DISCARDED))) {
      throw new CMSException(Constants.LANE_STATUS_CHANGE_ON_CONTRACT_EXPIRED_EXCEPTION,
          "Contract is either REJECTED or EXPIRED or DISCARDED for lane - " + zoomLane.getCode());
    }

    // An auto-approvable request is rewritten to APPROVED and run as a system action with a fixed
    // remark, so the caller's remarks and systemApproved flag are not used.
    if (autoApprove(zoomLane, toStatus, clientContract.getServiceType())) {
      toStatus = ZoomLaneStatus.APPROVED;
      code = executeStatusChange(toStatus, zoomLane, "Lane is auto approved by system", true);
    } else {
      code = executeStatusChange(toStatus, zoomLane, remarks, systemApproved);
    }
    // Only a successful transition triggers overlap handling for the new status and then the
    // date-based activate/expire check; both can issue further changeStatus calls on this lane and
    // on others.
    if (StateTransitionResponseCode.SUCCESS.equals(code)) {
      manageOverlappingLanes(zoomLane, toStatus, clientContract.getServiceType(), forceOverlap);
      autoActivateOrExpire(zoomLane, "System action", forceOverlap);
    }

    return code;
  }

  @Override
  @Transactional
  public void approveOrReject(String laneCode, Boolean doApprove, String remarks,
      Boolean forceOverlap) {
    ZoomLane zoomLane = getZoomLaneByCode(laneCode, true);
    ClientContract clientContract = clientContractService
        .getClientContract(zoomLane.getClientContractCode());
    StateTransitionResponseCode code = null;
    // Rejection does not look at the current lane status here; the entity approval service decides
    // whether it is allowed. Approval advances one step: PENDING_BD_OWNER to
    // PENDING_FINANCE_MANAGER, PENDING_FINANCE_MANAGER to APPROVED, and any other current status
    // throws.
    if (!doApprove) {
      validateContractStatusForLaneStatusChange(ZoomLaneStatus.REJECTED,
          clientContract.getStatus());
      code = changeStatus(zoomLane, ZoomLaneStatus.REJECTED, false, remarks,
          forceOverlap);
    } else if (ZoomLaneStatus.PENDING_BD_OWNER.equals(zoomLane.getStatus())) {
      validateContractStatusForLaneStatusChange(ZoomLaneStatus.PENDING_FINANCE_MANAGER,
          clientContract.getStatus());
      code = changeStatus(zoomLane, ZoomLaneStatus.PENDING_FINANCE_MANAGER, false,
          remarks, forceOverlap);
    } else if (ZoomLaneStatus.PENDING_FINANCE_MANAGER.equals(zoomLane.getStatus())) {
      validateContractStatusForLaneStatusChange(ZoomLaneStatus.APPROVED, clientContract
          .getStatus());
      code = changeStatus(zoomLane, ZoomLaneStatus.APPROVED, false, remarks, forceOverlap);
    } else {
      throw new CMSException("The lane cannot be approved when in " + zoomLane.getStatus()
          .getStr() + " state");
    }
    // NOT_AUTHORISED from the approval service is turned into an exception.
    if (StateTransitionResponseCode.NOT_AUTHORISED.equals(code)) {
      throw new CMSException("You are unauthorized to perform the operation");
    }
  }

  private StateTransitionResponseCode executeStatusChange(ZoomLaneStatus toStatus,
      ZoomLane zoomLane, String remarks, boolean systemApproved) {
    String oldUserName = "";
    // For system actions the current user context is switched to SYSTEM with the system role
    // before the approval check, and the finally block restores the previous username even when
    // the check throws.
    if (systemApproved) {
      oldUserName = addSystemRole();
    }
    ZoomLaneStatus fromState = zoomLane.getStatus();
    // The transition is described by from and to state codes; a lane with no status yet sends null
    // as its from state.
    EntityAction entityAction = EntityAction.builder()
        .fromStateCode(fromState != null ? fromState.toString() : null)
        .toStateCode(toStatus.toString())
        .entityCode(zoomLane.getCode()).entityType(EntityType.LANE).remarks(remarks).build();
    log.info("Checking whether status change to : {} is allowed for lane code : {}", toStatus,
        zoomLane.getCode());
    StateTransitionResponseCode code;
    try {
      code = entityApprovalService.getEntityApproval(entityAction);
    } finally {
      if (systemApproved) {
        removeSystemRole(oldUserName);
      }
    }
    // On success the new status is only set on the entity; this method saves nothing.
    if (code.equals(StateTransitionResponseCode.SUCCESS)) {
      zoomLane.setStatus(toStatus);
    }
    return code;
  }

  @Override
  @Transactional
  public Map<String, String> changeStatuses(List<String> laneCodes, ZoomLaneStatus toStatus,
      Boolean forceOverlap, String comments) {

    if (CollectionUtils.isEmpty(laneCodes)) {
      throw new CMSException("Please send some lane codes for processing!");
    }
    Map<String, String> response = new LinkedHashMap<>();
    String collatedOverlappingExMsg = "";
    for (String laneCode : laneCodes) {
      try {
        // handle if comment is passed or not
        final String remarks = StringUtils.isEmpty(comments) ? "User action"
            : ("User action").concat(" - ").concat(comments);
        response.put(laneCode,
            validateContractAndChangeStatus(laneCode, toStatus, false, remarks,
                forceOverlap).name());
      } catch (CMSException e) {
        // Overlap failures are collected and processing moves to the next code, while any other
        // error stops the loop at once. L1 and L2 overlapping [X] and [Y] end up as
        // "L1:[X],L2:[Y]" once the trailing comma is cut.
        if (e.getAppErrorCode().equals(Constants.OVERLAPPING_LANES_EXCEPTION)) {
          collatedOverlappingExMsg = collatedOverlappingExMsg.concat(laneCode).concat(":")
              .concat(e.getAppErrorMessage()).concat(",");
        } else {
          throw e;
        }
      }
    }
    if (!collatedOverlappingExMsg.isEmpty()) {
      throw new CMSException(Constants.OVERLAPPING_LANES_EXCEPTION,
          collatedOverlappingExMsg.substring(0, collatedOverlappingExMsg.length() - 1));
    }
    // Maps each processed code to the name of its transition result, in request order.
    return response;
  }

  @Override
  public ZoomLane autoActivateOrExpire(ZoomLane lane, String remarks, Boolean forceOverlap) {
    log.info(
        "Checking auto state change for zoom lane : {}, effective time : {}, expiry time : {}, "
            + "current time : {}", lane.getCode(), lane.getEffectiveDate(), lane.getExpiryDate(),
        DateTime.now());
    ZoomLaneStatus status = lane.getStatus();
    // An APPROVED lane whose effective date has passed is activated. Otherwise a lane not already
    // EXPIRED or DISCARDED whose expiry has passed becomes EXPIRED when ACTIVE and DISCARDED in
    // any other status. Each change goes through changeStatus by code as a system action, which
    // calls this method again after success.
    if (ZoomLaneStatus.APPROVED.equals(status) && lane.getEffectiveDate().isBefore(DateTime.now())) {
      log.info("Lane : {} should be auto activated", lane.getCode());
      changeStatus(lane.getCode(), ZoomLaneStatus.ACTIVE, Boolean.TRUE, remarks, forceOverlap);
    } else if (!ZoomLaneStatus.EXPIRED.equals(status) && !ZoomLaneStatus.DISCARDED.equals(status)
        && lane.getExpiryDate().isBefore(DateTime.now())) {
      if (lane.getStatus().equals(ZoomLaneStatus.ACTIVE)) {
        log.info("Lane : {} should be auto expired", lane.getCode());
        changeStatus(lane.getCode(), ZoomLaneStatus.EXPIRED, Boolean.TRUE, remarks, forceOverlap);
      } else {
        log.info("Lane : {} should be auto discarded", lane.getCode());
        changeStatus(lane.getCode(), ZoomLaneStatus.DISCARDED, Boolean.TRUE, remarks, forceOverlap);
      }
    }
    return lane;
  }

  private void removeSystemRole(
      String oldUserName) {
    // Restores the saved username and removes the system role from whatever role set the context
    // holds now.
    UserContext.current().setUsername(oldUserName);
    UserContext.current().getAccessRoleSet().remove(Role.ROLE_CMS_SYSTEM_SERVICE.toString());
  }

  private String addSystemRole() {
    String oldUserName = UserContext.current().getUsername();
    Set<String> authorities = UserContext.current().getAccessRoleSet();
    // An empty or null role set is replaced by a new set so the system role can be added; the
    // previous username is returned for removeSystemRole.
    if (CollectionUtils.isEmpty(authorities)) {
      authorities = new HashSet<>();
    }
    authorities.add(Role.ROLE_CMS_SYSTEM_SERVICE.toString());
    UserContext.current().setAccessRoleSet(authorities);
    UserContext.current().setUsername("SYSTEM");
    return oldUserName;
  }


  private ZoomLane update(ZoomLaneDTO zoomLaneDTO,
      ZoomLane existingLane, ServiceType serviceType) {
    // Authorisation depends on the stored status: APPROVED or ACTIVE lanes need
    // ROLE_ZOOM_LANE_CHECKER_2, NOT_SUBMITTED or REJECTED lanes need ROLE_ZOOM_LANE_MAKER, and
    // lanes in any other status always fail here.
    if (!isUpdateAuthorized(existingLane)) {
      log.info("Update is not authorized for zoom lane : {}", existingLane.getCode());
      throw new CMSException("Zoom Lane Update is not authorized");
    }

    // NOT_SUBMITTED and REJECTED lanes are fully editable; APPROVED and ACTIVE lanes only take the
    // new expiry date, and every other DTO field is ignored for them.
    switch (existingLane.getStatus()) {
      case NOT_SUBMITTED:
      case REJECTED:
        updateNonSubmitted(zoomLaneDTO, existingLane, serviceType);
        break;
      case APPROVED:
      case ACTIVE:
        existingLane.setExpiryDate(zoomLaneDTO.getExpiryDate());
          break;
      default:
        break;
    }
    // Overlaps are checked again with the lane's current status, so a changed window can newly
    // clash with other lanes; without forceOverlap any clash throws before the save.
    manageOverlappingLanes(existingLane, existingLane.getStatus(), serviceType,
        zoomLaneDTO.getForceOverlap());

    return zoomLaneRepository.save(existingLane);
  }

  private void updateNonSubmitted(ZoomLaneDTO zoomLaneDTO,
      ZoomLane existingLane, ServiceType serviceType) {
    // Copies the editable fields, turning a null isExpress into false; attachments are uploaded
    // against the lane id, and remarks are linked under the lane code and its current status.
    existingLane.setRate(zoomLaneDTO.getRate());
    existingLane.setCft(zoomLaneDTO.getCft());
    existingLane.setOriginCity(zoomLaneDTO.getOriginCity());
    existingLane.setDestinationCity(zoomLaneDTO.getDestinationCity());
    existingLane.setEffectiveDate(zoomLaneDTO.getEffectiveDate());
    existingLane.setExpiryDate(zoomLaneDTO.getExpiryDate());
    existingLane.setIsExpress(
        zoomLaneDTO.getIsExpress() != null ? zoomLaneDTO.getIsExpress() : false);
    existingLane.setLaneRateBasis(zoomLaneDTO.getLaneRateBasis());

    documentsUploadService.uploadEntityDocuments(zoomLaneDTO.getAttachmentFileNamePathMaps(),
        existingLane.getId(), EntityType.LANE.name());
    if (!CollectionUtils.isEmpty(zoomLaneDTO.getRemarksIds())) {
      remarkService.associateWithEntity(zoomLaneDTO.getRemarksIds(), EntityType.LANE.name(),
          existingLane.getCode(), existingLane.getStatus().name());
    }
  }

  private ZoomLane doCreateLane(ZoomLaneDTO zoomLaneDTO, ServiceType serviceType,
      boolean saveAndCreateLedger) {
    log.info("Creating new lane for contract {}", zoomLaneDTO.getClientContractCode());

    // The lane starts as NOT_SUBMITTED and gets its code now, drawing a new number from
    // SequenceService because no sequence is passed. Remarks are linked to that code even when the
    // lane is not saved here.
    ZoomLane lane = convert(zoomLaneDTO, serviceType, ZoomLaneStatus.NOT_SUBMITTED, null);
    if (!CollectionUtils.isEmpty(zoomLaneDTO.getRemarksIds())) {
      remarkService.associateWithEntity(zoomLaneDTO.getRemarksIds(), EntityType.LANE.name(),
          lane.getCode(), lane.getStatus().name());
    }
    if (saveAndCreateLedger) {
      // When saving, a ledger entry records the creation as a transition from no state to the
      // lane's status.
      lane = zoomLaneRepository.save(lane);
      createActionLedgerOnCreate(lane);
    }
    return lane;
  }

  private ZoomLane convert(ZoomLaneDTO zoomLaneDTO, ServiceType serviceType, ZoomLaneStatus status,
      Integer autoGeneratedSequence) {
    return ZoomLane.builder().code(buildLaneCode(zoomLaneDTO, serviceType, autoGeneratedSequence))
        .parentStandardLaneCode(zoomLaneDTO.getParentStandardLaneCode())
        .clientContractCode(zoomLaneDTO.getClientContractCode()).status(status)
        .cft(zoomLaneDTO.getCft()).rate(zoomLaneDTO.getRate())
        .originCity(zoomLaneDTO.getOriginCity())
        .destinationCity(zoomLaneDTO.getDestinationCity())
        .effectiveDate(zoomLaneDTO.getEffectiveDate()).expiryDate(zoomLaneDTO.getExpiryDate())
        .isExpress(zoomLaneDTO.getIsExpress() != null ? zoomLaneDTO.getIsExpress() : false)
        .laneRateBasis(zoomLaneDTO.getLaneRateBasis()).build();
  }

  private ZoomLaneSuccessor convertSuccessor(ZoomLaneDTO zoomLaneDTO, ServiceType serviceType,
      ZoomLaneStatus status, Integer autoGeneratedSequence) {
    // Same mapping as convert, but into a successor row that also carries the DTO's lane reference
    // UUID.
    return ZoomLaneSuccessor.builder()
        .code(buildLaneCode(zoomLaneDTO, serviceType, autoGeneratedSequence))
        .parentStandardLaneCode(zoomLaneDTO.getParentStandardLaneCode())
        .clientContractCode(zoomLaneDTO.getClientContractCode()).status(status)
        .cft(zoomLaneDTO.getCft()).laneReference(zoomLaneDTO.getLaneReferenceUuid())
        .rate(zoomLaneDTO.getRate()).originCity(zoomLaneDTO.getOriginCity())
        .destinationCity(zoomLaneDTO.getDestinationCity())
        .effectiveDate(zoomLaneDTO.getEffectiveDate()).expiryDate(zoomLaneDTO.getExpiryDate())
        .isExpress(zoomLaneDTO.getIsExpress() != null ? zoomLaneDTO.getIsExpress() : false)
        .laneRateBasis(zoomLaneDTO.getLaneRateBasis()).build();
  }

  private ZoomLane create(ZoomLaneDTO zoomLaneDTO, ClientContract contract) {

    // The lane is saved first, then franchise and retail STANDARD lanes get a snapshot id and are
    // saved again. For services in getPTLServices the contract must already be APPROVED or ACTIVE
    // and the lane is moved to its initial status as a system action; other services keep
    // NOT_SUBMITTED and only get an overlap check.
    ZoomLane lane = doCreateLane(zoomLaneDTO, contract.getServiceType(), Boolean.TRUE);
    lane = attachStandardSnapshotId(lane, zoomLaneDTO, contract.getServiceType(), Boolean.TRUE);
    if (ServiceType.getPTLServices().contains(contract.getServiceType())) {
      if (!CommonUtils
          .equalsAny(contract.getStatus(), ContractStatus.APPROVED, ContractStatus.ACTIVE)) {
        throw new CMSException("Auto approval failed. Contract is not yet approved! "
            + "Please get the contract approved and retry lane creation.");
      }
      ZoomLaneStatus laneInitStatus = getLaneInitStatus(zoomLaneDTO, contract);
      changeStatus(lane.getCode(), laneInitStatus, Boolean.TRUE, null, zoomLaneDTO.getForceOverlap());
    } else {
      manageOverlappingLanes(lane, lane.getStatus(), contract.getServiceType(),
              zoomLaneDTO.getForceOverlap());
    }
    return lane;
  }

  private ZoomLane createActiveApproved(ZoomLaneDTO zoomLaneDTO, ClientContract contract) {
    // The status comes from the effective date alone, ACTIVE when it is past and APPROVED
    // otherwise, and is set before overlap handling, so clashes are looked up among APPROVED and
    // ACTIVE lanes; the lane is saved once at the end.
    if (!CommonUtils
        .equalsAny(contract.getStatus(), ContractStatus.APPROVED, ContractStatus.ACTIVE)) {
      throw new CMSException("Contract is not yet approved! "
          + "Please get the contract approved and retry lane creation.");
    }
    if (!ServiceType.getPTLServices().contains(contract.getServiceType())) {
      throw new CMSException(String
          .format("Invalid service type %s for contract %s", contract.getServiceType(),
              contract.getCode()));
    }
    ZoomLane lane = doCreateLane(zoomLaneDTO, contract.getServiceType(), Boolean.FALSE);
    if (zoomLaneDTO.getEffectiveDate().isBeforeNow()) {
      lane.setStatus(ZoomLaneStatus.ACTIVE);
    } else {
      lane.setStatus(ZoomLaneStatus.APPROVED);
    }
    lane = attachStandardSnapshotId(lane, zoomLaneDTO, contract.getServiceType(), Boolean.FALSE);
    manageOverlappingLanes(lane, lane.getStatus(), contract.getServiceType(),
        zoomLaneDTO.getForceOverlap());

    return zoomLaneRepository.save(lane);
  }

  private ZoomLaneStatus getLaneInitStatus(ZoomLaneDTO zoomLaneDTO, ClientContract contract) {
    // Only retail contracts with a non-empty ZOOM_CONSIGNOR_CODE attribute are compared with a
    // baseline; every other lane starts APPROVED.
    if (ServiceType.ZOOM_RETAIL.equals(contract.getServiceType())) {
      String consignorCode = CommonUtils
          .getAttributeValue(contract, "ZOOM_CONSIGNOR_CODE", null);
      if (!StringUtils.isEmpty(consignorCode)) {
        return getRetailConsignorLaneInitStatus(zoomLaneDTO);
      }
    }
    return ZoomLaneStatus.APPROVED;
  }

  private ZoomLaneStatus getRetailConsignorLaneInitStatus(ZoomLaneDTO zoomLaneDTO) {
    ZoomLaneBaseline zoomLaneBaseline = zoomLaneBaselineRepository
        .findByTypeAndOriginAndDestinationAndCftAndIsActiveIsTrue(LaneBaselineType.ZOOM_CONSIGNOR,
            zoomLaneDTO.getOriginCity(), zoomLaneDTO.getDestinationCity(), zoomLaneDTO.getCft());
    if (zoomLaneBaseline == null) {
      throw new CMSException(
          String.format("Retail consignor base line not found for from: %s, to: %s, for cft %f",
              zoomLaneDTO.getOriginCity(), zoomLaneDTO.getDestinationCity(),
              zoomLaneDTO.getCft()));
    }
    // A rate below the baseline for the same origin, destination and CFT goes to PENDING_BD_OWNER,
    // while an equal or higher rate is APPROVED: baseline 50 with rate 45 gives PENDING_BD_OWNER,
    // rate 50 gives APPROVED.
    if (zoomLaneDTO.getRate().compareTo(zoomLaneBaseline.getRate()) == -1) {
      return ZoomLaneStatus.PENDING_BD_OWNER;
    }
    return ZoomLaneStatus.APPROVED;
  }

  private ZoomLane attachStandardSnapshotId(ZoomLane lane, ZoomLaneDTO dto,
      ServiceType serviceType, boolean save) {
    // Only franchise and retail STANDARD lanes carry a snapshot. A duplicate's snapshot id set
    // during validation is reused; otherwise createRatesSnapshot saves a new snapshot or reuses
    // the latest one.
    if (!(serviceType.equals(ServiceType.ZOOM_FRANCHISE) || serviceType.equals(ServiceType.ZOOM_RETAIL))
        || !(lane.getLaneRateBasis().equals(LaneRateBasis.STANDARD))) {
      return lane;
    }

    if (!StringUtils.isEmpty(dto.getDuplicateStandardRateSnapshotId())) {
      lane.setStandardRateSnapshotId(dto.getDuplicateStandardRateSnapshotId());
    } else {
      lane = createRatesSnapshot(lane, serviceType);
    }

    if (save) {
      return zoomLaneRepository.save(lane);
    }
    return lane;
  }

  private ZoomLane fetchCorporateOrAirLaneFromVersion(String fromBranch, String toBranch,
      Integer cft, BusinessContext businessContext, Long rateVersion) {

    ZoomLane zoomLane = null;

    // Fetch from MetaStore
    RateDTO rateDTO = metaStoreService
        .fetchLaneRate(cft, businessContext, fromBranch, toBranch, null,
            rateVersion);

    // The returned lane's code is rebuilt from the version, origin and destination that MetaStore
    // reports, not from the arguments; with no rate, null is returned.
    if (rateDTO != null) {
      // Construct lane code
      String laneCode = null;
      // Only ZOOM_CORPORATE and DORTAVIK_AIR have a code format here; any other context throws.
      switch (businessContext) {
        case ZOOM_CORPORATE:
          laneCode = ZoomLaneUtil.createCorporateStandardLaneCode(cft,
              ServiceType.valueOf(businessContext.name()), rateDTO.getRateVersion(),
              rateDTO.getFromCode(), rateDTO.getToCode());
          break;
        case DORTAVIK_AIR:
          laneCode = ZoomLaneUtil.createAirStandardLaneCode(cft,
              ServiceType.valueOf(businessContext.name()), rateDTO.getRateVersion(),
              rateDTO.getFromCode(), rateDTO.getToCode());
          break;
        default:
          throw new CMSException("Invalid service type sent");
      }
      // The lane is built in memory only, with rate, CFT, route and isExpress false; contract,
      // dates and status stay unset.
      zoomLane = ZoomLane.builder().code(laneCode).rate(rateDTO.getRate())
          .cft(cft.doubleValue()).isExpress(Boolean.FALSE)
          .destinationCity(rateDTO.getToCode()).originCity(rateDTO.getFromCode()).build();
    }
    return zoomLane;
  }

  private ZoomLane fetchLaneForZoomRetailFromVersion(String fromBranch, String toBranch,
      Integer cft, BusinessContext serviceType, Long rateVersion) {

    ZoomLane zoomLane = null;

    // Fetch from MetaStore
    RateDTO rateDTO = metaStoreService
        .fetchLaneRate(cft, serviceType, fromBranch, toBranch, null, rateVersion);

    // Same as the corporate/air builder, except that the code always uses the R-RT format from
    // createRetailLaneCode.
    if (rateDTO != null) {
      // Construct lane code
      String laneCode = createRetailLaneCode(cft, serviceType, rateDTO.getRateVersion(),
          rateDTO.getFromCode(), rateDTO.getToCode());
      zoomLane = ZoomLane.builder().code(laneCode).rate(rateDTO.getRate())
          .cft(cft.doubleValue()).isExpress(Boolean.FALSE)
          .destinationCity(rateDTO.getToCode()).originCity(rateDTO.getFromCode()).build();
    }
    return zoomLane;
  }

  private ZoomLane createStandardRateLaneFromSnapshotLane(ZoomLane standardLane,
      ServiceType serviceType, String originCity, String destinationCity) {

    // Reads the stored standard lane's snapshot and picks the cell for the route using the 1-based
    // location order: order 3 gives row 2, order 7 gives column 6.
    StandardLaneRateSnapshot snapshot = standardLaneRateSnapshotRepository
        .readDistinctById(standardLane.getStandardRateSnapshotId());
    if (snapshot == null) {
      throw new CMSException(ResponseStatus.INTERNAL_ERROR.getErrorCode(),
          "Failed to fetch snapshot for existing lane");
    }
    List<List<BigDecimal>> rates = snapshot.getRates();
    Integer fromIdx;
    Integer toIdx;
    fromIdx = cacheFactory.getLocationCodeOrderMap().get(originCity) - 1;
    toIdx = cacheFactory.getLocationCodeOrderMap().get(destinationCity) - 1;
    // A row or column outside the matrix, or a null cell, means no standard rate for the route and
    // is reported as NOT_FOUND.
    if (rates.size() <= fromIdx || rates.get(fromIdx).size() <= toIdx
        || rates.get(fromIdx).get(toIdx) == null) {
      throw new CMSException(ResponseStatus.NOT_FOUND.getErrorCode(),
          String.format("No Standard Lane exists for the route: %s -> %s", originCity,
              destinationCity));
    }

    // Construct lane code
    String standardLaneCode = createStandardLaneCode(standardLane.getCode(), serviceType,
        originCity, destinationCity);
    // The lane takes contract, CFT, dates, express flag and rate basis from the stored standard
    // lane, but has no status or id.
    return ZoomLane.builder().code(standardLaneCode).rate(rates.get(fromIdx).get(toIdx))
        .destinationCity(destinationCity).originCity(originCity)
        .clientContractCode(standardLane.getClientContractCode()).cft(standardLane.getCft())
        .effectiveDate(standardLane.getEffectiveDate()).expiryDate(standardLane.getExpiryDate())
        .isExpress(standardLane.getIsExpress())
        .laneRateBasis(standardLane.getLaneRateBasis()).build();
  }

  private String createStandardLaneCode(String standardLaneCode, ServiceType serviceType,
      String fromCode, String toCode) {
    String laneCodeSubString = fetchLaneCodeSubString(serviceType);

    // Positional format arguments: 1 is RS or ZS, 2 the stored lane code, 3 the @@ separator, 4
    // and 5 the route. ZOOM_FRANCHISE with R-ZF-C1-LS00003, A1 and B1 gives
    // R-ZS@@R-ZF-C1-LS00003@@A1@@B1, which fetchZoomStandardLaneByCode parses back.
    return String.format("R-%1$s%3$s%2$s%3$s%4$s%3$s%5$s", laneCodeSubString, standardLaneCode,
        "@@", fromCode, toCode);
  }

  private String createRetailLaneCode(Integer cft,
          BusinessContext serviceType, Long rateVersion, String fromCode, String toCode) {

    // CFT 6, ZOOM_RETAIL, version 3, from A1 to B1 gives R-RT@@6@@ZOOM_RETAIL@@3@@A1@@B1, matching
    // the groups of fetchRetailLaneCodeRegex.
    return String
            .format("R-%1$s%2$s%3$d%2$s%4$s%2$s%5$d%2$s%6$s%2$s%7$s",
                    "RT", "@@", cft, serviceType.toString(),
                    rateVersion, fromCode, toCode);
  }

  private String fetchCorporateLaneCodeRegex() {
    // Produces R-ZT@@(\d+)@@(\w+)@@(\d+)@@(.+)@@(.+); \w+ matches letters, digits and underscores,
    // so enum names like ZOOM_CORPORATE fit the context group.
    return String
        .format("R-%1$s%2$s(\\d+)%2$s(\\w+)%2$s(\\d+)%2$s(.+)%2$s(.+)",
            "ZT", "@@");
  }

  private String fetchAirLaneCodeRegex() {
    // Same five groups as the corporate regex, differing only in the AT prefix.
    return String
        .format("R-%1$s%2$s(\\d+)%2$s(\\w+)%2$s(\\d+)%2$s(.+)%2$s(.+)",
            "AT", "@@");
  }

  private String fetchRetailLaneCodeRegex() {
    // Same five groups again, with the RT prefix written by createRetailLaneCode.
    return String
        .format("R-%1$s%2$s(\\d+)%2$s(\\w+)%2$s(\\d+)%2$s(.+)%2$s(.+)",
            "RT", "@@");
  }

  private String fetchStandardLaneCodeRegex(ServiceType serviceType) {
    // Group 1 allows only letters, digits and hyphens, so the stored lane code cannot contain @@;
    // groups 2 and 3 take the route.
    return String
        .format("R-%1$s%2$s([A-Za-z0-9-]+)%2$s(.+)%2$s(.+)",
            fetchLaneCodeSubString(serviceType), "@@");
  }

  private String fetchLaneCodeSubString(ServiceType serviceType) {
    // Only retail and franchise have snapshot-based standard lane codes; any other service type
    // throws.
    switch (serviceType) {
      case ZOOM_RETAIL:
        return "RS";
      case ZOOM_FRANCHISE:
        return "ZS";
      default:
        throw new CMSException("Cannot fetch laneCode substring for " + serviceType.getStr());
    }
  }

  @Override
  public PaginatedResponse<ZoomLaneDTO> readZoomLanes(ServiceType serviceType, List<String> codes,
      String clientContractCode, String standardLaneCode, Integer cft, Long activeFrom,
      Long activeTo, List<String> fromCities, List<String> destCities,
      List<ZoomLaneStatus> statuses, Integer pageNumber, Integer pageSize) {
    // The contract must exist and belong to the requested business before any lane is read.
    ClientContract clientContract = clientContractService.readClientContract(clientContractCode);
    if (clientContract == null) {
      throw new CMSException("No contract exist with contract code : " + clientContractCode);
    }
    if (!serviceType.equals(clientContract.getServiceType())) {
      throw new CMSException(
          "The contract " + clientContractCode + " does not belong to business " + serviceType);
    }

    LaneRateBasis laneRateBasis = null;
    // Franchise listings are limited to NEGOTIATED lanes; other businesses pass null as the rate
    // basis.
    if (ServiceType.ZOOM_FRANCHISE.equals(clientContract.getServiceType())) {
      laneRateBasis = LaneRateBasis.NEGOTIATED;
    }

    List<ZoomLaneDTO> zoomLaneDTOList = zoomLaneReadOnlyService
        .getPaginatedLanes(codes, clientContract, standardLaneCode, laneRateBasis, cft, activeFrom,
            activeTo, fromCities, destCities, statuses, pageNumber, pageSize);
    // The total count is given as -1; no count is computed here.
    return new PaginatedResponse<>(zoomLaneDTOList, -1L, pageNumber, pageSize);
  }

  /**
   * Candidates share contract, route and CFT and are in one of the given statuses; dates are
   * filtered in memory afterwards, and for an update the lane's own id is excluded.
   */
  private List<ZoomLane> getOverlappingLanes(ZoomLaneDTO zoomLaneDTO,
      List<ZoomLaneStatus> statuses) {

    // Get all possible overlapping lanes
    List<ZoomLane> existingLanes = zoomLaneRepository
        .findByClientContractCodeAndOriginCityAndDestinationCityAndCftAndStatusInAndIsActiveIsTrue(
            zoomLaneDTO.getClientContractCode(), zoomLaneDTO.getOriginCity(),
            zoomLaneDTO.getDestinationCity(), zoomLaneDTO.getCft(), statuses);

    // Now, filter out all lanes whose validities do not clash with given lane validity.
    existingLanes = filterByEffectiveAndExpiryDate(existingLanes, zoomLaneDTO.getEffectiveDate(),
        zoomLaneDTO.getExpiryDate());

    // Exclude the lane itself (For update)
    return zoomLaneDTO.getId() != null
        ? existingLanes.stream().filter(lane -> !zoomLaneDTO.getId().equals(lane.getId()))
        .collect(Collectors.toList()) : existingLanes;
  }

  // keep lanes whose validity period overlaps the given range
  private List<ZoomLane> filterByEffectiveAndExpiryDate(List<ZoomLane> lanes, DateTime fromDate,
      DateTime toDate) {
    // Both ends are inclusive: a lane valid over days 1 to 31 clashes with a range starting on day
    // 31, but not with one starting on day 32.
    return lanes.stream()
        .filter(lane -> lane.getExpiryDate().getMillis() >= fromDate.getMillis() && lane
            .getEffectiveDate().getMillis() <= toDate.getMillis())
        .collect(Collectors.toList());
  }

  @Override
  @Transactional
  public void manageOverlappingLanes(final ZoomLane lane, final ZoomLaneStatus toStatus,
      final ServiceType serviceType, final Boolean forceOverlap) {
    List<ZoomLaneStatus> statuses = new ArrayList<>();
    // Pending targets (NOT_SUBMITTED, PENDING_BD_OWNER, PENDING_FINANCE_MANAGER) clash only with
    // pending lanes, and APPROVED or ACTIVE targets only with approved or active lanes; any other
    // target status returns with no overlap handling.
    switch (toStatus) {
      case NOT_SUBMITTED:
      case PENDING_BD_OWNER:
      case PENDING_FINANCE_MANAGER:
        statuses = Arrays
            .asList(ZoomLaneStatus.NOT_SUBMITTED, ZoomLaneStatus.PENDING_BD_OWNER,
                ZoomLaneStatus.PENDING_FINANCE_MANAGER);
        break;
      case APPROVED:
      case ACTIVE:
        statuses = Arrays.asList(ZoomLaneStatus.ACTIVE, ZoomLaneStatus.APPROVED);
        break;
      default:
        return;
    }

    // Get all possible overlapping lanes
    List<ZoomLane> overlappingLanes = getOverlappingLanes(lane, serviceType, statuses);
    if (CollectionUtils.isEmpty(overlappingLanes)) {
      return;
    }

    // Lanes found, now check if we want to overlap.
    if (forceOverlap != null && forceOverlap) {
      log.info("Handling {} overlapping lanes", overlappingLanes.size());
      overlappingLanes.forEach(old -> handleOverlappingLane(lane, old, serviceType));
      zoomLaneRepository.saveAll(overlappingLanes);
    } else {
      List<String> overlappingLaneCodes = overlappingLanes.stream().map(ZoomLane::getCode)
          .collect(Collectors.toList());
      throw new CMSException(Constants.OVERLAPPING_LANES_EXCEPTION, overlappingLaneCodes.toString());
    }
  }

  private List<ZoomLane> getOverlappingLanes(ZoomLane newLane, ServiceType serviceType,
      List<ZoomLaneStatus> statuses) {
    // Corporate, ZOOM_ECOMMERCE and air lanes clash by route; for other services the rate basis
    // decides: STANDARD lanes clash by contract, CFT and dates whatever the route, MANUAL and
    // every other basis by route. The new lane's own code is passed to each query.
    if (ServiceType.ZOOM_CORPORATE.equals(serviceType) || ServiceType.ZOOM_ECOMMERCE
        .equals(serviceType) || ServiceType.DORTAVIK_AIR.equals(serviceType)) {
      return zoomLaneRepository.getCorporateOverlappingLanes(newLane.getClientContractCode(),
          newLane.getCode(), newLane.getCft(), newLane.getOriginCity(),
          newLane.getDestinationCity(), statuses, newLane.getEffectiveDate(),
          newLane.getExpiryDate());
    } else {
      if (newLane.getLaneRateBasis().equals(LaneRateBasis.STANDARD)) {
        return zoomLaneRepository.getStandardOverlappingLanes(newLane.getClientContractCode(),
            newLane.getCode(), newLane.getCft(), newLane.getEffectiveDate(), newLane.getExpiryDate(),
            statuses);
      } else if (newLane.getLaneRateBasis().equals(LaneRateBasis.MANUAL)) {
        return zoomLaneRepository.getManualOverlappingLanes(newLane.getClientContractCode(),
            newLane.getCode(), newLane.getCft(), newLane.getOriginCity(),
            newLane.getDestinationCity(), statuses, newLane.getEffectiveDate(),
            newLane.getExpiryDate());
      } else {
        return zoomLaneRepository.getNegotiatedOverlappingLanes(newLane.getClientContractCode(),
            newLane.getCode(), newLane.getCft(), newLane.getOriginCity(),
            newLane.getDestinationCity(), statuses, newLane.getEffectiveDate(),
            newLane.getExpiryDate());
      }
    }
  }

  @Override
  @Transactional
  public void globalActivateZoomLanesLite() {
    // One timestamp is used for both lane tables so they activate against the same instant; the
    // logged duration is in whole seconds.
    long curr = System.currentTimeMillis();
    log.info("Auto activating zoom-lanes");
    zoomLaneRepository.activateZoomLanesLite(curr);
    zoomLaneSuccessorRepository.activateZoomLanesSuccessorLite(curr);
    log.info("Auto activated zoom-lanes in {} seconds" , (System.currentTimeMillis() - curr) / 1000);
  }

  @Override
  @Transactional
  @Deprecated
  public void autoActivateLite(List<String> zoomLaneCodes) {
    if (CollectionUtils.isEmpty(zoomLaneCodes)) {
      return;
    }
    // One ledger row per code records a system APPROVED to ACTIVE move; the lanes are updated in
    // bulk first and the ledger rows saved after.
    List<EntityActionLedger> entityActionLedgers = new ArrayList<>();
    for (String lane : zoomLaneCodes) {
      EntityActionLedger entityActionLedger = new EntityActionLedger();
      entityActionLedger.setCreatedBy("SYSTEM");
      entityActionLedger.setCreatedTimestamp(DateTime.now());
      entityActionLedger.setEntityCode(lane);
      entityActionLedger.setEntityType(EntityType.LANE.name());
      entityActionLedger.setNotificationSent(false);
      entityActionLedger.setFromStateCode(ZoomLaneStatus.APPROVED.name());
      entityActionLedger.setFromStateName(ZoomLaneStatus.APPROVED.name());
      entityActionLedger.setToStateCode(ZoomLaneStatus.ACTIVE.name());
      entityActionLedger.setToStateName(ZoomLaneStatus.ACTIVE.name());
      entityActionLedger.setRemarks("Periodic System action");
      entityActionLedgers.add(entityActionLedger);
    }
    zoomLaneRepository.autoActivateLite(zoomLaneCodes);
    entityActionLedgerRepositoryTemp.saveAll(entityActionLedgers);
  }

  @Override
  @Transactional
  public void autoExpireDiscardLiteV2(String contractCode) {
    // Limited to one contract and to lanes in the six statuses from getUnexpiredStatusStrings.
    zoomLaneRepository.autoExpireDiscardLiteV2(contractCode, getUnexpiredStatusStrings());
  }

  @Override
  @Transactional
  public void globalAutoExpireDiscardLiteV2() {
    long curr = System.currentTimeMillis();
    log.info("Auto expire/discarding zoom-lanes...");
    // Both tables get the same status list, and each reads the current time through its own
    // DateTime.now() call.
    zoomLaneRepository
        .globalAutoExpireDiscardLiteV2(DateTime.now().getMillis(), getUnexpiredStatusStrings());
    zoomLaneSuccessorRepository
        .expireLite(DateTime.now().getMillis(), getUnexpiredStatusStrings());
    log.info("Auto expire/discard completed for zoom-lanes in {} seconds" , (System.currentTimeMillis() - curr) / 1000);
  }

  @Override
  @Transactional
  @Deprecated
  public void autoExpireDiscardLite(List<String> zoomLaneCodes, String fromStatus,
      String customRemarks) {
    if (CollectionUtils.isEmpty(zoomLaneCodes)) {
      return;
    }
    // Lanes leaving ACTIVE or APPROVED become EXPIRED; from any other status they become
    // DISCARDED, so fromStatus PENDING_BD_OWNER gives DISCARDED.
    ZoomLaneStatus toStatus = CommonUtils
        .equalsAny(fromStatus, ZoomLaneStatus.ACTIVE.name(), ZoomLaneStatus.APPROVED.name()) ?
        ZoomLaneStatus.EXPIRED : ZoomLaneStatus.DISCARDED;
    List<EntityActionLedger> entityActionLedgers = new ArrayList<>();
    for (String lane : zoomLaneCodes) {
      EntityActionLedger entityActionLedger = new EntityActionLedger();
      entityActionLedger.setCreatedBy("SYSTEM");
      entityActionLedger.setCreatedTimestamp(DateTime.now());
      entityActionLedger.setEntityCode(lane);
      entityActionLedger.setEntityType(EntityType.LANE.name());
      entityActionLedger.setFromStateCode(fromStatus);
      entityActionLedger.setNotificationSent(false);
      entityActionLedger.setFromStateName(fromStatus);
      entityActionLedger.setToStateCode(toStatus.name());
      entityActionLedger.setToStateName(toStatus.name());
      // A null customRemarks falls back to the periodic-action remark, while the log lines show
      // the raw value.
      entityActionLedger.setRemarks(
          customRemarks != null ? customRemarks : "Periodic System action");
      entityActionLedgers.add(entityActionLedger);
    }
    log.info("Marking {} negotiated lanes as {}. Remarks - {}", zoomLaneCodes.size(), toStatus,
        customRemarks);
    zoomLaneRepository.autoExpireDiscardLite(zoomLaneCodes, toStatus.name());
    log.info("Marked {} negotiated lanes as {}.", zoomLaneCodes.size(), toStatus);
    entityActionLedgerRepositoryTemp.saveAll(entityActionLedgers);
    log.info("Persisted action ledger for status change to {} for {} negotiatied lanes",
        toStatus, zoomLaneCodes.size());
  }

  @Override
  public Map<String, StandardLaneDto> getStandardLanesForContract(String contractCode,
      List<ZoomLaneStatus> statuses) {
    Map<String, StandardLaneDto> laneMap = new LinkedHashMap<>();
    // A missing or empty status list falls back to APPROVED and ACTIVE.
    List<ZoomLaneStatus> laneStatuses = !CollectionUtils.isEmpty(statuses) ? statuses
        : Arrays.asList(overlappingStatusForApproval);
    List<ZoomLane> lanes = zoomLaneRepository
        .findByClientContractCodeAndLaneRateBasisAndStatusInAndIsActiveIsTrueOrderByEffectiveDate(
            contractCode,
            LaneRateBasis.STANDARD, laneStatuses);
    if (!CollectionUtils.isEmpty(lanes)) {
      // Lanes arrive ordered by effective date and the LinkedHashMap keeps that order; if a code
      // repeats, the later row replaces the earlier value.
      laneMap = lanes.stream()
          .collect(Collectors.toMap(ZoomLane::getCode, this::buildStandardLaneDto,
              (first, second) -> second, LinkedHashMap::new));
    }
    return laneMap;
  }

  private StandardLaneDto buildStandardLaneDto(ZoomLane lane) {
    return StandardLaneDto.builder().code(lane.getCode()).cft(lane.getCft())
        .effectiveDate(lane.getEffectiveDate()).expiryDate(lane.getExpiryDate()).build();
  }

  @Override
  public List<String> getAlternateLanes(String laneCode, ServiceType serviceType, String clientCode) {
    // Only ZOOM_CORPORATE with a code starting R-ZC-CON-, R-ZT or R-ZX is accepted; anything else
    // is BAD_REQUEST.
    if (!ServiceType.ZOOM_CORPORATE.equals(serviceType) || !(laneCode
        .startsWith("R-ZC-CON-")
        || laneCode.startsWith("R-ZT") || laneCode.startsWith("R-ZX"))) {
      throw new CMSException(ResponseStatus.BAD_REQUEST.getErrorCode(),
          "This feature is allowed only for Zoom Corporate.");
    }
    ZoomLaneDTO laneDTO = readLaneByCode(laneCode);
    // Alternates are successor lanes whose code starts with R-ZC-CON- followed by the client code,
    // on the same route and CFT as the resolved lane, in ACTIVE or EXPIRED status; the trailing %
    // makes the client code a prefix match.
    String laneCodeLike = "R-ZC-CON-" +
        clientCode + "%";
    List<ZoomLaneSuccessor> lanes = zoomLaneSuccessorRepository
        .findByCodeLikeAndOriginCityAndDestinationCityAndCftAndStatusInAndIsActiveIsTrue(
            laneCodeLike, laneDTO.getOriginCity(),
            laneDTO.getDestinationCity(), laneDTO.getCft(),
            Arrays.asList(ZoomLaneStatus.ACTIVE, ZoomLaneStatus.EXPIRED));
    if (lanes == null) {
      return Collections.emptyList();
    }
    return lanes.stream().map(ZoomLaneSuccessor::getCode).collect(Collectors.toList());
  }

  private void doAutoTagLane(FailedConsignmentLiteDTO failedConsignmentLiteDTO,
      AutoTagLaneToFailedCnDTO responseDTO) {
    // Finds the client's most recent active corporate contract for the consignment's service type,
    // movement type and booking time; when there is none, responseDTO is left untouched.
    ClientContract clientContract = clientContractService.readRecentActiveCorporateContract(
        failedConsignmentLiteDTO.getCmsClientCode(),
        ServiceType.valueOf(failedConsignmentLiteDTO.getServiceType()),
        failedConsignmentLiteDTO.getCnMovementType(), failedConsignmentLiteDTO.getBookingTimestamp());
    if (clientContract == null) {
      log.info("[FAILED-CN]: No contract found for client {}", failedConsignmentLiteDTO.getCmsClientCode());
      return;
    }
    // The lane is resolved for that contract at the booking time from branch and PC codes; only
    // when a lane is found are the cnote, the lite contract and the lane written into responseDTO.
    ZoomLaneDTO laneDTO = zoomLaneConversionService.convert(zoomLaneReadOnlyService.readActiveLaneForContract(clientContract, null,
        failedConsignmentLiteDTO.getFromBranchCode(), failedConsignmentLiteDTO.getToBranchCode(),
        failedConsignmentLiteDTO.getFromPcCode(), failedConsignmentLiteDTO.getToPcCode(),
        ServiceType.ZOOM_CORPORATE,
        new DateTime(failedConsignmentLiteDTO.getBookingTimestamp())));
    if (laneDTO == null) {
      log.info("[FAILED-CN]: No lane found for client contract {}, cnote {}"
          , clientContract.getCode(), failedConsignmentLiteDTO.getCnote());
      return;
    }
    responseDTO.setCnote(failedConsignmentLiteDTO.getCnote());
    responseDTO.setClientContractDTO(clientContractService.convertLite(clientContract));
    responseDTO.setZoomLaneDTO(laneDTO);
  }

  @Override
  public AutoTagLaneToFailedCnDTO readAutoTagLaneSugggestion(
      FailedConsignmentLiteDTO failedConsignmentLiteDTO, AutoTagLaneToFailedCnDTO responseDTO) {
    // Returns the same responseDTO it was given, filled in or left unchanged.
    doAutoTagLane(failedConsignmentLiteDTO, responseDTO);
    return responseDTO;
  }

  @Override
  public List<ZoomLaneDTO> readZoomLanesByCode(Set<String> actualCodes) {
    if (CollectionUtils.isEmpty(actualCodes)) {
      throw new CMSException("Empty list of codes sent in request");
    }
    // Copied into a mutable set so that duplicates collapse and the codes built from rates can be
    // removed before the repository lookup.
    Set<String> codes = new HashSet<>(actualCodes);
    List<ZoomLaneDTO> standardZoomLaneDTOs = new ArrayList<>();
    List<ZoomLaneDTO> fallbackZoomLaneDTOs = new ArrayList<>();
    Set<String> standardLaneCodes = new HashSet<>();
    Set<String> fallbackLaneCodes = new HashSet<>();
    List<ZoomLaneDTO> airStandardZoomLaneDTOs = new ArrayList<>();
    Set<String> airStandardLaneCodes = new HashSet<>();

    for (String laneCode : codes) {
      // R-ZT is tested by its own if and R-AT/R-ZX by a second one, but no code starts with two of
      // these prefixes, so each code lands in one group; every such code is resolved one at a time
      // and throws if invalid.
      if (laneCode.startsWith("R-ZT")) {
        standardLaneCodes.add(laneCode);
        standardZoomLaneDTOs.add(fetchCorporateOrAirLaneByCode(laneCode));
      }
      if (laneCode.startsWith("R-AT")) {
        airStandardLaneCodes.add(laneCode);
        airStandardZoomLaneDTOs.add(fetchCorporateOrAirLaneByCode(laneCode));
      } else if (laneCode.startsWith("R-ZX")){
        fallbackLaneCodes.add(laneCode);
        fallbackZoomLaneDTOs.add(fetchZoomCorporateReturnFallbackLaneByCode(laneCode));
      }
    }
    codes.removeAll(standardLaneCodes);
    codes.removeAll(fallbackLaneCodes);
    codes.removeAll(airStandardLaneCodes);

    List<ZoomLaneDTO> manualZoomLaneDTOs = new ArrayList<>();
    // The remaining codes are read in one query for active rows; codes with no such row are simply
    // absent from the result.
    if (!codes.isEmpty()) {
      manualZoomLaneDTOs = zoomLaneConversionService.convert(
          zoomLaneRepository.readByCodeInAndIsActiveIsTrue(codes), null);
    }
    List<ZoomLaneDTO> zoomLaneDTOs = new ArrayList<>();
    // Result order is corporate standard, return fallback, air standard, then stored lanes; order
    // within each group follows set iteration.
    zoomLaneDTOs.addAll(standardZoomLaneDTOs);
    zoomLaneDTOs.addAll(fallbackZoomLaneDTOs);
    zoomLaneDTOs.addAll(airStandardZoomLaneDTOs);

    zoomLaneDTOs.addAll(manualZoomLaneDTOs);
    return zoomLaneDTOs;
  }

  @Override
  public RateDTO getApplicableStandardRate(String standardLaneCode, String origin,
      String destination, ServiceType serviceType) {
    // The snapshot of the active standard lane is consulted first, and its cell for origin and
    // destination is used when present.
    ZoomLane standardLane = getZoomLaneByCode(standardLaneCode, true);
    List<List<BigDecimal>> rates = getStandardLaneRateSnapshot(standardLane).getRates();
    Map<String, Integer> locationCodeOrderMap = cacheFactory.getLocationCodeOrderMap();
    try {
      Integer fromIndex = locationCodeOrderMap.get(origin) - 1;
      Integer toIndex = locationCodeOrderMap.get(destination) - 1;

      // Both indexes are compared with the row count; an unknown location code unboxes null and
      // throws, and that or an out-of-range column is caught and reported as invalid location
      // codes.
      if (rates.size() > fromIndex && rates.size() > toIndex
          && rates.get(fromIndex).get(toIndex) != null) {
        return RateDTO.builder()
            .cft(standardLane.getCft().intValue())
            .serviceType(serviceType.name())
            .rate(rates.get(fromIndex).get(toIndex))
            .fromCode(origin)
            .toCode(destination).build();
      }
    } catch (Exception e) {
      throw new CMSException("Invalid Location Codes.");
    }
    // A null or out-of-range cell falls back to the latest MetaStore rate for the lane's CFT and
    // service, with no rate version.
    return metaStoreService.fetchLaneRate(standardLane.getCft().intValue(),
        BusinessContext.valueOf(serviceType.toString()),
        origin, destination, null,
        null);
  }

  private List<String> getUnexpiredStatusStrings() {
    // The six non-terminal lane statuses used in this class, as names; queries taking this list
    // leave EXPIRED and DISCARDED lanes alone.
    return Arrays.asList(ZoomLaneStatus.REJECTED.name(), ZoomLaneStatus.ACTIVE.name(),
        ZoomLaneStatus.APPROVED.name(), ZoomLaneStatus.PENDING_BD_OWNER.name(),
        ZoomLaneStatus.PENDING_FINANCE_MANAGER.name(), ZoomLaneStatus.NOT_SUBMITTED.name());
  }

  private void handleOverlappingLane(final ZoomLane newLane, final ZoomLane oldLane,
      ServiceType serviceType) {
    log.info("Handling overlap of lane {}", oldLane.getCode());
    DateTime newEffectiveDate = null;
    DateTime newExpiryDate = null;
    // When newLane.shadows(oldLane) holds, the old lane is discarded outright and no new dates are
    // recorded for its negotiated lanes.
    if (newLane.shadows(oldLane)) {
      changeStatus(oldLane.getCode(), ZoomLaneStatus.DISCARDED, Boolean.TRUE,
          "Lane is overlapped by " + newLane.getCode(), Boolean.TRUE);
    } else if (newLane.overlapsOnLeft(oldLane)) {
      // The old lane's effective date moves to one millisecond after the new lane's expiry, so new
      // expiry T gives old effective T + 1 ms; it is saved, then becomes EXPIRED if it was ACTIVE
      // or APPROVED and DISCARDED otherwise.
      oldLane.setEffectiveDate(newLane.getExpiryDate().plusMillis(1));
      newEffectiveDate = newLane.getExpiryDate().plusMillis(1);
      zoomLaneRepository.save(oldLane);
      ZoomLaneStatus oldLaneToStatus = CommonUtils
          .equalsAny(oldLane.getStatus(), ZoomLaneStatus.ACTIVE, ZoomLaneStatus.APPROVED) ?
          ZoomLaneStatus.EXPIRED : ZoomLaneStatus.DISCARDED;
      changeStatus(oldLane.getCode(), oldLaneToStatus, Boolean.TRUE,
          "Lane is overlapped by " + newLane.getCode(), Boolean.TRUE);
    } else if (newLane.overlapsOnRight(oldLane)) {
      // The old lane's expiry becomes one millisecond before the new effective date, so E gives E
      // − 1 ms; the lane is kept and only expired or discarded by autoActivateOrExpire when that
      // new expiry is already past.
      oldLane.setExpiryDate(newLane.getEffectiveDate().minusMillis(1));
      newExpiryDate = newLane.getEffectiveDate().minusMillis(1);
      autoActivateOrExpire(oldLane, "Lane is overlapped by " + newLane.getCode(), true);
    }
    // For franchise and retail STANDARD lanes, the negotiated lanes under the overlapped standard
    // lane follow it, using whichever date was changed above.
    if ((ServiceType.ZOOM_FRANCHISE.equals(serviceType) || ServiceType.ZOOM_RETAIL.equals(serviceType)) && LaneRateBasis.STANDARD
        .equals(newLane.getLaneRateBasis())) {
      handleStandardLaneOverlap(oldLane.getCode(), newLane.getCode(), newEffectiveDate,
          newExpiryDate);
    }
  }

  private void handleStandardLaneOverlap(String overlappedStandardLaneCode,
      String newStandardLaneCode,
      DateTime newEffectiveDate, DateTime newExpiryDate) {
    // The overlapped lane is read again to see the status changeStatus has just given it.
    ZoomLane overlappedStandardLane = zoomLaneRepository
        .findByCodeAndIsActiveIsTrue(overlappedStandardLaneCode);
    // A DISCARDED parent discards all its negotiated lanes. Otherwise a moved effective date or
    // expiry is pushed to its negotiated lanes, followed by the matching autoDiscardCrushed query
    // with the same date, and an EXPIRED parent then also expires or discards its negotiated lanes
    // still in a non-terminal status.
    if (overlappedStandardLane.getStatus().equals(ZoomLaneStatus.DISCARDED)) {
      // discard the negotiated lanes of the discarded standard lane
      log.info("Auto discarding all the negotiated lanes of the parent standard lane {}",
          overlappedStandardLane.getCode());
      zoomLaneRepository.autoDiscardNegotiatedLaneLite(overlappedStandardLane.getCode());
      log.info("Auto discarded all the negotiated lanes of the parent standard lane {}",
          overlappedStandardLane.getCode());
    } else {
      if (newEffectiveDate != null) {
        log.info("Updating effective date of negotiated lanes of standard lane {}",
            overlappedStandardLane.getCode());
        zoomLaneRepository.updateEffectiveOfNegotiatedLaneLite(overlappedStandardLaneCode,
            newEffectiveDate.getMillis());
        zoomLaneRepository.autoDiscardCrushedNegotiatedByNewEffective(overlappedStandardLaneCode,
            newEffectiveDate.getMillis());
        log.info("Updated effective date of negotiated lanes of standard lane {}",
            overlappedStandardLane.getCode());
      } else if (newExpiryDate != null) {
        log.info("Updating expiry date of negotiated lanes of standard lane {}",
            overlappedStandardLane.getCode());
        zoomLaneRepository.updateExpiryOfNegotiatedLaneLite(overlappedStandardLaneCode,
            newExpiryDate.getMillis());
        zoomLaneRepository.autoDiscardCrushedNegotiatedByNewExpiry(overlappedStandardLaneCode,
            newExpiryDate.getMillis());
        log.info("Updated expiry date of negotiated lanes of standard lane {}",
            overlappedStandardLane.getCode());
      }
      if (overlappedStandardLane.getStatus().equals(ZoomLaneStatus.EXPIRED)) {
        log.info("Auto expiring/discarding negotiated lanes of standard lane {}",
            overlappedStandardLane.getCode());
        zoomLaneRepository
            .autoExpireDiscardNegotiatedLanes(overlappedStandardLaneCode, getUnexpiredStatusStrings());
      }
    }

  }

  private String buildLaneCode(ZoomLaneDTO zoomLaneDTO, ServiceType serviceType,
      Integer autoGeneratedSequence) {

    String serviceString = getLaneServiceString(serviceType);
    // Only STANDARD gives S; MANUAL and NEGOTIATED both give M.
    String laneRateBasisString =
        LaneRateBasis.STANDARD.equals(zoomLaneDTO.getLaneRateBasis()) ? "S" : "M";

    // Negotiated lanes are numbered within their parent standard lane's sequence, all others
    // within the contract's sequence.
    String entityCode =
        LaneRateBasis.NEGOTIATED.equals(zoomLaneDTO.getLaneRateBasis()) ? zoomLaneDTO
            .getParentStandardLaneCode() : zoomLaneDTO.getClientContractCode();
    int nextSequence = autoGeneratedSequence != null ?
        autoGeneratedSequence :
        sequenceService.getAndUpdateNextSequence(CMSEntityType.LANE, entityCode);
    String laneCode;
    // Negotiated codes reuse the parent code with R-RS or R-ZS replaced by R-RN or R-ZF, then
    // append -LM and five digits, so sequence 12 ends in -LM00012. Other codes are
    // R-<service>-<contract>-L<S or M><5 digits>, so a retail manual lane in contract C1 with
    // sequence 7 gives R-RN-C1-LM00007.
    if (LaneRateBasis.NEGOTIATED.equals(zoomLaneDTO.getLaneRateBasis())) {
      String laneCodeSubString = getNegotiatedLaneCodeSubString(serviceType);
      String laneCodePrefix = zoomLaneDTO.getParentStandardLaneCode()
          .replaceFirst("R-" + laneCodeSubString, "R-" + serviceString);
      laneCode = String
          .format("%s-%s%s%05d", laneCodePrefix, "L", laneRateBasisString, nextSequence);
    } else {
      laneCode = String
          .format("R-%s-%s-%s%s%05d", serviceString, zoomLaneDTO.getClientContractCode(),
              "L", laneRateBasisString, nextSequence);
    }
    return laneCode;
  }

  private String getLaneServiceString(ServiceType serviceType) {
    // Only corporate, air, retail and franchise have stored lane codes; any other type throws.
    switch (serviceType) {
      case ZOOM_CORPORATE:
        return "ZC";
      case DORTAVIK_AIR:
        return "AC";
      case ZOOM_RETAIL:
        return "RN";
      case ZOOM_FRANCHISE:
        return "ZF";
      default:
        throw new CMSException(
            "Service Type: " + serviceType.getStr() + " cannot have a manul/negotiated/standard "
                + "lane.");
    }
  }

  private String getNegotiatedLaneCodeSubString(ServiceType serviceType) {
    String laneCodeSubString;
    // Only retail and franchise standard codes have a prefix that negotiated codes replace; any
    // other type throws.
    switch (serviceType) {
      case ZOOM_RETAIL:
        laneCodeSubString = "RS";
        break;
      case ZOOM_FRANCHISE:
        laneCodeSubString = "ZS";
        break;
      default:
        throw new CMSException(
            "Service Type: " + serviceType.getStr() + " cannot have a negotiated lane.");
    }
    return laneCodeSubString;
  }

  private BigDecimal getLaneRate(Integer cft, String originCity, String destinationCity,
      ServiceType serviceType) {

    // Latest MetaStore rate for the route, with no version; null when MetaStore returns nothing.
    RateDTO rate = metaStoreService.fetchLaneRate(cft, BusinessContext.valueOf(serviceType.name()),
        originCity,
        destinationCity, null, null);
    return rate != null ? rate.getRate() : null;
  }

  private boolean autoApprove(ZoomLane lane, ZoomLaneStatus toStatus, ServiceType serviceType) {
    // Only targets outside REJECTED, EXPIRED, NOT_SUBMITTED, DISCARDED, ACTIVE and APPROVED, such
    // as the pending approval steps, can be auto-approved.
    if (!toStatus.equals(ZoomLaneStatus.REJECTED) && !toStatus.equals(ZoomLaneStatus.EXPIRED)
        && !toStatus.equals(ZoomLaneStatus.NOT_SUBMITTED) && !toStatus
        .equals(ZoomLaneStatus.DISCARDED) && !toStatus.equals(ZoomLaneStatus.ACTIVE)
        && !toStatus.equals(ZoomLaneStatus.APPROVED)) {
      if (LaneRateBasis.STANDARD.equals(lane.getLaneRateBasis())) {
        return true;
      } else if (LaneRateBasis.MANUAL.equals(lane.getLaneRateBasis())) {
        BigDecimal standardRate = getLaneRate(lane.getCft().intValue(), lane.getOriginCity(),
            lane.getDestinationCity(), serviceType);
        // MANUAL lanes priced at or above the standard rate skip approval: standard 100 with lane
        // 120 or 100 gives compareTo −1 or 0, below 1, so approved, while lane 90 gives 1 and is
        // not. No standard rate means no auto approval, and NEGOTIATED lanes never auto-approve.
        if (standardRate != null && standardRate.compareTo(lane.getRate()) < 1) {
          return true;
        }
      }
      return false;
    }
    return false;
  }

  @Override
  public Boolean validateStandardRate(Integer cft, ServiceType serviceType, String origin,
      String destination, BigDecimal inputRate) {
    BigDecimal rate = getLaneRate(cft, origin, destination, serviceType);
    // compareTo ignores scale, so 100.0 and 100.00 match; a missing standard rate gives false.
    return rate != null && inputRate.compareTo(rate) == 0;
  }

  private Boolean checkIfAllRatesNull(List<List<BigDecimal>> snapshotRates) {
    // Also returns true for an empty matrix, because there is then no non-null cell.
    for (List<BigDecimal> row : snapshotRates) {
      for (BigDecimal rate : row) {
        if (rate != null) {
          return false;
        }
      }
    }
    return true;
  }

  private void validateRates(ZoomLaneDTO zoomLaneDTO, ServiceType serviceType) {
    // Corporate, air and ZOOM_ECOMMERCE STANDARD lanes must quote exactly the current MetaStore
    // rate; NEGOTIATED lanes of any service need exactly one backing standard lane.
    if ((ServiceType.ZOOM_CORPORATE.equals(serviceType)
        || ServiceType.DORTAVIK_AIR.equals(serviceType) || ServiceType.ZOOM_ECOMMERCE
        .equals(serviceType))
        && LaneRateBasis.STANDARD.equals(zoomLaneDTO.getLaneRateBasis())) {
      if (!validateStandardRate(zoomLaneDTO.getCft().intValue(), serviceType,
          zoomLaneDTO.getOriginCity(),
          zoomLaneDTO.getDestinationCity(), zoomLaneDTO.getRate())) {
        throw new CMSException("Standard does not match in system. It might have changed." +
            " Please try again.");
      }
    }
    if (LaneRateBasis.NEGOTIATED.equals(zoomLaneDTO.getLaneRateBasis())) {
      validateStandardRateBackingNegotiatedRate(zoomLaneDTO);
    }
  }

  private void validateLocationCodes(String originCode, String destinationCode) {
    Map<String, String> locationMap = cacheFactory.getLocationCodesMap();
    // Only keys of the cached location map are valid codes, for origin and destination alike.
    if (!locationMap.containsKey(originCode) || !locationMap.containsKey(destinationCode)) {
      throw new CMSException("Invalid Origin/Destination Location Code");
    }
  }

  private void validateNegotiatedLaneDates(String standardRateLaneCode, DateTime effectiveDate,
      DateTime expiryDate) {
    ZoomLane existingStandardLane = getZoomLaneByCode(standardRateLaneCode, true);
    // The parent must exist as an active row (failFast), be neither EXPIRED nor DISCARDED, and
    // enclose the negotiated window with both ends inclusive.
    if (ZoomLaneStatus.EXPIRED.equals(existingStandardLane.getStatus())
        || ZoomLaneStatus.DISCARDED.equals(existingStandardLane.getStatus())
        || expiryDate.getMillis() > existingStandardLane.getExpiryDate().getMillis()
        || effectiveDate.getMillis() < existingStandardLane.getEffectiveDate().getMillis()) {

      throw new CMSException(ResponseStatus.BAD_REQUEST.getErrorCode(),
          "A Negotiated Lane can only be created within the bounds of corresponding standard lane.");
    }
  }

  private void validateStandardRateBackingNegotiatedRate(ZoomLaneDTO zoomLaneDTO) {
    // Looks for APPROVED or ACTIVE STANDARD lanes of the same contract and CFT whose window
    // encloses the negotiated one; zero matches or more than one both throw.
    List<ZoomLane> lanes = zoomLaneRepository
        .findByClientContractCodeAndCftAndLaneRateBasisAndEffectiveDateLessThanEqualAndExpiryDateGreaterThanEqualAndStatusInAndIsActiveIsTrue(
            zoomLaneDTO.getClientContractCode(), zoomLaneDTO.getCft(), LaneRateBasis.STANDARD,
            zoomLaneDTO.getEffectiveDate(), zoomLaneDTO.getExpiryDate(),
            Arrays.asList(ZoomLaneStatus.APPROVED, ZoomLaneStatus.ACTIVE));
    if (CollectionUtils.isEmpty(lanes)) {
      throw new CMSException("No Standard Rates exist for this Contract in given time range.");
    }
    if (lanes.size() > 1) {
      throw new CMSException(
          "Multiple standard lanes backing this negotiated lane. Please report to product support");
    }
  }

  private String getLocationNameByCode(String code) {
    // Null or empty codes return null without touching the cache.
    if (!StringUtils.isEmpty(code)) {
      return cacheFactory.getLocationCodesMap().get(code);
    }
    return null;
  }

  private void createActionLedgerOnCreate(ZoomLane lane) {
    // Records creation as a transition from no state to the lane's current status, with no
    // remarks.
    EntityAction entityAction = EntityAction.builder()
        .fromStateCode(null)
        .toStateCode(lane.getStatus().toString()).entityCode(lane.getCode())
        .entityType(EntityType.LANE).build();
    entityApprovalService.recordTransition(entityAction);
  }

  private boolean isUpdateAuthorized(ZoomLane zoomLane) {
    // Without any roles in the current context no update is authorised.
    Set<String> authorities = UserContext.current().getAccessRoleSet();
    if (!CollectionUtils.isEmpty(authorities)) {
      if ((ZoomLaneStatus.APPROVED.equals(zoomLane.getStatus())
          || ZoomLaneStatus.ACTIVE.equals(zoomLane.getStatus()))
          && isChecker2(authorities)) {
        return true;
      }
      if ((ZoomLaneStatus.NOT_SUBMITTED.equals(zoomLane.getStatus())
          || ZoomLaneStatus.REJECTED.equals(zoomLane.getStatus())) && isMaker(authorities)) {
        return true;
      }
    }
    return false;
  }

  private boolean isChecker2(Set<String> authorities) {
    return authorities.contains(Role.ROLE_ZOOM_LANE_CHECKER_2.name());
  }

  private boolean isMaker(Set<String> authorities) {
    return authorities.contains(Role.ROLE_ZOOM_LANE_MAKER.name());
  }

  @Override
  @Transactional
  @Deprecated
  public void updateExpiryOfLanesAsPerContract(List<String> laneCodes, Long contractExpiryDate) {
    // Lane expiries are set to the contract expiry first, then the second query runs on the same
    // codes and date.
    zoomLaneRepository.updateExpiryTimestampToMatchContract(laneCodes, contractExpiryDate);
    zoomLaneRepository
        .autoDiscardCrushedLanesByNewExpiryOfContract(laneCodes, contractExpiryDate);
  }

  @Override
  @Transactional
  public void updateExpiryOfLanesAsPerContractV2(String contractCode, Long contractExpiryDate) {
    // Per-contract form of the same two steps: expiries are set to the contract expiry, then the
    // autoDiscardCrushed query runs with that date.
    zoomLaneRepository.updateExpiryTimestampToMatchContractV2(contractCode, contractExpiryDate);
    zoomLaneRepository
            .autoDiscardCrushedLanesByNewExpiryOfContractV2(contractCode, contractExpiryDate);
  }

  @Override
  @Transactional
  @Deprecated
  public Map<String, List<String>> getLanesToExpireDiscard(String contractCode) {
    // row[0] is read as the lane code and row[1] as the grouping key, so rows (L1, EXPIRED), (L2,
    // DISCARDED), (L3, EXPIRED) give {EXPIRED=[L1, L3], DISCARDED=[L2]}; an empty result returns
    // an empty map.
    List<Object[]> result = zoomLaneRepository.getLaneToExpireDiscard(contractCode,
            Arrays.asList(ZoomLaneStatus.EXPIRED.name(), ZoomLaneStatus.DISCARDED.name()));
    if (result.isEmpty()) {
      return Maps.newHashMap();
    }
    Map<String, List<String>> statusToLaneCodes = new HashMap<>();
    for (Object[] row : result) {
      statusToLaneCodes.computeIfAbsent((String) row[1], k -> new ArrayList<>()).add((String) row[0]);
    }
    return statusToLaneCodes;
  }

  @Override
  public ImportLog importRetailManualZoomLanes(MultipartFile file, ImportType importType,
      String contractCode, String cft) {
    if (StringUtils.isEmpty(contractCode)) {
      throw new CMSException(ResponseStatus.BAD_REQUEST.getErrorCode(),
          "Contract code cannot be empty");
    }
    if (StringUtils.isEmpty(cft)) {
      throw new CMSException(ResponseStatus.BAD_REQUEST.getErrorCode(),
          "CFT cannot be empty");
    }
    // Contract code and CFT go to the import job as one JSON object with keys contractCode and
    // cft.
    Map<String, String> additionalParamMap = new HashMap<>();
    additionalParamMap.put("contractCode", contractCode);
    additionalParamMap.put("cft", cft);

    ObjectMapper objectMapper = new ObjectMapper();
    String additionalParam = null;
    try {
      additionalParam = objectMapper.writeValueAsString(additionalParamMap);
    } catch (JsonProcessingException e) {
      log.error("Could not write additional param map = {} as string", additionalParamMap.toString());
      throw new CMSException(ResponseStatus.BAD_REQUEST.getErrorCode(),
          "Invalid additional param sent in request");
    }
    return importJobService.executeImport(file, importType, additionalParam);
  }

  @Override
  public byte[] getSnapshotRates(String id) {
    StandardLaneRateSnapshot standardLaneRateSnapshot = standardLaneRateSnapshotRepository.findDistinctById(id);
    List<List<BigDecimal>> rates = standardLaneRateSnapshot.getRates();
    // Rows are written as comma-separated cells, null as "-", with no header or row labels, and
    // every row keeps its trailing newline; getBytes() uses the platform default charset.
    StringBuilder file = new StringBuilder();
    for (List<BigDecimal> rowIterator : rates) {
      file.append(rowIterator.stream().map(this::ratesFormatter)
          .collect(Collectors.joining(",", "", "\n")));
    }
    return file.toString().getBytes();
  }

  @Override
  @Transactional
  public void persistLanesAndUpdateSequence(List<ZoomLane> zoomLanes, String contractCode,
      int sequenceCount) {
    log.info("Persisting {} lanes for contract {} and updating sequence as {}",
        zoomLanes.size(), contractCode, sequenceCount);
    // Lanes are saved first, then the contract's lane sequence is set to sequenceCount.
    zoomLaneRepository.saveAll(zoomLanes);
    sequenceService.updateSequenceTo(CMSEntityType.LANE, contractCode, sequenceCount);
  }

  @Override
  @Transactional
  public void expireLanes(String contractCode, String from, String to, Long expiryTimestamp) {
    // Checks that the contract exists and that the expiry is not in the past before any hash is
    // built.
    clientContractService.getClientContract(contractCode, true);
    if (expiryTimestamp < System.currentTimeMillis()) {
      throw new CMSException("Expiry Timestamp can not be in the past.");
    }

    // fetch all the active lane references for the contract
    List<String> laneReferences = clientContractLaneMappingService.getActiveLaneReference(contractCode);
    if (laneReferences == null) {
      laneReferences = new ArrayList<>();
    }

    // Fetch Lists of FROM and TO ous
    Pair<List<String>, List<String>> fromToOuListPair = fetchFromToOuList(from, to);
    List<String> laneHashes = new ArrayList<>();

    // Populate laneHashes as combination of fromOu, toOu and activeLaneReferences
    for (String laneReference : laneReferences) {
      for (String fromOu : fromToOuListPair.getFirst()) {
        for (String toOu : fromToOuListPair.getSecond()) {
          laneHashes.add(
              LaneUtils.getHash(fromOu, toOu, laneReference, contractCode));
        }
      }
    }
    zoomLaneDao.expireLanes(laneHashes, expiryTimestamp);
  }

  @Override
  @Transactional
  @Locks(@Lock(ns = LockNamespace.LANE_EXPIRE, key = "#{#args[0].contractCode}"))
  public void bulkExpireLanes(BulkExpireLaneDTO bulkExpireLaneDTO) {
    // Runs under a lock in the LANE_EXPIRE namespace keyed by the DTO's contract code; both PC
    // lists must be non-empty and the expiry must not be in the past.
    if (CollectionUtils.isEmpty(bulkExpireLaneDTO.getFromPCs()) || CollectionUtils
        .isEmpty(bulkExpireLaneDTO.getToPCs())) {
      throw new CMSException("Invalid params");
    }
    String contractCode = bulkExpireLaneDTO.getContractCode();
    if (bulkExpireLaneDTO.getExpiryTimestamp() < System.currentTimeMillis()) {
      throw new CMSException("Expiry Timestamp can not be in the past.");
    }

    List<String> laneReferences = clientContractLaneMappingService
        .getActiveLaneReference(contractCode);
    if (CollectionUtils.isEmpty(laneReferences)) {
      log.info("No lane reference to expire for {}", bulkExpireLaneDTO.getContractCode());
      return;
    }
    // A set, so a from/to/reference combination reached through different PCs is hashed once; the
    // PC-to-OU relation is fetched once and reused for every pair, and hashes go to the DAO in
    // chunks of at most 10000.
    Set<String> laneHashes = new HashSet<>(0);
    Map<String, List<String>> pcToOuRelation = metaStoreService.fetchPcToOuRelation();
    bulkExpireLaneDTO.getFromPCs().forEach(from -> bulkExpireLaneDTO.getToPCs().forEach(to -> {
      Pair<List<String>, List<String>> fromToOuListPair = fetchFromToOuList(from, to,
          pcToOuRelation);
      for (String fromOu : fromToOuListPair.getFirst()) {
        for (String toOu : fromToOuListPair.getSecond()) {
          for (String laneReference : laneReferences) {
            String hash = LaneUtils.getHash(fromOu, toOu, laneReference, contractCode);
            laneHashes.add(hash);
          }
        }
      }
    }));
    // Expire in batches of 10000 hashes per call
    Iterables.partition(laneHashes, 10000).forEach(
        laneHashList -> zoomLaneDao.expireLanes(laneHashList, bulkExpireLaneDTO.getExpiryTimestamp())
    );
  }

  @Override
  @Transactional
  public void createSuccessorLane(ZoomLaneDTO zoomLaneDTO) {
    ClientContract contract = clientContractService
        .getClientContract(zoomLaneDTO.getClientContractCode());
    // Unlike upsert, the contract is fetched without the extra flag and a null result is checked
    // here.
    if (contract == null) {
      throw new CMSException("Invalid contract code");
    }
    // Successor validation covers payload, an ACTIVE or APPROVED contract with the effective date
    // inside its window, CFT and location codes; no overlap, rate or duplicate checks run on this
    // path.
    zoomLaneDTO.validatePayloadSuccessor(contract.getServiceType());
    validateAgainstContractSuccessor(zoomLaneDTO, contract);
    validateCFT(zoomLaneDTO, contract.getServiceType(), contract);
    validateLocationCodes(zoomLaneDTO.getOriginCity(), zoomLaneDTO.getDestinationCity());

    List<ZoomLaneDTO> zoomLanes = Collections.singletonList(zoomLaneDTO);

    // A fresh UUID is saved as a new lane reference of the contract and put on the DTO; it is then
    // passed as currentLaneReference, so it is left out of the expiry hashes.
    String uuid = UUID.randomUUID().toString();
    clientContractLaneMappingService.save(zoomLaneDTO.getClientContractCode(), uuid);
    zoomLaneDTO.setLaneReferenceUuid(uuid);

    // Status comes from the effective date alone: ACTIVE when it is already past, APPROVED
    // otherwise.
    zoomLaneDTO.setStatus(
        zoomLaneDTO.getEffectiveDate().isBeforeNow() ? ZoomLaneStatus.ACTIVE
            : ZoomLaneStatus.APPROVED);
    // Room for the one lane is taken from the contract's lane sequence, and the returned value is
    // used as the first number.
    AtomicInteger startSequence = new AtomicInteger(
        sequenceService.getAndAddToSequence(CMSEntityType.LANE,
            zoomLaneDTO.getClientContractCode(), zoomLanes.size()));

    // Original map relation
    Map<String, List<String>> parentToChildMap = laneImportCompressorService
        .parentToChildMap(cacheFactory.getRelations());

    // Include each parent code among its own children
    parentToChildMap.keySet().forEach(parentCode ->
        parentToChildMap.get(parentCode).add(parentCode));
    // With each parent now in its own child list, the child-pair hashes built in
    // createBatchZoomLanes also cover routes that use the parent code itself.
    createBatchZoomLanes(zoomLanes, contract.getServiceType(), startSequence.get(),
        zoomLaneDTO.getClientContractCode(), zoomLaneDTO.getEffectiveDate().getMillis(), uuid,
        parentToChildMap);
  }

  private Pair<List<String>, List<String>> fetchFromToOuList(String from, String to) {
    Map<String, List<String>> pcToOuRelation = metaStoreService.fetchPcToOuRelation();
    return fetchFromToOuList(from, to, pcToOuRelation);
  }

  private Pair<List<String>, List<String>> fetchFromToOuList(String from, String to,
      Map<String, List<String>> pcToOuRelation) {
    // getOrDefault returns the list held in the map when the PC is present, so the PC code is
    // appended to that map entry's own list; an unknown PC yields a list with just itself.
    List<String> fromOus = pcToOuRelation.getOrDefault(from, Lists.newArrayList());
    fromOus.add(from);
    List<String> toOus = pcToOuRelation.getOrDefault(to, Lists.newArrayList());
    toOus.add(to);
    return Pair.of(fromOus, toOus);
  }

  /**
   * Maps MetaStore rates to a snapshot document: the service type is read with valueOf from the
   * DTO's service type name, and the current time becomes createdTimestamp.
   */
  private Function<RatesDTO, StandardLaneRateSnapshot> ratesDTOToStandardLaneRateSnapshot =
      (ratesDTO) -> StandardLaneRateSnapshot.builder()
          .serviceType(ServiceType.valueOf(ratesDTO.getServiceType()))
          .snapshotRates(ratesDTO.getRates())
          .cft(ratesDTO.getCft())
          .createdTimestamp(DateTime.now().getMillis())
          .build();

  /**
   * Used for approval-time overlap searches and as the default status filter in
   * getStandardLanesForContract.
   */
  private ZoomLaneStatus[] overlappingStatusForApproval = {
      ZoomLaneStatus.APPROVED,
      ZoomLaneStatus.ACTIVE
  };

  /**
   * Every non-terminal status except REJECTED; used for overlap searches that are not for
   * approval.
   */
  private ZoomLaneStatus[] overlappingStatusGlobal = {
      ZoomLaneStatus.NOT_SUBMITTED,
      ZoomLaneStatus.PENDING_BD_OWNER,
      ZoomLaneStatus.PENDING_FINANCE_MANAGER,
      ZoomLaneStatus.APPROVED,
      ZoomLaneStatus.ACTIVE
  };

  @ConstructorProperties({"metaStoreService", "zoomLaneRepository", "zoomLaneSuccessorRepository",
      "zoomLaneBaselineRepository", "entityActionLedgerRepositoryTemp",
      "standardLaneRateSnapshotRepository", "clientContractService",
      "clientContractLaneMappingService", "trainingFallbackService", "zoomLaneDao",
      "documentsUploadService", "sequenceService", "cacheFactory", "entityApprovalService",
      "remarkService", "importJobService", "zoomLaneReadOnlyService", "zoomLaneConversionService",
      "laneImportCompressorService", "retailStandardLaneService",
      "zoomLaneDTORetailStandardLaneDTOConverter"})
  @Autowired
  public ZoomLaneServiceImpl(final MetaStoreService metaStoreService,
      final ZoomLaneRepository zoomLaneRepository,
      final ZoomLaneSuccessorRepository zoomLaneSuccessorRepository,
      final ZoomLaneBaselineRepository zoomLaneBaselineRepository,
      final EntityActionLedgerRepositoryTemp entityActionLedgerRepositoryTemp,
      final StandardLaneRateSnapshotRepository standardLaneRateSnapshotRepository,
      final ClientContractService clientContractService,
      final ClientContractLaneMappingService clientContractLaneMappingService,
      final TrainingFallbackService trainingFallbackService,
      final ZoomLaneDao zoomLaneDao, final DocumentsUploadService documentsUploadService,
      final SequenceService sequenceService,
      final ICacheFactory cacheFactory,
      final EntityApprovalService entityApprovalService,
      final RemarkService remarkService,
      final ImportJobService importJobService,
      final ZoomLaneReadOnlyService zoomLaneReadOnlyService,
      final ZoomLaneConversionService zoomLaneConversionService,
      final LaneImportCompressorService laneImportCompressorService,
      final RetailStandardLaneService retailStandardLaneService,
      final ZoomLaneDTORetailStandardLaneDTOConverter zoomLaneDTORetailStandardLaneDTOConverter) {
    this.metaStoreService = metaStoreService;
    this.zoomLaneRepository = zoomLaneRepository;
    this.zoomLaneSuccessorRepository = zoomLaneSuccessorRepository;
    this.zoomLaneBaselineRepository = zoomLaneBaselineRepository;
    this.entityActionLedgerRepositoryTemp = entityActionLedgerRepositoryTemp;
    this.standardLaneRateSnapshotRepository = standardLaneRateSnapshotRepository;
    this.clientContractService = clientContractService;
    this.clientContractLaneMappingService = clientContractLaneMappingService;
    this.trainingFallbackService = trainingFallbackService;
    this.zoomLaneDao = zoomLaneDao;
    this.documentsUploadService = documentsUploadService;
    this.sequenceService = sequenceService;
    this.cacheFactory = cacheFactory;
    this.entityApprovalService = entityApprovalService;
    this.remarkService = remarkService;
    this.importJobService = importJobService;
    this.zoomLaneReadOnlyService = zoomLaneReadOnlyService;
    this.zoomLaneConversionService = zoomLaneConversionService;
    this.laneImportCompressorService = laneImportCompressorService;
    this.retailStandardLaneService = retailStandardLaneService;
    this.zoomLaneDTORetailStandardLaneDTOConverter = zoomLaneDTORetailStandardLaneDTOConverter;
  }
}
