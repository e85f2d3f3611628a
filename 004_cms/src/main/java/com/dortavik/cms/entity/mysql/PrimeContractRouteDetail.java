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

@Entity
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Table(name = "prime_contract_route_detail")
@Getter
@Setter
@Auditable
public class PrimeContractRouteDetail extends BaseAuditableEntity {

	@Column(name = "contract_node_name")
	private String contractNodeName;

	@Column(name = "contract_node_code")
	private String contractNodeCode;

	@Column(name = "contract_route_sequence")
	private Integer contractRouteSequence;

	/**
	 * Cascade on this many-to-one means persisting or merging a detail is passed on to its parent
	 * route, but removing it is not. Eager fetch loads the route with every detail, and the field stays out
	 * of JSON.
	 */
	@JsonIgnore
	@ManyToOne(fetch = FetchType.EAGER, cascade={CascadeType.PERSIST, CascadeType.MERGE, CascadeType.REFRESH, CascadeType.DETACH})
	@JoinColumn(name = "contract_route_id" )
	private PrimeContractRoute primeContractRoute;

}
