package com.dortavik.cms.service.impl;

import com.google.common.collect.Sets;
import com.dortavik.cms.constants.ContractAttributeKey;
import com.dortavik.cms.constants.ContractAttributeValue;
import com.dortavik.cms.constants.DieselRateDerivation;
import com.dortavik.cms.constants.DieselRateSource;
import com.dortavik.cms.constants.FreightType;
import com.dortavik.cms.constants.RouteAttributeKey;
import com.dortavik.cms.constants.RouteAttributeValue;
import com.dortavik.cms.constants.TripType;
import com.dortavik.cms.dtos.ContractRouteAttributeDTO;
import com.dortavik.cms.dtos.PrimeContractRouteDTO;
import com.dortavik.cms.dtos.PrimeContractRouteDetailDTO;
import com.dortavik.cms.dtos.PrimeContractRouteRequestDTO;
import com.dortavik.cms.entity.mysql.ClientContract;
import com.dortavik.cms.entity.mysql.ClientContractAttribute;
import com.dortavik.cms.enums.FuelSurchargeBenefit;
import com.dortavik.cms.exceptions.CMSException;
import com.dortavik.cms.service.MetaStoreService;
import com.dortavik.cms.service.PrimeContractRouteService;
import com.dortavik.cms.utils.CommonUtils;
import com.dortavik.cms.utils.Constants;
import com.dortavik.meta.constants.DieselSource;
import com.dortavik.meta.dtos.DieselMasterDTO;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.MultiValueMap;

@Service
@EnableAsync
public class PrimeContractRouteServiceImpl implements PrimeContractRouteService {


  @Autowired private MetaStoreService metaStoreService;

  private void validateFuelSurchargeClauseType(
      PrimeContractRouteRequestDTO primeContractRouteRequestDTO,
      MultiValueMap<String, ClientContractAttribute> contractAttributeMultiMap) {
    validateContractField(
        contractAttributeMultiMap,
        ContractAttributeKey.CLAUSE_TYPE.name(),
        Sets.newHashSet(
            ContractAttributeValue.MILEAGE_CLAUSE.name(),
            ContractAttributeValue.COMPONENT_CLAUSE.name()),
        "Fuel Surcharge Clause Type");
    // Only the first value under the key is used. valueOf throws IllegalArgumentException for any
    // other name, so this read depends on the check above.
    String clauseType =
        contractAttributeMultiMap.get(ContractAttributeKey.CLAUSE_TYPE.name()).get(0).getValue();
    // for mileage clause validation
    switch (ContractAttributeValue.valueOf(clauseType)) {
      case MILEAGE_CLAUSE:
        validateMileageClauseValues(primeContractRouteRequestDTO);
        break;
      case COMPONENT_CLAUSE:
      default:
        // A component clause takes no route distance, so a supplied distance is dropped here
        // rather than rejected.
        primeContractRouteRequestDTO.setRouteDistance(null);
        break;
    }
  }

  private void validateFscFields(
      PrimeContractRouteRequestDTO primeContractRouteRequestDTO,
      MultiValueMap<String, ContractRouteAttributeDTO> routeAttributeMultiMap) {
    // All four fields are checked before the derivation is read below, so get(0) and valueOf there
    // rely on this check passing.
    validateRouteField(
        routeAttributeMultiMap,
        RouteAttributeKey.DIESEL_RATE_DERIVATION.name(),
        Arrays.stream(DieselRateDerivation.values())
            .map(DieselRateDerivation::name)
            .collect(Collectors.toSet()),
        "Diesel Rate Derivation");
    validateRouteField(
        routeAttributeMultiMap,
        RouteAttributeKey.FSC_BENIFIT.name(),
        Arrays.stream(FuelSurchargeBenefit.values())
            .map(FuelSurchargeBenefit::name)
            .collect(Collectors.toSet()),
        "Fuel Surcharge Benefit");
    validateRouteField(
        routeAttributeMultiMap,
        RouteAttributeKey.CITIES_FOR_DIESEL_RATE.name(),
        null,
        "Cities for Diesel Rate");
    validateRouteField(
        routeAttributeMultiMap,
        RouteAttributeKey.DIESEL_RATE_SOURCE.name(),
        Arrays.stream(DieselRateSource.values())
            .map(DieselRateSource::name)
            .collect(Collectors.toSet()),
        "Diesel Rate Source");
    String dieselRateDerivation =
        routeAttributeMultiMap
            .get(RouteAttributeKey.DIESEL_RATE_DERIVATION.name())
            .get(0)
            .getValue();
    // ENTER_MANUALLY only bounds the manual price. SYSTEM_CALCULATED also needs a non-future date
    // and needs metastore rates for every city at that date.
    switch (DieselRateDerivation.valueOf(dieselRateDerivation)) {
      case ENTER_MANUALLY:
        validatePrice(
            routeAttributeMultiMap,
            RouteAttributeKey.DIESEL_PRICE.name(),
            "Manual Diesel Price",
            Constants.DIESEL_PRICE_LOWER_LIMIT,
            Constants.DIESEL_PRICE_UPPER_LIMIT);
        break;
      case SYSTEM_CALCULATED:
        Long dieselRateTimestamp = validateDieselDate(routeAttributeMultiMap);
        validateRatesFromMetastore(
            primeContractRouteRequestDTO, routeAttributeMultiMap, dieselRateTimestamp);
        break;
      default:
        break;
    }
    // rates are always checked against the current date as well
    validateRatesFromMetastore(
        primeContractRouteRequestDTO, routeAttributeMultiMap, System.currentTimeMillis());
    // These checks run only after the diesel checks above have passed, so a rate failure is
    // reported ahead of clause or tolerance errors.
    validateClause(primeContractRouteRequestDTO, routeAttributeMultiMap);
    validateToleranceFields(routeAttributeMultiMap);
    validateDieselBillingDerivation(routeAttributeMultiMap);
  }

  private void validateDieselBillingDerivation(
      MultiValueMap<String, ContractRouteAttributeDTO> routeAttributeMultiMap) {
    validateRouteField(
        routeAttributeMultiMap,
        RouteAttributeKey.BILLING_DIESEL_RATE.name(),
        Sets.newHashSet(
            RouteAttributeValue.AVERAGE_OF_DAYS.name(),
            RouteAttributeValue.SPECIFIC_DAYS.name(),
            RouteAttributeValue.TRIP_START_DATE.name()),
        "Billing Diesel Rate");
    String billingDieselRate =
        routeAttributeMultiMap
            .get(RouteAttributeKey.BILLING_DIESEL_RATE.name())
            .get(0)
            .getValue();
    // AVERAGE_OF_DAYS needs only a period. SPECIFIC_DAYS also needs the day list, which is bounded
    // by that period. TRIP_START_DATE needs neither.
    switch (RouteAttributeValue.valueOf(billingDieselRate)) {
      case AVERAGE_OF_DAYS:
        validateRouteField(
            routeAttributeMultiMap,
            RouteAttributeKey.DIESEL_BILLING_PERIOD.name(),
            Sets.newHashSet(
                RouteAttributeValue.FORTNIGHTLY.name(), RouteAttributeValue.MONTHLY.name()),
            "Billing Period Type");
        break;
      case SPECIFIC_DAYS:
        validateRouteField(
            routeAttributeMultiMap,
            RouteAttributeKey.DIESEL_BILLING_PERIOD.name(),
            Sets.newHashSet(
                RouteAttributeValue.FORTNIGHTLY.name(), RouteAttributeValue.MONTHLY.name()),
            "Billing Period Type");
        validateRouteField(
            routeAttributeMultiMap,
            RouteAttributeKey.DAY_OF_DIESEL_BILLING_PERIOD.name(),
            null,
            "Specific Days for Diesel Billing Rate");
        validateDays(routeAttributeMultiMap);
        break;
      case TRIP_START_DATE:
      default:
        break;
    }
  }

  private void validateDays(MultiValueMap<String, ContractRouteAttributeDTO> routeAttributeMultiMap) {
    RouteAttributeValue dieselBillingPeriod =
        RouteAttributeValue.valueOf(
            routeAttributeMultiMap
                .get(RouteAttributeKey.DIESEL_BILLING_PERIOD.name())
                .get(0)
                .getValue());
    String specificDays =
        routeAttributeMultiMap
            .get(RouteAttributeKey.DAY_OF_DIESEL_BILLING_PERIOD.name())
            .get(0)
            .getValue();
    int minValue = 1;
    // FORTNIGHTLY caps a billing day at 15, and every other period caps it at 31. The lower bound
    // is 1 for both.
    int maxValue = RouteAttributeValue.FORTNIGHTLY.equals(dieselBillingPeriod) ? 15 : 31;
    // Days are a comma-separated list parsed with Integer.parseInt, so spaces or an empty entry
    // throw NumberFormatException, not CMSException. Example: "1,15,31" passes for MONTHLY but
    // fails for FORTNIGHTLY, because 31 is above 15.
    if (Arrays.stream(specificDays.split(",")).map(Integer::parseInt)
        .anyMatch(day -> day < minValue || day > maxValue)) {
      throw new CMSException(String.format("Specific Days can only be between %d and %d", minValue, maxValue));
    }
  }

  private void validateToleranceFields(
      MultiValueMap<String, ContractRouteAttributeDTO> routeAttributeMultiMap) {
    validateRouteField(
        routeAttributeMultiMap,
        RouteAttributeKey.TOLERANCE_BAND.name(),
        Sets.newHashSet(
            RouteAttributeValue.APPLICABLE.name(), RouteAttributeValue.NOT_APPLICABLE.name()),
        "Tolerance Applicability");
    String toleranceApplicability =
        routeAttributeMultiMap
            .get(RouteAttributeKey.TOLERANCE_BAND.name())
            .get(0)
            .getValue();
    // Only APPLICABLE requires a type, an amount between 0 and 100, and an exclusion range.
    // NOT_APPLICABLE skips all three.
    if (RouteAttributeValue.APPLICABLE.name().equals(toleranceApplicability)) {
      validateRouteField(
          routeAttributeMultiMap,
          RouteAttributeKey.TOLERANCE_TYPE.name(),
          Sets.newHashSet(RouteAttributeValue.RUPEE.name(), RouteAttributeValue.PERCENTAGE.name()),
          "Tolerance Type");
      // The same 0 to 100 bound applies whether the tolerance type is RUPEE or PERCENTAGE.
      validatePrice(
          routeAttributeMultiMap,
          RouteAttributeKey.TOLERANCE_AMOUNT.name(),
          "Tolerance Amount",
          0D,
          100D);
      validateRouteField(
          routeAttributeMultiMap,
          RouteAttributeKey.EXCLUDE_TOLERANCE_RANGE.name(),
          null,
          "Exclude Tolerance Range");
    }
  }

  private void validateClause(
      PrimeContractRouteRequestDTO primeContractRouteRequestDTO,
      MultiValueMap<String, ContractRouteAttributeDTO> routeAttributeMultiMap) {
    // The route-level clause reuses the contract key name but is checked against
    // RouteAttributeValue names.
    validateRouteField(
        routeAttributeMultiMap,
        ContractAttributeKey.CLAUSE_TYPE.name(),
        Sets.newHashSet(
            RouteAttributeValue.COMPONENT_CLAUSE.name(), RouteAttributeValue.MILEAGE_CLAUSE.name()),
        "Component Clause");
    String clause =
        routeAttributeMultiMap.get(ContractAttributeKey.CLAUSE_TYPE.name()).get(0).getValue();
    switch (RouteAttributeValue.valueOf(clause)) {
      case COMPONENT_CLAUSE:
        // The fuel component is a percentage, so it is bounded between 0 and 100.
        validatePrice(
            routeAttributeMultiMap,
            RouteAttributeKey.FUEL_COMPONENT_IN_PERCENTAGE.name(),
            "Fuel Component Percentage",
            0.0,
            100.0);
        break;
      case MILEAGE_CLAUSE:
        // The distance must be present and strictly positive. Mileage is then matched against the
        // forward route's vehicle type only.
        if (primeContractRouteRequestDTO.getRouteDistance() == null
            || primeContractRouteRequestDTO.getRouteDistance() <= 0) {
          throw new CMSException("Invalid value for route distance");
        } else {
          validateMileageForVehicle(
              primeContractRouteRequestDTO.getPrimeContractRouteDTOOneWay().getVehicleType(),
              routeAttributeMultiMap);
        }
        break;
      default:
        break;
    }
  }

  private void validateMileageForVehicle(
      String vehicleType, MultiValueMap<String, ContractRouteAttributeDTO> attributeMap) {
    // A mileage entry belongs to a vehicle type through the shared sequence number. A
    // VEHICLE_TYPE_FOR_MILEAGE entry valued as this vehicle type at sequence 2 needs a
    // MILEAGE_PER_VEHICLE_TYPE entry with sequence 2. If the type is listed more than once,
    // findAny picks any one of them, and only that one's sequence is tested.
    if (attributeMap.containsKey("VEHICLE_TYPE_FOR_MILEAGE")
        && attributeMap.containsKey("MILEAGE_PER_VEHICLE_TYPE")) {
      Optional<ContractRouteAttributeDTO> vehicleTypeAttribute =
          attributeMap.get("VEHICLE_TYPE_FOR_MILEAGE").stream()
              .filter(att -> att.getValue().equals(vehicleType))
              .findAny();
      if (!vehicleTypeAttribute.isPresent()
          || attributeMap.get("MILEAGE_PER_VEHICLE_TYPE").stream()
              .noneMatch(
                  att ->
                      att.getSequence().equals(vehicleTypeAttribute.get().getSequence()))) {
        throw new CMSException("Mileage for vehicle missing");
      }
    } else {
      throw new CMSException("Mileage for vehicle missing");
    }
  }

  private Long validateDieselDate(
      MultiValueMap<String, ContractRouteAttributeDTO> routeAttributeMultiMap) {
    validateRouteField(
        routeAttributeMultiMap,
        RouteAttributeKey.DIESEL_RATE_AS_ON_DATE.name(),
        null,
        "Diesel Rate as on Date");
    // The date is read as epoch milliseconds in a decimal string. A non-numeric value throws
    // NumberFormatException.
    Long dieselRateTimestamp =
        Long.valueOf(
            routeAttributeMultiMap
                .get(RouteAttributeKey.DIESEL_RATE_AS_ON_DATE.name())
                .get(0)
                .getValue());
    // A date later than the present instant is rejected, while today's earlier instants are
    // accepted.
    if (new DateTime(dieselRateTimestamp).isAfter(DateTime.now())) {
      throw new CMSException("Diesel rate date cannot be in future");
    }
    return dieselRateTimestamp;
  }

  private void validateRatesFromMetastore(
      PrimeContractRouteRequestDTO primeContractRouteRequestDTO,
      MultiValueMap<String, ContractRouteAttributeDTO> routeAttributeMultiMap,
      Long dieselRateTimestamp) {
    String dieselRateSource =
        routeAttributeMultiMap
            .get(RouteAttributeKey.DIESEL_RATE_SOURCE.name())
            .get(0)
            .getValue();
    List<DieselMasterDTO> rates =
        metaStoreService.fetchDieselPrice(
            primeContractRouteRequestDTO.getDieselCitiesCode(),
            DieselSource.valueOf(dieselRateSource),
            dieselRateTimestamp);
    // First the counts must match, one rate per requested city code. Then every returned city must
    // be one of the requested codes. Example: asking for two codes and getting a rate for only one
    // fails here, and the date is shown as dd-MM-yyyy.
    if (rates.size() != primeContractRouteRequestDTO.getDieselCitiesCode().size()) {
      throw new CMSException(
          String.format(
              "Diesel Price not found for specified city and source for %s",
              new DateTime(dieselRateTimestamp).toString("dd-MM-yyyy")));
    }
    for (String inputCity : rates.stream()
        .map(DieselMasterDTO::getCity).collect(Collectors.toList())) {
      if (primeContractRouteRequestDTO.getDieselCitiesCode().indexOf(inputCity) == -1) {
        throw new CMSException(
            String.format("City: %s not found for Diesel Source: %s", inputCity, dieselRateSource));
      }
    }
  }

  private void validateFuelSurchargeApplicability(
      MultiValueMap<String, ContractRouteAttributeDTO> routeAttributeMultiMap) {
    validateRouteField(
        routeAttributeMultiMap,
        RouteAttributeKey.FUEL_SURCHARGE_APPLICABILITY.name(),
        Arrays.stream(RouteAttributeValue.values())
            .map(RouteAttributeValue::name)
            .collect(Collectors.toSet()),
        "Fuel Surcharge Applicability");
  }

  private void validateMileageClauseValues(
      PrimeContractRouteRequestDTO primeContractRouteRequestDTO) {
    if (primeContractRouteRequestDTO.getRouteDistance() == null) {
      throw new CMSException(
          "Route Distance cannot be empty when Mileage Clause is selected in contract");
    } else {
      // This runs only for a mileage clause, once a distance is known to be present.
      if (!CommonUtils.iswithinRange(
          primeContractRouteRequestDTO.getRouteDistance(),
          Constants.ROUTE_DISTANCE_LOWER_LIMIT,
          Constants.ROUTE_DISTANCE_UPPER_LIMIT)) {
        throw new CMSException(
            String.format(
                "Route Distance should be in range of %s to %s",
                Constants.ROUTE_DISTANCE_LOWER_LIMIT, Constants.ROUTE_DISTANCE_UPPER_LIMIT));
      }
    }
  }

  private void validateRouteDates(
      PrimeContractRouteRequestDTO primeContractRouteRequestDTO, ClientContract clientContract) {
    // The effective date must be strictly before the expiry date, so equal instants are rejected.
    if (!primeContractRouteRequestDTO
        .getRouteEffectiveDate()
        .isBefore(primeContractRouteRequestDTO.getRouteExpiryDate())) {
      throw new CMSException("Effective Date cannot be greater than or equal to Expiry Date");
    }

    if (primeContractRouteRequestDTO.getRouteExpiryDate().isBefore(DateTime.now())) {
      throw new CMSException(
          String.format(
              "Expiry date cannot be in past. Expiry Date: %s",
              primeContractRouteRequestDTO.getRouteExpiryDate().getMillis()));
    }

    // The route window must lie inside the contract window. A route starting or ending exactly on
    // a contract boundary is accepted.
    if (primeContractRouteRequestDTO
            .getRouteEffectiveDate()
            .isBefore(clientContract.getActivationTimestamp())
        || primeContractRouteRequestDTO
            .getRouteExpiryDate()
            .isAfter(clientContract.getExpiryTimestamp())) {
      throw new CMSException(
          "Contract Route Activation Time window is not within contract activation time window");
    }
  }

  private void ignoreFSCAttributes(PrimeContractRouteRequestDTO primeContractRouteRequestDTO) {
    // Every attribute outside fscAttributes is kept. Among FSC attributes, only
    // FUEL_SURCHARGE_APPLICABILITY with value NOT_APPLICABLE survives, so the request still
    // records that FSC is off.
    primeContractRouteRequestDTO.setAttributes(
        primeContractRouteRequestDTO
            .getAttributes()
            .stream()
            .filter(
                attribute ->
                    !fscAttributes.contains(attribute.getName())
                        || (attribute.getName().equals("FUEL_SURCHARGE_APPLICABILITY")
                        && attribute
                            .getValue()
                            .equals("NOT_APPLICABLE")))
            .collect(Collectors.toList()));
  }

  /**
   * This clears only the request-level diesel fields. Route attributes are filtered separately by
   * ignoreFSCAttributes.
   */
  private void ignoreFSCFields(PrimeContractRouteRequestDTO primeContractRouteRequestDTO) {
    primeContractRouteRequestDTO.setDieselRateDerivation(null);
    primeContractRouteRequestDTO.setDieselCitiesCode(null);
    primeContractRouteRequestDTO.setDieselRateDate(null);
    primeContractRouteRequestDTO.setDieselSource(null);
    primeContractRouteRequestDTO.setManualDieselPrice(null);
  }

  private void validateContractRouteDto(
      PrimeContractRouteRequestDTO primeContractRouteRequestDTO) {
    PrimeContractRouteDTO forwardDTO =
        primeContractRouteRequestDTO.getPrimeContractRouteDTOOneWay();
    PrimeContractRouteDTO returnDTO =
        primeContractRouteRequestDTO.getPrimeContractRouteDTORoundTrip();
    validateContractRouteDto(primeContractRouteRequestDTO, forwardDTO);
    // A forward route needs at least two nodes, an origin and a destination. The return route is
    // validated only for ROUND_TRIP, and its fields are checked before its node count.
    if (!CollectionUtils.isEmpty(forwardDTO.getPrimeContractRouteDetailDTOList())
        && forwardDTO.getPrimeContractRouteDetailDTOList().size() >= 2) {
      ensureDifferentConsecutiveCities(forwardDTO);
      if (primeContractRouteRequestDTO.getTripType().equals(TripType.ROUND_TRIP)) {
        validateContractRouteDto(primeContractRouteRequestDTO, returnDTO);
        if (CollectionUtils.isEmpty(returnDTO.getPrimeContractRouteDetailDTOList())
            || returnDTO.getPrimeContractRouteDetailDTOList().size() < 2) {
          throw new CMSException("Origin and destination are mandatory for return routes!");
        }
        ensureDifferentConsecutiveCities(returnDTO);
        // The return route may not start where the forward route starts or end where it ends.
        // Example: forward A to B with return A to C is rejected for the shared origin, while
        // return B to A passes.
        int forwardLength = forwardDTO.getPrimeContractRouteDetailDTOList().size();
        int returnLength = returnDTO.getPrimeContractRouteDetailDTOList().size();
        // validate return trip origin and destination is not as same as forward trip
        if ((forwardDTO.getPrimeContractRouteDetailDTOList().get(0).getContractNodeCode().equals(returnDTO.getPrimeContractRouteDetailDTOList().get(0).getContractNodeCode()))
            || (forwardDTO.getPrimeContractRouteDetailDTOList().get(forwardLength - 1).getContractNodeCode().equals(returnDTO.getPrimeContractRouteDetailDTOList().get(returnLength - 1).getContractNodeCode()))) {
          throw new CMSException("Return route cannot have matching origin or destination with forward route");
        }
      }
    } else {
      throw new CMSException("Origin and destination are mandatory for routes!");
    }
  }

  private void ensureDifferentConsecutiveCities(PrimeContractRouteDTO forwardDTO) {
    // This sorts the caller's list in place by route sequence, so the stored order changes. Only
    // adjacent nodes are compared, so A, B, A is allowed but A, A, B is not.
    forwardDTO.getPrimeContractRouteDetailDTOList().sort(
            Comparator.comparing(PrimeContractRouteDetailDTO::getContractRouteSequence));
    String lastLocation = null;
    for (PrimeContractRouteDetailDTO node : forwardDTO.getPrimeContractRouteDetailDTOList()) {
      if (lastLocation == null) {
        lastLocation = node.getContractNodeCode();
        continue;
      }
      if (node.getContractNodeCode().equals(lastLocation)) {
        throw new CMSException(
            "Consecutive locations cannot have same city as you have it for "
                + lastLocation);
      }
      lastLocation = node.getContractNodeCode();
    }
  }

  private void validateContractRouteDto(
      PrimeContractRouteRequestDTO primeContractRouteRequestDTO,
      PrimeContractRouteDTO primeContractRouteDTO) {

    // SPOT freight carries no charges, so its charge fields are cleared. Every other type needs a
    // charge basis and freight charges between 1 and 999999.
    if (!primeContractRouteRequestDTO.getFreightType().equals(FreightType.SPOT)) {
      if (primeContractRouteDTO.getChargeBasis() == null) {
        throw new CMSException("Charge Basis cannot be empty");
      }

      if (primeContractRouteDTO.getFreightCharges() == null) {
        throw new CMSException("Freight Charges cannot be empty");
      }

      if (!CommonUtils.iswithinRange(
          primeContractRouteDTO.getFreightCharges().doubleValue(),
          1.0,
          999999.0)) {
        throw new CMSException("Freight Charges should be in range of 1 to 999999");
      }

      // Per Trip pricing has no unit quantity, so the quantity is dropped. Any other basis needs a
      // quantity between 0 and 999999.
      if ("Per Trip".equals(primeContractRouteDTO.getChargeBasis())) {
        primeContractRouteDTO.setStandardUomQuantity(null);
      } else if (!"Per Trip".equals(primeContractRouteDTO.getChargeBasis())
          && primeContractRouteDTO.getStandardUomQuantity() == null) {
        throw new CMSException("Standard UOM quantity cannot be empty");
      } else if (!CommonUtils.iswithinRange(
          primeContractRouteDTO.getStandardUomQuantity().doubleValue(), 0D, 999999D)) {
        throw new CMSException("Standard UOM quantity should be in range of 0 to 999999");
      }
    } else {
      primeContractRouteDTO.setFreightCharges(null);
      primeContractRouteDTO.setChargeBasis(null);
      primeContractRouteDTO.setStandardUomQuantity(null);
    }

    // TAT applies to every freight type, including SPOT, and must be present.
    if (primeContractRouteDTO.getTat() == null
        || !CommonUtils.iswithinRange(primeContractRouteDTO.getTat(), 0L, 999L)) {
      throw new CMSException("Tat should be in range of 0 to 999");
    }

    // An entry type in Delhi is required only when green tax applies. Otherwise it is cleared so
    // no leftover value is kept.
    if (primeContractRouteDTO.getGreenTax()) {
      if (primeContractRouteDTO.getEntryTypeInDelhi() == null) {
        throw new CMSException(
            "Entry type in Delhi should not be empty when greent tax is applicable");
      }
    } else {
      primeContractRouteDTO.setEntryTypeInDelhi(null);
    }
  }
}
