/*
 * Maps rows of the zoom_lane table to a JPA entity, with Lombok supplying accessors, constructors
 * and a builder. On top of the mapped columns, three methods compare this lane's
 * effective-to-expiry window with another lane's window, treating both ends as inclusive. Each
 * comparison reads dates through the getters and calls methods on this lane's dates, so this
 * lane's effective date must not be null, and its expiry date must not be null when the later
 * tests are reached.
 */
package com.dortavik.cms.entity.mysql;

import com.dortavik.cms.constants.LaneRateBasis;
import com.dortavik.cms.constants.ZoomLaneStatus;
import com.dortavik.finance.entity.mysql.base.BaseAuditableEntity;

import java.math.BigDecimal;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.joda.time.DateTime;

/**
 * Entity for zoom_lane table
 */
@Entity
@Table(name = "zoom_lane")
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class ZoomLane extends BaseAuditableEntity {

  @Column(name = "code")
  private String code;

  @Column(name = "client_contract_code")
  private String clientContractCode;

  @Column(name = "parent_standard_lane_code")
  private String parentStandardLaneCode;

  /**
   * Stored as the enum constant's name, so renaming a ZoomLaneStatus constant leaves existing rows
   * unreadable.
   */
  @Column(name = "status")
  @Enumerated(EnumType.STRING)
  private ZoomLaneStatus status;

  @Column(name = "cft")
  private Double cft;

  @Column(name = "rate")
  private BigDecimal rate;

  @Column(name = "standard_rate_snapshot_id")
  private String standardRateSnapshotId;

  @Column(name = "origin_city")
  private String originCity;

  @Column(name = "destination_city")
  private String destinationCity;

  @Column(name = "effective_date")
  private DateTime effectiveDate;

  @Column(name = "expiry_date")
  private DateTime expiryDate;

  @Column(name = "is_express")
  private Boolean isExpress;

  /**
   * Also stored by name, so the same renaming rule applies to LaneRateBasis.
   */
  @Column(name = "lane_rate_basis")
  @Enumerated(EnumType.STRING)
  private LaneRateBasis laneRateBasis;


  /**
   * Function checks whether the current zoom lane shadows the oldLane
   */
  public Boolean shadows(final ZoomLane oldLane) {
    // True when this window contains the old one, ends included; for example, days 1–10 against
    // days 3–7 gives true, and equal windows also give true.
    return (getEffectiveDate().isEqual(oldLane.getEffectiveDate())
        || getEffectiveDate().isBefore(oldLane.getEffectiveDate()))
        && (getExpiryDate().isEqual(oldLane.getExpiryDate())
        || getExpiryDate().isAfter(oldLane.getExpiryDate()));
  }


  /**
   * Function checks whether current zoom lane overlaps oldLane on its left
   */
  public Boolean overlapsOnLeft(final ZoomLane oldLane) {
    // Requires a start on or before the old start and an end on or after the old start; for
    // example, days 1–4 against days 3–7 gives true.
    return ((getEffectiveDate().isEqual(oldLane.getEffectiveDate())
        || getEffectiveDate().isBefore(oldLane.getEffectiveDate()))
        && (getExpiryDate().isEqual(oldLane.getEffectiveDate())
        || getExpiryDate().isAfter(oldLane.getEffectiveDate())));
  }

  /**
   * Function checks whether the current zoom lane overlaps oldLane on its right
   */
  public Boolean overlapsOnRight(final ZoomLane oldLane) {
    // Unlike overlapsOnLeft, the start must be strictly after the old start, so for the same pair
    // of lanes the two methods are never both true; for example, days 5–12 against days 3–7 gives
    // true.
    return (getEffectiveDate().isAfter(oldLane.getEffectiveDate())
        && !getEffectiveDate().isAfter(oldLane.getExpiryDate()));
  }

  @Override
  public String toString() {
    // Only some of the columns are printed: cft, parentStandardLaneCode, standardRateSnapshotId
    // and isExpress are left out.
    return "ZoomLane{"
        + "code='" + code + '\''
        + ", clientContractCode='" + clientContractCode + '\''
        + ", status=" + status
        + ", rate=" + rate
        + ", originCity='" + originCity + '\''
        + ", destinationCity='" + destinationCity + '\''
        + ", effectiveDate=" + effectiveDate
        + ", expiryDate=" + expiryDate
        + ", laneRateBasis=" + laneRateBasis
        + '}';
  }
}
