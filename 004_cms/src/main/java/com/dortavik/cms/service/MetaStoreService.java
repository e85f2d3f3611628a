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

import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

public interface MetaStoreService {
  List<IndustryType> getIndustryTypes();

  /**
   * date is a Long here, while the lane-rate lookups take a joda DateTime. The two forms need
   * explicit conversion.
   */
  List<DieselMasterDTO> fetchDieselPrice(List<String> cities, DieselSource dieselSource,
      Long date);

  List<CityDTO> fetchCities();

  Map<String, StateDTO> fetchStates();

  PincodeDTO fetchPincode(String pincode);

  List<VehicleTypeDTO> fetchVehicleTypes();

  /**
   * clientId is an Integer in this interface but a Long in the MicroMarketService filters, so
   * convert at the boundary.
   */
  RatesDTO fetchLatestRates(Integer clientId, BusinessContext businessContext, Long vehicleTypeId);

  RateDTO fetchLaneRate(Integer clientId, BusinessContext businessContext, String origin,
      String destination, DateTime effectiveDate, Long vehicleTypeId);

  RateDTO fetchBranchPcLaneRateAtActiveTimestamp(Integer clientId,
      BusinessContext businessContext, String origin, String destination, String branchCode,
      String pcCode, DateTime activeTimestamp);

  List<RateDTO> fetchMultipleLaneRates(List<RateRequestDto> rateRequestList,
      BusinessContext businessContext);

  List<LocationDTO> fetchAllLocations();

  /**
   * Map.get returns null for a city code with no entry.
   */
  Map<String, CityDTO> getCityCodeMap();

  Map<String, List<String>> fetchPcToOuRelation();

  Map<String, String> fetchOuToPcRelation();
}
