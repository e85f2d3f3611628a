/*
 * Declares the Feign client for the meta store's read calls: industry types, cities, states,
 * pincodes, vehicle types, locations, diesel prices and standard rates. Each method maps to one
 * REST path, and its arguments become query parameters, path segments or a JSON body. Optional
 * query arguments that are passed as null are left out of the URL. The interface also inherits the
 * mappings of a parent interface with the same simple name, so the one bean serves both sets of
 * calls against one base URL.
 */
package com.dortavik.cms.client;

import com.dortavik.cms.client.fallback.FeignClientFallback;
import com.dortavik.cms.pojo.IndustryType;
import com.dortavik.distributed.config.AuthorizationFeignClientConfig;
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
import com.dortavik.meta.dtos.SnapshotVersionDTO;
import com.dortavik.meta.dtos.StateDTO;
import com.dortavik.meta.dtos.VehicleTypeDTO;
import com.dortavik.meta.dtos.ZoomLocationRelationLiteDTO;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.stereotype.Component;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * The parent is written with its full package name because it shares the simple name
 * MetaStoreClient with this interface. The base address comes from the meta.store.feign.url.v2
 * property.
 */
@Component
@FeignClient(
    name = "meta",
    url = "#{'${meta.store.feign.url.v2}'}",
    fallback = FeignClientFallback.class,
    configuration = {AuthorizationFeignClientConfig.class})
public interface MetaStoreClient extends com.dortavik.cms.feign.MetaStoreClient {

  // Takes no arguments and returns the full list of industry types.
  @RequestMapping(value = "/industrytypes", method = RequestMethod.GET)
  Response<List<IndustryType>> getIndustryTypes();

  // Takes no arguments and returns every city as a CityDTO.
  @RequestMapping(value = "/cities", method = RequestMethod.GET)
  Response<List<CityDTO>> getCitiesInfo();

  // Both query parameters are required here. The source is a DieselSource enum, which is converted
  // to text in the query string.
  @RequestMapping(value = "/dieselmaster/cities", method = RequestMethod.GET)
  Response<List<String>> getDieselCities(@RequestParam(name = "source") DieselSource source,
      @RequestParam(name = "date") Long date);

  // The useiso=true query string is fixed inside the mapping value, so every call sends it. The
  // result is a map from a String key to a StateDTO.
  @RequestMapping(value = "/states/map?useiso=true", method = RequestMethod.GET)
  Response<Map<String, StateDTO>> getStatesInfo();

  // The pincode goes into the path as text, so leading zeros are kept exactly as the caller passes
  // them.
  @RequestMapping(value = "/pincodes/{pincode}", method = RequestMethod.GET)
  Response<PincodeDTO> getPincodeInfo(@PathVariable(name = "pincode") String pincode);

  // Takes no arguments and returns all vehicle types.
  @RequestMapping(value = "/vehicletypes", method = RequestMethod.GET)
  Response<List<VehicleTypeDTO>> getVehicleTypes();

  // All four filters are optional, and any left null are not sent. Collection arguments expand to
  // repeated keys, for example cities [A, B] becomes city=A&city=B. Source is a plain String here,
  // unlike the enum in getDieselCities.
  @RequestMapping(value = "/dieselmaster", method = RequestMethod.GET)
  Response<List<DieselMasterDTO>> getDieselPrices(@RequestParam(name = "city", required = false) List<String> cities,
      @RequestParam(name = "date", required = false) Long date,
      @RequestParam(name = "source", required = false) String source,
      @RequestParam(name = "pincodes", required = false) Set<String> pincodes);

  // Requires the cft and business type, while timestamp and updatedAfter are optional and dropped
  // when null. The result is a single RatesDTO.
  @RequestMapping(value = "/standardrates/current", method = RequestMethod.GET)
  Response<RatesDTO> fetchLatestRates(@RequestParam(name = "cft") Integer cft,
                                      @RequestParam(name = "businessType") BusinessContext businessType,
                                      @RequestParam(name = "timestamp", required = false) Long timestamp,
                                      @RequestParam(name = "updatedAfter", required = false) Long updatedAfter);

  // Looks up the rate for one from/to pair. The trailing slash is part of the path. Version and
  // timestamp are optional.
  @RequestMapping(value = "/standardrates/", method = RequestMethod.GET)
  Response<RateDTO> fetchLaneRate(@RequestParam(name = "cft") Integer cft,
                                  @RequestParam(name = "businessType") BusinessContext businessType,
                                  @RequestParam(name = "from") String from,
                                  @RequestParam(name = "to") String to,
                                  @RequestParam(name = "version", required = false) Long version,
                                  @RequestParam(name = "timestamp", required = false) Long timestamp);

  // Identifies the lane by branch codes and pc codes for both ends, and all four codes are
  // required. Only the timestamp may be null.
  @RequestMapping(value = "/standardrates/latest", method = RequestMethod.GET)
  Response<RateDTO> fetchRate(@RequestParam(name = "cft") Integer cft,
      @RequestParam(name = "businessType") BusinessContext businessType,
      @RequestParam(name = "frombranchcode") String fromBranchCode,
      @RequestParam(name = "tobranchcode") String toBranchCode,
      @RequestParam(name = "frompccode") String fromPcCode,
      @RequestParam(name = "topccode") String toPcCode,
      @RequestParam(name = "timestamp", required = false) Long timestamp);

  // Batches many lane lookups into one POST. The request list travels as the JSON body, while the
  // business type and optional timestamp stay in the query string.
  @RequestMapping(value = "/standardrates/list", method = RequestMethod.POST)
  Response<List<RateDTO>> fetchLaneRates(@RequestBody List<RateRequestDto> rateRequests,
      @RequestParam(name = "businessType") BusinessContext businessType,
      @RequestParam(name = "timestamp", required = false) Long timestamp);

  // Takes no arguments and returns every location in a single response.
  @RequestMapping(value = "/location/all", method = RequestMethod.GET)
  Response<List<LocationDTO>> fetchAllLocations();

  // All three parameters are required. The result is a SnapshotVersionDTO, not a list of rates.
  @RequestMapping(value = "/standardrates/earliest", method = RequestMethod.GET)
  Response<SnapshotVersionDTO> fetchInitialVersionRates(@RequestParam(name = "cft") Integer cft,
      @RequestParam(name = "businessType") BusinessContext businessType,
      @RequestParam(name = "ouCode") String ouCode);

  // Takes no arguments and returns the current location relations as lite DTOs.
  @RequestMapping(value = "/location/relation", method = RequestMethod.GET)
  Response<List<ZoomLocationRelationLiteDTO>> fetchCurrentRelations();
}
