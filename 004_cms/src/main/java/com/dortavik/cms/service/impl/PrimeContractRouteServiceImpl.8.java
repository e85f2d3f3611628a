package com.dortavik.cms.service.impl;

import com.google.common.collect.Lists;
import com.dortavik.cms.constants.ContractStatus;
import com.dortavik.cms.constants.PrimeContractRouteStatus;
import com.dortavik.cms.constants.Role;
import com.dortavik.cms.constants.RouteAttributeValue;
import com.dortavik.cms.dtos.ContractDocumentDTO;
import com.dortavik.cms.dtos.ContractOneWayRouteExportDTO;
import com.dortavik.cms.dtos.PilotAppInfoResponseDTO;
import com.dortavik.cms.dtos.RouteExtensionParamDTO;
import com.dortavik.cms.entity.mongo.ContractSampleDocument;
import com.dortavik.cms.entity.mysql.ClientContract;
import com.dortavik.cms.entity.mysql.ClonedRouteStatus;
import com.dortavik.cms.entity.mysql.PrimeContractRoute;
import com.dortavik.cms.entity.mysql.PrimeContractRouteAttribute;
import com.dortavik.cms.entity.mysql.PrimeContractRouteDetail;
import com.dortavik.cms.enums.GVWChargeBasis;
import com.dortavik.cms.exceptions.CMSException;
import com.dortavik.cms.repository.mysql.PrimeContractRouteAttributeRepository;
import com.dortavik.cms.repository.mysql.PrimeContractRouteRepository;
import com.dortavik.cms.service.ClientContractService;
import com.dortavik.cms.service.ContractSampleDocumentService;
import com.dortavik.cms.service.PrimeContractRouteService;
import com.dortavik.finance.constants.EntityType;
import com.dortavik.finance.context.UserContext;
import com.dortavik.finance.dto.EntityActionLedgerDTO;
import com.dortavik.finance.entity.mongo.ExportJob;
import com.dortavik.finance.entity.mysql.EntityActionLedger;
import com.dortavik.finance.enums.ExportStatus;
import com.dortavik.finance.pojo.EntityAction;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang.SerializationUtils;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.util.StringUtils;

@Service
@EnableAsync
public class PrimeContractRouteServiceImpl implements PrimeContractRouteService {

  @Autowired
  private PrimeContractRouteRepository primeContractRouteRepository;
  @Autowired
  private PrimeContractRouteAttributeRepository primeContractRouteAttributeRepository;
  @Autowired
  private ClientContractService clientContractService;
  @Autowired
  private ContractOneWayRouteExportService contractOneWayRouteExportService;
  @Autowired
  private ContractSampleDocumentService contractSampleDocumentService;

  @Override
  public PilotAppInfoResponseDTO getPilotAppInfo(String routeCode) {
    // Inactive routes are treated as missing.
    PrimeContractRoute route = primeContractRouteRepository.findByCodeAndIsActive(routeCode, true);
    if (route == null) {
      throw new CMSException("No route found with code " + routeCode);
    }
    ClientContract clientContract = clientContractService.getClientContractById(route.getContractId());
    ContractSampleDocument contractSampleDocument = contractSampleDocumentService.get(clientContract);
    boolean loadingChargeable = clientContractService.isLoadingChargeable(clientContract);
    boolean unloadingChargeable = clientContractService.isUnloadingChargeable(clientContract);
    PilotAppInfoResponseDTO responseDTO = new PilotAppInfoResponseDTO();
    responseDTO.setLoadingInfo(buildPilotAppInfo(loadingChargeable, "LOADING_POINT",
        contractSampleDocument.getDocuments()));
    responseDTO.setUnloadingInfo(buildPilotAppInfo(unloadingChargeable, "UNLOADING_POINT",
        contractSampleDocument.getDocuments()));

    return responseDTO;
  }

  private PilotAppInfoResponseDTO.PilotAppInfoDTO buildPilotAppInfo(boolean
                                                                        loadingUnloadingChargeable,
                                                                    String source,
                                                                    List<ContractDocumentDTO> documents) {
    PilotAppInfoResponseDTO.PilotAppInfoDTO pilotAppInfoDTO = new PilotAppInfoResponseDTO.PilotAppInfoDTO();
    pilotAppInfoDTO.setLoadingUnloadingChargeable(loadingUnloadingChargeable);
    // Null or empty documents yield an empty list, so callers never see null.
    if (CollectionUtils.isEmpty(documents)) {
      pilotAppInfoDTO.setContractDocumentDTO(new ArrayList<>(0));
    } else {
      // Loading and unloading share one document list and are told apart only by document source.
      pilotAppInfoDTO.setContractDocumentDTO(documents.stream().filter(doc ->
          doc.getDocumentSource().equals(source)).collect(Collectors.toList()));
    }
    return pilotAppInfoDTO;
  }

  @Override
  public String suggestContractRouteForTagging(String contractRouteCode, Long tripStartTimestamp) {
    if (StringUtils.isEmpty(contractRouteCode))
      throw new CMSException("Empty contract route code sent in request");
    if (tripStartTimestamp == null)
      throw new CMSException("Invalid trip start time sent in request");
    PrimeContractRoute primeContractRoute = primeContractRouteRepository.findByCodeAndIsActive(contractRouteCode,
        true);
    if (primeContractRoute == null)
      throw new CMSException("No contract route found for code[" + contractRouteCode + "]");
    String contractRouteHash = primeContractRoute.getContractRouteHash();
    // Candidates share the same contract route hash and may be ACTIVE or EXPIRED, so a route that
    // has since expired can still be suggested. Null is returned when none fits the trip start.
    PrimeContractRoute suggestedPrimeContractRoute = primeContractRouteRepository.suggestContractRouteForTagging
        (contractRouteHash, tripStartTimestamp, Arrays.asList(PrimeContractRouteStatus.ACTIVE.name(),
            PrimeContractRouteStatus.EXPIRED.name()));
    return suggestedPrimeContractRoute != null ? suggestedPrimeContractRoute.getCode() : null;
  }

  /**
   * The save runs in one transaction, so any exception rolls back all the expiry changes.
   */
  @Override
  @Transactional
  public List<String> extendRoutes(String contractCode, RouteExtensionParamDTO routeExtensionParamDTO) {

    ClientContract clientContract = clientContractService.getClientContractByCode(contractCode);
    if (!clientContract.getStatus().equals(ContractStatus.ACTIVE)) {
      throw new CMSException("Contract " + contractCode + " is not Active");
    }
    // The request is checked against the contract's current expiry before any routes are read.
    routeExtensionParamDTO.validate(clientContract.getExpiryTimestamp().getMillis());

    DateTime oldExpiry = new DateTime(routeExtensionParamDTO.getOldContractExpiryTimestamp());
    DateTime newExpiry = new DateTime(routeExtensionParamDTO.getNewContractExpiryTimestamp());

    // Only active routes whose expiry exactly equals the old contract expiry are moved. Routes
    // ending earlier keep their dates.
    List<PrimeContractRoute> routes = primeContractRouteRepository
        .findByContractIdAndStatusAndRouteExpiryDateAndIsActiveIsTrue(
            clientContract.getId(), PrimeContractRouteStatus.ACTIVE, oldExpiry);
    // The call fails when nothing matches, rather than reporting an empty extension.
    if (CollectionUtils.isEmpty(routes)) {
      throw new CMSException("No routes to extend");
    }
    routes.forEach(route -> route.setRouteExpiryDate(newExpiry));
    primeContractRouteRepository.saveAll(routes);
    return routes.stream().map(PrimeContractRoute::getCode).collect(Collectors.toList());
  }

  /**
   * The from-state is read from the route's current status, so this must be built before the
   * status is changed.
   */
  private EntityAction buildEntityAction(PrimeContractRoute route, PrimeContractRouteStatus toStatus) {

    return EntityAction.builder()
        .fromStateCode(route.getStatus().name())
        .toStateCode(toStatus.name())
        .entityCode(route.getCode())
        .entityType(EntityType.ROUTE)
        .build();
  }

  /**
   * Copies another route's history under routeCode. Ids are left unset, so the copies save as new
   * rows.
   */
  private List<EntityActionLedger> cloneLedgers(String routeCode, List<EntityActionLedgerDTO> ledgerDTOs) {
    List<EntityActionLedger> ledgers = new ArrayList<>();
    ledgerDTOs.forEach(ledgerDTO -> {
      EntityActionLedger ledger = new EntityActionLedger();
      ledger.setEntityCode(routeCode);
      ledger.setEntityType(ledgerDTO.getEntityType());
      ledger.setFromStateCode(ledgerDTO.getFromStateCode());
      ledger.setFromStateName(ledgerDTO.getFromStateName());
      ledger.setToStateCode(ledgerDTO.getToStateCode());
      ledger.setToStateName(ledgerDTO.getToStateName());
      ledger.setCreatedBy(ledgerDTO.getCreatedBy());
      ledger.setCreatedTimestamp(new DateTime(ledgerDTO.getCreatedTimestamp()));
      ledger.setRemarks(ledgerDTO.getRemarks());
      ledgers.add(ledger);
    });
    return ledgers;
  }

  private List<PrimeContractRouteAttribute> cloneAttributes(String routeCode,
                                                            List<PrimeContractRouteAttribute> attributes) {
    List<PrimeContractRouteAttribute> clonedAttributes = new ArrayList<>();
    attributes.forEach(attribute -> {
      // Clearing the id makes the copy a new attribute row tied to routeCode. The original
      // attribute stays with its own route.
      PrimeContractRouteAttribute clonedAttribute = (PrimeContractRouteAttribute) SerializationUtils.clone(attribute);
      clonedAttribute.setId(null);
      clonedAttribute.setPrimeContractRouteCode(routeCode);
      clonedAttribute.setCreatedBy(UserContext.current().getUserId());
      clonedAttributes.add(clonedAttribute);
    });
    return clonedAttributes;
  }

  private ClonedRouteStatus buildOriginalStatus(String clonedRouteCode, PrimeContractRoute route) {
    ClonedRouteStatus originalStatus = new ClonedRouteStatus();
    originalStatus.setClonedRouteCode(clonedRouteCode);
    originalStatus.setOriginalRouteCode(route.getCode());
    originalStatus.setStatus(route.getStatus());
    return originalStatus;
  }

  private PrimeContractRoute cloneRoute(PrimeContractRoute route, String routeCode,
                                        ClientContract clonedContract) {
    // The serialized copy is detached from the original, so changes to it never touch the source
    // route. Clearing the id makes saving it insert a new row rather than overwrite the original.
    PrimeContractRoute clonedRoute = (PrimeContractRoute) SerializationUtils.clone(route);
    clonedRoute.setId(null);
    clonedRoute.setCode(routeCode);
    clonedRoute.setContractId(clonedContract.getId());
    clonedRoute.setCreatedBy(UserContext.current().getUserId());
    // Every clone starts pending contract approval, whatever the source route's status was.
    // buildOriginalStatus is where that source status is kept.
    clonedRoute.setStatus(PrimeContractRouteStatus.PENDING_CONTRACT_APPROVAL);
    // The serialized copy's details still carry the original ids and point back to the old route.
    // They are replaced with fresh copies that have no id and reference the clone.
    clonedRoute.setPrimeContractRouteDetail(new ArrayList<>());
    route.getPrimeContractRouteDetail().forEach(detail -> clonedRoute.getPrimeContractRouteDetail()
        .add(clonePrimeContractRouteDetail(detail, clonedRoute)));
    // Clamps the clone into the new contract's window. For example, a route effective on day 10
    // under a contract activating on day 15 becomes effective on day 15. Dates already inside the
    // window are left unchanged.
    if (clonedRoute.getRouteEffectiveDate().isBefore(clonedContract.getActivationTimestamp()))
      clonedRoute.setRouteEffectiveDate(clonedContract.getActivationTimestamp());
    if (clonedRoute.getRouteExpiryDate().isAfter(clonedContract.getExpiryTimestamp()))
      clonedRoute.setRouteExpiryDate(clonedContract.getExpiryTimestamp());
    return clonedRoute;
  }

  private PrimeContractRouteDetail clonePrimeContractRouteDetail(PrimeContractRouteDetail detail,
                                                                 PrimeContractRoute clonedRoute) {
    // Each detail is serialized on its own, so the back-reference must be reset to the cloned
    // route. Otherwise the new detail would still belong to the original.
    PrimeContractRouteDetail clonedDetail = (PrimeContractRouteDetail) SerializationUtils.clone(detail);
    clonedDetail.setId(null);
    clonedDetail.setPrimeContractRoute(clonedRoute);
    clonedDetail.setCreatedBy(UserContext.current().getUserId());
    return clonedDetail;
  }

  /**
   * The current user is both creator and sole recipient of the export.
   */
  private void triggerRouteDownload(List<PrimeContractRoute> routes) {
    ExportJob job = new ExportJob();
    job.setStatus(ExportStatus.CREATED);
    job.setCreatedBy(UserContext.current().getEmail());
    job.setRecipients(UserContext.current().getEmail());
    job.setCreatedTimestamp(System.currentTimeMillis());
    List<ContractOneWayRouteExportDTO> dtos = convert(routes);
    contractOneWayRouteExportService.executeExport(dtos, job);
  }

  private List<ContractOneWayRouteExportDTO> convert(List<PrimeContractRoute> routes) {
    List<String> routeCodes = routes.stream().map(PrimeContractRoute::getCode).collect(Collectors.toList());
    MultiValueMap<String, PrimeContractRouteAttribute> attributeMultiMap = readAttributes(routeCodes);
    // A route with no active attributes gets null from the map. setAttributeData treats null the
    // same as empty.
    return routes.stream().map(route -> convert(route, attributeMultiMap.get(route.getCode())))
        .collect(Collectors.toList());
  }

  /**
   * A single query covers all routes, and the results are grouped by route code. The linked map
   * keeps the query's order within each code.
   */
  private MultiValueMap<String, PrimeContractRouteAttribute> readAttributes(List<String> routeCodes) {
    List<PrimeContractRouteAttribute> allAttributes = primeContractRouteAttributeRepository
        .readByPrimeContractRouteCodeInAndIsActiveIsTrue(routeCodes);
    MultiValueMap<String, PrimeContractRouteAttribute> attributeMultiMap = new LinkedMultiValueMap<>();
    allAttributes.forEach(att -> attributeMultiMap.add(att.getPrimeContractRouteCode(), att));
    return attributeMultiMap;
  }

  private ContractOneWayRouteExportDTO convert(PrimeContractRoute route,
                                               List<PrimeContractRouteAttribute> attributes) {
    ContractOneWayRouteExportDTO dto = new ContractOneWayRouteExportDTO();
    dto.setTripType(route.getTripType());
    dto.setFreightType(route.getFreightType());
    dto.setTat(route.getTat());
    dto.setVehicleType(route.getVehicleType());
    dto.setChargeBasis(route.getChargeBasis());
    dto.setStandardUomQuantity(route.getStandardUomQuantity());
    dto.setFreightAmountPerChargeBasis(route.getFreightCharges());
    dto.setGreenTaxApplicability(route.getGreenTax());
    dto.setEntryTypeInDelhi(route.getEntryTypeInDelhi());

    dto.setRouteEffectiveDate(route.getRouteEffectiveDate().getMillis());
    dto.setRouteExpiryDate(route.getRouteExpiryDate().getMillis());
    setRouteDetail(dto, route);
    setAttributeData(dto, route, attributes);

    dto.setRouteKm(route.getRouteDistance());

    return dto;
  }

  private void setRouteDetail(ContractOneWayRouteExportDTO dto, PrimeContractRoute route) {
    List<PrimeContractRouteDetail> routeDetails = route.getPrimeContractRouteDetail();
    // This sorts the route's own detail list in place, so the entity's order changes too. Nodes
    // are assigned by position after sorting.
    routeDetails.sort(Comparator.comparing(PrimeContractRouteDetail::getContractRouteSequence));
    dto.setTouchPoints(new ArrayList<>(0));
    // With sequences 1..4, node 1 becomes origin, nodes 2 and 3 become touch points, and node 4
    // becomes destination. A single node sets only the origin. Two nodes give origin and
    // destination with no touch points.
    for (int i = 0; i < routeDetails.size(); i++) {
      if (i == 0) {
        dto.setOrigin(routeDetails.get(i).getContractNodeName());
      } else if (i == routeDetails.size() - 1) {
        dto.setDestination(routeDetails.get(i).getContractNodeName());
      } else {
        dto.getTouchPoints().add(routeDetails.get(i).getContractNodeName());
      }
    }
  }

  private void setAttributeData(ContractOneWayRouteExportDTO dto, PrimeContractRoute route,
                                List<PrimeContractRouteAttribute> attributes) {
    // The list defaults to empty, so routes without a city attribute export no cities rather than
    // null.
    dto.setDieselCities(new ArrayList<>(0));
    if (!CollectionUtils.isEmpty(attributes)) {
      // The mileage for the route's vehicle type is matched by sequence. A
      // VEHICLE_TYPE_FOR_MILEAGE entry equal to the route's vehicle type gives a sequence, and the
      // MILEAGE_PER_VEHICLE_TYPE entry with that sequence supplies the value. Both are resolved
      // after the loop, so attribute order does not matter.
      Integer vehicleTypeMileageSequence = null;
      Map<Integer, String> sequenceToMileageMap = new HashMap<>();
      // If an attribute name repeats, the later value overwrites the earlier one. Names not listed
      // are ignored.
      for (PrimeContractRouteAttribute attribute : attributes) {
        switch (attribute.getName()) {
          case "FUEL_SURCHARGE_APPLICABILITY":
            // valueOf throws IllegalArgumentException for a stored value outside the enum. new
            // BigDecimal and Long.parseLong throw NumberFormatException for non-numeric text.
            dto.setFscApplicability(RouteAttributeValue.valueOf(attribute.getValue()));
            break;
          case "CLAUSE_TYPE":
            dto.setFscClauseType(RouteAttributeValue.valueOf(attribute.getValue()));
            break;
          case "FUEL_COMPONENT_IN_PERCENTAGE":
            dto.setFuelComponent(new BigDecimal(attribute.getValue()));
            break;
          case "BILLING_DIESEL_RATE":
            dto.setBillingDieselRateDerivation(RouteAttributeValue.valueOf(attribute.getValue()));
            break;
          case "DIESEL_BILLING_PERIOD":
            dto.setBillingPeriodType(RouteAttributeValue.valueOf(attribute.getValue()));
            break;
          case "DAY_OF_DIESEL_BILLING_PERIOD":
            dto.setDaysOfPeriod(attribute.getValue());
            break;
          case "TOLERANCE_BAND":
            dto.setToleranceApplicability(RouteAttributeValue.valueOf(attribute.getValue()));
            break;
          case "TOLERANCE_TYPE":
            dto.setToleranceType(RouteAttributeValue.valueOf(attribute.getValue()));
            break;
          case "TOLERANCE_AMOUNT":
            dto.setToleranceAmount(new BigDecimal(attribute.getValue()));
            break;
          case "CITIES_FOR_DIESEL_RATE":
            // The value is split on commas with no trimming, so "A, B" yields "A" and " B".
            dto.setDieselCities(Lists.newArrayList(attribute.getValue().split(",")));
            break;
          case "DIESEL_RATE_DERIVATION":
            dto.setDieselRateDerivation(RouteAttributeValue.valueOf(attribute.getValue()));
            break;
          case "CUSTOM_CLAUSE":
            dto.setCustomClause(attribute.getValue());
            break;
          case "DIESEL_PRICE":
            dto.setManualDieselPrice(new BigDecimal(attribute.getValue()));
            break;
          case "DIESEL_RATE_AS_ON_DATE":
            dto.setBaseDieselRateDate(Long.parseLong(attribute.getValue()));
            break;
          case "DIESEL_RATE_SOURCE":
            dto.setDieselRateSource(RouteAttributeValue.valueOf(attribute.getValue()));
            break;
          case "EXCLUDE_TOLERANCE_RANGE":
            dto.setExcludeToleranceRange(Boolean.valueOf(attribute.getValue()));
            break;
          case "VEHICLE_TYPE_FOR_MILEAGE":
            if (attribute.getValue().equals(route.getVehicleType())) {
              // When several vehicle-type entries match, the last one decides the sequence.
              vehicleTypeMileageSequence = attribute.getSequence();
            }
            break;
          case "MILEAGE_PER_VEHICLE_TYPE":
            sequenceToMileageMap.put(attribute.getSequence(), attribute.getValue());
            break;
          case "GVW_APPLICABILITY":
            dto.setGvwChargeBasis(GVWChargeBasis.valueOf(attribute.getValue()));
            break;
          case "GVW_SURCHARGE_RATE":
            dto.setGvwSurchargeRate(new BigDecimal(attribute.getValue()));
            break;
          default:

        }
      }
      // Example: vehicle type matched at sequence 2, and the mileage entry at sequence 2 is "4.5",
      // giving 4.5. Without a match, mileage stays unset.
      if (MapUtils.isNotEmpty(sequenceToMileageMap) && vehicleTypeMileageSequence != null) {
        dto.setVehicleMileage(Double.valueOf(sequenceToMileageMap.get(vehicleTypeMileageSequence)));
      }
    }
  }

  /**
   * Checker 2 may update only APPROVED or ACTIVE routes, and a maker only NOT_SUBMITTED or
   * REJECTED ones. Any other status, or a user with no roles, is refused.
   */
  private boolean isUpdateAuthorized(PrimeContractRoute route) {
    Set<String> authorities = UserContext.current().getAccessRoleSet();
    if (!CollectionUtils.isEmpty(authorities)) {
      if ((PrimeContractRouteStatus.APPROVED.equals(route.getStatus()) || PrimeContractRouteStatus.ACTIVE.equals(route.getStatus())) && isChecker2(authorities)) {
        return true;
      }
      if ((PrimeContractRouteStatus.NOT_SUBMITTED.equals(route.getStatus()) || PrimeContractRouteStatus.REJECTED.equals(route.getStatus())) && isMaker(authorities)) {
        return true;
      }
    }
    return false;
  }

  private boolean isChecker2(Set<String> authorities) {
    return authorities.contains(Role.ROLE_ROUTE_CHECKER_2.name());
  }

  private boolean isMaker(Set<String> authorities) {
    return authorities.contains(Role.ROLE_ROUTE_MAKER.name());
  }
}
