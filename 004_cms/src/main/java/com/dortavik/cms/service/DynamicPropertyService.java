/*
 * Declares how dynamic properties are looked up, created and deactivated, each addressed by a
 * DynamicPropertyType, a key and a service type, and how an express-enabled flag is upserted per
 * client code.
 */
package com.dortavik.cms.service;

import com.dortavik.cms.constants.ServiceType;
import com.dortavik.cms.dtos.DynamicPropertyDTO;
import com.dortavik.cms.entity.mongo.DynamicProperty;
import com.dortavik.cms.enums.DynamicPropertyType;

public interface DynamicPropertyService {

  DynamicProperty getProperty(DynamicPropertyType propertyType,
      String key, String serviceType);

  DynamicPropertyDTO create(DynamicPropertyDTO dynamicPropertyDTO);

  /**
   * Uses the same type, key and service-type triple as getProperty, but returns a
   * DynamicPropertyDTO instead of the stored DynamicProperty.
   */
  DynamicPropertyDTO deactivate(DynamicPropertyType propertyType, String key,
      String serviceType);

  /**
   * Takes a ServiceType here, whereas the other methods take the service type as a String.
   */
  void upsertExpressEnabled(String clientCode, ServiceType serviceType,
      Boolean expressEnabled);
}
