/*
 * Read and refresh contract for shared reference data. It offers lists and code or name lookup
 * maps for industry types, location relations, states, vehicle types, locations and cities, plus
 * an SSO token and import templates by type. Callers read through the getters, while refreshCache,
 * refreshLocations and clearCache change what those getters return.
 */
package com.dortavik.cms.cache;

import com.dortavik.cms.constants.ImportType;
import com.dortavik.cms.entity.mongo.ImportTemplate;
import com.dortavik.cms.pojo.IndustryType;
import com.dortavik.meta.dtos.CityDTO;
import com.dortavik.meta.dtos.StateDTO;
import com.dortavik.meta.dtos.VehicleTypeDTO;
import com.dortavik.meta.dtos.ZoomLocationRelationLiteDTO;

import java.util.List;
import java.util.Map;

public interface ICacheFactory {

    List<IndustryType> getIndustryTypes();

    List<ZoomLocationRelationLiteDTO> getRelations();

    Map<String, StateDTO> getStatesMap();

    Map<String, String> getVehicleTypesNamesMap();

    Map<String, String> getVehicleTypesCodesMap();

    Map<String, String> getLocationCodesMap();

    List<String> getLocationCodesOrderedList();

    Map<String, Integer> getLocationCodeOrderMap();

    Map<String, Double> getVehicleTypesCapacityMap();

    List<VehicleTypeDTO> getVehicleTypes();

    IndustryType getIndustryByCode(String type);

    Map<String, CityDTO> getCityNamesMap();

    Map<String, CityDTO> getCityCodesMap();

    void refreshLocations(boolean force);

    void refreshCache(boolean force);

    String getSsoToken();

    void clearCache(String key);

    ImportTemplate getImportTemplate(ImportType importType);
}
