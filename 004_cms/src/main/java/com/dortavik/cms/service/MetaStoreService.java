/*
 * Declares read calls for meta data: diesel prices, cities, states, pincodes, vehicle types,
 * locations, and PC/OU relations. Every rate lookup takes an Integer cft and a BusinessContext.
 * Rates can be fetched as the latest set after a timestamp, per origin-destination lane at an
 * effective date and rate version, per branch and PC codes at an active timestamp, or in bulk from
 * a list of RateRequestDto.
 */
package com.dortavik.cms.service;

import com.dortavik.cms.pojo.IndustryType;
import com.dortavik.finance.enums.BusinessContext;
import com.dortavik.meta.constants.DieselSource;
import com.dortavik.meta.dtos.CityDTO;
import com.dortavik.meta.dtos.DieselMasterDTO;
import com.dortavik.meta.dtos.LocationDTO;
import com.dortavik.meta.dtos.PincodeDTO;
import com.dortavik.meta.dtos.RateDTO;
import com.dortavik.meta.dtos.RateRequestDto;
import com.dortavik.meta.dtos.RatesDTO;
import com.dortavik.meta.dtos.StateDTO;
import com.dortavik.meta.dtos.VehicleTypeDTO;
import com.dortavik.meta.dtos.ZoomLocationRelationLiteDTO;

import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

public interface MetaStoreService {
  List<IndustryType> getIndustryTypes();

  /**
   * Filters by a list of city strings and a DieselSource, with the date passed as a Long rather
   * than a DateTime.
   */
  List<DieselMasterDTO> fetchDieselPrice(List<String> cities, DieselSource dieselSource,
      Long date);

  List<CityDTO> fetchCities();

  /**
   * States come in a String-keyed map, while cities come as a list here and as a code-keyed map
   * from getCityCodeMap.
   */
  Map<String, StateDTO> fetchStates();

  PincodeDTO fetchPincode(String pincode);

  List<VehicleTypeDTO> fetchVehicleTypes();

  /**
   * cft is an Integer in this interface.
   */
  RatesDTO fetchLatestRates(Integer cft, BusinessContext businessContext, Long updatedAfter);

  /**
   * Mixes time types: effectiveDate is a joda DateTime, while rateVersion here and updatedAfter
   * above are Long values.
   */
  RateDTO fetchLaneRate(Integer cft, BusinessContext businessContext, String origin,
      String destination, DateTime effectiveDate, Long rateVersion);

  RateDTO fetchBranchPcLaneRateAtActiveTimestamp(Integer cft,
      BusinessContext businessContext, String fromBranchCode, String toBranchCode, String fromPcCode,
      String toPcCode, DateTime activeTimestamp);

  List<RateDTO> fetchMultipleLaneRates(List<RateRequestDto> rateRequestList,
      BusinessContext businessContext);

  List<LocationDTO> fetchAllLocations();

  Map<String, CityDTO> getCityCodeMap();

  List<ZoomLocationRelationLiteDTO> fetchCurrentRelations();

  /**
   * The two relation maps run in opposite directions: one PC maps to a list of strings, while each
   * OU key maps to a single string.
   */
  Map<String, List<String>> fetchPcToOuRelation();

  Map<String, String> fetchOuToPcRelation();
}
