/*
 * JPA entity for a row of prime_contract_route, describing one route of a contract: trip and
 * freight type, vehicle, charges, validity dates, diesel pricing inputs and a status. It owns a
 * list of PrimeContractRouteDetail rows, which are loaded eagerly and saved or deleted together
 * with the route. Lombok generates accessors, constructors and a builder, while diesel city codes
 * are set from a list through a custom setter that joins them into one column.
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
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import org.joda.time.DateTime;
import org.springframework.util.CollectionUtils;

@Entity
@Table(name = "prime_contract_route")
@ToString
@Getter
@Setter
@Auditable
@NoArgsConstructor
@AllArgsConstructor
@Builder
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

    /**
     * Mapped as non-null and stored by enum name, so renaming a PrimeContractRouteStatus constant
     * breaks reading older rows.
     */
    @Column(name = "status", nullable = false)
    @Enumerated(EnumType.STRING)
    private PrimeContractRouteStatus status;

    @Column(name = "diesel_rate_derivation")
    private String dieselRateDerivation;

    /**
     * Lombok generates no String setter here because a method with the same name already exists,
     * so setter calls must pass a list; the builder and the all-args constructor still take the
     * String.
     */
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

    @OneToMany(fetch = FetchType.EAGER, mappedBy = "primeContractRoute", cascade = { CascadeType.ALL })
    @Builder.Default
    private List<PrimeContractRouteDetail> primeContractRouteDetail = new ArrayList<>();

    // Stores the city codes comma-separated; an empty or null list leaves the value unchanged
    public void setDieselCitiesCode(List<String> dieselCitiesCodeList) {
        // For example, codes A and B are stored as "A,B", and a single code is stored as is, with
        // no comma.
        if (!CollectionUtils.isEmpty(dieselCitiesCodeList)) {
            this.dieselCitiesCode = String.join(",", dieselCitiesCodeList);
        }
    }
}
