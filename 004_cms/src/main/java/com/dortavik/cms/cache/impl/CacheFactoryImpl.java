/*
 * Keeps reference data in named distributed lists and maps from cacheProvider, filling them from
 * metaStoreService at startup, on each scheduled run and on refreshCache. Each getter fetches by
 * the same key constant the refresh writes. A refresh first renews the SSO token. It then rebuilds
 * industry types and location relations, states, the vehicle-type maps and list, and the city
 * maps, and ends with the location collections via refreshLocations. Without force, states,
 * vehicle-type maps and location collections are rewritten only when their size differs from the
 * fetched data; the rest are always rewritten.
 */
package com.dortavik.cms.cache.impl;

import com.dortavik.cms.cache.ICacheFactory;
import com.dortavik.cms.entity.mongo.ImportTemplate;
import com.dortavik.cms.pojo.IndustryType;
import com.dortavik.cms.repository.mongo.ImportTemplateRepo;
import com.dortavik.cms.service.MetaStoreService;
import com.dortavik.cms.service.SSOSuperTokenFetcherService;
import com.dortavik.distributed.cache.impl.RedisSSOTokenServiceImpl;
import com.dortavik.finance.enums.ImportType;
import com.dortavik.meta.dtos.CityDTO;
import com.dortavik.meta.dtos.LocationDTO;
import com.dortavik.meta.dtos.StateDTO;
import com.dortavik.meta.dtos.VehicleTypeDTO;
import com.dortavik.meta.dtos.ZoomLocationRelationLiteDTO;
import com.dortavik.oauth2.resource.service.SsoService;
import com.dortavik.zoom.util.cache.service.CacheProvider;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class CacheFactoryImpl implements ICacheFactory {

    private static final Logger log = LoggerFactory.getLogger(CacheFactoryImpl.class);

    @Value("${sso.username}")
    private String ssoUsername;

    @Value("${sso.password}")
    private String ssoPassword;

    /**
     * Four of these keys name lists and are also listed in clearCache, which treats every other
     * key as a map; a new list key must be added there too.
     */
    public static final String INDUSTRY_TYPES_LIST = "industryTypesNew";
    public static final String LOCATION_RELATION_LIST = "locationRelation";
    public static final String STATE_MAP = "stateNew";
    public static final String VEHICLETYPE_NAME_MAP = "vehicleTypeNameMapNew";
    public static final String VEHICLETYPE_CODE_MAP = "vehicleTypeCodeMapNew";
    public static final String VEHICLE_CODE_CAPACITY_MAP = "vehicleCodeCapacityMapNew";
    public static final String VEHICLE_TPE_LIST = "vehicleTypeListNew";
    public static final String LOCATION_CODE_MAP = "locationCodeMapNew";
    public static final String LOCATION_CODE_ORDERED_LIST = "locationCodeOrderedListNew";
    public static final String LOCATION_CODE_ORDER_MAP = "locationCodeOrderMapNew";
    public static final String CITY_CODE_MAP = "cityCodeMapNew";
    public static final String CITY_NAME_MAP = "cityNameMapNew";

    /**
     * Reassigned on each refresh to the distributed list under its key; the getters read the
     * distributed lists directly, not these fields.
     */
    private static List<IndustryType> industryTypes;
    private static List<ZoomLocationRelationLiteDTO> zoomLocations;

    @Autowired
    private MetaStoreService metaStoreService;

    @Autowired
    private SsoService ssoService;

    @Autowired
    private CacheProvider cacheProvider;

    @Autowired
    private SSOSuperTokenFetcherService ssoSuperTokenFetcherService;

    @Autowired
    private RedisSSOTokenServiceImpl redisSSOTokenService;

    @Autowired
    private ImportTemplateRepo importTemplateRepo;

    @PostConstruct
    public void init() {
        // Startup refresh is non-forced, so collections already cached with matching sizes are
        // kept as they are.
        init(false);
        // Logs each constant of the finance ImportType enum, not the cms ImportType that
        // getImportTemplate takes.
        for(ImportType value : ImportType.values()) {
            log.info("Import Type {}", value);
        }
    }

    private void init(boolean force) {
        // Populating SSO
        log.info("Populating SSO Token...");
        // clearing the previous token and user session
        redisSSOTokenService.clearToken();
        ssoSuperTokenFetcherService.resetUserSession();
        // The token is read only after the stored token is cleared and the user session reset, and
        // every refresh, scheduled ones included, repeats both resets.
        redisSSOTokenService.getAuthToken();

        // Populating IndustryTypes
        log.info("Populating Industry Types....");
        // Empty the cached list in place so already passed references stay valid
        industryTypes = cacheProvider.getDistributedList(INDUSTRY_TYPES_LIST);
        industryTypes.clear();
        // Industry types and relations are refilled on every refresh, whatever force is and
        // whatever the sizes are.
        industryTypes.addAll(fetchIndustryTypes());

        // Populating Zoom Locations
        log.info("Populating Location Relation....");
        // Empty the cached list in place so already passed references stay valid
        zoomLocations = cacheProvider.getDistributedList(LOCATION_RELATION_LIST);
        zoomLocations.clear();
        zoomLocations.addAll(fetchLocationsRelation());

        log.info("Populating States....");

        // Cached maps and fresh source data are both loaded first so their sizes can be compared
        // below.
        Map<String,StateDTO> states = cacheProvider.getDistributedMap(STATE_MAP);
        final Map<String,StateDTO> stateDTOs;
        stateDTOs = metaStoreService.fetchStates();

        log.info("Populating VehicleType Maps...");
        Map<String,String> vehicleTypesNamesMap = cacheProvider.getDistributedMap(VEHICLETYPE_NAME_MAP);
        Map<String,String> vehicleTypeCodesMap = cacheProvider.getDistributedMap(VEHICLETYPE_CODE_MAP);
        Map<String,Double> vehicleTypeCapacityMap = cacheProvider.getDistributedMap(VEHICLE_CODE_CAPACITY_MAP);
        List<VehicleTypeDTO> vehicleTypeCachedList = cacheProvider.getDistributedList(VEHICLE_TPE_LIST);
        List<VehicleTypeDTO> vehicleTypeDTOs = metaStoreService.fetchVehicleTypes();

        // Only entry counts are compared. If the cache holds 36 states and the fetch returns 36
        // with one renamed, the old entry stays until a forced refresh.
        if(force || states.size() != stateDTOs.size()) {
            states.clear();
            states.putAll(stateDTOs);
        }

        if(force || vehicleTypesNamesMap.values().size() != vehicleTypeDTOs.size()) {
            vehicleTypesNamesMap.clear();
            // Collectors.toMap throws IllegalStateException if two vehicle types share a name;
            // that happens after the clear above, so the refresh stops with this map empty.
            vehicleTypesNamesMap.putAll(setVehicleTypesNamesMap(vehicleTypeDTOs));
            log.info("Populated vehicleTypesNamesMap Cache Factory");
        }

        // Here the vehicle id is the key, so duplicate ids end the refresh the same way.
        if(force || vehicleTypeCodesMap.values().size() != vehicleTypeDTOs.size()) {
            vehicleTypeCodesMap.clear();
            vehicleTypeCodesMap.putAll(setVehicleTypesCodesMap(vehicleTypeDTOs));
            log.info("Populated vehicleTypeCodesMap Cache Factory");
        }

        if(force || vehicleTypeCapacityMap.values().size() != vehicleTypeDTOs.size()) {
            vehicleTypeCapacityMap.clear();
            vehicleTypeCapacityMap.putAll(setVehicleTypesCapacityMap(vehicleTypeDTOs));
            log.info("Populated vehicleTypeCapacityMap Cache Factory");
        }
        // The vehicle type list is replaced on every refresh, unlike the three maps above.
        vehicleTypeCachedList.clear();
        vehicleTypeCachedList.addAll(vehicleTypeDTOs);


        Map<String, CityDTO> cityByCodeMap = cacheProvider.getDistributedMap(CITY_CODE_MAP);
        Map<String, CityDTO> cityByNameMap = cacheProvider.getDistributedMap(CITY_NAME_MAP);
        List<CityDTO> cityDTOList = metaStoreService.fetchCities();

        // City maps are rebuilt on every refresh with no size check.
        setCityCodeMap(cityByCodeMap, cityDTOList);
        setCityNameMap(cityByNameMap,cityDTOList);

        refreshLocations(force);
        log.info("Populated Cache Factory");
    }

    private void setCityNameMap(Map<String, CityDTO> cityByNameMap, List<CityDTO> cityDTOList) {
        // reset cityByNameMap
        cityByNameMap.clear();

        // Cities sharing a name keep only the later one in the fetched list, since put replaces
        // the earlier entry.
        cityDTOList.forEach(city -> {
            CityDTO dto = cityByNameMap.put(city.getName(),city);
        });
    }


    private void setCityCodeMap(Map<String, CityDTO> cityByCodeMap, List<CityDTO> cityDTOList) {

        cityByCodeMap.clear();

        cityDTOList.forEach(city -> {
            CityDTO dto = cityByCodeMap.put(city.getCode(),city);
        });
    }

    private List<IndustryType> fetchIndustryTypes() {
        return metaStoreService.getIndustryTypes();
    }

    private List<ZoomLocationRelationLiteDTO> fetchLocationsRelation() {
        return metaStoreService.fetchCurrentRelations();
    }

    @Override
    public void refreshCache(boolean force) {
        // Full refresh including the SSO reset; refreshLocations alone touches only the three
        // location collections.
        init(force);
    }

    @Override
    public String getSsoToken() {
        // Reads the token without the clear and session reset that a refresh performs.
        return redisSSOTokenService.getAuthToken();
    }

    @Override
    public void refreshLocations(boolean force) {
        // Also run at the end of every full refresh with the same force flag; each call fetches
        // all locations from metaStoreService.
        Map<String,String> locationCodesMap = cacheProvider.getDistributedMap(LOCATION_CODE_MAP);
        List<String> locationCodesOrderedList = cacheProvider.getDistributedList(LOCATION_CODE_ORDERED_LIST);
        Map<String,Integer> locationCodeOrderMap = cacheProvider.getDistributedMap(LOCATION_CODE_ORDER_MAP);

        List<LocationDTO> locationDTOs = metaStoreService.fetchAllLocations();

        if(force || locationCodesMap.values().size() != locationDTOs.size()) {
            locationCodesMap.clear();
            locationCodesMap.putAll(setLocationCodesMap(locationDTOs));
            log.info("Location Map: {}",locationCodesMap.size());
        }

        // Each collection is checked on its own, so one can be rewritten while another with a
        // matching size is left as it is.
        if(force || locationCodesOrderedList.size() != locationDTOs.size()) {
            locationCodesOrderedList.clear();
            // This also sorts locationDTOs in place before the order map below is built, though
            // that map does not depend on order.
            locationCodesOrderedList.addAll(setLocationCodeOrderedList(locationDTOs));
            log.info("Location order List: {}",locationCodesOrderedList.size());
        }

        if(force || locationCodeOrderMap.size() != locationDTOs.size() ) {
            locationCodeOrderMap.clear();
            locationCodeOrderMap.putAll(setLocationCodeOrderMap(locationDTOs));
        }
    }

    @Override
    public List<IndustryType> getIndustryTypes() {
        return cacheProvider.getDistributedList(INDUSTRY_TYPES_LIST);
    }

    @Override
    public List<ZoomLocationRelationLiteDTO> getRelations() {
        return cacheProvider.getDistributedList(LOCATION_RELATION_LIST);
    }

    @Override
    public Map<String, StateDTO> getStatesMap() {
        return cacheProvider.getDistributedMap(STATE_MAP);
    }

    @Override
    public IndustryType getIndustryByCode(String type) {
        List<IndustryType> industryTypes = cacheProvider.getDistributedList(INDUSTRY_TYPES_LIST);
        // Linear scan returning the first industry type whose getType equals the argument, or null
        // when none matches, as with a null argument.
        return industryTypes.stream().filter(it -> it.getType().equals(type)).findFirst().orElse(null);
    }

    @Override
    public Map<String, CityDTO> getCityNamesMap() {
        return cacheProvider.getDistributedMap(CITY_NAME_MAP);
    }

    @Override
    public Map<String, CityDTO> getCityCodesMap() {
        return cacheProvider.getDistributedMap(CITY_CODE_MAP);
    }

    private Map<String, String> setVehicleTypesNamesMap(List<VehicleTypeDTO> vehicleTypeDTOList) {

        return vehicleTypeDTOList.stream().collect(
                Collectors.toMap(VehicleTypeDTO::getName, VehicleTypeDTO::getVehicleId));
    }

    private Map<String, String> setVehicleTypesCodesMap(List<VehicleTypeDTO> vehicleTypeDTOList) {
        return vehicleTypeDTOList.stream().collect(
                Collectors.toMap(VehicleTypeDTO::getVehicleId, VehicleTypeDTO::getName));
    }

    private Map<String, String> setLocationCodesMap(List<LocationDTO> locationDTOList) {
        return locationDTOList.stream().collect(
                Collectors.toMap(LocationDTO::getCode,LocationDTO::getName));
    }

    private List<String> setLocationCodeOrderedList(List<LocationDTO> locationDTOList) {
        // Ascending by order, in place on the passed list; Collections.sort is stable, so equal
        // orders keep fetch order. Codes C, A, B with orders 3, 1, 2 yield [A, B, C].
        Collections.sort(locationDTOList, (l1, l2) -> l1.getOrder() - l2.getOrder());
        return locationDTOList.stream().map(LocationDTO::getCode).collect(Collectors.toList());
    }

    private Map<String, Integer> setLocationCodeOrderMap(List<LocationDTO> locationDTOList) {

        // The same input yields {C=3, A=1, B=2}; a duplicate code makes toMap throw.
        return locationDTOList.stream().collect(
                Collectors.toMap(LocationDTO::getCode,LocationDTO::getOrder));
    }

    private Map<String, Double> setVehicleTypesCapacityMap(List<VehicleTypeDTO> vehicleTypeDTOList) {

        return vehicleTypeDTOList.stream().collect(
                Collectors.toMap(VehicleTypeDTO::getVehicleId,VehicleTypeDTO::getLadenWeightInTon));
    }

    @Override
    public Map<String, String> getVehicleTypesNamesMap() {
        return cacheProvider.getDistributedMap(VEHICLETYPE_NAME_MAP);
    }

    @Override
    public Map<String, String> getVehicleTypesCodesMap() {
        return cacheProvider.getDistributedMap(VEHICLETYPE_CODE_MAP);
    }

    @Override
    public Map<String, String> getLocationCodesMap() {
        return cacheProvider.getDistributedMap(LOCATION_CODE_MAP);
    }

    @Override
    public List<String> getLocationCodesOrderedList() {
        return cacheProvider.getDistributedList(LOCATION_CODE_ORDERED_LIST);
    }

    @Override
    public Map<String, Integer> getLocationCodeOrderMap() {
        return cacheProvider.getDistributedMap(LOCATION_CODE_ORDER_MAP);
    }

    @Override
    public Map<String, Double> getVehicleTypesCapacityMap() {
        return cacheProvider.getDistributedMap(VEHICLE_CODE_CAPACITY_MAP);
    }

    @Override
    public List<VehicleTypeDTO> getVehicleTypes() {
        return cacheProvider.getDistributedList(VEHICLE_TPE_LIST);
    }

    @Override
    public void clearCache(String key) {
        // Only these four keys are lists, and any other string, known or not, is cleared as a map.
        // clearCache("stateNew") empties the states map, and the next non-forced refresh refills
        // it because size 0 differs from a non-zero fetched count.
        if (Arrays.asList(INDUSTRY_TYPES_LIST, LOCATION_RELATION_LIST, VEHICLE_TPE_LIST,
                LOCATION_CODE_ORDERED_LIST).contains(key)) {
            cacheProvider.getDistributedList(key).clear();
        } else {
            cacheProvider.getDistributedMap(key).clear();
        }
    }

    @Override
    public ImportTemplate getImportTemplate(com.dortavik.cms.constants.ImportType importType) {
        // Looks up by the cms ImportType, not the finance enum logged at startup.
        return importTemplateRepo.findByType(importType);
    }

    //fixedDelay = 300000 // in milliseconds - 5 mins
    @Scheduled(fixedDelay = 300000l)
    public void scheduleCacheRefresh() {
        // fixedDelay counts from the end of the previous run, so runs do not overlap. Each run is
        // non-forced but still resets the SSO token.
        refreshCache(false);
    }
}
