/*
 * Maps one client_lane_service_type row, linking a client code, service type and service category
 * to a lane service type string for the window bounded by effectiveFrom and expiry. Every column
 * is declared non-null.
 */
package com.dortavik.cms.entity.mysql;

import com.dortavik.cms.constants.ServiceCategory;
import com.dortavik.cms.constants.ServiceType;
import com.dortavik.finance.entity.mysql.base.BaseAuditableEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Table;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.FieldDefaults;

@Entity
@Table(name = "client_lane_service_type")
@Builder
@FieldDefaults(level = AccessLevel.PRIVATE)
@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
public class ClientLaneServiceType extends BaseAuditableEntity {
  @Column(name = "client_code", nullable = false)
  private String clientCode;

  /**
   * EnumType.STRING stores the constant name, so renaming a ServiceType or ServiceCategory
   * constant breaks reading existing rows, while reordering constants does not.
   */
  @Column(name = "service_type", nullable = false)
  @Enumerated(EnumType.STRING)
  private ServiceType serviceType;

  @Column(name = "service_category", nullable = false)
  @Enumerated(EnumType.STRING)
  private ServiceCategory serviceCategory;

  @Column(name = "lane_service_type", nullable = false)
  private String laneServiceType;

  @Column(name = "effective_from", nullable = false)
  private Long effectiveFrom;

  @Column(name = "expiry", nullable = false)
  private Long expiry;
}
