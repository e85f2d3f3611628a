/*
 * Static JPA metamodel for the contract route entity. It extends the base auditable metamodel, so
 * the inherited audit attributes can be reached through it too. The JPA provider assigns each
 * static field when the persistence unit starts, and they stay null until then. Each field's type
 * parameters match the Java type of the entity property, so the compiler can check predicates such
 * as comparing a date attribute with a DateTime.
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
 * The annotation names the entity whose attributes this class describes.
 */
@StaticMetamodel(PrimeContractRoute.class)
public abstract class PrimeContractRoute_ extends BaseAuditableEntity_ {

	/**
	 * Volatile makes the provider's runtime assignment of these fields visible to every thread
	 * that reads them later.
	 */
	public static volatile SingularAttribute<PrimeContractRoute, DateTime> dieselRateDate;
	public static volatile SingularAttribute<PrimeContractRoute, String> code;
	public static volatile SingularAttribute<PrimeContractRoute, String> dieselSource;
	public static volatile SingularAttribute<PrimeContractRoute, Long> tat;
	public static volatile SingularAttribute<PrimeContractRoute, String> dieselCitiesCode;
	public static volatile SingularAttribute<PrimeContractRoute, Double> routeDistance;
	public static volatile SingularAttribute<PrimeContractRoute, String> contractRouteHash;
	public static volatile SingularAttribute<PrimeContractRoute, Long> roundTripRefId;
	public static volatile SingularAttribute<PrimeContractRoute, String> attachmentBaseUrl;
	public static volatile SingularAttribute<PrimeContractRoute, String> chargeBasis;
	public static volatile SingularAttribute<PrimeContractRoute, String> dieselRateDerivation;
	public static volatile SingularAttribute<PrimeContractRoute, FreightType> freightType;
	public static volatile SingularAttribute<PrimeContractRoute, GreenTaxEntryType> entryTypeInDelhi;
	public static volatile SingularAttribute<PrimeContractRoute, TripType> tripType;
	public static volatile SingularAttribute<PrimeContractRoute, Boolean> greenTax;
	public static volatile SingularAttribute<PrimeContractRoute, DateTime> routeEffectiveDate;
	public static volatile SingularAttribute<PrimeContractRoute, DateTime> routeExpiryDate;
	/**
	 * Unlike the singular fields, this list attribute stands for the collection of details, and it
	 * is the handle for joining from a route to its details.
	 */
	public static volatile ListAttribute<PrimeContractRoute, PrimeContractRouteDetail> primeContractRouteDetail;
	public static volatile SingularAttribute<PrimeContractRoute, Long> contractId;
	public static volatile SingularAttribute<PrimeContractRoute, String> vehicleType;
	public static volatile SingularAttribute<PrimeContractRoute, BigDecimal> freightCharges;
	public static volatile SingularAttribute<PrimeContractRoute, Double> manualDieselPrice;
	/**
	 * Status is typed with its enum, so Criteria comparisons on it take enum constants, not
	 * strings.
	 */
	public static volatile SingularAttribute<PrimeContractRoute, PrimeContractRouteStatus> status;

}
