/*
 * Declares read access to CMS metadata, covering pincodes, industry types, contract statuses, and
 * commodity, temperature and client-category entries. It also covers named custom data sets that
 * can be extended, and client properties that can be bulk updated.
 */
package com.dortavik.cms.service;

import com.dortavik.cms.dtos.ClientPropertiesDTO;
import com.dortavik.cms.dtos.MetaEntityDTO;
import com.dortavik.cms.dtos.PincodeDTO;
import com.dortavik.cms.pojo.IndustryType;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface MetaService {
  /**
   * Returns com.dortavik.cms.dtos.PincodeDTO, a different type from the
   * com.dortavik.meta.dtos.PincodeDTO returned by MetaStoreService.fetchPincode.
   */
  PincodeDTO getByCode(String code);

  List<IndustryType> getIndustryTypes();

  /**
   * Custom data comes back as a Set, so duplicate values collapse; the add method below also
   * returns a Set<String>.
   */
  Set<String> getCustomDataByName(String attribute);

  Set<String> addValueInCustomDataByName(String attribute, String value);

  Map<String, String> getContractStatus();

  List<MetaEntityDTO> getCommodityType();

  List<MetaEntityDTO> getTemperatureType();

  List<MetaEntityDTO> getClientCategory();

  List<ClientPropertiesDTO> getAllClientProps();

  /**
   * A single list of ClientPropertiesDTO serves both update and create, and the method returns a
   * list of strings.
   */
  List<String> updateCreateClientsProperties(List<ClientPropertiesDTO> clientPropertyDTOs);
}
