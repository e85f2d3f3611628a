/*
 * Static metamodel for ClientContractLaneMapping, giving criteria queries typed handles to its two
 * string columns; the provider populates them, and base columns come from BaseEntity_.
 */
package com.dortavik.cms.entity.mysql;

import com.dortavik.finance.entity.mysql.base.BaseEntity_;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(ClientContractLaneMapping.class)
public abstract class ClientContractLaneMapping_ extends BaseEntity_ {
  public static volatile SingularAttribute<ClientContractLaneMapping, String> laneReference;
  public static volatile SingularAttribute<ClientContractLaneMapping, String> contractCode;
}
