/*
 * Mutable holder for fuel surcharge settings: applicability, surcharge type, a component
 * percentage, a tolerance-band flag and a nested FuelPrice with a base price and billing option.
 * Accessors do no validation, and every field may be null.
 */
package com.dortavik.cms.pojo;

import com.dortavik.cms.constants.FuelBillingOption;
import com.dortavik.cms.constants.FuelSurchargeApplicability;
import com.dortavik.cms.constants.FuelSurchargeType;

import java.math.BigDecimal;

public class FuelSurcharge {
  private FuelSurchargeApplicability applicability;
  private FuelSurchargeType fuelSurchargeType;
  /**
   * Boxed Double, so an unset percentage is null rather than zero, and no range is enforced.
   */
  private Double componentPercentage;
  private FuelPrice fuelPrice;
  private Boolean isToleranceBandApplicable;

  public FuelSurchargeApplicability getApplicability() {
    return applicability;
  }

  public void setApplicability(FuelSurchargeApplicability applicability) {
    this.applicability = applicability;
  }

  public FuelSurchargeType getFuelSurchargeType() {
    return fuelSurchargeType;
  }

  public void setFuelSurchargeType(FuelSurchargeType fuelSurchargeType) {
    this.fuelSurchargeType = fuelSurchargeType;
  }

  public Double getComponentPercentage() {
    return componentPercentage;
  }

  public void setComponentPercentage(Double componentPercentage) {
    this.componentPercentage = componentPercentage;
  }

  public FuelPrice getFuelPrice() {
    return fuelPrice;
  }

  public void setFuelPrice(FuelPrice fuelPrice) {
    this.fuelPrice = fuelPrice;
  }

  /**
   * The accessors drop the "is" prefix, so bean-based mapping sees a property named
   * toleranceBandApplicable.
   */
  public Boolean getToleranceBandApplicable() {
    return isToleranceBandApplicable;
  }

  public void setToleranceBandApplicable(Boolean toleranceBandApplicable) {
    isToleranceBandApplicable = toleranceBandApplicable;
  }

  /**
   * FuelPrice is a non-static inner class, so every instance belongs to an enclosing FuelSurcharge
   * and is created with outer.new FuelPrice().
   */
  public class FuelPrice {
    /**
     * BigDecimal keeps the base price exact instead of rounding it as floating point would.
     */
    private BigDecimal baseFuelPrice;
    private FuelBillingOption fuelBillingOption;

    public BigDecimal getBaseFuelPrice() {
      return baseFuelPrice;
    }

    public void setBaseFuelPrice(BigDecimal baseFuelPrice) {
      this.baseFuelPrice = baseFuelPrice;
    }

    public FuelBillingOption getFuelBillingOption() {
      return fuelBillingOption;
    }

    public void setFuelBillingOption(FuelBillingOption fuelBillingOption) {
      this.fuelBillingOption = fuelBillingOption;
    }
  }
}
