/*
 * Criteria API metamodel for ClientLaneServiceType, filled in by the JPA provider at startup,
 * whose typed constants let queries filter on client code, service fields and the effective
 * window.
 */
package com.dortavik.cms.entity.mysql;

import com.dortavik.cms.constants.ServiceCategory;
import com.dortavik.cms.constants.ServiceType;
import com.dortavik.finance.entity.mysql.base.BaseAuditableEntity_;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(ClientLaneServiceType.class)
public abstract class ClientLaneServiceType_ extends BaseAuditableEntity_ {
  public static volatile SingularAttribute<ClientLaneServiceType, ServiceType> serviceType;
  public static volatile SingularAttribute<ClientLaneServiceType, String> laneServiceType;
  public static volatile SingularAttribute<ClientLaneServiceType, String> clientCode;
  /**
   * expiry and effectiveFrom are Long, so window checks are numeric comparisons such as
   * lessThanOrEqualTo on the raw stored values.
   */
  public static volatile SingularAttribute<ClientLaneServiceType, Long> expiry;
  public static volatile SingularAttribute<ClientLaneServiceType, Long> effectiveFrom;
  public static volatile SingularAttribute<ClientLaneServiceType, ServiceCategory> serviceCategory;
}
