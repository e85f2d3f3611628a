/*
 * Maps the zoom_box_dimension table: a box's length, breadth, height and charge weight under a
 * client contract code, with status, effective and expiry dates and approval data, plus audit
 * fields from BaseAuditableEntity. Equality is by value on the dimensions and the effective date,
 * and hashCode follows the same rule, so equal rows collapse in hash-based sets.
 */
package com.dortavik.cms.entity.mysql;

import com.dortavik.cms.constants.ZoomBoxDimensionStatus;
import com.dortavik.finance.entity.mysql.base.BaseAuditableEntity;

import java.math.BigDecimal;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Table;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.FieldDefaults;

import org.joda.time.DateTime;

/**
 * Zoom Box Dimension Table
 *
 */

@Entity
@Table(name = "zoom_box_dimension")
@Builder
@NoArgsConstructor
@AllArgsConstructor
@FieldDefaults(level = AccessLevel.PRIVATE)
@Getter
@Setter
public class ZoomBoxDimension extends BaseAuditableEntity {

  @Column(name = "code")
  String code;

  @Column(name = "client_contract_code")
  String clientContractCode;

  /**
   * Stored as the enum constant's name rather than its ordinal.
   */
  @Column(name = "status")
  @Enumerated(EnumType.STRING)
  ZoomBoxDimensionStatus status;

  @Column(name = "length")
  BigDecimal length;

  @Column(name = "breadth")
  BigDecimal breadth;

  @Column(name = "height")
  BigDecimal height;

  @Column(name = "charge_weight")
  BigDecimal chargeWeight;

  @Column(name = "effective_date")
  DateTime effectiveDate;

  @Column(name = "expiry_date")
  DateTime expiryDate;

  @Column(name = "approved_by")
  String approvedBy;

  @Column(name = "approved_at")
  Long approvedAt;

  /**
   * Two boxes are equal when length, breadth and height match by compareTo, so 10.0 equals 10.00,
   * and when the effective dates are the same instant even if they are in different zones. Code,
   * status, charge weight and the other fields are ignored.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ZoomBoxDimension that = (ZoomBoxDimension) o;
    return length.compareTo(that.length) == 0 &&
        breadth.compareTo(that.breadth) == 0 &&
        height.compareTo(that.height) == 0 &&
        effectiveDate.isEqual(that.effectiveDate);
  }

  /**
   * Hashes the same four fields equals uses; scale-differing BigDecimals such as 10.0 and 10.00
   * hash alike, and the effective date hashes by its instant.
   */
  @Override
  public int hashCode() {
    return Objects.hash(normalized(length), normalized(breadth), normalized(height),
        effectiveDate == null ? null : effectiveDate.getMillis());
  }

  private static BigDecimal normalized(BigDecimal value) {
    // For example, 10.0 and 10.00 both strip to 1E+1, whose hashes agree.
    return value == null ? null : value.stripTrailingZeros();
  }
}
