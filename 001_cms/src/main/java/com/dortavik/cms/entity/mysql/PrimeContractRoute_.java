/*
 * Declares the JPA static metamodel for PrimeContractRoute. The persistence provider fills each
 * static attribute when the persistence unit starts. Criteria API queries then use these fields to
 * name the entity's columns with checked Java types instead of string property names. Inherited
 * audit attributes come from BaseAuditableEntity_, so only the route's own fields are listed here.
 * Each field stays null until the provider has initialized the metamodel, so queries built before
 * that point fail.
 */
package com.dortavik.cms.entity.mysql;

import com.dortavik.cms.constants.FreightType;
import com.dortavik.cms.constants.GreenTaxEntryType;
import com.dortavik.cms.constants.PrimeContractRouteStatus;
import com.dortavik.cms.constants.TripType;
import com.dortavik.finance.entity.mysql.base.BaseAuditableEntity_;

import java.math.BigDecimal;

import javax.persistence.metamodel.ListAttribute;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

import org.joda.time.DateTime;

/**
 * The class is never instantiated; its generic parameter ties every attribute to
 * PrimeContractRoute, so predicates can only be built against that entity's roots.
 */
@StaticMetamodel(PrimeContractRoute.class)
public abstract class PrimeContractRoute_ extends BaseAuditableEntity_{

    public static volatile SingularAttribute<PrimeContractRoute, Boolean> forceExpire;
    public static volatile SingularAttribute<PrimeContractRoute, String> code;
    public static volatile SingularAttribute<PrimeContractRoute, String> dieselSource;
    public static volatile SingularAttribute<PrimeContractRoute, String> contractRouteHash;
    public static volatile SingularAttribute<PrimeContractRoute, Long> roundTripRefId;
    public static volatile SingularAttribute<PrimeContractRoute, String> attachmentBaseUrl;
    public static volatile SingularAttribute<PrimeContractRoute, FreightType> freightType;
    public static volatile SingularAttribute<PrimeContractRoute, GreenTaxEntryType> entryTypeInDelhi;
    public static volatile SingularAttribute<PrimeContractRoute, Boolean> greenTax;
    public static volatile SingularAttribute<PrimeContractRoute, BigDecimal> standardUomQuantity;
    public static volatile SingularAttribute<PrimeContractRoute, String> vehicleType;
    public static volatile SingularAttribute<PrimeContractRoute, DateTime> dieselRateDate;
    public static volatile SingularAttribute<PrimeContractRoute, Long> tat;
    public static volatile SingularAttribute<PrimeContractRoute, String> dieselCitiesCode;
    public static volatile SingularAttribute<PrimeContractRoute, Double> routeDistance;
    public static volatile SingularAttribute<PrimeContractRoute, String> chargeBasis;
    public static volatile SingularAttribute<PrimeContractRoute, String> dieselRateDerivation;
    public static volatile SingularAttribute<PrimeContractRoute, TripType> tripType;
    /**
     * DateTime attributes such as the effective and expiry dates take Joda DateTime values in
     * range predicates.
     */
    public static volatile SingularAttribute<PrimeContractRoute, DateTime> routeEffectiveDate;
    public static volatile SingularAttribute<PrimeContractRoute, DateTime> routeExpiryDate;
    /**
     * Declared as a ListAttribute rather than a SingularAttribute, so queries reach the details
     * through a join on the root instead of a plain get.
     */
    public static volatile ListAttribute<PrimeContractRoute,
            PrimeContractRouteDetail> primeContractRouteDetail;
    public static volatile SingularAttribute<PrimeContractRoute, Long> contractId;
    public static volatile SingularAttribute<PrimeContractRoute, BigDecimal> freightCharges;
    public static volatile SingularAttribute<PrimeContractRoute, Double> manualDieselPrice;
    public static volatile SingularAttribute<PrimeContractRoute, PrimeContractRouteStatus> status;

}
