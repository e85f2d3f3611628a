/*
 * Reads client properties for a client code, returning either the stored entity or its DTO form.
 */
package com.dortavik.cms.service;

import com.dortavik.cms.dtos.ClientPropertiesDTO;
import com.dortavik.cms.entity.mongo.ClientProperties;

public interface ClientPropertiesService {
  ClientProperties getClientProperties(String code);

  ClientPropertiesDTO getClientPropertiesDTO(String clientCode);
}
