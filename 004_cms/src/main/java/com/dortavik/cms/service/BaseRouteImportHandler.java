/*
 * Shared constants for a route import sheet: the exact column header texts a handler looks for,
 * and lookup maps that turn cell text into enum values or strings. Interface fields are implicitly
 * public static final, so each map is built once, when the interface is initialised, by the static
 * factory method that follows it, and one instance is shared by every implementer. The maps are
 * plain HashMaps, so a put through any implementer changes the lookup for all of them.
 */
package com.dortavik.cms.service;

import com.dortavik.cms.constants.DieselRateDerivation;
import com.dortavik.cms.constants.FreightType;
import com.dortavik.cms.constants.GreenTaxEntryType;
import com.dortavik.cms.constants.TripType;
import com.dortavik.meta.constants.DieselSource;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public interface BaseRouteImportHandler {
  /**
   * Header texts must match the sheet character for character, including the units and date-format
   * hints in parentheses, or the column will not be found by name.
   */
  String freightType = "Freight Type";
  String tripType = "Trip Type";
  String tat = "TAT (in hours)";
  String vehicleType = "Vehicle Type";
  String chargeBasis = "Charge Basis";
  String standardUomQuantity = "Standard UOM Quantity";
  String freightAmount = "Freight Amount Per Charge Basis (in Rs)";
  String greenTax = "Green Tax Applicability";
  String entryType = "Entry Type in Delhi";
  String routeDistance = "Route Distance (in Km)";
  String routeEffectiveDate = "Route Effective Date (only in dd/mm/yyyy format)";
  String routeExpiryDate = "Route Expiry Date (only in dd/mm/yyyy format)";
  String dieselRateDerivation = "Diesel Rate Derivation";
  String origin = "Origin";
  /**
   * Format template rather than a literal: String.format(touchPoint, 3) gives "TouchPoint 3". It
   * is paired with touchPointCount, which is 6.
   */
  String touchPoint = "TouchPoint %d";
  Integer touchPointCount = 6;
  String destination = "Destination";
  String dieselPrice = "If Manual Input enter Diesel Price";
  String dieselDate = "If System Generated input Date (only in dd/mm/yyyy format)";
  /**
   * Same pattern as touchPoint: String.format(dieselCity, 2) gives "If System Generated input City
   * 2". It is paired with dieselCityCount, which is 8.
   */
  String dieselCity = "If System Generated input City %d";
  Integer dieselCityCount = 8;
  /**
   * Attribute key and the value compared against it, kept as constants so every reader uses one
   * spelling.
   */
  String contractBaseDieselRateType = "BASE_DIESEL_RATE_TYPE";
  String dieselRateTypeValueForDifferentRoutePrices = "DIFFERENT";

  /**
   * Keys are exact upper-case strings and HashMap.get is case-sensitive, so "Regular" or "AD HOC"
   * returns null unless the caller normalises the cell text first. The sheet label "AD-HOC" uses a
   * hyphen, while the enum constant is AD_HOC.
   */
  Map<String, FreightType> freightTypeMap = createFreightTypeMap();

  static Map<String, FreightType> createFreightTypeMap() {
    final Map<String, FreightType> freightTypeMap = new HashMap<>();
    freightTypeMap.put("REGULAR", FreightType.REGULAR);
    freightTypeMap.put("AD-HOC", FreightType.AD_HOC);
    freightTypeMap.put("SPOT", FreightType.SPOT);
    return freightTypeMap;
  }

  /**
   * Keys contain a space, as in "ONE WAY", and map to constants with different names, such as
   * TripType.ONE_WAY_TRIP; any other spelling yields null.
   */
  Map<String, TripType> tripTypeMap = createTripTypeMap();

  static Map<String, TripType> createTripTypeMap() {
    final Map<String, TripType> tripTypeMap = new HashMap<>();
    tripTypeMap.put("ONE WAY", TripType.ONE_WAY_TRIP);
    tripTypeMap.put("ROUND TRIP", TripType.ROUND_TRIP);
    return tripTypeMap;
  }

  /**
   * Only "LOADED" and "UNLOADED" are recognised; a blank or other value yields null from get.
   */
  Map<String, GreenTaxEntryType> greenTaxEntryTypeMap = createEntryTypeMap();

  static Map<String, GreenTaxEntryType> createEntryTypeMap() {
    final Map<String, GreenTaxEntryType> greenTaxEntryTypeMap = new HashMap<>();
    greenTaxEntryTypeMap.put("LOADED", GreenTaxEntryType.LOADED);
    greenTaxEntryTypeMap.put("UNLOADED", GreenTaxEntryType.UNLOADED);
    return greenTaxEntryTypeMap;
  }

  /**
   * Sheet labels differ from the enum names: "ENTER MANUALLY" maps to
   * DieselRateDerivation.MANUALLY, so the label cannot be turned into the enum with valueOf.
   */
  Map<String, DieselRateDerivation> dieselRateDerivationMap = createDieselRateDerivationMap();

  static Map<String, DieselRateDerivation> createDieselRateDerivationMap() {
    final Map<String, DieselRateDerivation> dieselRateDerivationMap = new HashMap<>();
    dieselRateDerivationMap.put("SYSTEM CALCULATED", DieselRateDerivation.SYSTEM_CALCULATED);
    dieselRateDerivationMap.put("ENTER MANUALLY", DieselRateDerivation.MANUALLY);
    return dieselRateDerivationMap;
  }

  Map<String, String> dieselSourceMap = createDieselSourceMap();

  /**
   * Maps each DieselSource's getStr() text to that constant's toString(), giving a
   * string-to-string lookup built from whatever constants exist. If two constants share a getStr()
   * value, the one later in values() order wins, because put overwrites.
   */
  static Map<String, String> createDieselSourceMap() {
    final Map<String, String> map = new HashMap<>();
    Arrays.asList(DieselSource.values()).forEach(c -> map.put(c.getStr(), c.toString()));
    return map;
  }
}
