/*
 * Maps rows of the zoom_lane_baseline table to a JPA entity holding a baseline type, an origin and
 * destination pair, and the cft and rate values for that pair. Lombok generates the accessors,
 * constructors and builder, and the audit columns come from the base class.
 */
package com.dortavik.cms.entity.mysql;

import com.dortavik.cms.enums.LaneBaselineType;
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

@Entity
@Table(name = "zoom_lane_baseline")
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class ZoomLaneBaseline extends BaseAuditableEntity {

  /**
   * Persisted as the LaneBaselineType constant's name rather than its ordinal.
   */
  @Column(name = "type")
  @Enumerated(EnumType.STRING)
  private LaneBaselineType type;

  @Column(name = "origin")
  private String origin;

  @Column(name = "destination")
  private String destination;

  @Column(name = "cft")
  private Double cft;

  @Column(name = "rate")
  private BigDecimal rate;
}
