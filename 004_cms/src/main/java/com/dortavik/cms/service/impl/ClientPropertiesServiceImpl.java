/*
 * Looks up client properties by old client code and returns either the stored entity or a DTO that
 * carries its client code, old client code and route-code-mandatory flag.
 */
package com.dortavik.cms.service.impl;

import com.dortavik.cms.dtos.ClientPropertiesDTO;
import com.dortavik.cms.entity.mongo.ClientProperties;
import com.dortavik.cms.repository.mongo.ClientPropertiesRepository;
import com.dortavik.cms.service.ClientPropertiesService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ClientPropertiesServiceImpl implements ClientPropertiesService {

  private static final Logger log = LoggerFactory.getLogger(ClientPropertiesServiceImpl.class);

  @Autowired
  private ClientPropertiesRepository clientPropertiesRepository;

  @Override
  public ClientProperties getClientProperties(String oldClientCode) {
    // A null code returns null without querying the repository.
    if (oldClientCode != null)
      return clientPropertiesRepository.findByOldClientCode(oldClientCode);
    return null;
  }

  @Override
  public ClientPropertiesDTO getClientPropertiesDTO(final String oldClientCode) {
    if (oldClientCode != null)
      return convert(clientPropertiesRepository.findByOldClientCode(oldClientCode));
    return null;
  }

  /**
   * Returns null when the repository found nothing, so both lookups yield null for a missing code
   * as well as for a null one.
   */
  private ClientPropertiesDTO convert(ClientProperties properties){
    ClientPropertiesDTO dto = null;
    if(properties != null){
      dto=ClientPropertiesDTO.builder()
          .clientCode(properties.getClientCode())
          .oldClientCode(properties.getOldClientCode())
          .routeCodeMandatory(properties.isRouteCodeMandatory())
          .build();
    }
    return dto;
  }
}
