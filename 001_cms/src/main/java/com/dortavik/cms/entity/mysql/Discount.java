/*
 * Maps a discount row and keeps its DiscountComponent list in one text column. getComponents
 * parses that column on every call and setComponents writes it back, so callers see a List while
 * the database holds a String.
 */
package com.dortavik.cms.entity.mysql;

import com.google.common.collect.Lists;
import com.dortavik.cms.constants.DiscountComponent;
import com.dortavik.cms.constants.DiscountCriteria;
import com.dortavik.cms.constants.DiscountStatus;
import com.dortavik.cms.constants.DiscountType;
import com.dortavik.finance.entity.mysql.base.BaseAuditableEntity;
import com.dortavik.finance.utils.CollectionUtils;
import com.dortavik.finance.utils.StringUtils;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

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
 * The Lombok builder's components method takes the raw String and bypasses setComponents, so the
 * value must already be in the form getComponents parses.
 */
@Entity
@Table(name = "discount")
@Builder
@FieldDefaults(level = AccessLevel.PRIVATE)
@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
public class Discount extends BaseAuditableEntity {
  @Column(name = "code")
  private String code;

  @Column(name = "internal_code")
  private String internalCode;

  @Column(name = "consignor_code")
  private String consignorCode;

  @Column(name = "status")
  @Enumerated(EnumType.STRING)
  private DiscountStatus status;

  @Column(name = "criteria")
  @Enumerated(EnumType.STRING)
  private DiscountCriteria criteria;

  @Column(name = "type")
  @Enumerated(EnumType.STRING)
  private DiscountType type;

  @Column(name = "components")
  private String components;

  @Column(name = "value")
  private BigDecimal value;

  @Column(name = "floor_amount")
  private BigDecimal floorAmount;

  @Column(name = "current_usage_count")
  private Integer currentUsageCount;

  @Column(name = "maximum_usage_count")
  private Integer maximumUsageCount;

  @Column(name = "effective_date")
  private DateTime effectiveDate;

  @Column(name = "expiry_date")
  private DateTime expiryDate;

  @Column(name = "support_doc_bucket_path")
  private String supportDocBucketPath;

  public List<DiscountComponent> getComponents() {
    // Blank text returns the immutable Collections.emptyList(), so adding to the result fails in
    // that case, while non-blank text yields a new mutable list.
    if (StringUtils.isBlank(this.components)) {
      return Collections.emptyList();
    }

    String[] splitComponents = this.components.split(",");
    List<DiscountComponent> discountComponents = Lists.newArrayList();
    for (String splitComponent : splitComponents) {
      // valueOf needs an exact constant name, so a space after a comma or an unknown name throws
      // IllegalArgumentException. Two names joined by one comma give a two-element list in stored
      // order.
      discountComponents.add(DiscountComponent.valueOf(splitComponent));
    }

    return discountComponents;
  }

  public void setComponents(List<DiscountComponent> components) {
    // An empty list is stored as an empty string, which getComponents reads back as an empty list.
    if (CollectionUtils.isEmpty(components)) {
      this.components = "";
      return;
    }

    // Collecting to a Set drops duplicates and loses input order: a component listed twice is read
    // back once. Because getComponents splits on commas, the join must use a comma for the value
    // to read back.
    this.components = StringUtils.join(components.stream().map(Enum::name).collect
        (Collectors.toSet()));
  }
}
