/*
 * Declares the typed metamodel attributes for MicroMarketContractRelation, so Criteria queries can
 * filter on its micro-market code and contract code.
 */
package com.dortavik.cms.entity.mysql;

import com.dortavik.finance.entity.mysql.base.BaseAuditableEntity_;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(MicroMarketContractRelation.class)
public abstract class MicroMarketContractRelation_ extends BaseAuditableEntity_ {
  public static volatile SingularAttribute<MicroMarketContractRelation, String> zoomMmCode;
  /**
   * Both attributes are plain Strings, so joins to other entities are made through code equality.
   */
  public static volatile SingularAttribute<MicroMarketContractRelation, String> contractCode;
}
