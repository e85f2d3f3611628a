/*
 * Entity pairing a lane reference string with a contract code string, with no join to a contract
 * entity; identity columns come from BaseEntity.
 */
package com.dortavik.cms.entity.mysql;

import com.dortavik.finance.entity.mysql.base.BaseEntity;

import java.beans.ConstructorProperties;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

@Builder
@Data
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"laneReference", "contractCode"})))
@NoArgsConstructor
@Entity
@Table(name = "client_contract_lane_mapping")
@EqualsAndHashCode(callSuper = true)
public class ClientContractLaneMapping extends BaseEntity {

  @Column(name = "lane_reference")
  private String laneReference;

  @Column(name = "contract_code")
  private String contractCode;
}
