/*
 * Declares the JPA static metamodel for MicroMarket, with one typed attribute per mapped field, so
 * Criteria queries can filter and sort on market minimums, dates and status without string names.
 * The provider fills these static fields at startup. Each attribute's name and type must match the
 * entity field exactly, or the provider cannot bind it.
 */
package com.dortavik.cms.entity.mysql;

import com.dortavik.cms.constants.PrimeContractRouteStatus;
import com.dortavik.cms.constants.ServiceType;
import com.dortavik.finance.entity.mysql.base.BaseAuditableEntity_;

import java.math.BigDecimal;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(MicroMarket.class)
public abstract class MicroMarket_ extends BaseAuditableEntity_ {
    public static volatile SingularAttribute<MicroMarket, ServiceType> serviceType;
    public static volatile SingularAttribute<MicroMarket, BigDecimal> minimumFsc;
    public static volatile SingularAttribute<MicroMarket, String> code;
    public static volatile SingularAttribute<MicroMarket, BigDecimal> minimumFovDortavik;
    public static volatile SingularAttribute<MicroMarket, BigDecimal> minimumFovClient;
    public static volatile SingularAttribute<MicroMarket, BigDecimal> minimumCft;
    public static volatile SingularAttribute<MicroMarket, BigDecimal> minimumProcessingCharge;
    public static volatile SingularAttribute<MicroMarket, String> attachmentBaseUrl;
    public static volatile SingularAttribute<MicroMarket, Long> expiryDate;
    public static volatile SingularAttribute<MicroMarket, BigDecimal> maximumDiscount;
    /**
     * The name keeps the entity field's mixed-case spelling, which differs from zoomMmCode in
     * MicroMarketContractRelation_.
     */
    public static volatile SingularAttribute<MicroMarket, String> zoomMMCode;
    /**
     * The date attributes are Long, to match the entity, so range predicates take numeric bounds.
     */
    public static volatile SingularAttribute<MicroMarket, Long> effectiveDate;
    public static volatile SingularAttribute<MicroMarket, PrimeContractRouteStatus> status;
}
