/*
 * Imports contract routes from a delimited file, one route per row, registered for the
 * CONTRACT_ROUTE_ROUND_TRIP import type. The shared city state assumes this call order: preProcess
 * fills the static city-name map, handleRow runs for each row, and postProcess empties the map.
 * handleRow checks required columns, builds a PrimeContractRouteRequestDTO from the row's cells
 * and passes it to PrimeContractRouteService. A "One Way" row yields a single leg, while any other
 * trip type yields a forward leg and a return leg, each read from prefixed columns. Bad input
 * surfaces as an exception thrown from handleRow for that row.
 */
package com.dortavik.cms.service.impl;

import com.dortavik.cms.cache.ICacheFactory;
import com.dortavik.cms.constants.ResponseStatus;
import com.dortavik.cms.dtos.ContractRouteAttributeDTO;
import com.dortavik.cms.dtos.PrimeContractRouteDTO;
import com.dortavik.cms.dtos.PrimeContractRouteDetailDTO;
import com.dortavik.cms.dtos.PrimeContractRouteRequestDTO;
import com.dortavik.cms.exceptions.CMSException;
import com.dortavik.cms.service.BaseRouteImportHandler;
import com.dortavik.cms.service.ClientContractService;
import com.dortavik.cms.service.MetaStoreService;
import com.dortavik.cms.service.PrimeContractRouteService;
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
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;

@Service("routeRoundTripImportHandler")
public class ContractRoundTripRouteImportHandler implements ImportHandler, BaseRouteImportHandler {

  private static final Logger log = LoggerFactory.getLogger(ContractRoundTripRouteImportHandler.class);

  /**
   * This map is static and shared by every import. preProcess fills it with upper-cased city names
   * and postProcess clears it, so a city lookup that misses reloads the cities for the current
   * import.
   */
  private static Map<String, String> cityNameToCode = new ConcurrentHashMap<>(0);
  /**
   * Static, and replaced in init by the cache factory's names map. Keys are matched exactly as
   * typed, so a vehicle type that differs only in case maps to null.
   */
  private static Map<String, String> vehicleTypesMap = new ConcurrentHashMap<>(0);

  /**
   * Column-name prefixes for the two legs of a round trip, as in "Forward - Origin" and "Return -
   * Origin".
   */
  private static final String forwardPrefix = "Forward - ";
  private static final String returnPrefix = "Return - ";

  @Autowired
  private ImportHandlerRegistry importJobService;
  @Autowired
  private PrimeContractRouteService primeContractRouteService;
  @Autowired
  private MetaStoreService metaStoreService;
  @Autowired
  private ApplicationContext applicationContext;
  @Autowired
  private ICacheFactory cacheFactory;
  @Autowired
  private ClientContractService clientContractService;

  @PostConstruct
  public void init() {
    // The bean is looked up by its own name, so the registry receives the instance held by the
    // Spring context.
    this.importJobService
        .registerHandler(ImportType.CONTRACT_ROUTE_ROUND_TRIP,
            (ImportHandler) applicationContext.getBean("routeRoundTripImportHandler"));
    // Loaded once here at startup, not per import as the cities are.
    this.setVehicleTypesMap();
  }

  @Override
  public void preProcess(DelimitedFileParser.RowIterator rowIterator, ErrorLogWriter errorLogWriter,
      String clientContractCode) {
    log.info("Executing pre processing...");
    // Adds to whatever is already in the shared map rather than replacing it.
    cityNameToCode.putAll(loadCities());
  }

  /**
   * Upper-cased city names to codes. If two cities share a name ignoring case, the later one in
   * the list overwrites the earlier.
   */
  private Map<String, String> loadCities() {
    final Map<String, String> cities = new HashMap<>();
    for (final CityDTO cityDTO : metaStoreService.fetchCities()) {
      cities.put(cityDTO.getName().toUpperCase(), cityDTO.getCode());
    }
    return cities;
  }

  private void setVehicleTypesMap() {
    vehicleTypesMap = this.cacheFactory.getVehicleTypesNamesMap();
  }

  @Override
  public void postProcess(final ImportLog importLog) {
    // After this clear, any later lookup misses and refills the map through fetchCityCode,
    // including lookups from another import that shares the map.
    cityNameToCode.clear();
  }

  @Override
  public void handleRow(final Row row, final ImportTemplate importTemplate,
      String clientContractCode) {
    Map<String, ImportTemplate.ImportColumn> importColumnMap = importTemplate.getColumns().stream()
        .collect(Collectors.toMap(ImportTemplate.ImportColumn::getName, Function.identity()));

    // Runs before any parsing, so a blank required cell reports its column name instead of failing
    // later in a number or date parse.
    validateRequiredColumns(row, importTemplate);

    final PrimeContractRouteRequestDTO primeContractRouteRequestDTO =
        new PrimeContractRouteRequestDTO();
    // setRouteData runs first because setTripDetails reads back the route distance stored here.
    setRouteData(row, primeContractRouteRequestDTO);
    setTripDetails(row, clientContractCode, primeContractRouteRequestDTO);
    // Each row is persisted on its own; an exception in any step above stops the row before
    // anything is created.
    primeContractRouteService.createPrimeContractRoute(primeContractRouteRequestDTO);
  }

  private void setRouteData(Row row, PrimeContractRouteRequestDTO primeContractRouteRequestDTO) {
    primeContractRouteRequestDTO.setTripType(
        tripTypeMap.get(row.getColumnValue("Trip Type").toUpperCase()));
    // The distance must be a whole number. "250" becomes 250.0, "250.5" fails in Integer.valueOf
    // with NumberFormatException, and a blank cell gives null.
    primeContractRouteRequestDTO.setRouteDistance(
        StringUtils.isBlank(row.getColumnValue("Route Distance (in Km)")) ? null
            : Double.valueOf(
                Integer.valueOf(row.getColumnValue("Route Distance (in Km)")).doubleValue()));
    // Only "One Way" (in any case) reads the "One Way - " columns. Every other trip type reads
    // both the forward and the return columns, and the return leg is stored in the round-trip
    // field.
    if (row.getColumnValue("Trip Type").equalsIgnoreCase("One Way")) {
      primeContractRouteRequestDTO
          .setPrimeContractRouteDTOOneWay(setRouteDetails(row, "One Way - "));
    } else {
      primeContractRouteRequestDTO
          .setPrimeContractRouteDTOOneWay(setRouteDetails(row, forwardPrefix));
      primeContractRouteRequestDTO
          .setPrimeContractRouteDTORoundTrip(setRouteDetails(row, returnPrefix));
    }
  }

  private void setTripDetails(Row row, String clientContractCode,
      PrimeContractRouteRequestDTO primeContractRouteRequestDTO) {
    primeContractRouteRequestDTO.setContractCode(clientContractCode);
    primeContractRouteRequestDTO
        .setFreightType(freightTypeMap.get(row.getColumnValue("Freight Type").toUpperCase()));
    primeContractRouteRequestDTO
        .setTripType(tripTypeMap.get(row.getColumnValue("Trip Type").toUpperCase()));
    // Each of these three diesel fields fails the whole row if it is filled. Since fuel inputs
    // can't come in through import, the route is saved below with fuel surcharge marked
    // NOT_APPLICABLE.
    if (StringUtils.isNotBlank(row.getColumnValue("Diesel Rate Derivation"))) {
      throw new CMSException(String
          .format("Field [ %s ] not accepted through import. Please use UI", "Diesel Rate Derivation"));
    }
    primeContractRouteRequestDTO
        .setRouteDistance(primeContractRouteRequestDTO.getRouteDistance());
    if (StringUtils.isNotBlank(row.getColumnValue("If System Generated input Date (only in dd/mm/yyyy format)"))) {
      throw new CMSException(String
          .format("Field [ %s ] not accepted through import. Please use UI", "If System Generated input Date (only in dd/mm/yyyy format)"));
    }
    if (StringUtils.isNotBlank(row.getColumnValue("If Manual Input enter Diesel Price"))) {
      throw new CMSException(String
          .format("Field [ %s ] not accepted through import. Please use UI", "If Manual Input enter Diesel Price"));
    }
    // Both dates are parsed as dd/MM/yyyy and their time of day is set in Asia/Kolkata. The
    // effective date starts at 00:00 and the expiry date ends at 23:59:59.999, so the whole expiry
    // day is included.
    primeContractRouteRequestDTO
        .setRouteEffectiveDate(
            parseDateField(row.getColumnValue("Route Effective Date (only in dd/mm/yyyy format)"))
                .toDateTime(DateTimeZone.forID("Asia/Kolkata")).withTime(0, 0, 0, 0));
    primeContractRouteRequestDTO
        .setRouteExpiryDate(
            parseDateField(row.getColumnValue("Route Expiry Date (only in dd/mm/yyyy format)"))
                .toDateTime(DateTimeZone.forID("Asia/Kolkata")).withTime(23, 59, 59, 999));
    ContractRouteAttributeDTO contractRouteAttributeDTO = ContractRouteAttributeDTO.builder()
        .name("FUEL_SURCHARGE_APPLICABILITY")
        .value("NOT_APPLICABLE").build();
    // Wrapped in an ArrayList because Collections.singletonList is immutable; this keeps the
    // attribute list mutable.
    primeContractRouteRequestDTO.setAttributes(new ArrayList<>(Collections.singletonList(contractRouteAttributeDTO)));
  }

  private PrimeContractRouteDTO setRouteDetails(Row row, String prefix) {
    PrimeContractRouteDTO primeContractRouteDTO = new PrimeContractRouteDTO();

    // TAT must be a whole number; a blank or decimal cell throws NumberFormatException.
    primeContractRouteDTO
        .setTat(Long.parseLong(row.getColumnValue(prefix + "TAT (in hours)")));
    String vehicleTypeEntered = row.getColumnValue(prefix + "Vehicle Type");
    // A blank or unknown vehicle type is stored as null rather than rejected.
    primeContractRouteDTO.setVehicleType((StringUtils.isNotBlank(vehicleTypeEntered) &&
        vehicleTypesMap.containsKey(vehicleTypeEntered)) ?
        vehicleTypesMap.get(vehicleTypeEntered) :
        null);
    primeContractRouteDTO
        .setChargeBasis(
            StringUtils.isBlank(row.getColumnValue(prefix + "Charge Basis")) ? null
                : row.getColumnValue(prefix + "Charge Basis"));
    primeContractRouteDTO.setStandardUomQuantity(
        StringUtils.isBlank(row.getColumnValue(prefix + "Standard UOM Quantity")) ? null
            : new BigDecimal(row.getColumnValue(prefix + "Standard UOM Quantity")));
    primeContractRouteDTO.setFreightCharges(
        StringUtils.isBlank(row.getColumnValue(prefix + "Freight Amount Per Charge Basis (in Rs)"))
            ? null
            : new BigDecimal(
                row.getColumnValue(prefix + "Freight Amount Per Charge Basis (in Rs)")));
    // Green tax is true only for the text "applicable" in any case; any other text, including "not
    // applicable", gives false.
    primeContractRouteDTO.setGreenTax(
        row.getColumnValue(prefix + "Green Tax Applicability").equalsIgnoreCase("applicable"));
    // The entry type is looked up by upper-cased text; a value missing from the map also gives
    // null.
    primeContractRouteDTO.setEntryTypeInDelhi(
        StringUtils.isBlank(row.getColumnValue(prefix + "Entry Type in Delhi")) ? null
            : greenTaxEntryTypeMap
                .get(row.getColumnValue(prefix + "Entry Type in Delhi").toUpperCase()));

    // Stops are built in order with sequence numbers: the origin is 0, filled touch points are 1
    // to n, and the destination is n+1.
    List<PrimeContractRouteDetailDTO> primeContractRouteDetailDTOS = new ArrayList<>();
    PrimeContractRouteDetailDTO originRouteDetailDTO = new PrimeContractRouteDetailDTO();
    originRouteDetailDTO
        .setContractNodeCode(fetchCityCode(row.getColumnValue(prefix + "Origin")));
    originRouteDetailDTO.setContractNodeName(row.getColumnValue(prefix + "Origin"));
    originRouteDetailDTO.setContractRouteSequence(0);
    primeContractRouteDetailDTOS.add(originRouteDetailDTO);

    int i;
    // Reading stops at the first blank touch point, so any filled ones after it are ignored. For
    // example, with TouchPoint 1 and 2 filled and 3 blank, i ends at 3, which becomes the
    // destination's sequence.
    for (i = 1; i < this.touchPointCount + 1; i++) {
      String touchPointName = row
          .getColumnValue(prefix + String.format("TouchPoint %d", i));
      if (StringUtils.isBlank(touchPointName)) {
        break;
      }
      PrimeContractRouteDetailDTO intermediateRouteDetailDTO = new PrimeContractRouteDetailDTO();
      intermediateRouteDetailDTO.setContractNodeCode(fetchCityCode(touchPointName));
      intermediateRouteDetailDTO.setContractNodeName(touchPointName);
      intermediateRouteDetailDTO.setContractRouteSequence(i);
      primeContractRouteDetailDTOS.add(intermediateRouteDetailDTO);
    }
    PrimeContractRouteDetailDTO destinationRouteDetailDTO = new PrimeContractRouteDetailDTO();
    destinationRouteDetailDTO
        .setContractNodeCode(fetchCityCode(row.getColumnValue(prefix + "Destination")));
    destinationRouteDetailDTO.setContractNodeName(row.getColumnValue(prefix + "Destination"));
    destinationRouteDetailDTO.setContractRouteSequence(i);
    primeContractRouteDetailDTOS.add(destinationRouteDetailDTO);

    primeContractRouteDTO.setPrimeContractRouteDetailDTOList(primeContractRouteDetailDTOS);
    return primeContractRouteDTO;
  }

  private void validateRequiredColumns(final Row row, final ImportTemplate importTemplate) {
    for (final ImportTemplate.ImportColumn importColumn : importTemplate.getColumns()) {
      // Only the first missing required column, in template order, is reported.
      if (importColumn.isRequired() && StringUtils.isBlank(row.getColumnValue(importColumn.getName()))) {
        throw new CMSException(ResponseStatus.BAD_REQUEST.getErrorCode(),
            "Missing required field [" + importColumn.getName() + "]");
      }
    }
  }

  private String fetchCityCode(String cityName) {
    // On a miss, every city is fetched again and merged into the shared map, so a city added to
    // the meta store during the import is still found. Each unknown name costs a full fetch.
    String cityCode = cityNameToCode.get(cityName.toUpperCase());
    if (cityCode == null) {
      final Map<String, String> loadedCities = loadCities();
      cityNameToCode.putAll(loadedCities);
      cityCode = loadedCities.get(cityName.toUpperCase());
    }
    if (cityCode == null) {
      // Reached only when the name is still absent after the reload.
      throw new CMSException(ResponseStatus.BAD_REQUEST.getErrorCode(),
          "City code does not exist for the given city name: " + cityName);
    }
    return cityCode;
  }

  private DateTime parseDateField(String str) {
    // Joda throws IllegalArgumentException when the text does not match dd/MM/yyyy, which fails
    // the row.
    return DateTimeFormat.forPattern("dd/MM/yyyy").parseDateTime(str);
  }
}
