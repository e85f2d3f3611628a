/*
 * Wraps the meta store client so that each public method calls one remote endpoint, logs the call
 * and unwraps the Response envelope. The shared rule is that a null envelope or a non-null
 * appErrorCode becomes a CMSException with a fixed message. A successful envelope returns its
 * payload as is, and that payload may itself be null. fetchLatestRates differs: it treats a
 * non-null payload as success and reports a separate error code when nothing has changed.
 * getCityCodeMap, fetchPcToOuRelation and fetchOuToPcRelation build on fetchCities and
 * fetchCurrentRelations, so they inherit those failure rules and reindex the results in memory.
 */
package com.dortavik.cms.service.impl;

import com.dortavik.cms.cache.ICacheFactory;
import com.dortavik.cms.client.MetaStoreClient;
import com.dortavik.cms.exceptions.CMSException;
import com.dortavik.cms.pojo.IndustryType;
import com.dortavik.cms.service.MetaStoreService;
import com.dortavik.cms.utils.Constants;
import com.dortavik.finance.enums.BusinessContext;
import com.dortavik.finance.response.Response;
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

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.codehaus.jackson.map.ObjectMapper;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class MetaStoreServiceImpl implements MetaStoreService {

  private static final Logger log = LoggerFactory.getLogger(MetaStoreServiceImpl.class);
  public static final String BEARER_PREFIX = "Bearer ";

  @Autowired
  private MetaStoreClient metaStoreClient;

  @Autowired
  private ICacheFactory cacheFactory;

  @Override
  public List<IndustryType> getIndustryTypes() {
    log.info("Fetching industry types from meta service");
    Response<List<IndustryType>> industryTypesResponse = metaStoreClient.getIndustryTypes();
    if (industryTypesResponse != null
        && industryTypesResponse.getAppErrorCode() == null) {
      return industryTypesResponse.getResponse();
    }
    throw new CMSException("Error in fetching industry types.");
  }

  @Override
  public List<DieselMasterDTO> fetchDieselPrice(List<String> cities, DieselSource source,
      Long date) {
    log.info("Fetching Diesel Price from meta service...");
    // A null source is sent as null, and the last argument to getDieselPrices is always null here.
    String sourceStr = source != null ? source.toString() : null;
    Response<List<DieselMasterDTO>> dieselMasterResponse = metaStoreClient
        .getDieselPrices(cities, date, sourceStr, null);
    if (dieselMasterResponse != null && dieselMasterResponse.getAppErrorCode() == null) {
      return dieselMasterResponse.getResponse();
    }
    throw new CMSException("Error in fetching diesel prices.");
  }

  @Override
  public List<CityDTO> fetchCities() {
    log.info("Fetching cities from meta service");
    Response<List<CityDTO>> citiesResponse = metaStoreClient.getCitiesInfo();
    if (citiesResponse != null
        && citiesResponse.getAppErrorCode() == null) {
      return citiesResponse.getResponse();
    }
    throw new CMSException("Error in fetching cities.");
  }


  @Override
  public Map<String, StateDTO> fetchStates() {
    log.info("Fetching states from meta service");
    Response<Map<String, StateDTO>> statesResponse = metaStoreClient.getStatesInfo();
    if (statesResponse != null
        && statesResponse.getAppErrorCode() == null) {
      return statesResponse.getResponse();
    }
    throw new CMSException("Error in fetching states.");
  }

  @Override
  public RatesDTO fetchLatestRates(Integer cft, BusinessContext businessContext,
      Long updatedAfter) {
    log.info("Fetching latest standard rates from meta service");
    // cft, business context and updatedAfter are forwarded unchanged, and the third argument is
    // passed as null.
    Response<RatesDTO> ratesResponse = metaStoreClient
        .fetchLatestRates(cft, businessContext, null, updatedAfter);
    // Success here means a non-null payload, not an absent error code. An envelope carrying both a
    // payload and an error code therefore still returns the payload.
    if (ratesResponse != null && ratesResponse.getResponse() != null) {
      return ratesResponse.getResponse();
    } else if (ratesResponse != null && ratesResponse.getAppErrorCode() != null
        && ratesResponse.getAppErrorCode().equals(Constants.STANDARD_RATE_NO_MODIFICATION)) {
      // Thrown with STANDARD_RATE_NO_MODIFICATION as its code so callers can tell "nothing changed
      // since updatedAfter" apart from a real failure and keep their current snapshot. Any other
      // error code, or an empty envelope, falls through to the generic exception below.
      throw new CMSException(Constants.STANDARD_RATE_NO_MODIFICATION, "Rates not modified/added. Use current snapshot");
    }
    throw new CMSException("Error in fetching standard rate snapshot from meta store");
  }

  @Override
  public RateDTO fetchLaneRate(Integer cft, BusinessContext businessContext, String fromCode,
      String toCode, DateTime timestamp, Long rateVersion) {
    log.info("Fetching lane rates from meta service");
    // The Joda DateTime becomes epoch milliseconds for the client call. A null timestamp is sent
    // as null rather than defaulting to the current time.
    Long timestampInMillis = timestamp != null ? timestamp.getMillis() : null;
    Response<RateDTO> ratesResponse = metaStoreClient
        .fetchLaneRate(cft, businessContext, fromCode, toCode, rateVersion, timestampInMillis);
    if (ratesResponse != null && ratesResponse.getAppErrorCode() == null) {
      return ratesResponse.getResponse();
    }
    throw new CMSException("Error in fetching lane rates.");
  }

  @Override
  public RateDTO fetchBranchPcLaneRateAtActiveTimestamp(Integer cft,
      BusinessContext businessContext, String fromBranchCode, String toBranchCode,
      String fromPcCode, String toPcCode, DateTime timestamp) {
    log.info("Fetching latest rates from meta service");
    // Same conversion as fetchLaneRate. Branch and PC codes are forwarded in the order
    // from-branch, to-branch, from-PC, to-PC.
    Long timestampInMillis = timestamp != null ? timestamp.getMillis() : null;
    Response<RateDTO> ratesResponse = metaStoreClient
        .fetchRate(cft, businessContext, fromBranchCode, toBranchCode, fromPcCode, toPcCode,
            timestampInMillis);
    if (ratesResponse != null && ratesResponse.getAppErrorCode() == null) {
      return ratesResponse.getResponse();
    }
    throw new CMSException("Error in fetching latest rates.");
  }


  @Override
  public List<RateDTO> fetchMultipleLaneRates(List<RateRequestDto> rateRequestDto,
      BusinessContext businessContext) {
    log.info("Fetching multiple lane rates from meta service");
    // The whole request list goes out in one remote call, and the third argument is null.
    Response<List<RateDTO>> ratesResponse = metaStoreClient.fetchLaneRates(rateRequestDto,
        businessContext, null);
    if (ratesResponse != null && ratesResponse.getAppErrorCode() == null) {
      return ratesResponse.getResponse();
    }
    throw new CMSException("Error in fetching lane rates.");
  }

  @Override
  public List<LocationDTO> fetchAllLocations() {
    log.info("Fetching all locations from meta service");
    Response<List<LocationDTO>> locationResponse = metaStoreClient.fetchAllLocations();
    if (locationResponse != null && locationResponse.getAppErrorCode() == null) {
      return locationResponse.getResponse();
    }
    throw new CMSException("Error in fetching locations.");
  }

  @Override
  public PincodeDTO fetchPincode(String pincode) {
    log.info("Fetching pincode from meta service");
    Response<PincodeDTO> pincodeCodeInfoResponse = metaStoreClient.getPincodeInfo(pincode);
    if (pincodeCodeInfoResponse != null && pincodeCodeInfoResponse.getAppErrorCode() == null) {
      return pincodeCodeInfoResponse.getResponse();
    }
    throw new CMSException("Error in fetching pincode from meta store.");
  }

  @Override
  public List<VehicleTypeDTO> fetchVehicleTypes() {
    log.info("Fetching vehicle types from meta service");
    Response<List<VehicleTypeDTO>> vehicleTypesResponse = metaStoreClient.getVehicleTypes();
    if (vehicleTypesResponse != null
        && vehicleTypesResponse.getAppErrorCode() == null) {
      return vehicleTypesResponse.getResponse();
    }
    throw new CMSException("Error in fetching vehicleTypes.");
  }

  /**
   * Jackson first reads the raw payload as a plain List, then converts each element to classType.
   * A null or empty payload yields an empty list rather than null.
   */
  private <T> List<T> convertList(final Response responseObject, final Class<T> classType) {
    ObjectMapper oMapper = new ObjectMapper();
    final List objectList = oMapper.convertValue(responseObject.getResponse(), List.class);
    final List<T> responseList = new ArrayList<>();
    if (!CollectionUtils.isEmpty(objectList)) {
      objectList
          .forEach(object -> responseList.add(oMapper.convertValue(object, classType)));
    }
    return responseList;
  }

  @Override
  public Map<String, CityDTO> getCityCodeMap() {
    List<CityDTO> cityDTOS = fetchCities();
    // Keyed by city code. Collectors.toMap throws IllegalStateException if two cities share a
    // code, so such a reply fails the whole lookup.
    Map<String, CityDTO> cityCodeDtoMap = cityDTOS.stream()
        .collect(Collectors.toMap(CityDTO::getCode, Function.identity()));
    return cityCodeDtoMap;
  }

  @Override
  public List<ZoomLocationRelationLiteDTO> fetchCurrentRelations() {
    Response<List<ZoomLocationRelationLiteDTO>> relationsResponse = metaStoreClient
        .fetchCurrentRelations();
    // The failure test is written inverted here, but the rule is the same as in the other
    // fetchers.
    if (relationsResponse == null || relationsResponse.getAppErrorCode() != null) {
      throw new CMSException("Error in fetching location relations.");
    }
    return relationsResponse.getResponse();
  }

  @Override
  public Map<String, List<String>> fetchPcToOuRelation() {
    List<ZoomLocationRelationLiteDTO> relationDTOs = fetchCurrentRelations();
    // Groups child codes under their parent code, keeping the reply order. For example, relations
    // (P1,O1), (P1,O2) and (P2,O3) give P1 -> [O1, O2] and P2 -> [O3].
    return relationDTOs.stream().collect(
        Collectors.groupingBy(ZoomLocationRelationLiteDTO::getParentCode,
            Collectors.mapping(ZoomLocationRelationLiteDTO::getChildCode, Collectors.toList())));
  }

  @Override
  public Map<String, String> fetchOuToPcRelation() {
    List<ZoomLocationRelationLiteDTO> relationDTOs = fetchCurrentRelations();
    // The inverse view, mapping each child code to its parent code. If a child code appears under
    // two parents, toMap throws IllegalStateException.
    return relationDTOs.stream().collect(Collectors
        .toMap(ZoomLocationRelationLiteDTO::getChildCode,
            ZoomLocationRelationLiteDTO::getParentCode));
  }
}
