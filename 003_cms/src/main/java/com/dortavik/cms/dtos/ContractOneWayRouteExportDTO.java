/*
 * Carries one one-way route's trip, freight, charge, fuel-surcharge, diesel-rate, tolerance and
 * gross-vehicle-weight settings as a flat, mutable data holder with no logic of its own.
 */
package com.dortavik.cms.dtos;

import com.dortavik.cms.constants.FreightType;
import com.dortavik.cms.constants.GreenTaxEntryType;
import com.dortavik.cms.constants.RouteAttributeValue;
import com.dortavik.cms.constants.TripType;
import com.dortavik.cms.enums.GVWChargeBasis;

import java.math.BigDecimal;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Lombok generates a getter and setter for every field, plus equals, hashCode and toString over
 * all of them; the no-argument constructor is the only one, so every field starts null until set.
 */
@Data
@NoArgsConstructor
public class ContractOneWayRouteExportDTO {

  private TripType tripType;
  private FreightType freightType;
  private Long tat;
  private String vehicleType;
  private String chargeBasis;
  private BigDecimal standardUomQuantity;
  private BigDecimal freightAmountPerChargeBasis;
  /**
   * A Boolean wrapper, so an unset value stays null and is distinct from false.
   */
  private Boolean greenTaxApplicability;
  private GreenTaxEntryType entryTypeInDelhi;
  private Long routeEffectiveDate;
  private Long routeExpiryDate;
  private String origin;
  /**
   * The generated setter keeps the given list itself, so later changes to that list show through
   * this object.
   */
  private List<String> touchPoints;
  private String destination;
  private RouteAttributeValue fscApplicability;
  private RouteAttributeValue fscClauseType;
  private BigDecimal fuelComponent;
  private RouteAttributeValue dieselRateDerivation;
  private BigDecimal manualDieselPrice;
  private RouteAttributeValue dieselRateSource;
  private Long baseDieselRateDate;
  private List<String> dieselCities;
  private RouteAttributeValue billingDieselRateDerivation;
  private RouteAttributeValue billingPeriodType;
  private String daysOfPeriod;
  private RouteAttributeValue toleranceApplicability;
  private RouteAttributeValue toleranceType;
  private BigDecimal toleranceAmount;
  private Boolean excludeToleranceRange;
  private String customClause;
  private Double vehicleMileage;
  private Double routeKm;
  private GVWChargeBasis gvwChargeBasis;
  private BigDecimal gvwSurchargeRate;
}
