package com.dortavik.cms.service.impl;

import com.google.common.collect.Sets;
import com.dortavik.cms.constants.ContractAttributeKey;
import com.dortavik.cms.constants.ContractAttributeValue;
import com.dortavik.cms.constants.FreightType;
import com.dortavik.cms.constants.PrimeContractRouteStatus;
import com.dortavik.cms.constants.ResponseStatus;
import com.dortavik.cms.constants.Role;
import com.dortavik.cms.constants.RouteAttributeKey;
import com.dortavik.cms.constants.RouteAttributeValue;
import com.dortavik.cms.constants.TripType;
import com.dortavik.cms.dtos.ContractRouteAttributeDTO;
import com.dortavik.cms.dtos.PrimeContractRouteDTO;
import com.dortavik.cms.dtos.PrimeContractRouteRequestDTO;
import com.dortavik.cms.dtos.RouteDetailsDTO;
import com.dortavik.cms.entity.mysql.ClientContract;
import com.dortavik.cms.entity.mysql.ClientContractAttribute;
import com.dortavik.cms.entity.mysql.PrimeContractRoute;
import com.dortavik.cms.entity.mysql.PrimeContractRouteDetail;
import com.dortavik.cms.enums.CMSEntityType;
import com.dortavik.cms.enums.GVWChargeBasis;
import com.dortavik.cms.exceptions.CMSException;
import com.dortavik.cms.pojo.PrimeContractRouteStatusPojo;
import com.dortavik.cms.repository.mysql.PrimeContractRouteRepository;
import com.dortavik.cms.service.ClientContractService;
import com.dortavik.cms.service.PrimeContractRouteService;
import com.dortavik.cms.service.SequenceService;
import com.dortavik.cms.utils.CommonUtils;
import com.dortavik.finance.context.UserContext;
import com.dortavik.finance.entity.mysql.base.BaseEntity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

@Service
@EnableAsync
public class PrimeContractRouteServiceImpl implements PrimeContractRouteService {

  private static final Logger log = LoggerFactory.getLogger(PrimeContractRouteServiceImpl.class);

  @Autowired
  private PrimeContractRouteRepository primeContractRouteRepository;

  @Autowired
  private ClientContractService clientContractService;

  @Autowired
  private SequenceService sequenceService;

  @Override
  public List<RouteDetailsDTO> getAllPrimeContractRouteDetailsByMatchingRoute(String contractRouteCode) {
    // EXISTING CONTRACT ROUTE
    PrimeContractRoute contractRoute = primeContractRouteRepository.findByCodeAndIsActive(contractRouteCode, true);
    if (contractRoute == null) {
      throw new CMSException(ResponseStatus.NOT_FOUND.getErrorCode(), "Existing Contract Route not found.");
    }
    log.info("ContractRouteHash: {}", contractRoute.getContractRouteHash());
    // ACTIVE, EXPIRED ROUTES
    List<PrimeContractRouteStatus> statuses = new ArrayList<>();
    statuses.add(PrimeContractRouteStatus.ACTIVE);
    statuses.add(PrimeContractRouteStatus.EXPIRED);
    // Only routes with exactly the same hash are matched, limited to ACTIVE and EXPIRED ones.
    List<PrimeContractRoute> primeContractRouteList = primeContractRouteRepository.findByContractRouteHashAndStatusInAndIsActiveOrderByUpdatedTimestampDesc(
        contractRoute.getContractRouteHash(), statuses, true);
    log.info("Contract Routes Found: {}", primeContractRouteList);
    // toMap throws on a duplicate id. Rows come back from one query, so ids are distinct.
    Map<Long, PrimeContractRoute> routeIdToRouteMap = primeContractRouteList.stream()
        .collect(Collectors.toMap(BaseEntity::getId, Function.identity()));
    return createRouteDetails(primeContractRouteList, routeIdToRouteMap);
  }

  @Override
  public List<RouteDetailsDTO> getAllPrimeContractRouteDetails(String contractRouteCode, Boolean filterRouteType) {
    // EXISTING CONTRACT ROUTE
    PrimeContractRoute contractRoute = primeContractRouteRepository.findByCodeAndIsActive(contractRouteCode, true);
    if (contractRoute == null) {
      throw new CMSException(ResponseStatus.NOT_FOUND.getErrorCode(), "Existing Contract Route not found.");
    }
    ClientContract contract = clientContractService.getClientContractById(contractRoute.getContractId());
    if (contract == null) {
      throw new CMSException(ResponseStatus.NOT_FOUND.getErrorCode(), "Contract Route Code is not tagged to any Contract.");
    }
    log.info("Searching alternate routes for route {} contract {} client {} service type {}",
        contractRouteCode, contract.getCode(), contract.getClientCode(), contract.getServiceType());

    // FIND CONTRACT ROUTES IN THE SAME CONTRACT SCOPE, INCLUDING EXPIRED ROUTES
    String routeHashLike = contract.getClientCode()
        .concat("_")
        .concat(contract.getServiceType().name())
        .concat("_")
        .concat(filterRouteType ? contractRoute.getTripType().name() : "%")
        .concat("_")
        .concat(contractRoute.getFreightType().name())
        .concat("_")
        .concat(contractRoute.getVehicleType())
        .concat("%");
    log.info("ContractRouteHashLike: {}", routeHashLike);
    List<PrimeContractRouteStatus> statuses = new ArrayList<>();
    statuses.add(PrimeContractRouteStatus.ACTIVE);
    statuses.add(PrimeContractRouteStatus.EXPIRED);
    List<PrimeContractRoute> primeContractRouteList = primeContractRouteRepository.findByContractRouteHashLikeAndStatusInAndIsActiveOrderByUpdatedTimestampDesc(
        routeHashLike, statuses, true)
        .stream()
            // keep only routes with exactly the same vehicle type, as the LIKE pattern may match more
            .filter(route -> contractRoute.getVehicleType().equals(route.getVehicleType()))
        .collect(Collectors.toList());
    log.info("Contract Routes Found: {}", primeContractRouteList);
    // The map holds only the filtered routes, so round-trip partners are resolved within this
    // result set.
    Map<Long, PrimeContractRoute> routeIdToRouteMap = primeContractRouteList.stream()
        .collect(Collectors.toMap(BaseEntity::getId, Function.identity()));
    return createRouteDetails(primeContractRouteList, routeIdToRouteMap);
  }

  private List<RouteDetailsDTO> createRouteDetails(List<PrimeContractRoute> primeContractRouteList,
                                                   Map<Long, PrimeContractRoute> routeIdToRouteMap) {
    List<RouteDetailsDTO> routeDetailsDTOList = new ArrayList<>();
    // The output keeps the input order, which is most recently updated first.
    primeContractRouteList.forEach(primeContractRoute -> {
      StringBuilder sb = new StringBuilder().append(primeContractRoute.getCode())
          .append(" - ");
      sb.append(CommonUtils.getRouteNodeNamesDelimitedBy(primeContractRoute, "-"));
      // The return leg is appended only when the partner route is in the same result list. A route
      // whose partner was filtered out, or whose refId is null, shows only its own nodes, e.g.
      // "R-1 - A-B|B-A" versus "R-1 - A-B".
      if (routeIdToRouteMap.containsKey(primeContractRoute.getRoundTripRefId())) {
        sb.append("|");
        sb.append(CommonUtils.getRouteNodeNamesDelimitedBy(routeIdToRouteMap.get(primeContractRoute.getRoundTripRefId()),
            "-"));
      }
      routeDetailsDTOList.add(RouteDetailsDTO.builder().routeCode(primeContractRoute.getCode()).routeDetails(sb.toString()).build());
    });
    return routeDetailsDTOList;
  }

  private String buildContractRoute(List<PrimeContractRouteDetail> contractRouteDetails) {
    StringBuilder contractRoute = new StringBuilder();
    // This sorts the caller's list in place by contract route sequence. Example: sequences 2 and 1
    // with names B and A give "A-B".
    contractRouteDetails.sort(Comparator.comparing(PrimeContractRouteDetail::getContractRouteSequence));
    List<String> cities = new ArrayList<>();
    contractRouteDetails.forEach(route -> cities.add(route.getContractNodeName()));
    return String.join("-", cities);
  }

  @Override
  public void checkForAutoStateChange(PrimeContractRoute primeContractRoute, boolean contractExpired) {
    if (primeContractRoute == null)
      return;
    log.info("Checking auto state change for prime contract route : {}, effective time : {}, expiry time : {}, current time : {}",
        primeContractRoute.getId(), primeContractRoute.getRouteEffectiveDate(),
        primeContractRoute.getRouteExpiryDate(), DateTime.now());

    // The status change runs as user SYSTEM with ROLE_CMS_SYSTEM_SERVICE added. The role set is
    // changed in place, or replaced by a new set when empty, and both are reset after the state
    // change.
    String oldUserName = UserContext.current().getUsername();
    Set<String> authorities = UserContext.current().getAccessRoleSet();
    if (CollectionUtils.isEmpty(authorities))
      authorities = new HashSet<>();
    authorities.add(Role.ROLE_CMS_SYSTEM_SERVICE.toString());
    UserContext.current().setAccessRoleSet(authorities);
    UserContext.current().setUsername("SYSTEM");

    PrimeContractRouteStatus status = primeContractRoute.getStatus();
    // getRouteExpiryDate must be non-null here, even when contractExpired is true, since the whole
    // expression is evaluated before the status checks.
    boolean forceExpire = contractExpired || primeContractRoute.getRouteExpiryDate().isBeforeNow();
    // Expiry is checked before activation, so an APPROVED route past both its effective and expiry
    // dates goes to EXPIRED and is never activated. Routes already EXPIRED or DISCARDED are left
    // alone.
    if (!PrimeContractRouteStatus.EXPIRED.equals(status) && !PrimeContractRouteStatus.DISCARDED.equals(status) && forceExpire) {
      if (CommonUtils.equalsAny(status, PrimeContractRouteStatus.ACTIVE, PrimeContractRouteStatus.APPROVED)) {
        log.info("Prime Contract Route id : {} should be expired", primeContractRoute.getId());
        changePrimeContractRouteStatus(primeContractRoute.getCode(), PrimeContractRouteStatus.EXPIRED);
      } else {
        log.info("Prime Contract Route id : {} should be discarded", primeContractRoute.getId());
        changePrimeContractRouteStatus(primeContractRoute.getCode(), PrimeContractRouteStatus.DISCARDED);
      }
    } else if (PrimeContractRouteStatus.APPROVED.equals(status) && primeContractRoute.getRouteEffectiveDate().isBeforeNow()) {
      log.info("Prime Contract Route id : {} should be activated", primeContractRoute.getId());
      changePrimeContractRouteStatus(primeContractRoute.getCode(), PrimeContractRouteStatus.ACTIVE);
    }

    UserContext.current().setUsername(oldUserName);
    UserContext.current().getAccessRoleSet().remove(Role.ROLE_CMS_SYSTEM_SERVICE.toString());
  }

  @Override
  public Map<PrimeContractRouteStatus, Long> getPrimeContractRouteStatusMap(Long contractId) {
    List<PrimeContractRouteStatusPojo> primeContractRouteStatusPojos = primeContractRouteRepository.countPrimeContractRouteStatus(contractId);
    // A null result becomes an empty map. toMap would throw if one status appeared twice in the
    // result.
    if (primeContractRouteStatusPojos == null)
      return new HashMap<>();
    return primeContractRouteStatusPojos.stream()
        .collect(Collectors.toMap(PrimeContractRouteStatusPojo::getPrimeContractRouteStatus, PrimeContractRouteStatusPojo::getCountStatus));
  }

  /**
   * The contract code must split on "-" into at least three parts, or indexing throws. Example:
   * code "X-AB-12", ROUND_TRIP, SPOT and sequence 42 give "R-AB-12-RS00042". %05d pads to five
   * digits only as a minimum.
   */
  private String constructNewCode(ClientContract clientContract, FreightType freightType, TripType tripType) {
    String[] contractCodeArray = clientContract.getCode()
        .split("-");
    // The sequence is kept per contract id and advanced on each call, even if the code is never
    // saved.
    int nexSeq = sequenceService.getAndUpdateNextSequence(CMSEntityType.ROUTE, clientContract.getId()
        .toString());
    return String.format("R-%s-%s-%s%s%05d", contractCodeArray[1], contractCodeArray[2], tripType.name()
        .charAt(0), freightType.name()
        .charAt(0), nexSeq);
  }

  /**
   * Order matters. validateFscAttributes and validateGVWAttributes may remove attributes from the
   * request, so the multimaps built here must be kept in step by those methods.
   */
  private void validatePrimeRouteTripTypeDto(PrimeContractRouteRequestDTO primeContractRouteRequestDTO,
                                           ClientContract clientContract,
                                           boolean isUpdate) {
    MultiValueMap<String, ContractRouteAttributeDTO> routeAttributeMultiMap = new LinkedMultiValueMap<>();
    MultiValueMap<String, ClientContractAttribute> contractAttributeMultiMap = new LinkedMultiValueMap<>();
    primeContractRouteRequestDTO.getAttributes()
        .forEach(attr -> routeAttributeMultiMap.add(attr.getName(), attr));
    clientContract.getAttributes()
        .forEach(attr -> contractAttributeMultiMap.add(attr.getName(), attr));
    // The one-way leg is always checked. The round-trip leg is checked only for ROUND_TRIP.
    validateFreightChargeFields(primeContractRouteRequestDTO.getFreightType(), primeContractRouteRequestDTO.getPrimeContractRouteDTOOneWay());
    if (primeContractRouteRequestDTO.getTripType()
        .equals(TripType.ROUND_TRIP)) {
      validateFreightChargeFields(primeContractRouteRequestDTO.getFreightType(), primeContractRouteRequestDTO.getPrimeContractRouteDTORoundTrip());
    }
    validateRouteDates(primeContractRouteRequestDTO, clientContract);
    validateFscAttributes(primeContractRouteRequestDTO, routeAttributeMultiMap, contractAttributeMultiMap);
    validateContractRouteDto(primeContractRouteRequestDTO);
    validateGVWAttributes(primeContractRouteRequestDTO, routeAttributeMultiMap, isUpdate);
  }

  private void validateGVWAttributes(PrimeContractRouteRequestDTO primeContractRouteRequestDTO,
                                     MultiValueMap<String, ContractRouteAttributeDTO> routeAttributeMultiMap,
                                     boolean isUpdate) {
    if (FreightType.SPOT.equals(primeContractRouteRequestDTO.getFreightType())) {
      // remove unnecessary GVW values for attributes for SPOT routes
      primeContractRouteRequestDTO.getAttributes()
          .removeIf(attributeDTO -> Sets.newHashSet(
              RouteAttributeKey.GVW_APPLICABILITY.name(),
              RouteAttributeKey.GVW_SURCHARGE_RATE.name()
          ).contains(attributeDTO.getName()));
      // The multimap is pruned in the same way as the request list so later reads match the saved
      // attributes.
      routeAttributeMultiMap.remove(RouteAttributeKey.GVW_APPLICABILITY.name());
      routeAttributeMultiMap.remove(RouteAttributeKey.GVW_SURCHARGE_RATE.name());

      return;
    }

    // GVW_APPLICABILITY is mandatory, except on updates
    if (!routeAttributeMultiMap.containsKey(RouteAttributeKey.GVW_APPLICABILITY.name()) && !isUpdate) {
      throw new CMSException(String.format("Field %s is missing", RouteAttributeKey.GVW_APPLICABILITY.name()));
    }

    String gvwChargeBasisValue = Optional.ofNullable(routeAttributeMultiMap.getFirst(RouteAttributeKey.GVW_APPLICABILITY.name()))
        .map(ContractRouteAttributeDTO::getValue)
        .orElse(GVWChargeBasis.NOT_APPLICABLE.name());

    // Membership is checked first so an unknown value gives a CMSException instead of the
    // IllegalArgumentException from valueOf.
    if (!Arrays.stream(GVWChargeBasis.values()).map(Enum::name)
        .collect(Collectors.toSet())
        .contains(gvwChargeBasisValue)) {
      throw new CMSException(String.format("Invalid value of Field %s", RouteAttributeKey.GVW_APPLICABILITY.name()));
    }

    GVWChargeBasis gvwChargeBasis = GVWChargeBasis.valueOf(gvwChargeBasisValue);

    // Only the first value of a repeated attribute is validated. NOT_APPLICABLE needs no rate.
    switch (gvwChargeBasis) {
      case PER_TRIP:
        validatePositiveDecimal(routeAttributeMultiMap.getFirst(RouteAttributeKey.GVW_SURCHARGE_RATE.name()),
            RouteAttributeKey.GVW_SURCHARGE_RATE.name());
        break;

      case PERCENTAGE:
        validatePercentage(routeAttributeMultiMap.getFirst(RouteAttributeKey.GVW_SURCHARGE_RATE.name()),
            RouteAttributeKey.GVW_SURCHARGE_RATE.name());
        break;

      default:
        break;
    }
  }

  private void validatePercentage(ContractRouteAttributeDTO attributeDTO, String field) {
    BigDecimal percentage = validatePositiveDecimal(attributeDTO, field);
    // percentage should be between >0 and <100
    if (percentage.compareTo(new BigDecimal(100)) >= 0) {
      throw new CMSException(String.format("Invalid value of Field %s", field));
    }
  }

  private BigDecimal validatePositiveDecimal(ContractRouteAttributeDTO attributeDTO, String field) {
    BigDecimal decimal = validateBigDecimal(attributeDTO, field);
    // value should be > 0
    if (decimal.compareTo(BigDecimal.ZERO) <= 0) {
      throw new CMSException(String.format("Invalid value of Field %s", field));
    }
    return decimal;
  }

  private BigDecimal validateBigDecimal(ContractRouteAttributeDTO attributeDTO, String field) {
    if (attributeDTO == null) {
      // attribute does not exist.
      throw new CMSException(String.format("Field %s is missing", field));
    }

    try {
      // A null or non-numeric value ends up as the same "Invalid value" error.
      return new BigDecimal(attributeDTO.getValue());
    } catch (Exception e) {
      log.error("Failed to parse decimal value {}, error: {}", field, ExceptionUtils.getFullStackTrace(e));
      throw new CMSException(String.format("Invalid value of Field %s", field));
    }
  }

  private void validateFreightChargeFields (FreightType freightType, PrimeContractRouteDTO primeContractRouteDTO) {
    // SPOT routes skip the charge-basis checks entirely.
    if(!freightType.equals(FreightType.SPOT)) {
      if(primeContractRouteDTO.getChargeBasis() == null) {
        throw new CMSException(String.format("Charge Basis is mandatory for %s routes", freightType.getStr()));
      }
      // The comparison is exact and case-sensitive. Any charge basis other than "Per Trip" needs a
      // standard UOM quantity.
      if(!primeContractRouteDTO.getChargeBasis().equals("Per Trip") && primeContractRouteDTO.getStandardUomQuantity() == null) {
        throw new CMSException(String.format("Standard Uom Quantity is mandatory for %s charge basis", primeContractRouteDTO.getChargeBasis()));
      }
    }
  }

  private void validateFscAttributes(PrimeContractRouteRequestDTO primeContractRouteRequestDTO,
      MultiValueMap<String, ContractRouteAttributeDTO> routeAttributeMultiMap,
      MultiValueMap<String, ClientContractAttribute> contractAttributeMultiMap) {

    if(FreightType.SPOT.equals(primeContractRouteRequestDTO.getFreightType())) {
      return;
    }

    validateContractField(contractAttributeMultiMap, ContractAttributeKey.BASE_DIESEL_RATE_TYPE.name(),
        Sets.newHashSet(ContractAttributeValue.SAME.name(), ContractAttributeValue.DIFFERENT.name()),
        "Diesel Rate Type(Same / Different for all Routes)");

    String dieselRateType = contractAttributeMultiMap.get(ContractAttributeKey.BASE_DIESEL_RATE_TYPE.name()).get(0).getValue();
    // valueOf cannot fail here because validateContractField above has already limited every
    // BASE_DIESEL_RATE_TYPE value to SAME or DIFFERENT.
    switch (ContractAttributeValue.valueOf(dieselRateType)) {
      case DIFFERENT: {
        validateFuelSurchargeApplicability(routeAttributeMultiMap);
        // This reads get(0) without its own null check, so validateFuelSurchargeApplicability must
        // run first to catch a missing attribute.
        String fscApplicability = routeAttributeMultiMap.get(RouteAttributeKey.FUEL_SURCHARGE_APPLICABILITY.name()).get(0).getValue();
        switch (RouteAttributeValue.valueOf(fscApplicability)) {
          case UPDATE_EXISTING_BASE_RATE:
          case BILL_AS_SEPARATE_LINE_ITEM:
          case CLIENT_ALIGNED_BASE_RATE_REVISION:
            validateFscFields(primeContractRouteRequestDTO, routeAttributeMultiMap);
            return;
          case APPLICABLE_MANUAL_INPUT_FOR_CUSTOM_CALCULATION:
            validateRouteField(routeAttributeMultiMap, RouteAttributeKey.CUSTOM_CLAUSE.name(), null, "Custom Clause");
            return;
          case NOT_APPLICABLE:
            ignoreFSCFields(primeContractRouteRequestDTO);
            ignoreFSCAttributes(primeContractRouteRequestDTO);
            return;
          default:
            return;
        }
      }
      case SAME: {
        // fuel surcharge is set on the contract, so route level FSC attributes are dropped below
        String fscApplicability = contractAttributeMultiMap.get(RouteAttributeKey.FUEL_SURCHARGE_APPLICABILITY.name()).get(0).getValue();
        if (!Sets.newHashSet(ContractAttributeValue.NOT_APPLICABLE.name(), ContractAttributeValue.APPLICABLE_MANUAL_INPUT_FOR_CUSTOM_CALCULATION.name())
            .contains(fscApplicability)) {
          validateFuelSurchargeClauseType(primeContractRouteRequestDTO, contractAttributeMultiMap);
        }
      }
      // SAME has no break and falls through to here, so route-level FSC attributes are dropped for
      // SAME as well as for any other value.
      default:
        ignoreFSCAttributes(primeContractRouteRequestDTO);
        break;
    }
  }

  private void validateContractField(MultiValueMap<String, ClientContractAttribute> contractAttributeMultiMap, String key,
      Set<String> values, String fieldName) {
    if (!contractAttributeMultiMap.containsKey(key)) {
      throw new CMSException(String.format("Field %s is missing", fieldName));
    }

    // With null or empty values only presence is checked. Otherwise every value of a repeated key
    // must be in the set.
    if (!CollectionUtils.isEmpty(values)) {
      if (contractAttributeMultiMap.get(key).stream().anyMatch(att -> !values.contains(att.getValue()))) {
        throw new CMSException(String.format("Invalid value of Field %s", fieldName));
      }
    }
  }

  private void validateRouteField(MultiValueMap<String, ContractRouteAttributeDTO> routeAttributeMultimap, String key,
      Set<String> values, String fieldName) {
    if (!routeAttributeMultimap.containsKey(key)) {
      throw new CMSException(String.format("Field %s is missing", fieldName));
    }

    // With null or empty values only presence is checked. Otherwise every value of a repeated key
    // must be in the set.
    if (!CollectionUtils.isEmpty(values)) {
      if (routeAttributeMultimap.get(key).stream().anyMatch(att -> !values.contains(att.getValue()))) {
        throw new CMSException(String.format("Invalid value of Field %s", fieldName));
      }
    }
  }

  private void validatePrice(MultiValueMap<String, ContractRouteAttributeDTO> routeAttributeMultimap, String key,
      String fieldName, Double minValue, Double maxValue) {
    if (!routeAttributeMultimap.containsKey(key)) {
      throw new CMSException(String.format("Field %s is missing", fieldName));
    }
    Double value = null;
    try {
      value = Double.valueOf(routeAttributeMultimap.get(key).get(0).getValue());
    }
    catch (Exception e) {
      throw new CMSException(String.format("Invalid value of Field %s", fieldName));
    }
    // A null bound means no limit on that side. Both bounds are inclusive, and only the first
    // value is parsed.
    if ((minValue != null && value < minValue) || (maxValue != null && value > maxValue)) {
      throw new CMSException(String.format("Field %s is not in the permitted range.", fieldName));
    }
  }

}
