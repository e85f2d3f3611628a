package com.dortavik.cms.dtos;

import com.dortavik.cms.constants.ServiceType;
import com.dortavik.cms.enums.ClientStatus;

import java.util.List;

import lombok.Data;

/**
 * One row of a client listing: the client with its parent, status and the services it avails.
 */
@Data
public class ClientListDTO {
  private String code;
  private String name;
  private String legalEntityName;
  private ParentClientDTO parentClientDTO;
  private List<ServiceType> serviceTypes;
  private ClientStatus status;
  private Long updatedTimestamp;
}
