package com.dortavik.cms.service.impl;
import com.dortavik.cms.constants.ContractStatus;
import com.dortavik.cms.constants.DieselRateDerivation;
import com.dortavik.cms.constants.FreightType;
import com.dortavik.cms.constants.PrimeContractRouteStatus;
import com.dortavik.cms.constants.ResponseStatus;
import com.dortavik.cms.constants.ServiceType;
import com.dortavik.cms.constants.TripType;
import com.dortavik.cms.dtos.ContractRouteAttributeDTO;
import com.dortavik.cms.dtos.PrimeContractRouteDTO;
import com.dortavik.cms.dtos.PrimeContractRouteDetailDTO;
import com.dortavik.cms.dtos.PrimeContractRouteRequestDTO;
import com.dortavik.cms.entity.mysql.ClientContract;
import com.dortavik.cms.entity.mysql.PrimeContractRoute;
import com.dortavik.cms.entity.mysql.PrimeContractRouteAttribute;
import com.dortavik.cms.entity.mysql.PrimeContractRouteDetail;
import com.dortavik.cms.exceptions.CMSException;
import com.dortavik.cms.repository.mysql.PrimeContractRouteRepository;
import com.dortavik.cms.service.ClientContractService;
import com.dortavik.cms.service.PrimeContractRouteService;
import com.dortavik.cms.service.notification.PrimeContractRoutesNotificationService;
import com.dortavik.cms.utils.CommonUtils;
import com.dortavik.finance.constants.EntityType;
import com.dortavik.finance.enums.StateTransitionResponseCode;
import com.dortavik.finance.pojo.EntityAction;
import com.dortavik.finance.service.entityApproval.EntityApprovalService;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.util.Pair;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

@Service
@EnableAsync
public class PrimeContractRouteServiceImpl implements PrimeContractRouteService {

  private static final Logger log = LoggerFactory.getLogger(PrimeContractRouteServiceImpl.class);

  @Autowired private PrimeContractRouteRepository primeContractRouteRepository;

  @Autowired private EntityApprovalService entityApprovalService;

  @Autowired private ClientContractService clientContractService;

  @Autowired private PrimeContractRoutesNotificationService primeContractRoutesNotificationService;

  /**
   * Returns the codes of routes that overlap the given one in the given statuses. A null back
   * route means a one-way check. Otherwise both legs' hashes are matched together.
   */
  private List<String> fetchOverlappingRoutes(
      PrimeContractRoute forward,
      PrimeContractRoute back,
      List<PrimeContractRouteStatus> applicableStatuses) {
    List<PrimeContractRoute> overlappingRoutes;
    if (back == null) {
      overlappingRoutes = getOverlappingContractRoutes(applicableStatuses, forward);
    } else {
      overlappingRoutes =
          primeContractRouteRepository.getOverlappingForwardRoutesForRoundTrips(
              forward.getId() != null ? forward.getId() : -1,
              forward.getContractRouteHash(),
              back.getContractRouteHash(),
              applicableStatuses,
              forward.getRouteEffectiveDate(),
              forward.getRouteExpiryDate());
    }
    // Returning early also skips the lookup of linked return legs.
    if (overlappingRoutes.isEmpty()) {
      return new ArrayList<>(0);
    }
    // For round trips, the linked return leg of each overlapping forward route is added, so the
    // result lists codes of both legs.
    if (back != null) {
      overlappingRoutes.addAll(
          primeContractRouteRepository.findByIdInAndIsActiveIsTrue(
              overlappingRoutes
                  .stream()
                  .map(PrimeContractRoute::getRoundTripRefId)
                  .collect(Collectors.toList())));
    }
    return overlappingRoutes
        .stream()
        .map(PrimeContractRoute::getCode)
        .collect(Collectors.toList());
  }

  private PrimeContractRoute convertToPrimeContractRoute(
      PrimeContractRoute primeContractRoute,
      PrimeContractRouteRequestDTO primeContractRouteRequestDTO,
      PrimeContractRouteDTO primeContractRouteDTO,
      Long contractId,
      String clientCode,
      Map<String, String> vehicleTypesMap,
      ServiceType serviceType,
      PrimeContractRouteStatus status) {
    primeContractRoute.setContractId(contractId);
    primeContractRoute.setTripType(primeContractRouteRequestDTO.getTripType());
    primeContractRoute.setFreightType(primeContractRouteRequestDTO.getFreightType());
    primeContractRoute.setRouteEffectiveDate(primeContractRouteRequestDTO.getRouteEffectiveDate());
    primeContractRoute.setRouteExpiryDate(primeContractRouteRequestDTO.getRouteExpiryDate());
    primeContractRoute.setDieselCitiesCode(primeContractRouteRequestDTO.getDieselCitiesCode());
    primeContractRoute.setDieselRateDate(primeContractRouteRequestDTO.getDieselRateDate());
    primeContractRoute.setDieselSource(primeContractRouteRequestDTO.getDieselSource());
    // The enum is stored by name and read back with valueOf, so renaming a constant makes stored
    // rows fail to convert.
    primeContractRoute.setDieselRateDerivation(
    		primeContractRouteRequestDTO.getDieselRateDerivation() == null ? null : 
    			primeContractRouteRequestDTO.getDieselRateDerivation().name());
    primeContractRoute.setManualDieselPrice(primeContractRouteRequestDTO.getManualDieselPrice());
    primeContractRoute.setRouteDistance(primeContractRouteRequestDTO.getRouteDistance());
    primeContractRoute.setFreightCharges(primeContractRouteDTO.getFreightCharges());
    primeContractRoute.setChargeBasis(primeContractRouteDTO.getChargeBasis());
    primeContractRoute.setStandardUomQuantity(primeContractRouteDTO.getStandardUomQuantity());
    // A null status keeps the route's current status.
    primeContractRoute.setStatus(status == null ? primeContractRoute.getStatus() : status);
    primeContractRoute.setGreenTax(primeContractRouteDTO.getGreenTax());
    primeContractRoute.setEntryTypeInDelhi(primeContractRouteDTO.getEntryTypeInDelhi());
    primeContractRoute.setTat(primeContractRouteDTO.getTat());
    // Runs after the other fields are copied, so on this exception the passed entity already holds
    // the new values.
    if (!vehicleTypesMap.containsKey(primeContractRouteDTO.getVehicleType())) {
      throw new CMSException(
          ResponseStatus.BAD_REQUEST.getErrorCode(), "Vehicle type not found");
    }
    primeContractRoute.setVehicleType(primeContractRouteDTO.getVehicleType());
    // Sorts the caller's list in place, so new details are appended in sequence order.
    primeContractRouteDTO
        .getPrimeContractRouteDetailDTOList()
        .sort(Comparator.comparing(PrimeContractRouteDetailDTO::getContractRouteSequence));
    
    // Mark existing details as inactive
    primeContractRoute.getPrimeContractRouteDetail().forEach(d -> d.setIsActive(false));
    for (PrimeContractRouteDetailDTO detailDTO : primeContractRouteDTO
    		.getPrimeContractRouteDetailDTOList()) {
    	PrimeContractRouteDetail primeContractRouteDetail = PrimeContractRouteDetail.builder()
    			.contractNodeCode(detailDTO.getContractNodeCode())
    			.contractNodeName(detailDTO.getContractNodeName())
    			.contractRouteSequence(detailDTO.getContractRouteSequence())
    			.primeContractRoute(primeContractRoute)
    			.build();
    	primeContractRouteDetail.setIsActive(true);
    	primeContractRoute.getPrimeContractRouteDetail().add(primeContractRouteDetail);
    }
    
    // Computed only after the details are replaced, so the hash reflects the new node list.
    primeContractRoute.setContractRouteHash(
        createContractRouteHash(primeContractRoute, clientCode, serviceType));
    return primeContractRoute;
  }

  /**
   * Returns an empty list when the request has no attributes. Each attribute is tied to the
   * forward route's code, so that code must be set before this call.
   */
  private List<PrimeContractRouteAttribute> convertToRouteAttributes(
      PrimeContractRouteRequestDTO routeRequestDTO, PrimeContractRoute forwardRoute) {
    List<PrimeContractRouteAttribute> attributes = new ArrayList<>();
    if (routeRequestDTO.getAttributes() == null) {
      return attributes;
    }
    for (ContractRouteAttributeDTO attributeDTO : routeRequestDTO.getAttributes()) {
      trimAttributeValue(attributeDTO);
      PrimeContractRouteAttribute attribute =
          PrimeContractRouteAttribute.builder()
              .displayName(attributeDTO.getDisplayName())
              .name(attributeDTO.getName())
              .sequence(attributeDTO.getSequence())
              .value(attributeDTO.getValue())
              .primeContractRouteCode(forwardRoute.getCode())
              .build();
      attributes.add(attribute);
    }
    return attributes;
  }

  /**
   * Changes the DTO itself. A null or empty value is left as is, and a value of only spaces
   * becomes an empty string.
   */
  private void trimAttributeValue(ContractRouteAttributeDTO attributeDTO) {
      // trim whitespace
      if (!StringUtils.isEmpty(attributeDTO.getValue())) attributeDTO.setValue(attributeDTO.getValue().trim());
  }

  /**
   * Builds the key that identifies a route for overlap checks: client code, service type, trip
   * type, freight type and vehicle type, then the code of each active detail node in sequence
   * order, all joined by "_". For client "C1", vehicle "V1" and active nodes N1 then N2 it gives
   * "C1_<service>_<trip>_<freight>_V1_N1_N2". Node order counts, so the same nodes in another
   * sequence give a different key. Service, trip and freight type must be non-null.
   */
  private static String createContractRouteHash(
      PrimeContractRoute primeContractRoute, String clientCode, ServiceType serviceType) {
    StringBuilder sb =
        new StringBuilder()
            .append(clientCode)
            .append("_")
            .append(serviceType.name())
            .append("_")
            .append(primeContractRoute.getTripType().name())
            .append("_")
            .append(primeContractRoute.getFreightType().name())
            .append("_")
            .append(primeContractRoute.getVehicleType());
    // Sorts the entity's own detail list in place, so the route keeps this order after the call.
    primeContractRoute
        .getPrimeContractRouteDetail()
        .sort(Comparator.comparing(PrimeContractRouteDetail::getContractRouteSequence));
    for (PrimeContractRouteDetail primeContractRouteDetail :
        primeContractRoute.getPrimeContractRouteDetail()) {
      if (primeContractRouteDetail.getIsActive()) {
        sb.append("_");
        sb.append(primeContractRouteDetail.getContractNodeCode());
      }
    }
    return sb.toString();
  }

  /**
   * A null round-trip route yields a null round-trip DTO. Null attributes leave the DTO's
   * attributes unset, while an empty list sets an empty list.
   */
  private PrimeContractRouteRequestDTO convertToPrimeContractRouteTripTypeDTO(
      PrimeContractRoute primeContractRoute,
      PrimeContractRoute roundTripPrimeContractRoute,
      String clientContractCode,
      List<PrimeContractRouteAttribute> attributes) {
	  PrimeContractRouteRequestDTO dto = PrimeContractRouteRequestDTO.builder()
              .status(primeContractRoute.getStatus())
              .contractCode(clientContractCode)
              .dieselRateDate(primeContractRoute.getDieselRateDate())
              .dieselSource(primeContractRoute.getDieselSource())
              .dieselRateDerivation(primeContractRoute.getDieselRateDerivation() == null ? null : 
        		  DieselRateDerivation.valueOf(primeContractRoute.getDieselRateDerivation()))
              .manualDieselPrice(primeContractRoute.getManualDieselPrice())
              .routeDistance(primeContractRoute.getRouteDistance())
              .freightType(primeContractRoute.getFreightType())
              .tripType(primeContractRoute.getTripType())
              .primeContractRouteDTOOneWay(convertToPrimeContractDTO(primeContractRoute))
              .primeContractRouteDTORoundTrip(
                  convertToPrimeContractDTO(roundTripPrimeContractRoute))
              .routeEffectiveDate(primeContractRoute.getRouteEffectiveDate())
              .routeExpiryDate(primeContractRoute.getRouteExpiryDate())
              .forceExpired(primeContractRoute.getForceExpire())
              .build();
    dto.setDieselCitiesCodeToString(primeContractRoute.getDieselCitiesCode());
    List<ContractRouteAttributeDTO> attributeDTOS = new ArrayList<>();
    if (attributes != null) {
      for (PrimeContractRouteAttribute attribute : attributes) {
        ContractRouteAttributeDTO attributeDTO =
            ContractRouteAttributeDTO.builder()
                .contractRouteCode(primeContractRoute.getCode())
                .displayName(attribute.getDisplayName())
                .name(attribute.getName())
                .sequence(attribute.getSequence())
                .value(attribute.getValue())
                .build();
        attributeDTOS.add(attributeDTO);
      }
      dto.setAttributes(attributeDTOS);
    }
    return dto;
  }

  /**
   * Returns null for a null route. Only active details are converted.
   */
  private PrimeContractRouteDTO convertToPrimeContractDTO(PrimeContractRoute primeContractRoute) {
    if (primeContractRoute == null) {
      return null;
    }
    List<PrimeContractRouteDetailDTO> primeContractRouteDetailDTOList = new ArrayList<>();
    for (PrimeContractRouteDetail primeContractRouteDetail :
        primeContractRoute.getPrimeContractRouteDetail()) {
      if (primeContractRouteDetail.getIsActive()) {
        PrimeContractRouteDetailDTO primeContractRouteDetailDTO =
            PrimeContractRouteDetailDTO.builder()
                .contractNodeCode(primeContractRouteDetail.getContractNodeCode())
                .contractNodeName(primeContractRouteDetail.getContractNodeName())
                .contractRouteSequence(primeContractRouteDetail.getContractRouteSequence())
                .build();
        primeContractRouteDetailDTOList.add(primeContractRouteDetailDTO);
      }
    }
    BigDecimal freightChargesRounded = primeContractRoute.getFreightCharges();
    // Non-SPOT charges are rounded to two decimals, half up, so 1234.565 becomes 1234.57. SPOT
    // charges keep their stored scale. Freight type must be non-null, and non-SPOT charges must be
    // non-null.
    if (!primeContractRoute.getFreightType().equals(FreightType.SPOT)) {
      freightChargesRounded = freightChargesRounded.setScale(2, RoundingMode.HALF_UP);
    }
    return PrimeContractRouteDTO.builder()
        .id(primeContractRoute.getId())
        .code(primeContractRoute.getCode())
        .chargeBasis(primeContractRoute.getChargeBasis())
        .standardUomQuantity(primeContractRoute.getStandardUomQuantity())
        .freightCharges(freightChargesRounded)
        .greenTax(primeContractRoute.getGreenTax())
        .entryTypeInDelhi(primeContractRoute.getEntryTypeInDelhi())
        .primeContractRouteDetailDTOList(primeContractRouteDetailDTOList)
        .vehicleType(primeContractRoute.getVehicleType())
        .tat(primeContractRoute.getTat())
        .build();
  }

  @Override
  @Transactional
  public StateTransitionResponseCode changePrimeContractRouteStatus(
      String primeContractRouteCode, PrimeContractRouteStatus toStatus) {
    log.info(
        "Trying to change status of prime contract route id : {}, toStatus : {}",
        primeContractRouteCode,
        toStatus);
    PrimeContractRoute primeContractRoute =
        primeContractRouteRepository.findByCodeAndIsActive(primeContractRouteCode, true);
    // A round-trip route with no reference id is a return leg. Its status changes only together
    // with its forward route.
    if (primeContractRoute.getTripType().equals(TripType.ROUND_TRIP)
        && primeContractRoute.getRoundTripRefId() == null)
      throw new CMSException(
          "Return route's status cannot be explicitly changed. It is tightly bound to forward route.");
    ClientContract clientContract =
        clientContractService.getClientContractById(primeContractRoute.getContractId());
    return updateRouteStatus(toStatus, primeContractRoute, clientContract, null);
  }

  @Transactional
  @Override
  public StateTransitionResponseCode updateRouteStatus(
      PrimeContractRouteStatus toStatus,
      PrimeContractRoute forwardRoute,
      ClientContract clientContract,
      String remarks) {
    StateTransitionResponseCode response = null;

    // The contract must be non-null even here, since its code goes into the message.
    if (forwardRoute == null) {
      throw new CMSException(
          "Invalid request. No route send for contract "
              + clientContract.getCode()
              + " to update status of");
    }
    // Captured before the update, so the notification receives the previous status.
    PrimeContractRouteStatus fromState = forwardRoute.getStatus();
    // Checked before the return leg is loaded, so a rejected request changes nothing.
    if (!isContractInRightState(toStatus, clientContract.getStatus())) {
      throw new CMSException(
          "Contract is not in the right status for this action. Please get the contract approved first!");
    }
    PrimeContractRoute returnRoute = null;
    if (forwardRoute.getRoundTripRefId() != null) {
      returnRoute =
          primeContractRouteRepository.findByIdAndIsActive(forwardRoute.getRoundTripRefId(), true);
    }
    response =
        updateRouteStatusAndHandleOverlaps(toStatus, forwardRoute, returnRoute, remarks, false);

    primeContractRoutesNotificationService.notifyPrimeContractRouteStatusUpdate(
        forwardRoute, fromState, clientContract);

    return response;
  }

  /**
   * EXPIRED and DISCARDED are allowed whatever the contract status. A closed contract allows only
   * those two. A pending contract allows route statuses up to its own approval stage. An approved
   * or active contract allows all. A null contract status throws from the switch.
   */
  private boolean isContractInRightState(
      PrimeContractRouteStatus expectedRouteStatus, ContractStatus contractStatus) {
    if (CommonUtils.equalsAny(
        expectedRouteStatus,
        PrimeContractRouteStatus.EXPIRED,
        PrimeContractRouteStatus.DISCARDED)) {
      return true;
    }
    switch (contractStatus) {
      case EXPIRED:
      case DISCARDED:
      case REJECTED:
        return CommonUtils.equalsAny(
            expectedRouteStatus,
            PrimeContractRouteStatus.DISCARDED,
            PrimeContractRouteStatus.EXPIRED);

      case PENDING_BD_OWNER:
        return CommonUtils.equalsAny(
            expectedRouteStatus,
            PrimeContractRouteStatus.NOT_SUBMITTED,
            PrimeContractRouteStatus.PENDING_BD_OWNER,
            PrimeContractRouteStatus.REJECTED);

      case PENDING_FINANCE_MANAGER:
        return CommonUtils.equalsAny(
            expectedRouteStatus,
            PrimeContractRouteStatus.NOT_SUBMITTED,
            PrimeContractRouteStatus.PENDING_BD_OWNER,
            PrimeContractRouteStatus.PENDING_FINANCE_MANAGER,
            PrimeContractRouteStatus.REJECTED);

      case APPROVED:
      case ACTIVE:
        return true;

      default:
        return false;
    }
  }

  /**
   * The new status is set on the entity only when approval returns SUCCESS. Saving is left to the
   * caller.
   */
  private StateTransitionResponseCode approveStatusChange(
      PrimeContractRoute primeContractRoute, PrimeContractRouteStatus toStatus, String remarks) {
    PrimeContractRouteStatus fromState = primeContractRoute.getStatus();
    EntityAction entityAction =
        EntityAction.builder()
            .fromStateCode(fromState.toString())
            .toStateCode(toStatus.toString())
            .entityCode(primeContractRoute.getCode())
            .remarks(remarks)
            .entityType(EntityType.ROUTE)
            .build();
    log.info(
        "Checking whether status change to : {} is allowed for contract id : {}",
        toStatus,
        primeContractRoute.getCode());
    StateTransitionResponseCode code = entityApprovalService.getEntityApproval(entityAction);
    if (StateTransitionResponseCode.SUCCESS.equals(code)) {
      primeContractRoute.setStatus(toStatus);
    } else {
      // The status is unchanged on this path, so the first value logged is still the from status.
      log.warn(
          "Change {} - {} for route {} is not approved!",
          primeContractRoute.getStatus(),
          toStatus,
          primeContractRoute.getCode());
    }
    return code;
  }

  /**
   * For EXPIRED and DISCARDED, the response is returned without overlap handling or the automatic
   * state check. For other target statuses both run whatever the response.
   */
  private StateTransitionResponseCode updateRouteStatusAndHandleOverlaps(
      PrimeContractRouteStatus toStatus,
      PrimeContractRoute forwardRoute,
      PrimeContractRoute returnRoute,
      String remarks,
      boolean systemApproved) {
    StateTransitionResponseCode response =
        updateStatusForForwardAndReturn(
            forwardRoute, returnRoute, toStatus, remarks, systemApproved);
    if (CommonUtils.equalsAny(
        toStatus, PrimeContractRouteStatus.EXPIRED, PrimeContractRouteStatus.DISCARDED)) {
      return response;
    }

    overlappingRoutesHandling(forwardRoute, returnRoute, getValidOverlapStatus(toStatus));

    checkForAutoStateChange(forwardRoute, false);

    return response;
  }

  /**
   * The return leg is moved to the same target status only after the forward route's change
   * succeeds. The system role is removed on both the early return and the normal return.
   */
  private StateTransitionResponseCode updateStatusForForwardAndReturn(
      PrimeContractRoute forwardRoute,
      PrimeContractRoute returnRoute,
      PrimeContractRouteStatus toStatus,
      String remarks,
      Boolean systemApproved) {
    String oldUserName = null;
    if (systemApproved) {
      oldUserName = addSystemRole();
    }
    StateTransitionResponseCode response = approveStatusChange(forwardRoute, toStatus, remarks);
    if (!response.equals(StateTransitionResponseCode.SUCCESS)) {
      if (systemApproved) {
        removeSystemRole(oldUserName);
      }
      return response;
    }
    if (returnRoute != null) {
      approveStatusChange(returnRoute, toStatus, remarks);
    }
    this.save(forwardRoute);
    this.save(returnRoute);
    if (systemApproved) {
      removeSystemRole(oldUserName);
    }
    return response;
  }

  /**
   * One outer transaction covers every code, because the inner call is made on this instance and
   * not through the Spring proxy. A runtime exception for one code rolls back the changes already
   * made for earlier codes. Only NOT_AUTHORISED and INVALID_STATE are reported. Any other
   * non-success code is left out of the result.
   */
  @Override
  @Transactional
  public List<Pair> changeListOfPrimeContractRouteStatus(
      List<String> primeContractRouteCodeList, PrimeContractRouteStatus toStatus) {
    List<Pair> unsuccessfulChangeStatusList = new ArrayList<>();
    for (String primeContractRouteCode : primeContractRouteCodeList) {
      StateTransitionResponseCode strc =
          changePrimeContractRouteStatus(primeContractRouteCode, toStatus);
      if (strc.equals(StateTransitionResponseCode.NOT_AUTHORISED)) {
        unsuccessfulChangeStatusList.add(
            Pair.of(primeContractRouteCode, "User cannot access the required resource"));
      } else if (strc.equals(StateTransitionResponseCode.INVALID_STATE)) {
        unsuccessfulChangeStatusList.add(
            Pair.of(primeContractRouteCode, "Invalid status change requested!"));
      }
    }
    return unsuccessfulChangeStatusList;
  }

  @Override
  public List<PrimeContractRoute> getPrimeContractRouteByStatusInAndLastUpdatedTimestampRange(
      List<PrimeContractRouteStatus> statuses, DateTime fromTime, DateTime toTime) {
    return primeContractRouteRepository.findByStatusInAndUpdatedTimestampBetweenAndIsActiveIsTrue(
        statuses, fromTime, toTime);
  }

  @Override
  public List<PrimeContractRoute> getPrimeContractRouteByStatusAndExpiryDateRange(
      PrimeContractRouteStatus status, DateTime fromTime, DateTime toTime) {
    return primeContractRouteRepository.findByStatusAndRouteExpiryDateBetweenAndIsActiveIsTrue(
        status, fromTime, toTime);
  }

  @Override
  public List<PrimeContractRoute> getToBeExpiredPrimeContractRoutes() {
    // Selects every non-terminal status whose expiry date is before the moment of the call.
    return primeContractRouteRepository.findByStatusInAndRouteExpiryDateIsBeforeAndIsActiveIsTrue(
        Arrays.asList(
            PrimeContractRouteStatus.NOT_SUBMITTED,
            PrimeContractRouteStatus.PENDING_FINANCE_MANAGER,
            PrimeContractRouteStatus.PENDING_BD_OWNER,
            PrimeContractRouteStatus.ACTIVE,
            PrimeContractRouteStatus.APPROVED,
            PrimeContractRouteStatus.REJECTED),
        DateTime.now());
  }

  @Override
  public List<PrimeContractRoute> getForceExpiredPrimeContractRoutes() {
    return primeContractRouteRepository.findByStatusInAndForceExpireIsTrueAndIsActiveIsTrue(
        Arrays.asList(
            PrimeContractRouteStatus.NOT_SUBMITTED,
            PrimeContractRouteStatus.PENDING_FINANCE_MANAGER,
            PrimeContractRouteStatus.PENDING_BD_OWNER,
            PrimeContractRouteStatus.ACTIVE,
            PrimeContractRouteStatus.APPROVED,
            PrimeContractRouteStatus.REJECTED));
  }

  @Override
  public List<PrimeContractRoute> getToBeActivatedPrimeContractRoutes() {
    // Only APPROVED routes whose effective date has passed are selected.
    return primeContractRouteRepository.findByStatusAndRouteEffectiveDateIsBeforeAndIsActiveIsTrue(
        PrimeContractRouteStatus.APPROVED, DateTime.now());
  }
}
