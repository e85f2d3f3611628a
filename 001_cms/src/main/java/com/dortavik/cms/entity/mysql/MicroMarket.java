/*
 * Maps one row of the micro_market table, holding per-market minimum charges, a discount cap, a
 * validity window given as two Long values, and a status. Lombok supplies getters, setters,
 * toString, a builder and both no-argument and all-argument constructors. Audit columns come from
 * BaseAuditableEntity, and MicroMarket_ mirrors these fields for typed queries.
 */
package com.dortavik.cms.entity.mysql;

import com.dortavik.cms.constants.PrimeContractRouteStatus;
import com.dortavik.cms.constants.ServiceType;
import com.dortavik.finance.entity.mysql.base.BaseAuditableEntity;

import java.math.BigDecimal;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Table;

@Entity
@Table(name = "micro_market")
@lombok.Getter
@lombok.Setter
@lombok.ToString
@lombok.Builder
@lombok.AllArgsConstructor
@lombok.NoArgsConstructor
public class MicroMarket extends BaseAuditableEntity {
  private static final long serialVersionUID = 2988243687777035576L;

  @Column(name = "code")
  private String code;
  @Column(name = "zoom_mm_code")
  private String zoomMMCode;
  /**
   * With EnumType.STRING the constant's name is stored, so renaming a ServiceType constant leaves
   * existing rows unreadable.
   */
  @Column(name = "service_type")
  @Enumerated(EnumType.STRING)
  private ServiceType serviceType;
  @Column(name = "min_cft")
  private BigDecimal minimumCft;
  @Column(name = "min_fsc")
  private BigDecimal minimumFsc;
  @Column(name = "min_fov_client")
  private BigDecimal minimumFovClient;
  @Column(name = "min_fov_dortavik")
  private BigDecimal minimumFovDortavik;
  @Column(name = "min_processing_charge")
  private BigDecimal minimumProcessingCharge;
  @Column(name = "max_discount")
  private BigDecimal maximumDiscount;
  /**
   * Stored as a plain Long, not as a date type, so any date comparison is numeric.
   */
  @Column(name = "effective_date")
  private Long effectiveDate;
  @Column(name = "expiry_date")
  private Long expiryDate;
  /**
   * The status is stored by constant name, just as the service type is.
   */
  @Column(name = "status")
  @Enumerated(EnumType.STRING)
  private PrimeContractRouteStatus status;
  /**
   * The length of 128 and the allowance for null only shape the column definition and are not
   * checked when the field is set.
   */
  @Column(name = "attachment_base_url", nullable = true, length = 128)
  private String attachmentBaseUrl;
}
