/*
 * Holds a discount's details for reading. It has the same core fields as DiscountDTO, adds an
 * isApplicable flag and has no remark ids or attachment maps. There is no validation logic; Lombok
 * generates the accessors, builder and constructors.
 */
package com.dortavik.cms.dtos;

import com.dortavik.cms.constants.DiscountComponent;
import com.dortavik.cms.constants.DiscountCriteria;
import com.dortavik.cms.constants.DiscountStatus;
import com.dortavik.cms.constants.DiscountType;

import java.math.BigDecimal;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.joda.time.DateTime;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class DiscountInfoDTO {

  private Long id;
  private String code;
  private DiscountStatus status;
  private DiscountCriteria criteria;
  private DiscountType type;
  private BigDecimal value;
  private BigDecimal floorAmount;
  private DateTime effectiveDate;
  private DateTime expiryDate;
  /**
   * A boxed Boolean, so it can be null when applicability has not been set, as distinct from
   * false.
   */
  private Boolean isApplicable;
  private List<DiscountComponent> components;
  private Integer maximumUsageCount;
  private String internalCode;
  private String consignorCode;
}
