/*
 * Maps one row of the retail_standard_lane table: a lane code with its rate, origin and
 * destination cities, and an effective date held as a Long, with the id and other base fields
 * coming from BaseEntity.
 */
package com.dortavik.cms.entity.mysql;

import com.dortavik.finance.context.UserContext;
import com.dortavik.finance.entity.mysql.base.BaseEntity;

import java.math.BigDecimal;
import java.util.Optional;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.PrePersist;
import javax.persistence.Table;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.FieldDefaults;

@Entity
@Table(name = "retail_standard_lane")
@Builder
@NoArgsConstructor
@AllArgsConstructor
@FieldDefaults(level = AccessLevel.PRIVATE)
@Getter
@Setter
public class RetailStandardLane extends BaseEntity {

  @Column(name = "code")
  String code;

  @Column(name = "rate")
  BigDecimal rate;

  @Column(name = "origin_city")
  String originCity;

  @Column(name = "destination_city")
  String destinationCity;

  @Column(name = "effective_date")
  Long effectiveDate;

  @Column(name = "created_by")
  Long createdBy;

  /**
   * Runs before insert and does the base setup first. createdBy keeps any value already set, for
   * example by the builder, and is taken from the current UserContext only when it is null.
   */
  @Override
  @PrePersist
  public void onCreate() {
    super.onCreate();
    this.createdBy = Optional.ofNullable(createdBy).orElseGet(() -> UserContext.current().getUserId());
  }
}
