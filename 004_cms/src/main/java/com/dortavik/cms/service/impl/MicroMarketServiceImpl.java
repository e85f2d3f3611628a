/*
 * Manages micro market rate records for a service type: validated creation, editing while a record
 * is still unsubmitted or rejected, soft deletion, filtered and paged lookups, CSV export and
 * status changes. Create and update both pass the payload through _validatePayload, which also
 * rounds the dates to day bounds at UTC+05:30; a missing expiry is stored as the year2100
 * sentinel, and convert turns it back into null. Requested status changes go through changeStatus
 * and changeMicroMarketStatus, which ask EntityApprovalService for permission, trim or expire
 * overlapping ACTIVE or APPROVED markets when approving, save, and send a notification.
 * checkForAutoStateChange drives expiry and activation as a system user, and
 * getToBeExpiredMicroMarkets and getToBeActivatedMicroMarkets select the candidates.
 */
package com.dortavik.cms.service.impl;

import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;

import com.google.common.collect.Lists;
import com.dortavik.cms.constants.PrimeContractRouteStatus;
import com.dortavik.cms.constants.Role;
import com.dortavik.cms.constants.ServiceType;
import com.dortavik.cms.dao.MicroMarketDao;
import com.dortavik.cms.dtos.MicroMarketDTO;
import com.dortavik.cms.dtos.MicroMarketFilterDTO;
import com.dortavik.cms.entity.mysql.MicroMarket;
import com.dortavik.cms.enums.CMSEntityType;
import com.dortavik.cms.exceptions.CMSException;
import com.dortavik.cms.repository.mysql.MicroMarketRepository;
import com.dortavik.cms.service.DocumentsUploadService;
import com.dortavik.cms.service.MicroMarketService;
import com.dortavik.cms.service.RemarkService;
import com.dortavik.cms.service.SequenceService;
import com.dortavik.cms.service.notification.MicroMarketNotificationService;
import com.dortavik.cms.utils.CommonUtils;
import com.dortavik.finance.constants.EntityType;
import com.dortavik.finance.context.UserContext;
import com.dortavik.finance.dto.EntityActionLedgerDTO;
import com.dortavik.finance.enums.StateTransitionResponseCode;
import com.dortavik.finance.pojo.EntityAction;
import com.dortavik.finance.response.PaginatedResponse;
import com.dortavik.finance.service.entityApproval.EntityApprovalService;
import com.dortavik.invoicing.dtos.FileDTO;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.util.Pair;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

/**
 * Holds no per-request fields. The state it relies on is the database rows, the sequence counters
 * and the caller's UserContext, which checkForAutoStateChange alters.
 */
@Service
public class MicroMarketServiceImpl implements MicroMarketService {

  private static final Logger log = LoggerFactory.getLogger(MicroMarketServiceImpl.class);
  // Stored as expiry date for micro markets that have no expiry
  private static final Long year2100 = 4102444800000L;

  @Autowired
  private MicroMarketRepository microMarketRepository;

  @Autowired
  private MicroMarketDao microMarketDao;

  /**
   * Used three ways: getEntityApproval decides whether a status change may happen,
   * recordTransition logs the initial status on create, and getEntityLedgers supplies the action
   * history shown on DTOs.
   */
  @Autowired
  private EntityApprovalService entityApprovalService;

  @Autowired
  private RemarkService remarkService;

  @Autowired
  private DocumentsUploadService documentsUploadService;

  /**
   * Supplies the per-zoomMMCode counter that becomes the numeric suffix of each generated code.
   */
  @Autowired
  private SequenceService sequenceService;

  /**
   * Called only after a status change has been saved, with the status the market had before the
   * change.
   */
  @Autowired
  private MicroMarketNotificationService microMarketNotificationService;

  /**
   * Header row for export. CommonUtils.getCsv writes it above the rows from
   * MicroMarketDTO.getDataForExport, so its column order should follow that method.
   */
  private static final Object[] EXPORT_HEADERS = {"Micromarket Code", "Micromarket Name",
      "Minimum Fsc", "Minimum Fov Client", "Minimum Fov Acme",
      "Minimum cft", "Minimum Processing charge", "Maximum Discount",
      "Effective Date", "Expiry Date", "Status"};

  /**
   * Looks up an active row by its generated code. A miss throws CMSException here, whereas
   * getByZoomMMCode returns null.
   */
  @Override
  public MicroMarketDTO getByCode(String code) {

    log.debug("Fetching current active micromarket rates for {}", code);

    MicroMarket microMarket = microMarketRepository.findByCodeAndIsActiveIsTrue(code);
    if (microMarket == null) {
      log.warn("No micro market with sequence code {} found.", code);
      throw new CMSException("No micro market with sequence code " + code + " found.");

    }
    return convert(microMarket);
  }

  /**
   * Runs the count query first and fetches a page only when it finds rows. The TRUE flag limits
   * both queries to records not soft-deleted by delete.
   */
  @Override
  @Transactional
  public PaginatedResponse<MicroMarketDTO> getMicroMarketsByFilters(MicroMarketFilterDTO microMarketFilterDTO,
      ServiceType serviceType, Integer pageNumber, Integer pageSize) {
    log.debug("Fetching micromarkets for Service {}", serviceType);
    Long count = microMarketDao.getMicroMarketCountByFilters(microMarketFilterDTO.getZoomMMCodes(),
        microMarketFilterDTO.getStatusList(),
        microMarketFilterDTO.getCreatedAtFrom(), microMarketFilterDTO.getCreatedAtTo(),
        microMarketFilterDTO.getEffectiveFrom(), microMarketFilterDTO.getEffectiveTo(),
        serviceType, TRUE);
    // Skips the page query when nothing matches, so an empty filter result costs one query.
    if (count > 0) {
      List<MicroMarketDTO> dtos = getByFilters(microMarketFilterDTO.getZoomMMCodes(),
          microMarketFilterDTO.getStatusList(),
          microMarketFilterDTO.getCreatedAtFrom(), microMarketFilterDTO.getCreatedAtTo(),
          microMarketFilterDTO.getEffectiveFrom(), microMarketFilterDTO.getEffectiveTo(),
          serviceType, TRUE, pageNumber, pageSize);
      return new PaginatedResponse<>(dtos, count, pageNumber, pageSize);
    }
    // The empty page still carries the count, which is zero here, and the requested paging values.
    return new PaginatedResponse<>(new ArrayList<>(), count, pageNumber, pageSize);
  }

  /**
   * Passes the filters straight to the DAO and converts with percolate true, so each DTO carries
   * its action ledger. export passes null page values to get every matching row.
   */
  @Override
  @Transactional
  public List<MicroMarketDTO> getByFilters(List<String> zoomMMCodes,
      List<PrimeContractRouteStatus> statusList,
      Long createdAtFrom, Long createdAtTo, Long effectiveFrom, Long effectiveTo,
      ServiceType serviceType, Boolean isActive, Integer pageNumber, Integer pageSize) {

    List<MicroMarket> microMarkets = microMarketDao.getMicroMarketsByFilters(zoomMMCodes, statusList,
        createdAtFrom, createdAtTo, effectiveFrom, effectiveTo, serviceType,
        isActive, pageNumber, pageSize);

    return convert(microMarkets, true);
  }

  /**
   * Tries each code on its own, so one failure does not stop the rest. The returned list holds
   * only failures, as (code, message) pairs.
   */
  @Override
  @Transactional
  public List<Pair> changeStatus(List<String> codes, PrimeContractRouteStatus toStatus) {
    List<Pair> unsuccessfulChangeStatusList = new ArrayList<>();
    for (String code : codes) {
      StateTransitionResponseCode strc = changeMicroMarketStatus(code, toStatus);
      // SUCCESS and any other response code add nothing. Example: a code with no active row makes
      // changeMicroMarketStatus return INVALID_STATE, so it is reported as "Invalid status change
      // requested!".
      if (strc.equals(StateTransitionResponseCode.NOT_AUTHORISED)) {
        unsuccessfulChangeStatusList
            .add(Pair.of(code, "User cannot access the required resource"));
      } else if (strc.equals(StateTransitionResponseCode.INVALID_STATE)) {
        unsuccessfulChangeStatusList.add(Pair.of(code, "Invalid status change requested!"));
      }
    }
    return unsuccessfulChangeStatusList;
  }


  /**
   * When percolate is true, one batched ledger lookup covers all the codes instead of one call per
   * market.
   */
  @Override
  public List<MicroMarketDTO> convert(List<MicroMarket> microMarkets, boolean percolate) {
    List<MicroMarketDTO> microMarketDTOS = Lists.newArrayList();
    // A null or empty input returns an empty list and makes no ledger call.
    if (CollectionUtils.isEmpty(microMarkets)) {
      log.info("No Micromarkets with the given filters found.");
      return microMarketDTOS;
    }
    List<String> entityCodes = Lists.newArrayList();
    microMarkets.forEach(microMarket -> {
      microMarketDTOS.add(convert(microMarket));
      entityCodes.add(microMarket.getCode());
    });
    // The ledger map is keyed by market code, which is why the codes are collected alongside the
    // DTOs above.
    if (percolate) {
      Map<String, List<EntityActionLedgerDTO>> microMarketCodeToAction =
          entityApprovalService
              .getEntityLedgers(entityCodes, EntityType.MICROMARKET.name());
      microMarketDTOS.forEach(dto -> {
        List<EntityActionLedgerDTO> actions = microMarketCodeToAction.get(dto.getCode());
        // Each DTO gets its own new list holding that code's ledger entries.
        List<Object> actionLedger = new ArrayList<>();
        actionLedger.addAll(actions);
        dto.setActionLedger(actionLedger);
      });
    }
    return microMarketDTOS;
  }

  /**
   * Maps the entity to a DTO, turning the year2100 expiry sentinel back into null so callers see
   * "no expiry". The status goes out as its enum name, and the service type and attachment URL are
   * not copied.
   */
  @Override
  public MicroMarketDTO convert(MicroMarket microMarket) {
    return MicroMarketDTO.builder()
        .zoomMMCode(microMarket.getZoomMMCode())
        .code(microMarket.getCode())
        .effectiveDate(microMarket.getEffectiveDate())
        .expiryDate(microMarket.getExpiryDate().equals(year2100)
            ? null : microMarket.getExpiryDate())
        .maximumDiscount(microMarket.getMaximumDiscount())
        .minimumCft(microMarket.getMinimumCft())
        .minimumFovClient(microMarket.getMinimumFovClient())
        .minimumFovDortavik(microMarket.getMinimumFovDortavik())
        .minimumFsc(microMarket.getMinimumFsc())
        .minimumProcessingCharge(microMarket.getMinimumProcessingCharge())
        .status(microMarket.getStatus().name())
        .build();
  }


  /**
   * Steps run in this order: validate, save to get an id, link remarks, upload documents, save
   * again if there is a URL, then record the ledger entry. With REQUIRED propagation, all of it
   * runs in the caller's transaction or in a new one.
   */
  @Override
  @Transactional(propagation = Propagation.REQUIRED)
  public MicroMarketDTO create(MicroMarketDTO microMarketDTO, ServiceType serviceType) {
    // Validation also rewrites the DTO's dates to day bounds, so the entity built below gets the
    // rounded values.
    _validatePayload(microMarketDTO);
    log.info("Request for creating micromarket with payload : {}", microMarketDTO);

    // The sentinel is set after validation, so it escapes the end-of-day rounding and stays
    // exactly equal to the value convert compares against.
    if (microMarketDTO.getExpiryDate() == null) {
      microMarketDTO.setExpiryDate(year2100);
    }

    // convertFrom always sets the status to NOT_SUBMITTED, so every new market starts there
    // whatever status the DTO holds.
    MicroMarket microMarket = convertFrom(microMarketDTO, serviceType);
    // The code must be set before the first save because remarks and the ledger entry both refer
    // to the market by code.
    String code = _constructCode(
        microMarket.getZoomMMCode(),
        serviceType.name()
    );
    microMarket.setCode(code);
    // This first save provides the id that the document upload below is keyed on.
    microMarket = microMarketRepository.save(microMarket);
    log.info("Created micromarket with code : {}", microMarket.getZoomMMCode());

    log.info("Associating micromarkets to remarks : {}", microMarketDTO.getRemarksIds());
    // Remarks are linked with the market's current status, which is NOT_SUBMITTED at this point.
    remarkService.associateWithEntity(microMarketDTO.getRemarksIds(),
        EntityType.MICROMARKET.toString(),
        microMarket.getCode(),
        microMarket.getStatus().toString());

    log.info("Uploading supporting documents : {}", microMarketDTO.getAttachmentFileNamePathMaps());
    String attachmentUrl = documentsUploadService
        .uploadEntityDocuments(microMarketDTO.getAttachmentFileNamePathMaps(),
            microMarket.getId(),
            EntityType.MICROMARKET.name());
    log.info("Uploaded supporting documents S3 url : {}", attachmentUrl);

    // A second save happens only when the upload returns a URL; otherwise the entity is left as
    // first saved.
    if (null != attachmentUrl) {
      microMarket.setAttachmentBaseUrl(attachmentUrl);
      microMarket = microMarketRepository.save(microMarket);
    }

    log.info("Successfully uploaded documents for micromarket with id : {}", microMarket.getId());
    // Records the starting status in the approval ledger so later transitions have a history to
    // follow.
    createLedgerEntry(microMarket.getCode(), microMarket.getStatus());

    return convert(microMarket);
  }


  /**
   * Throws CMSException with the message for the first rule broken, checking in a fixed order:
   * dates, then CFT, discount, fuel surcharge, both FOV minimums and processing charge. If
   * everything passes, it mutates the DTO's dates to day bounds.
   */
  private void _validatePayload(MicroMarketDTO microMarketDTO) {
    // A single clock reading serves both past-date checks, so both compare against the same
    // instant.
    Long cannotBeBeforeTimestamp = DateTime.now().getMillis();
    if (microMarketDTO.getEffectiveDate() == null) {
      throw new CMSException("Effective Date cannot be null");
    }
    // An effective date equal to the current millisecond passes; only strictly earlier values are
    // rejected.
    if (microMarketDTO.getEffectiveDate().compareTo(cannotBeBeforeTimestamp) < 0) {
      throw new CMSException("MicroMarket Effective Date should be greater than current date");
    }
    if (microMarketDTO.getExpiryDate() != null) {
      // Equal effective and expiry dates are rejected, so any expiry must be strictly later.
      if (microMarketDTO.getEffectiveDate().compareTo(microMarketDTO.getExpiryDate()) >= 0) {
        throw new CMSException(
            "Effective Date should always be smaller than Expiry Date");
      }
    }
    if (microMarketDTO.getExpiryDate() != null) {
      if (microMarketDTO.getExpiryDate().compareTo(cannotBeBeforeTimestamp) < 0) {
        throw new CMSException("MicroMarket Expiry Date should be greater than current date");
      }
    }

    if (microMarketDTO.getMinimumCft() == null) {
      throw new CMSException("Minimum CFT cannot be null");
    }
    // Each rule nests inside the one before it, and each rule's failure message is the throw just
    // after its closing brace. CFT must be a whole number from 1 to 15: 5.0 passes because
    // stripping zeros leaves no decimals, while 5.5 fails.
    if (microMarketDTO.getMinimumCft().compareTo(BigDecimal.ONE) >= 0
        && microMarketDTO.getMinimumCft().compareTo(BigDecimal.valueOf(15)) <= 0
        && getNumberOfDecimalPlaces(microMarketDTO.getMinimumCft()) <= 0) {

      if (microMarketDTO.getMaximumDiscount() == null) {
        throw new CMSException("Maximum Discount cannot be null");
      }
      // Discount may be 0 to 90 with at most two decimals, so 12.34 passes and 12.345 fails.
      if (microMarketDTO.getMaximumDiscount().compareTo(BigDecimal.ZERO) >= 0
          && microMarketDTO.getMaximumDiscount().compareTo(BigDecimal.valueOf(90)) <= 0
          && getNumberOfDecimalPlaces(microMarketDTO.getMaximumDiscount()) <= 2) {

        if (microMarketDTO.getMinimumFsc() == null) {
          throw new CMSException("Minimum Fuel Surcharge cannot be null");
        }
        if (microMarketDTO.getMinimumFsc().compareTo(BigDecimal.ZERO) >= 0
            && microMarketDTO.getMinimumFsc().compareTo(BigDecimal.valueOf(100)) <= 0
            && getNumberOfDecimalPlaces(microMarketDTO.getMinimumFsc()) <= 2) {

          if (microMarketDTO.getMinimumFovClient() == null) {
            throw new CMSException("Minimum FOV cannot be null");
          }
          if (microMarketDTO.getMinimumFovClient().compareTo(BigDecimal.ZERO) >= 0
              && microMarketDTO.getMinimumFovClient().compareTo(BigDecimal.valueOf(100)) <= 0
              && getNumberOfDecimalPlaces(microMarketDTO.getMinimumFovClient()) <= 2) {

            if (microMarketDTO.getMinimumFovDortavik() == null) {
              throw new CMSException("Minimum FOV cannot be null");
            }
            // Both FOV minimums share the same null and range messages, so an error does not say
            // which of the two failed.
            if (microMarketDTO.getMinimumFovDortavik().compareTo(BigDecimal.ZERO) >= 0
                && microMarketDTO.getMinimumFovDortavik().compareTo(BigDecimal.valueOf(100)) <= 0
                && getNumberOfDecimalPlaces(microMarketDTO.getMinimumFovDortavik()) <= 2) {

              if (microMarketDTO.getMinimumProcessingCharge() == null) {
                throw new CMSException("Minimum Processing Charge cannot be null");
              }
              // Processing charge allows 0 to 9999 with at most two decimals; 9999.00 passes
              // because trailing zeros are stripped first.
              if (microMarketDTO.getMinimumProcessingCharge().compareTo(BigDecimal.ZERO) >= 0
                  && microMarketDTO.getMinimumProcessingCharge()
                  .compareTo(BigDecimal.valueOf(9999)) <= 0
                  && getNumberOfDecimalPlaces(microMarketDTO.getMinimumProcessingCharge()) <= 2) {

                // Normalise dates to day boundaries in UTC+05:30
                if (microMarketDTO.getEffectiveDate() != null) {
                  // The past-date checks above ran on the raw values. Here an effective time of
                  // 14:00 at +05:30 becomes 00:00 of that same day at +05:30.
                  microMarketDTO.setEffectiveDate(new DateTime(microMarketDTO.getEffectiveDate())
                      .withZone(DateTimeZone.forOffsetHoursMinutes(5, 30))
                      .withTimeAtStartOfDay()
                      .getMillis());
                }

                if (microMarketDTO.getExpiryDate() != null) {
                  // Rounds up to the last millisecond of the day. Example: 14:00 at +05:30 moves
                  // to 14:00 the next day, then to 00:00 of that day, then back 1 ms to
                  // 23:59:59.999 on the original day.
                  microMarketDTO.setExpiryDate(new DateTime(microMarketDTO.getExpiryDate())
                      .withZone(DateTimeZone.forOffsetHoursMinutes(5, 30))
                      .plusDays(1)
                      .withTimeAtStartOfDay()
                      .minusMillis(1)
                      .getMillis());
                }
                // Reaching this point means every rule passed and both dates have been rounded.
                return;
              }
              throw new CMSException("Minimum Processing Charge can only be between 0-9999");
            }
            throw new CMSException("Minimum FOV can only be between 0-100");
          }
          throw new CMSException("Minimum FOV can only be between 0-100");
        }
        throw new CMSException("Minimum Fuel Surcharge can only be between 0-100");
      }
      throw new CMSException("Maximum Discount can only be between 0-90");
    }
    // Reached only when CFT is outside 1 to 15 or has decimals.
    throw new CMSException("Minimum CFT can only be between 1-15");
  }


  /**
   * Status is fixed to NOT_SUBMITTED, and code, id and attachment URL are left for create to fill
   * in.
   */
  @Override
  public MicroMarket convertFrom(MicroMarketDTO microMarketDTO, ServiceType serviceType) {
    return MicroMarket.builder().zoomMMCode(microMarketDTO.getZoomMMCode())
        .effectiveDate(microMarketDTO.getEffectiveDate())
        .expiryDate(microMarketDTO.getExpiryDate())
        .maximumDiscount(microMarketDTO.getMaximumDiscount())
        .minimumCft(microMarketDTO.getMinimumCft())
        .minimumFovClient(microMarketDTO.getMinimumFovClient())
        .minimumFovDortavik(microMarketDTO.getMinimumFovDortavik())
        .minimumFsc(microMarketDTO.getMinimumFsc())
        .minimumProcessingCharge(microMarketDTO.getMinimumProcessingCharge())
        .status(PrimeContractRouteStatus.NOT_SUBMITTED)
        .serviceType(serviceType)
        .build();
  }


  /**
   * Soft delete: the row stays in the database with isActive false, which hides it from the
   * isActive-filtered lookups.
   */
  @Override
  public String delete(String code, ServiceType serviceType) {
    MicroMarket microMarket = microMarketRepository.findByCodeAndServiceTypeAndIsActiveIsTrue(
        code, serviceType
    );

    // A code with no active row of this service type changes nothing, yet the code is still
    // returned as if deleted.
    if (microMarket != null) {
      microMarket.setIsActive(FALSE);
      microMarketRepository.save(microMarket);
    }
    return code;
  }

  /**
   * Returns the ACTIVE or APPROVED markets of the same zoomMMCode and service type whose date
   * range collides with the proposed one, without ledger data.
   */
  @Override
  public List<MicroMarketDTO> fetchOverlappingMarkets(final String zoomMMCode,
      final ServiceType serviceType, final Long effectiveDate,
      final Long expiryDate) {

    // Only effectiveDate is checked against the clock here; expiryDate is used as given.
    if (DateTime.now().getMillis() > effectiveDate) {
      throw new CMSException("Effective date cannot be before current date.");
    }
    // Candidates are limited to ACTIVE and APPROVED, so pending, rejected and expired markets
    // never count as overlapping.
    List<MicroMarket> microMarkets = microMarketDao.getMicroMarketsByFilters(
        Collections.singletonList(zoomMMCode),
        Lists.newArrayList(PrimeContractRouteStatus.ACTIVE, PrimeContractRouteStatus.APPROVED),
        serviceType,
        null,
        null,
        null

    );

    List<MicroMarket> overlappingMarkets = Lists.newArrayList();
    // Worked cases against an existing range [10, 20]: new [5, 15] matches the first clause, [15,
    // 25] the second and [12, 18] the third. [20, 30] matches none because its start is not below
    // 20, and [0, 10] matches none because its expiry must exceed 10.
    for (MicroMarket microMarket : microMarkets) {
      // Ranges that only share an endpoint are not reported as overlapping, while ranges with the
      // same start are.
      if (effectiveDate <= microMarket.getEffectiveDate() && expiryDate > microMarket
          .getEffectiveDate()
          && expiryDate > microMarket.getEffectiveDate()
          || effectiveDate > microMarket.getEffectiveDate() && effectiveDate < microMarket
          .getExpiryDate()
          && expiryDate > microMarket.getExpiryDate()
          || effectiveDate > microMarket.getEffectiveDate() && expiryDate < microMarket
          .getExpiryDate()
          || effectiveDate < microMarket.getEffectiveDate() && expiryDate > microMarket
          .getExpiryDate()) {
        overlappingMarkets.add(microMarket);
      }
    }
    // percolate false skips the ledger lookup, since callers only need the ranges.
    return convert(overlappingMarkets, false);
  }

  /**
   * Replaces the rate fields and dates of a market that has not yet gone through approval. The
   * code, zoomMMCode and status stay as they were.
   */
  @Override
  @Transactional(propagation = Propagation.REQUIRED)
  public MicroMarketDTO update(String code, MicroMarketDTO microMarketDTO,
      ServiceType serviceType) {
    log.info("Request for updating micromarket with payload : {}", microMarketDTO);


    // The lookup goes by code among active rows only; a missing row throws instead of creating
    // one.
    MicroMarket microMarketToUpdate = microMarketRepository.findByCodeAndIsActiveIsTrue(
        code);
    if (microMarketToUpdate == null) {
      throw new CMSException("MicroMarket to be updated, not found in Database");
    }
    log.info("Found micromarket to update : {}", microMarketToUpdate);

    // Only NOT_SUBMITTED or REJECTED markets are editable. Anything pending, approved, active or
    // expired throws before the payload is even validated.
    if (!(PrimeContractRouteStatus.NOT_SUBMITTED.equals(microMarketToUpdate.getStatus())
        || PrimeContractRouteStatus.REJECTED.equals(microMarketToUpdate.getStatus()))) {
      throw new CMSException("Update is not allowed for this micro market.");
    }
    // Validation mutates the DTO's dates, so the setters below copy the rounded values.
    _validatePayload(microMarketDTO);

    microMarketToUpdate.setMaximumDiscount(microMarketDTO.getMaximumDiscount());
    microMarketToUpdate.setMinimumProcessingCharge(microMarketDTO.getMinimumProcessingCharge());
    microMarketToUpdate.setMinimumFsc(microMarketDTO.getMinimumFsc());
    microMarketToUpdate.setMinimumCft(microMarketDTO.getMinimumCft());
    microMarketToUpdate.setMinimumFovClient(microMarketDTO.getMinimumFovClient());
    microMarketToUpdate.setMinimumFovDortavik(microMarketDTO.getMinimumFovDortavik());
    microMarketToUpdate.setEffectiveDate(microMarketDTO.getEffectiveDate());
    microMarketToUpdate.setExpiryDate(microMarketDTO.getExpiryDate());

    // As in create, the sentinel is applied after validation so it escapes rounding and convert
    // can map it back to null.
    if (microMarketDTO.getExpiryDate() == null) {
      microMarketToUpdate.setExpiryDate(year2100);
    }

    microMarketToUpdate = microMarketRepository.save(microMarketToUpdate);

    return convert(microMarketToUpdate);
  }

  /**
   * Expiry takes precedence over activation. An APPROVED market whose effective and expiry dates
   * have both passed goes to EXPIRED, not ACTIVE. Either change still goes through changeStatus,
   * so the approval service can refuse it, and the failure list it returns is ignored here.
   */
  @Override
  public void checkForAutoStateChange(MicroMarket microMarket) {
    log.info("Checking auto state change for microMarket : {}, activation time : {}, expiry "
            + "time : {}, current time : {}",
        microMarket.getZoomMMCode(), microMarket.getEffectiveDate(),
        microMarket.getExpiryDate(), DateTime.now());

    // Grants the system role, putting it in a new set when the caller has none. Otherwise the role
    // is added to the existing set in place.
    Set<String> authorities = UserContext.current().getAccessRoleSet();
    if (CollectionUtils.isEmpty(authorities)) {
      authorities = new HashSet<>();
      authorities.add(Role.ROLE_CMS_SYSTEM_SERVICE.toString());
    } else {
      UserContext.current().getAccessRoleSet().add(Role.ROLE_CMS_SYSTEM_SERVICE.toString());
    }
    // These UserContext changes are made on the current context and are not undone by this method.
    UserContext.current().setAccessRoleSet(authorities);
    UserContext.current().setUsername("SYSTEM");

    PrimeContractRouteStatus status = microMarket.getStatus();
    // withZone leaves the instant unchanged, so this is plain epoch milliseconds, comparable with
    // the stored dates.
    Long now = DateTime.now().withZone(DateTimeZone.UTC).getMillis();

    // Any status other than EXPIRED qualifies for expiry, including NOT_SUBMITTED, if the market
    // reaches this method.
    if (!PrimeContractRouteStatus.EXPIRED.equals(status) && microMarket.getExpiryDate().compareTo(now) < 0) {
      log.info("Micromarket sequence code : {} should be expired", microMarket.getCode());
      changeStatus(Arrays.asList(microMarket.getCode()), PrimeContractRouteStatus.EXPIRED);
    } else if (PrimeContractRouteStatus.APPROVED.equals(status) && microMarket.getEffectiveDate().compareTo(now) < 0) {
      log.info("Micromarket sequence code : {} should be activated", microMarket.getCode());
      changeStatus(Arrays.asList(microMarket.getCode()), PrimeContractRouteStatus.ACTIVE);
    }
  }

  /**
   * Candidates for expiry are markets whose expiry is before atTime and whose status is one of the
   * five listed. NOT_SUBMITTED and EXPIRED markets are never returned.
   */
  @Override
  public List<MicroMarket> getToBeExpiredMicroMarkets(DateTime atTime) {
    return microMarketRepository
        .findByStatusInAndExpiryDateIsBeforeAndIsActiveIsTrue(
            Arrays.asList(PrimeContractRouteStatus.PENDING_FINANCE_MANAGER,
                PrimeContractRouteStatus.PENDING_BD_OWNER,
                PrimeContractRouteStatus.ACTIVE,
                PrimeContractRouteStatus.APPROVED,
                PrimeContractRouteStatus.REJECTED), atTime.getMillis()
        );
  }

  /**
   * Only APPROVED markets whose effective date is before atTime are returned; ACTIVE ones are
   * already live.
   */
  @Override
  public List<MicroMarket> getToBeActivatedMicroMarkets(DateTime atTime) {
    return microMarketRepository.findByStatusAndEffectiveDateIsBeforeAndIsActiveIsTrue(
        PrimeContractRouteStatus.APPROVED, atTime.getMillis());
  }

  /**
   * Both bounds are epoch milliseconds, like the stored expiry dates.
   */
  @Override
  public List<MicroMarket> getMicroMarketByStatusAndExpiryDateRange(
      PrimeContractRouteStatus status, Long fromTime, Long toTime) {
    return microMarketRepository
        .findByStatusAndExpiryDateBetweenAndIsActiveIsTrue(status, fromTime, toTime);
  }

  /**
   * This range takes DateTime bounds, unlike the millisecond bounds of the expiry-date query
   * above.
   */
  @Override
  public List<MicroMarket> getMicroMarketByStatusInAndLastUpdatedTimestampRange(
      List<PrimeContractRouteStatus> statuses, DateTime fromTime, DateTime toTime) {
    return microMarketRepository
        .findByStatusInAndUpdatedTimestampBetweenAndIsActiveIsTrue(statuses, fromTime, toTime);
  }

  /**
   * ServiceType.valueOf throws IllegalArgumentException for an unknown name. Only an ACTIVE,
   * not-deleted market is returned, and null means none was found.
   */
  @Override
  public MicroMarketDTO getByZoomMMCode(String zoomMMCode, String serviceType) {
    MicroMarket microMarket = microMarketRepository
        .findByZoomMMCodeAndServiceTypeAndStatusAndIsActiveIsTrue(zoomMMCode,
            ServiceType.valueOf(serviceType), PrimeContractRouteStatus.ACTIVE);
    if (microMarket != null) {
      return convert(microMarket);
    }
    return null;
  }

  /**
   * The service type string goes to the repository unconverted. Null means no matching market was
   * found for the timestamp.
   */
  @Override
  public MicroMarketDTO getRecentByZoomMMCodeAndTimestamp(String zoomMMCode, String serviceType, Long timestamp) {
    MicroMarket microMarket = microMarketRepository
        .findByZoomMMCodeAndServiceTypeAndStatusAndActiveBetweenAndIsActiveIsTrue(
            zoomMMCode, serviceType, timestamp);
    if (microMarket != null) {
      return convert(microMarket);
    }
    return null;
  }

  /**
   * Exports every matching row unpaged, because getByFilters gets null page values. That call also
   * loads the action ledgers, although only getDataForExport feeds the CSV.
   */
  @Override
  public FileDTO export(MicroMarketFilterDTO microMarketFilterDTO,
      ServiceType serviceType) throws IOException {
    List<MicroMarketDTO> dtos = getByFilters(microMarketFilterDTO.getZoomMMCodes(),
        microMarketFilterDTO.getStatusList(),
        microMarketFilterDTO.getCreatedAtFrom(),
        microMarketFilterDTO.getCreatedAtTo(),
        microMarketFilterDTO.getEffectiveFrom(),
        microMarketFilterDTO.getEffectiveTo(),
        serviceType, TRUE, null, null);
    List<List<String>> csvData = Lists.newArrayList();
    dtos.forEach(microMarketDTO -> csvData.add(microMarketDTO.getDataForExport()));
    // The file is named MICROMARKET- followed by CommonUtils.getCurrentTime(), with .csv on the
    // end.
    return new FileDTO(CommonUtils.getCsv(csvData, EXPORT_HEADERS),
        "MICROMARKET-" + CommonUtils.getCurrentTime() + ".csv", "text/csv");
  }

  /**
   * Records the transition with only a target state and no fromStateCode, through recordTransition
   * rather than the getEntityApproval check used for later changes.
   */
  private void createLedgerEntry(final String code, final PrimeContractRouteStatus toStatus) {
    log.info("Trying to create micromarket ledger with micromarket id : {}, toStatus : {}", code, toStatus);
    EntityAction entityAction = EntityAction
        .builder()
        .toStateCode(toStatus.toString())
        .entityCode(code)
        .entityType(EntityType.MICROMARKET)
        .build();
    log.info("Checking whether status change to : {} is allowed for micromarket id : {}", toStatus, code);
    entityApprovalService.recordTransition(entityAction);
  }

  /**
   * The code is zoomMMCode, a dash, the first letter of the service type name, and the sequence
   * padded to at least three digits. Example: "MM1", a type starting with S and sequence 7 give
   * "MM1-S007", while 1234 gives "MM1-S1234".
   */
  private String _constructCode(final String zoomMMCode, final String serviceType) {
    final int nextSeq = sequenceService.getAndUpdateNextSequence(CMSEntityType.MICROMARKET, zoomMMCode);
    return String.format("%s-%c%03d", zoomMMCode, serviceType.charAt(0), nextSeq);
  }

  /**
   * Nothing is saved unless the approval service answers SUCCESS, and the response code is
   * returned either way for changeStatus to report.
   */
  private StateTransitionResponseCode changeMicroMarketStatus(final String sequenceCode,
      final PrimeContractRouteStatus toStatus) {
    MicroMarket microMarket = microMarketRepository.findByCodeAndIsActiveIsTrue(sequenceCode);
    // A missing or soft-deleted market comes back as INVALID_STATE, the same code a refused
    // transition gets.
    if (microMarket == null) {
      log.warn("No micro market with sequence code {} found.", sequenceCode);
      return StateTransitionResponseCode.INVALID_STATE;
    }
    PrimeContractRouteStatus fromState = microMarket.getStatus();
    EntityAction entityAction = EntityAction.builder()
        .fromStateCode(fromState.toString())
        .toStateCode(toStatus.toString())
        .entityCode(microMarket.getCode())
        .entityType(EntityType.MICROMARKET)
        .build();
    log.info("Checking whether status change to : {} is allowed for micromarket : {}",
        toStatus, microMarket.getCode());
    // The approval service decides from the from and to states; this method does not check the
    // transition itself.
    StateTransitionResponseCode code = entityApprovalService.getEntityApproval(entityAction);
    if (StateTransitionResponseCode.SUCCESS.equals(code)) {
      // Approval is the only target with an extra step. Overlaps are resolved before the status is
      // set, so any effective-date shift made there is saved together with the new status.
      switch (toStatus) {
        case APPROVED: {
          handleOverlappingMicroMarkets(microMarket);
          break;
        }
        default: {
          break;
        }
      }
      // Notification happens after the save and receives the previous status, so listeners can
      // tell which transition occurred.
      microMarket.setStatus(toStatus);
      microMarket = microMarketRepository.save(microMarket);
      microMarketNotificationService.notifyMicroMarketStatusUpdate(microMarket, fromState);
    }
    return code;
  }

  /**
   * Makes room for a newly approved market among the ACTIVE or APPROVED markets of the same
   * zoomMMCode and service type. Earlier ones are cut short, and ones starting at or after it are
   * expired.
   */
  private void handleOverlappingMicroMarkets(final MicroMarket microMarket) {
    List<MicroMarket> overlappingMarkets = microMarketDao
        .getMicroMarketsByFilters(Collections.singletonList(microMarket.getZoomMMCode()),
            Lists.newArrayList(PrimeContractRouteStatus.ACTIVE, PrimeContractRouteStatus.APPROVED),
            microMarket.getServiceType(), null, null, null);

    List<MicroMarket> updatedMarkets = Lists.newArrayList();
    DateTime now = DateTime.now().withZone(DateTimeZone.forOffsetHoursMinutes(5, 30));
    // An approved market whose start has already passed but which has not yet expired is moved to
    // 00:00 of the next day at +05:30, so it never starts in the past.
    if ((microMarket.getEffectiveDate() < now.getMillis()) && (now.getMillis() < microMarket
        .getExpiryDate())) {
      microMarket.setEffectiveDate(now.plusDays(1).withTimeAtStartOfDay().getMillis());
    }

    for (MicroMarket overlappingMarket : overlappingMarkets) {
      // An older market still running at the new start gets its expiry set to 1 ms before that
      // start. Example: existing [100, 500] and new start 300 give an expiry of 299.
      if (overlappingMarket.getEffectiveDate() < microMarket.getEffectiveDate() &&
          overlappingMarket.getExpiryDate() > microMarket.getEffectiveDate()) {
        overlappingMarket.setExpiryDate(microMarket.getEffectiveDate() - 1);
      } else if (overlappingMarket.getEffectiveDate() >= microMarket.getEffectiveDate() &&
          microMarket.getExpiryDate() > overlappingMarket.getEffectiveDate()) {
        // A market starting at or after the new start, and before the new expiry, is expired
        // outright. Example: existing [400, 600] against new [300, 800] becomes EXPIRED without an
        // approval check.
        overlappingMarket.setStatus(PrimeContractRouteStatus.EXPIRED);
      }

      // Every fetched market is added, changed or not, so saveAll writes them all back.
      updatedMarkets.add(overlappingMarket);
    }
    // The approving market itself is not saved here; changeMicroMarketStatus saves it right after
    // setting its status.
    microMarketRepository.saveAll(updatedMarkets);
  }

  /**
   * Counts digits after the point once trailing zeros are removed. toPlainString avoids exponent
   * form: 10 strips to 1E+1, prints as "10" and gives 0, while 12.50 gives 1 and 0.125 gives 3.
   */
  private int getNumberOfDecimalPlaces(BigDecimal bigDecimal) {
    String string = bigDecimal.stripTrailingZeros().toPlainString();
    int index = string.indexOf(".");
    return index < 0 ? 0 : string.length() - index - 1;
  }

}
