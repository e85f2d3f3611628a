package com.dortavik.cms.service;

import com.dortavik.cms.constants.ServiceType;
import com.dortavik.cms.dtos.DynamicPropertyDTO;
import com.dortavik.cms.entity.mongo.DynamicProperty;
import com.dortavik.cms.enums.DynamicPropertyType;

public interface DynamicPropertyService {

  DynamicProperty getProperty(DynamicPropertyType key,
      String object, String value);

  DynamicPropertyDTO create(DynamicPropertyDTO dynamicPropertyDTO);

  DynamicPropertyDTO deactivate(DynamicPropertyType key, String object,
      String value);

  /**
   * expressEnabled is a boxed Boolean, so the signature admits null here.
   */
  void upsertExpressEnabled(String clientCode, ServiceType serviceType,
      Boolean expressEnabled);
}
