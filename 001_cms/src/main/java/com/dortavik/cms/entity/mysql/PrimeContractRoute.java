/*
 * Maps one row of prime_contract_route as an audited JPA entity holding a route's trip and freight
 * classification, charges, diesel pricing inputs, validity window and status, together with its
 * active stop details in sequence order. Lombok generates the accessors, constructors and builder.
 * Two hand-written methods change state: setDieselCitiesCode packs a list of city codes into a
 * single text column, and updateRouteEffectiveDate keeps the status between APPROVED and ACTIVE in
 * step with the new date.
 */
package com.dortavik.cms.entity.mysql;

import com.dortavik.cms.constants.FreightType;
import com.dortavik.cms.constants.GreenTaxEntryType;
import com.dortavik.cms.constants.PrimeContractRouteStatus;
import com.dortavik.cms.constants.TripType;
import com.dortavik.cms.service.Auditable;
import com.dortavik.finance.entity.mysql.base.BaseAuditableEntity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import org.hibernate.annotations.Where;
import org.joda.time.DateTime;
import org.springframework.util.CollectionUtils;

@Entity
@Auditable
@Table(name = "prime_contract_route")
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class PrimeContractRoute extends BaseAuditableEntity {

  @Column(name = "contract_route_hash")
  private String contractRouteHash;

  @Column(name = "code")
  private String code;

  @Column(name = "trip_type")
  @Enumerated(EnumType.STRING)
  private TripType tripType;

  @Column(name = "freight_type")
  @Enumerated(EnumType.STRING)
  private FreightType freightType;

  @Column(name = "contract_id")
  private Long contractId;

  @Column(name = "tat")
  private Long tat;

  @Column(name = "vehicle_type")
  private String vehicleType;

  @Column(name = "charge_basis")
  private String chargeBasis;

  @Column(name = "standard_uom_quantity")
  private BigDecimal standardUomQuantity;

  @Column(name = "freight_charges")
  private BigDecimal freightCharges;

  @Column(name = "green_tax")
  private Boolean greenTax;

  @Column(name = "entry_type_in_delhi")
  private GreenTaxEntryType entryTypeInDelhi;

  @Column(name = "route_effective_date")
  private DateTime routeEffectiveDate;

  @Column(name = "route_expiry_date")
  private DateTime routeExpiryDate;

  @Column(name = "force_expire")
  private Boolean forceExpire = Boolean.FALSE;

  /**
   * Stored as the enum constant's name and required by the column, so the status must be set
   * before the entity is saved.
   */
  @Column(name = "status", nullable = false)
  @Enumerated(EnumType.STRING)
  private PrimeContractRouteStatus status;

  @Column(name = "diesel_rate_derivation")
  private String dieselRateDerivation;

  @Column(name = "diesel_cities_code")
  private String dieselCitiesCode;

  @Column(name = "diesel_rate_date")
  private DateTime dieselRateDate;

  @Column(name = "diesel_source")
  private String dieselSource;

  @Column(name = "manual_diesel_price")
  private Double manualDieselPrice;

  @Column(name = "route_distance")
  private Double routeDistance;

  @Column(name = "round_trip_ref_id")
  private Long roundTripRefId;

  @Column(name = "attachment_base_url", nullable = true, length = 128)
  private String attachmentBaseUrl;

  /**
   * Only rows with is_active = 1 are loaded, sorted by contract_route_sequence. All operations
   * cascade to the details, and the Builder starts it empty.
   */
  @OneToMany(fetch = FetchType.EAGER, mappedBy = "primeContractRoute",
      cascade = CascadeType.ALL)
  @Where(clause = "is_active = 1")
  @OrderBy("contract_route_sequence asc")
  @Builder.Default
  private List<PrimeContractRouteDetail> primeContractRouteDetail = new ArrayList<>();

  /**
   * Joins the list with commas, so ["DEL", "MUM"] becomes "DEL,MUM"; a null or empty list leaves
   * the earlier value unchanged rather than clearing it.
   */
  public void setDieselCitiesCode(List<String> dieselCitiesCodeList) {
    if (!CollectionUtils.isEmpty(dieselCitiesCodeList)) {
      this.dieselCitiesCode = String.join(",", dieselCitiesCodeList);
    }
  }

  @Override
  public String toString() {
    // Only these five fields are printed, without the id or the detail list; null fields appear as
    // "null".
    return String.format("Code: %s, ContractId: %s, TripType: %s, FreightType: %s, VehicleType: %s",
        this.code, this.contractId, this.tripType, this.freightType, this.vehicleType
    );
  }

  /**
   * The status is recomputed only when it is ACTIVE or APPROVED; any other status is kept, though
   * the date is still stored. A date one day ahead gives APPROVED, while a past date, or one equal
   * to the current instant, gives ACTIVE. A null status, or a null date while ACTIVE or APPROVED,
   * throws NullPointerException.
   */
  public void updateRouteEffectiveDate(DateTime routeEffectiveDate) {
    if (this.status.equals(PrimeContractRouteStatus.ACTIVE)
        || this.status.equals(PrimeContractRouteStatus.APPROVED)) {
      if (routeEffectiveDate.isAfter(DateTime.now())) {
        this.status = PrimeContractRouteStatus.APPROVED;
      } else {
        this.status = PrimeContractRouteStatus.ACTIVE;
      }
    }

    this.routeEffectiveDate = routeEffectiveDate;
  }
}
