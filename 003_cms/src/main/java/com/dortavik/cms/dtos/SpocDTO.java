package com.dortavik.cms.dtos;

import com.dortavik.cms.constants.ClientSpocType;
import com.dortavik.cms.constants.ServiceType;

import lombok.Data;

/**
 * A client contact, identified by service type, spoc type and level.
 */
@Data
public class SpocDTO {
  private String name;
  private String email;
  private String phoneNumber;
  private Integer level;
  private ServiceType serviceType;
  private ClientSpocType spocType;
}
