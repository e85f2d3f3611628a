/*
 * Holds the inputs for creating or updating a client as a mutable bean; Lombok adds getters,
 * setters, a toString over every field and a builder, which is the way to build it since no public
 * constructor is declared.
 */
package com.dortavik.cms.dtos;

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

  private String organization;

  private String billingName;

  private String samUserEmail;

  private String sameLeadEmail;

  private ServiceType serviceType;

  private String industryType;

  private Boolean insuranceRequired;

  private String bdm;

  private String rbm;

  private String cbm;

  /**
   * The builder stores the given list reference as-is, so it stays null when never set.
   */
  private List<String> billingEntities;

  private String organizationCode;
}
