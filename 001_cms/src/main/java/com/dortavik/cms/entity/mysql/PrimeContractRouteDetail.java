package com.dortavik.cms.entity.mysql;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.dortavik.cms.service.Auditable;
import com.dortavik.finance.entity.mysql.base.BaseAuditableEntity;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * One ordered node in a PrimeContractRoute. The parent loads only active rows and sorts them by
 * contractRouteSequence.
 */
@Entity
@Auditable
@Table(name = "prime_contract_route_detail")
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class PrimeContractRouteDetail extends BaseAuditableEntity {

  @Column(name = "contract_node_name")
  private String contractNodeName;

  @Column(name = "contract_node_code")
  private String contractNodeCode;

  @Column(name = "contract_route_sequence")
  private Integer contractRouteSequence;

  /**
   * Excluded from JSON so that serialising the parent does not loop back through this field.
   * Persist, merge, refresh and detach also cascade to the parent from here; remove does not.
   */
  @JsonIgnore
  @ManyToOne(fetch = FetchType.EAGER, cascade = {CascadeType.PERSIST, CascadeType.MERGE,
      CascadeType.REFRESH, CascadeType.DETACH})
  @JoinColumn(name = "contract_route_id")
  private PrimeContractRoute primeContractRoute;

}
