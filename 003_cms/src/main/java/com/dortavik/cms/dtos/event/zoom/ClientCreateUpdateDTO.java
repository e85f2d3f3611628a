/*
 * Carries the client create/update fields for the upsert event; compared with the other DTO of
 * this name, it adds fodApplicable and lacks organization and organizationCode.
 */
package com.dortavik.cms.dtos.event.zoom;

import com.dortavik.cms.constants.ServiceType;

import java.util.List;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@Builder
public class ClientCreateUpdateDTO {
  private String name;

  private String clientCode;

  private String displayName;

  private String billingName;

  private String samUserEmail;

  private String sameLeadEmail;

  private String industryType;

  private String bdm;

  private String rbm;

  private String cbm;

  private List<String> billingEntities;

  private ServiceType serviceType;

  /**
   * Boolean wrappers allow null, so an unset flag stays distinct from false.
   */
  private Boolean insuranceRequired;

  private Boolean fodApplicable;

}
