/*
 * JPA entity in prime_contract_route_attribute holding one sequenced, named value of a prime
 * contract route. Unlike ClientContractAttribute, it finds its route through the required
 * primeContractRouteCode string rather than a mapped association, so saving one does not need a
 * loaded route.
 */
package com.dortavik.cms.entity.mysql;

import com.dortavik.finance.entity.mysql.base.BaseAuditableEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * One named attribute of a prime contract route, linked to the route by its code.
 */
@Getter
@Setter
@Builder
@AllArgsConstructor
@NoArgsConstructor
@Entity
@Table(name = "prime_contract_route_attribute")
public class PrimeContractRouteAttribute extends BaseAuditableEntity {

  @Column(name = "sequence")
  private Integer sequence;

  @Column(name = "display_name")
  private String displayName;

  @Column(name = "name", nullable = false)
  private String name;

  @Column(name = "prime_contract_route_code", nullable = false)
  private String primeContractRouteCode;

  @Column(name = "value")
  private String value;
}
