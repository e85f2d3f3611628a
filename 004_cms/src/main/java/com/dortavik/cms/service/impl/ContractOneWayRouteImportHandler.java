/*
 * Imports one-way contract routes from a delimited file, one row at a time, and passes each built
 * request to PrimeContractRouteService for creation. At startup, init registers the bean under
 * CONTRACT_ROUTE_ONE_WAY and fills static lookup maps that every row then reads: city names to
 * codes, vehicle types, and upper-cased enum display strings. handleRow first checks the required
 * columns. It then builds the route, its ordered stop list, the trip dates and the route
 * attributes into one PrimeContractRouteRequestDTO before calling the service. The extra import
 * parameter is used as the contract code, and that contract's base diesel rate type decides
 * whether the fuel surcharge columns are read at all.
 */
package com.dortavik.cms.service.impl;

import com.dortavik.cms.cache.ICacheFactory;
import com.dortavik.cms.constants.ContractAttributeKey;
import com.dortavik.cms.constants.ContractAttributeValue;
import com.dortavik.cms.constants.FreightType;
import com.dortavik.cms.constants.GreenTaxEntryType;
import com.dortavik.cms.constants.ResponseStatus;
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
import com.dortavik.cms.enums.GVWChargeBasis;
import com.dortavik.cms.exceptions.CMSException;
import com.dortavik.cms.service.ClientContractService;
import com.dortavik.cms.service.MetaStoreService;
import com.dortavik.cms.service.PrimeContractRouteService;
import com.dortavik.cms.utils.Constants;
import com.dortavik.finance.entity.mongo.ImportLog;
import com.dortavik.finance.entity.mongo.ImportTemplate;
import com.dortavik.finance.enums.ImportType;
import com.dortavik.finance.service.ImportHandler;
import com.dortavik.finance.service.document.impl.DelimitedFileParser;
import com.dortavik.finance.service.document.impl.Row;
import com.dortavik.finance.service.imports.ErrorLogWriter;
import com.dortavik.finance.service.imports.ImportHandlerRegistry;
import com.dortavik.finance.utils.StringUtils;
import com.dortavik.meta.dtos.CityDTO;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * The bean name is also used by init to fetch this handler from the application context, so
 * renaming it here means changing that lookup too.
 */
@Service("routeOneWayImportHandler")
public class ContractOneWayRouteImportHandler implements ImportHandler {

  private static final Logger log = LoggerFactory.getLogger(ContractOneWayRouteImportHandler.class);

  /**
   * These strings are the exact column headers passed to row.getColumnValue, so each must match
   * the import template's header text character for character, including spacing and punctuation.
   */
  private static final String tripTypeKey = "Trip Type";
  private static final String freightTypeKey = "Freight Type";
  private static final String tatKey = "TAT (in hours)";
  private static final String vehicleTypeKey = "Vehicle Type";
  private static final String chargeBasisKey = "Charge Basis";
  private static final String standardUomQuantityKey = "Standard UOM Quantity";
  private static final String freightAmountKey = "Freight Amount Per Charge Basis (in Rs)";
  private static final String greenTaxApplicabilityKey = "Green Tax Applicability";
  private static final String entryTypeKey = "Entry Type in Delhi";
  private static final String routeEffectiveKey = "Route Effective Date (only in dd/mm/yyyy format)";
  private static final String routeExpiryKey = "Route Expiry Date (only in dd/mm/yyyy format)";
  private static final String originKey = "Origin";
  private static final String destinationKey = "Destination";
  private static final String fscApplicabilityKey = "FSC Applicability";
  private static final String fscBenefit = "FSC Benefit";
  private static final String clauseTypeKey = "Clause Type";
  private static final String fuelComponentKey = "Fuel Component (in %)";
  private static final String dieselRateDerivationKey = "Diesel Rate Derivation";
  private static final String manualBaseRateKey = "If Manual Input enter Diesel Price";
  private static final String dieselSourceKey = "Enter Diesel Rate Source";
  private static final String baseDieselRateDateKey = "If System Calculated input Date for Base Diesel Rate (only in dd/mm/yyyy format)";
  private static final String billingDieselDerivationKey = "Billing Diesel Rate";
  private static final String specificPeriodTypeKey = "If Specific Days in Period; select Period Type";
  private static final String specificDaysKey = "If Specific Days in Period; input semi-colon(;) separated Days of Period";
  private static final String averagePeriodTypeKey = "If Avg. of days within billing period; select Period Type";
  private static final String customClauseKey = "If Manual Input Fsc; Enter Custom Clause";
  private static final String toleranceBandKey = "Tolerance Band";
  private static final String toleranceTypeKey = "If Tolerance Band Applicable; select type";
  private static final String toleranceAmountKey = "If Tolerance Band Applicable; input Amount for select type";
  private static final String excludeToleranceKey = "If Tolerance Band Applicable; Exclude Tolerance Range when FSC triggered";
  private static final String mileageKey = "If Mileage Clause; input Mileage for Vehicle Type";
  private static final String routeDistanceKey = "If Mileage Clause; input Route Distance (in KM)";

  /**
   * Both GVW columns are read for every row, whatever the contract's fuel surcharge setting.
   */
  private static final String gvwApplicabilityKey = "GVW Applicability";
  private static final String gvwRateKey = "GVW Rate";

  /**
   * Keys are upper-cased city names mapped to city codes, filled once in init; every origin, touch
   * point and destination lookup goes through this map.
   */
  private static Map<String, String> cityNameToCode = new ConcurrentHashMap<>(0);
  /**
   * init replaces this empty map with the map returned by the cache factory. Lookups against it
   * use the cell text exactly as entered, so they are case-sensitive.
   */
  private static Map<String, String> vehicleTypesMap = new ConcurrentHashMap<>(0);

  /**
   * Each enum map is keyed by the upper-cased display string of its constants, so a cell value
   * matches regardless of case once it is upper-cased too. These maps are static, so every
   * instance shares them.
   */
  private static Map<String, TripType> tripTypeMap = new ConcurrentHashMap<>(0);
  private static Map<String, FreightType> freightTypeMap = new ConcurrentHashMap<>(0);
  private static Map<String, GreenTaxEntryType> greenTaxEntryTypeMap = new ConcurrentHashMap<>(0);
  private static Map<String, RouteAttributeValue> routeAttributeMap = new ConcurrentHashMap<>(0);
  private static Map<String, FuelSurchargeBenefit> fuelSurchargeBenefitMap = new ConcurrentHashMap<>(
      0);
  private static Map<String, GVWChargeBasis> gvwChargeBasisMap = new ConcurrentHashMap<>(0);

  /**
   * Format patterns for numbered column headers: "TouchPoint 1" to "TouchPoint 6" for intermediate
   * stops, and "Input City 1" to "Input City 8" for diesel rate cities.
   */
  private static final String touchPoint = "TouchPoint %d";
  private static final String dieselCity = "Input City %d";
  private static final int touchPointCount = 6;
  private static final int dieselCityCount = 8;

  /**
   * Used only in init to register this handler for its import type.
   */
  @Autowired
  private ImportHandlerRegistry importJobService;

  @Autowired
  private PrimeContractRouteService primeContractRouteService;

  @Autowired
  private ClientContractService clientContractService;

  @Autowired
  private MetaStoreService metaStoreService;

  @Autowired
  private ApplicationContext applicationContext;

  @Autowired
  private ICacheFactory cacheFactory;

  /**
   * Registers the handler, then loads the vehicle types, then the city codes, then the enum lookup
   * maps. Rows cannot be parsed correctly until all three maps are filled.
   */
  @PostConstruct
  public void init() {
    // Registers the container-managed bean fetched by name rather than this, so the registry holds
    // the same instance that Spring manages.
    importJobService.registerHandler(ImportType.CONTRACT_ROUTE_ONE_WAY,
        (ImportHandler) applicationContext.getBean("routeOneWayImportHandler"));
    setVehicleTypesMap();
    setCityNameToCode();
    setValues();
  }

  /**
   * Builds the case-insensitive lookup maps. Two constants whose strings differ only by case would
   * collide here, and the later one would win.
   */
  private void setValues() {
    for (TripType value : TripType.values()) {
      tripTypeMap.put(value.getStr().toUpperCase(), value);
    }

    for (FreightType value : FreightType.values()) {
      freightTypeMap.put(value.getStr().toUpperCase(), value);
    }

    for (GreenTaxEntryType value : GreenTaxEntryType.values()) {
      greenTaxEntryTypeMap.put(value.getStr().toUpperCase(), value);
    }

    for (RouteAttributeValue value : RouteAttributeValue.values()) {
      routeAttributeMap.put(value.getDisplayString().toUpperCase(), value);
    }

    for (GVWChargeBasis value : GVWChargeBasis.values()) {
      gvwChargeBasisMap.put(value.getStr().toUpperCase(), value);
    }
    for (FuelSurchargeBenefit value : FuelSurchargeBenefit.values()) {
      fuelSurchargeBenefitMap.put(value.getStr().toUpperCase(), value);
    }

  }

  /**
   * Clears only the two cache-derived maps; the enum maps keep their entries.
   */
  @PreDestroy
  public void destroy() {
    vehicleTypesMap.clear();
    cityNameToCode.clear();
  }

  /**
   * No checks run before rows are handled; all validation happens per row in handleRow.
   */
  @Override
  public void preProcess(DelimitedFileParser.RowIterator rowIterator, ErrorLogWriter errorLogWriter,
      String additionalParam) {
  }

  /**
   * Replaces the static reference with whatever map the cache factory returns at startup, so
   * vehicle types added later are not seen until the next init.
   */
  private void setVehicleTypesMap() {
    vehicleTypesMap = cacheFactory.getVehicleTypesNamesMap();
  }

  /**
   * Upper-cases each cached city name as the key. If two names differ only in case, the later code
   * overwrites the earlier one.
   */
  private void setCityNameToCode() {
    Map<String, CityDTO> cityNameMap = cacheFactory.getCityNamesMap();
    cityNameMap.forEach((name, city) -> {
      String previousCode = cityNameToCode.put(name.toUpperCase(), city.getCode());
    });
  }

  /**
   * Nothing is done after the import finishes.
   */
  @Override
  public void postProcess(ImportLog importLog) {
  }

  /**
   * The steps must run in this order. The required-column check guards the toUpperCase and parse
   * calls that follow, and setAttributes reads the vehicle type from the route DTO that
   * setRouteData builds. Any exception stops the row before the service call, so nothing is
   * created for it.
   */
  @Override
  public void handleRow(Row row, ImportTemplate importTemplate, String additionalParam) {
    validateRequiredColumns(row);
    PrimeContractRouteRequestDTO primeContractRouteRequestDTO = new PrimeContractRouteRequestDTO();
    setRouteData(row, primeContractRouteRequestDTO);
    setTripDetails(row, additionalParam, primeContractRouteRequestDTO);
    setAttributes(row, additionalParam, primeContractRouteRequestDTO);
    // The service receives the fully built request, including the stop list and attributes.
    primeContractRouteService.createPrimeContractRoute(primeContractRouteRequestDTO);
  }

  private void setRouteData(Row row, PrimeContractRouteRequestDTO primeContractRouteRequestDTO) {
    // An unknown trip type text gives null here instead of an error, because the map lookup is not
    // checked.
    primeContractRouteRequestDTO
        .setTripType(tripTypeMap.get(row.getColumnValue(tripTypeKey).toUpperCase()));
    // The route distance is optional. Non-numeric text throws NumberFormatException from
    // Double.valueOf instead of a CMSException.
    primeContractRouteRequestDTO
        .setRouteDistance(
            StringUtils.isBlank(row.getColumnValue(routeDistanceKey)) ? null
                : Double.valueOf(row.getColumnValue(routeDistanceKey)));
    // Builds the route with its stop list; the result is later read back by setAttributes for the
    // mileage vehicle type.
    primeContractRouteRequestDTO.setPrimeContractRouteDTOOneWay(setRouteDetails(row));
  }

  private void setTripDetails(Row row, String contractCode,
      PrimeContractRouteRequestDTO primeContractRouteRequestDTO) {
    // additionalParam from handleRow is used as the contract code.
    primeContractRouteRequestDTO.setContractCode(contractCode);
    primeContractRouteRequestDTO.setFreightType(
        freightTypeMap.get(row.getColumnValue(freightTypeKey).toUpperCase()));

    primeContractRouteRequestDTO
        .setTripType(tripTypeMap.get(row.getColumnValue(tripTypeKey).toUpperCase()));

    // The effective date becomes the first instant of that day in the zone set by parseDateField.
    primeContractRouteRequestDTO.setRouteEffectiveDate(
        parseDateField(row.getColumnValue(routeEffectiveKey)).withTimeAtStartOfDay());
    // Moving to the next day's midnight and subtracting one millisecond makes the expiry
    // inclusive: a day D becomes D at 23:59:59.999 in that zone, so the route stays valid for the
    // whole final day.
    primeContractRouteRequestDTO.setRouteExpiryDate(
        parseDateField(row.getColumnValue(routeExpiryKey))
            .plusDays(1)
            .withTimeAtStartOfDay()
            .minusMillis(1));
  }

  /**
   * Fills the route's commercial fields and its stop list. The numeric fields are rounded to two
   * decimals with HALF_UP, so "12.345" is stored as 12.35 and "7" as 7.00.
   */
  private PrimeContractRouteDTO setRouteDetails(Row row) {
    PrimeContractRouteDTO primeContractRouteDTO = new PrimeContractRouteDTO();
    // TAT is required, but it must also be a whole number; text like "12.5" throws
    // NumberFormatException.
    primeContractRouteDTO.setTat(Long.parseLong(row.getColumnValue(tatKey)));
    String vehicleTypeEntered = row.getColumnValue(vehicleTypeKey);
    // The vehicle type must match a cache key exactly. An unknown name is stored as null instead
    // of being rejected, even though the column is required.
    primeContractRouteDTO
        .setVehicleType(
            StringUtils.isNotBlank(vehicleTypeEntered) && vehicleTypesMap.containsKey(vehicleTypeEntered)
            ? vehicleTypesMap.get(vehicleTypeEntered)
            : null);
    primeContractRouteDTO
        .setChargeBasis(
            StringUtils.isBlank(row.getColumnValue(chargeBasisKey)) ? null
                : row.getColumnValue(chargeBasisKey));
    primeContractRouteDTO
        .setStandardUomQuantity(
            StringUtils.isBlank(row.getColumnValue(standardUomQuantityKey)) ? null
                : new BigDecimal(row.getColumnValue(standardUomQuantityKey)).setScale(2, RoundingMode.HALF_UP));
    primeContractRouteDTO
        .setFreightCharges(
            StringUtils.isBlank(row.getColumnValue(freightAmountKey)) ? null
                : new BigDecimal(row.getColumnValue(freightAmountKey)).setScale(2,
                    RoundingMode.HALF_UP));
    // Green tax is true only when the cell equals the APPLICABLE display string, ignoring case;
    // any other text means false.
    primeContractRouteDTO.setGreenTax(RouteAttributeValue.APPLICABLE.getDisplayString()
        .equalsIgnoreCase(row.getColumnValue(greenTaxApplicabilityKey)));
    // An entry type that is not in the map is stored as null without an error.
    primeContractRouteDTO
        .setEntryTypeInDelhi(
            StringUtils.isBlank(row.getColumnValue(entryTypeKey)) ? null
                : greenTaxEntryTypeMap.get(row.getColumnValue(entryTypeKey).toUpperCase()));

    List<PrimeContractRouteDetailDTO> detailDTOList = new ArrayList<>();

    // The origin always takes sequence 0. fetchCityCode rejects it if no city code is known for
    // its name.
    PrimeContractRouteDetailDTO detailDTO = new PrimeContractRouteDetailDTO();
    detailDTO.setContractNodeCode(
        fetchCityCode(row.getColumnValue(originKey)));
    detailDTO.setContractNodeName(row.getColumnValue(originKey));
    detailDTO.setContractRouteSequence(0);
    detailDTOList.add(detailDTO);

    // i is declared outside the loop because its final value becomes the destination's sequence
    // number.
    int i;
    for (i = 1; i <= touchPointCount; i++) {
      String columnName = null;
      columnName = String.format(touchPoint, i);
      String columnValue = null;
      columnValue = row.getColumnValue(columnName);
      // Touch points stop at the first blank column, so a value placed after a gap is ignored. For
      // example, if TouchPoint 1 and 2 are filled and TouchPoint 3 is blank, the loop breaks with
      // i = 3.
      if (StringUtils.isBlank(columnValue)) {
        break;
      } else {
        PrimeContractRouteDetailDTO contractRouteDetailDTO = new PrimeContractRouteDetailDTO();
        contractRouteDetailDTO.setContractNodeCode(fetchCityCode(columnValue));
        contractRouteDetailDTO.setContractNodeName(columnValue);
        contractRouteDetailDTO.setContractRouteSequence(i);
        detailDTOList.add(contractRouteDetailDTO);
      }
    }

    // The destination takes the next free sequence. In the example above that is 3; with no touch
    // points it is 1; with all six filled the loop ends at i = 7.
    detailDTO = new PrimeContractRouteDetailDTO();
    detailDTO.setContractNodeCode(fetchCityCode(row.getColumnValue(destinationKey)));
    detailDTO.setContractNodeName(row.getColumnValue(destinationKey));
    detailDTO.setContractRouteSequence(i);
    detailDTOList.add(detailDTO);

    primeContractRouteDTO.setPrimeContractRouteDetailDTOList(detailDTOList);
    return primeContractRouteDTO;
  }

  /**
   * The fuel surcharge columns are read only when the contract marks its base diesel rate as
   * DIFFERENT. The GVW columns are read in every case. Blank cells add no attribute, and invalid
   * values throw CMSException.
   */
  private void setAttributes(Row row, String contractCode,
      PrimeContractRouteRequestDTO primeContractRouteRequestDTO) {
    List<ContractRouteAttributeDTO> routeAttributeDtoList = new ArrayList<>(0);
    // This fetches the contract once per row. It throws if the contract is missing or lacks the
    // BASE_DIESEL_RATE_TYPE attribute, even for rows that only carry GVW data.
    if (isFscDifferentForRoutes(contractCode)) {
      buildRouteAttributeDtoEnum(routeAttributeDtoList, row, fscApplicabilityKey,
          "FUEL_SURCHARGE_APPLICABILITY");
      buildRouteAttributeDtoEnum(routeAttributeDtoList, row, clauseTypeKey,
          "CLAUSE_TYPE");
      buildRouteAttributeDtoAmount(routeAttributeDtoList, row, fuelComponentKey,
          "FUEL_COMPONENT_IN_PERCENTAGE");
      buildRouteAttributeDtoEnum(routeAttributeDtoList, row, billingDieselDerivationKey,
          "BILLING_DIESEL_RATE");
      // Both period-type columns map to the same attribute name, so a row that fills both produces
      // two DIESEL_BILLING_PERIOD entries.
      buildRouteAttributeDtoEnum(routeAttributeDtoList, row, averagePeriodTypeKey,
          "DIESEL_BILLING_PERIOD");
      buildRouteAttributeDtoEnum(routeAttributeDtoList, row, specificPeriodTypeKey,
          "DIESEL_BILLING_PERIOD");
      buildRouteAttributeDtoEnum(routeAttributeDtoList, row, toleranceBandKey,
          "TOLERANCE_BAND");
      buildRouteAttributeDtoEnum(routeAttributeDtoList, row, toleranceTypeKey,
          "TOLERANCE_TYPE");
      buildRouteAttributeDtoEnum(routeAttributeDtoList, row, dieselRateDerivationKey,
          "DIESEL_RATE_DERIVATION");
      buildRouteAttributeDtoEnum(routeAttributeDtoList, row, dieselSourceKey,
          "DIESEL_RATE_SOURCE");
      buildRouteAttributeDtoCommaSeparated(routeAttributeDtoList, row, specificDaysKey,
          "DAY_OF_DIESEL_BILLING_PERIOD");
      buildRouteAttributeDtoAmount(routeAttributeDtoList, row, toleranceAmountKey,
          "TOLERANCE_AMOUNT");
      // Diesel rate cities are stored as the names entered, joined by commas. They are not checked
      // against the city code map.
      buildRouteAttributeDtoCities(routeAttributeDtoList, row);
      buildRouteAttributeDto(routeAttributeDtoList, row, customClauseKey,
          "CUSTOM_CLAUSE");
      buildRouteAttributeDtoAmount(routeAttributeDtoList, row, manualBaseRateKey,
          "DIESEL_PRICE");
      // The base diesel rate date is stored as epoch milliseconds at the start of its day.
      buildRouteAttributeDtoDate(routeAttributeDtoList, row, baseDieselRateDateKey,
          "DIESEL_RATE_AS_ON_DATE", true);
      buildRouteAttributeDtoBoolean(routeAttributeDtoList, row, excludeToleranceKey,
          "EXCLUDE_TOLERANCE_RANGE");
      // This depends on setRouteData having already set the one-way route DTO. The vehicle type
      // passed in may be null if the name was not found.
      buildRouteAttributeDtoVehicleMileage(routeAttributeDtoList, row,
          primeContractRouteRequestDTO.getPrimeContractRouteDTOOneWay().getVehicleType());

      // The FSC benefit is matched against its own enum map instead of routeAttributeMap.
      buildEnumAttributeDtoEnum(routeAttributeDtoList, row, fscBenefit,
          RouteAttributeKey.FSC_BENIFIT.name(), fuelSurchargeBenefitMap);
    }
    //add gvw apply & rate in route level
    buildEnumAttributeDtoEnum(routeAttributeDtoList, row, gvwApplicabilityKey,
        RouteAttributeKey.GVW_APPLICABILITY.name(), gvwChargeBasisMap);
    // The GVW rate is stored as a two-decimal string, like other amounts.
    buildRouteAttributeDtoAmount(routeAttributeDtoList, row, gvwRateKey,
        RouteAttributeKey.GVW_SURCHARGE_RATE.name());

    // The list may be empty when no optional attribute columns are filled.
    primeContractRouteRequestDTO.setAttributes(routeAttributeDtoList);
  }

  /**
   * Parses the cell as a decimal rounded to two places and stores its string form. For example,
   * "7.5" becomes "7.50" and "3.456" becomes "3.46".
   */
  private void buildRouteAttributeDtoAmount(List<ContractRouteAttributeDTO> routeAttributeDtoList,
      Row row, String columnKey, String attributeKey) {
    String columnValue = row.getColumnValue(columnKey);
    if (!StringUtils.isEmpty(columnValue) && !StringUtils.isBlank(columnValue)) {
      BigDecimal value = null;
      try {
        value = new BigDecimal(columnValue).setScale(2, RoundingMode.HALF_UP);
      } catch (Exception ex) {
        // Any parse failure is reported with the column header so the error log can point to the
        // bad field; the original exception is not kept.
        throw new CMSException(String.format("Invalid value of Field %s", columnKey));
      }
      routeAttributeDtoList.add(buildRouteDto(attributeKey, value.toString(), null));
    }
  }

  /**
   * A non-blank mileage cell adds two attributes with sequence 0: the route's vehicle type and the
   * mileage text exactly as entered, without numeric parsing.
   */
  private void buildRouteAttributeDtoVehicleMileage(
      List<ContractRouteAttributeDTO> routeAttributeDtoList,
      Row row, String vehicleType) {
    String columnValue = row.getColumnValue(mileageKey);
    if (!StringUtils.isEmpty(columnValue) && !StringUtils.isBlank(columnValue)) {
      routeAttributeDtoList
          .add(buildRouteDto("VEHICLE_TYPE_FOR_MILEAGE", vehicleType,
              0));
      routeAttributeDtoList.add(
          buildRouteDto("MILEAGE_PER_VEHICLE_TYPE",
              columnValue, 0));
    }
  }

  /**
   * Stores "true" only when the cell equals the YES display string, ignoring case. Any other
   * non-blank text is stored as "false" instead of being rejected.
   */
  private void buildRouteAttributeDtoBoolean(List<ContractRouteAttributeDTO> routeAttributeDtoList,
      Row row, String columnKey, String attributeKey) {
    String columnValue = row.getColumnValue(columnKey);
    if (!StringUtils.isEmpty(columnValue) && !StringUtils.isBlank(columnValue)) {
      boolean value = columnValue.equalsIgnoreCase(RouteAttributeValue.YES.getDisplayString());
      routeAttributeDtoList.add(buildRouteDto(attributeKey, String.valueOf(value), null));
    }
  }

  /**
   * Stores the parsed date as epoch milliseconds in string form. startOfDay clears the time within
   * the zone chosen by parseDateField.
   */
  private void buildRouteAttributeDtoDate(List<ContractRouteAttributeDTO> routeAttributeDtoList,
      Row row, String columnKey, String attributeKey, boolean startOfDay) {
    String columnValue = row.getColumnValue(columnKey);
    if (!StringUtils.isEmpty(columnValue) && !StringUtils.isBlank(columnValue)) {
      DateTime date = parseDateField(columnValue);
      if (startOfDay) {
        date = date.withTimeAtStartOfDay();
      }
      routeAttributeDtoList
          .add(buildRouteDto(attributeKey, String.valueOf(date.getMillis()), null));
    }
  }

  /**
   * Reads up to eight "Input City n" columns and stops at the first blank one. For example, cities
   * 1 and 2 filled with city 3 blank give a value of the two names joined as "A,B".
   */
  private void buildRouteAttributeDtoCities(List<ContractRouteAttributeDTO> routeAttributeDtoList,
      Row row) {
    List<String> cityNamesList = new ArrayList<>(0);
    for (int i = 1; i <= dieselCityCount; i++) {
      String columnName = null;
      columnName = String.format(dieselCity, i);
      String columnValue = null;
      columnValue = row.getColumnValue(columnName);
      if (StringUtils.isBlank(columnValue)) {
        break;
      } else {
        cityNamesList.add(columnValue);
      }
    }
    if (!CollectionUtils.isEmpty(cityNamesList)) {
      routeAttributeDtoList.add(buildRouteDto("CITIES_FOR_DIESEL_RATE",
          String.join(",", cityNamesList), null));
    }
  }

  /**
   * Copies the cell text unchanged, with no validation.
   */
  private void buildRouteAttributeDto(List<ContractRouteAttributeDTO> routeAttributeDtoList,
      Row row, String columnKey, String attributeKey) {
    String columnValue = row.getColumnValue(columnKey);
    if (!StringUtils.isEmpty(columnValue) && !StringUtils.isBlank(columnValue)) {
      routeAttributeDtoList.add(buildRouteDto(attributeKey, columnValue, null));
    }
  }

  /**
   * Converts semicolon-separated days to comma-separated ones, so "1;15;28" becomes "1,15,28".
   * Spaces around the numbers are kept.
   */
  private void buildRouteAttributeDtoCommaSeparated(
      List<ContractRouteAttributeDTO> routeAttributeDtoList,
      Row row, String columnKey, String attributeKey) {
    String columnValue = row.getColumnValue(columnKey);
    if (!StringUtils.isEmpty(columnValue) && !StringUtils.isBlank(columnValue)) {
      String attributeValue = String.join(",", columnValue.split(";"));
      routeAttributeDtoList.add(buildRouteDto(attributeKey, attributeValue, null));
    }
  }

  /**
   * Returns whether the first BASE_DIESEL_RATE_TYPE attribute on the contract equals DIFFERENT.
   * Any other value gives false, and a contract without that attribute throws.
   */
  private boolean isFscDifferentForRoutes(String contractCode) {
    ClientContract clientContract = clientContractService.getClientContract(contractCode);
    if (clientContract == null) {
      throw new CMSException("No Contract exists with code " + contractCode);
    }
    for (ClientContractAttribute clientContractAttribute : clientContract.getAttributes()) {
      if (clientContractAttribute.getName()
          .equals(ContractAttributeKey.BASE_DIESEL_RATE_TYPE.name())) {
        return ContractAttributeValue.DIFFERENT.name().equals(clientContractAttribute.getValue());
      }
    }
    throw new CMSException("Invalid Contract State. Please contact Tech Support.");
  }

  /**
   * Looks up the cell in routeAttributeMap, ignoring case, and stores the constant's name()
   * instead of its display string. Unknown text throws CMSException naming both the value and the
   * column.
   */
  private void buildRouteAttributeDtoEnum(List<ContractRouteAttributeDTO> routeAttributeDtoList,
      Row row, String columnKey, String attributeKey) {
    String columnValue = row.getColumnValue(columnKey);
    if (!StringUtils.isEmpty(columnValue) && !StringUtils.isBlank(columnValue)) {
      RouteAttributeValue attributeValue = routeAttributeMap.get(columnValue.toUpperCase());
      if (attributeValue == null) {
        throw new CMSException(
            String.format("Invalid value %s for field %s", columnValue, columnKey));
      }
      routeAttributeDtoList.add(buildRouteDto(attributeKey, attributeValue.name(), null));
    }
  }

  /**
   * Works like buildRouteAttributeDtoEnum but with any lookup map, and stores the found value's
   * toString().
   */
  private <T> void buildEnumAttributeDtoEnum(
      List<ContractRouteAttributeDTO> routeAttributeDtoList,
      Row row, String columnKey, String attributeKey, Map<String, T> enumMap) {
    String columnValue = row.getColumnValue(columnKey);
    if (!StringUtils.isEmpty(columnValue) && !StringUtils.isBlank(columnValue)) {
      T attributeValue = enumMap.get(columnValue.toUpperCase());
      if (attributeValue == null) {
        throw new CMSException(
            String.format("Invalid value %s for field %s", columnValue, columnKey));
      }
      routeAttributeDtoList.add(buildRouteDto(attributeKey, attributeValue.toString(), null));
    }
  }

  /**
   * The third argument becomes the attribute's sequence. It is null everywhere except the two
   * mileage attributes, which pass 0.
   */
  private ContractRouteAttributeDTO buildRouteDto(String key, String value, Integer type) {
    return ContractRouteAttributeDTO.builder()
        .name(key)
        .value(value)
        .sequence(type)
        .build();
  }

  /**
   * Checks the nine columns that handleRow and its helpers read without null guards. The first
   * missing one throws, so only one missing field is reported per row.
   */
  private void validateRequiredColumns(Row row) {
    final List<String> requiredFields = Arrays.asList(
        tripTypeKey,
        freightTypeKey,
        vehicleTypeKey,
        greenTaxApplicabilityKey,
        routeEffectiveKey,
        routeExpiryKey,
        tatKey,
        originKey,
        destinationKey
    );

    requiredFields.forEach(field -> checkRequiredField(field, row));
  }

  /**
   * The error carries the BAD_REQUEST code and the column header, so the row's log entry names the
   * field that was left empty.
   */
  private void checkRequiredField(String rowName, Row row) {
    if (StringUtils.isEmpty(row.getColumnValue(rowName)) ||
        StringUtils.isBlank(row.getColumnValue(rowName))) {
      throw new CMSException(ResponseStatus.BAD_REQUEST.getErrorCode(), "Missing required field ["
          + rowName + "]");
    }
  }

  /**
   * Unknown names throw with the BAD_REQUEST code. The name passed in must not be null, which
   * holds because origin and destination are required and blank touch points end the loop before
   * this call.
   */
  private String fetchCityCode(String cityName) {
    // Keys are the upper-cased city names, so the lookup ignores case.
    if (!cityNameToCode.containsKey(cityName.toUpperCase())) {
      throw new CMSException(ResponseStatus.BAD_REQUEST.getErrorCode(),"City code does not exist for the given city name: " + cityName);
    }
    return cityNameToCode.get(cityName.toUpperCase());
  }

  /**
   * Parses strictly as day/month/year in the formatter's default zone, then views that same
   * instant in Constants.IST, so later start-of-day and end-of-day steps run in IST. Text in any
   * other format makes Joda throw IllegalArgumentException.
   */
  private DateTime parseDateField(String dateString) {
    return DateTimeFormat.forPattern("dd/MM/yyyy").parseDateTime(dateString).withZone(Constants.IST);
  }

}
