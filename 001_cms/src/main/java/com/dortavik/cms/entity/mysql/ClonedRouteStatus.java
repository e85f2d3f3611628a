/*
 * JPA entity in cloned_route_status pairing an original route code with a cloned route code and
 * the PrimeContractRouteStatus recorded for them.
 */
package com.dortavik.cms.entity.mysql;

import com.dortavik.cms.constants.PrimeContractRouteStatus;
import com.dortavik.finance.entity.mysql.base.BaseAuditableEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * Status an original route had when it was cloned, kept under the cloned route's code.
 */
@Getter
@Setter
@Entity
@Table(name = "cloned_route_status")
public class ClonedRouteStatus extends BaseAuditableEntity {

  @Column(name = "original_route_code")
  private String originalRouteCode;

  @Column(name = "cloned_route_code")
  private String clonedRouteCode;

  /**
   * Stored by constant name, so renaming a PrimeContractRouteStatus constant leaves existing rows
   * unreadable.
   */
  @Column(name = "status")
  @Enumerated(EnumType.STRING)
  private PrimeContractRouteStatus status;
}
