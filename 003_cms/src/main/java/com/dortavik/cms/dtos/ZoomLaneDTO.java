/*
 * Holds one lane's data: origin and destination cities, validity dates, rate, CFT and rate basis,
 * along with audit data. It also validates that data before a lane is saved. validatePayload and
 * validatePayloadSuccessor first run a required-field check, then pass to validateAsPerBusiness.
 * That method picks a rate-basis check by service type, and several branches go on to
 * validateRate. Each failure throws CMSException, and a valid payload returns normally. Call order
 * matters: the business checks dereference cft and laneRateBasis without null checks, so they rely
 * on the required-field step having run first.
 */
package com.dortavik.cms.dtos;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.datatype.joda.ser.DateTimeSerializer;
import com.dortavik.cms.constants.LaneRateBasis;
import com.dortavik.cms.constants.ResponseStatus;
import com.dortavik.cms.constants.ServiceType;
import com.dortavik.cms.constants.ZoomLaneStatus;
import com.dortavik.cms.dtos.base.EntityAuditDto;
import com.dortavik.cms.exceptions.CMSException;
import com.dortavik.cms.utils.CMSDateTimeDeserializer;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import org.joda.time.DateTime;
import org.springframework.util.StringUtils;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class ZoomLaneDTO {

    private Long id;
    private String code;
    private String clientContractCode;
    private String originCity;
    private String originCityName;
    private String destinationCity;
    private String destinationCityName;
    /**
     * Inbound JSON dates are parsed by the project's CMSDateTimeDeserializer. Outbound dates use
     * Jackson's Joda DateTimeSerializer, so the two directions need not use the same format.
     */
    @JsonDeserialize(using = CMSDateTimeDeserializer.class)
    @JsonSerialize(using = DateTimeSerializer.class)
    private DateTime effectiveDate;
    @JsonDeserialize(using = CMSDateTimeDeserializer.class)
    @JsonSerialize(using = DateTimeSerializer.class)
    private DateTime expiryDate;
    private BigDecimal rate;
    private String chargeWeightBasis;
    private BigDecimal standardRate;
    private String parentStandardLaneCode;
    private String duplicateOf;
    private String duplicateStandardRateSnapshotId;
    @Deprecated
    private Boolean isExpress;
    private LaneRateBasis laneRateBasis;
    private ZoomLaneStatus status;
    private Double cft;
    private List<String> remarksIds;
    private Map<String, String> attachmentFileNamePathMaps;
    private Boolean forceOverlap;
    private String laneReferenceUuid;
    private String laneServiceType;
    @Builder.Default
    private EntityAuditDto entityAudit = new EntityAuditDto();

    /**
     * This is the full check, which needs both dates. The date rules run before any business rule,
     * so a bad date is reported first.
     */
    public void validatePayload(ServiceType businessIdentifier) {
        this.validateDatesAndRequiredFields();
        this.validateAsPerBusiness(businessIdentifier);
    }

    /**
     * The successor variant does not require expiryDate and makes no date comparisons. Only
     * effectiveDate, laneRateBasis and cft must be present.
     */
    public void validatePayloadSuccessor(ServiceType businessIdentifier) {
        this.validateRequiredFieldsSuccessor();
        this.validateAsPerBusiness(businessIdentifier);
    }

    public void validateDatesAndRequiredFields() {
        if (this.effectiveDate == null || this.expiryDate == null || this.laneRateBasis == null || this.cft == null) {
            throw new CMSException(ResponseStatus.BAD_REQUEST.getErrorCode(), "Invalid Request Parameters.");
        }
        // The date is compared with the clock at call time, so the same payload can pass today and
        // fail once its expiry has passed.
        if (this.expiryDate.isBefore(DateTime.now())) {
            throw new CMSException(ResponseStatus.BAD_REQUEST.getErrorCode(), "Expiry date cannot be in the past!");
        }
        // isBefore is strict, so an expiry equal to the effective date is accepted.
        if (this.expiryDate.isBefore(this.effectiveDate)) {
            throw new CMSException(ResponseStatus.BAD_REQUEST.getErrorCode(), "Expiry date cannot be before effective date!");
        }
    }

    public void validateRequiredFieldsSuccessor() {
        if (this.effectiveDate == null || this.laneRateBasis == null || this.cft == null) {
            throw new CMSException(ResponseStatus.BAD_REQUEST.getErrorCode(), "Invalid Request Parameters.");
        }
    }

    public void validateAsPerBusiness(ServiceType businessIdentifier) {
        // businessIdentifier must be non-null, because a switch on a null enum throws
        // NullPointerException. Any service type not listed here is rejected.
        switch (businessIdentifier) {
            case ZOOM_RETAIL:
                validateAsPerRetailRateBasis();
                break;
            case ZOOM_CORPORATE:
            case DORTAVIK_AIR:
            case ZOOM_ECOMMERCE:
                // These three service types share one rule set, run in this order: required cities
                // and rate, no duplicateOf, rate within LANE_MAXIMUM_RATE, then the CFT format for
                // the rate basis.
                if (StringUtils.isEmpty(originCity) || StringUtils.isEmpty(destinationCity) || this.rate == null) {
                    throw new CMSException(ResponseStatus.BAD_REQUEST.getErrorCode(),
                        "cft, origin city, destination city, lane rate basis, rate are required fields");
                }
                if (this.duplicateOf != null) {
                    throw new CMSException("Cannot create duplicate of corporate lanes");
                }
                validateRate(ValidationConstants.LANE_MAXIMUM_RATE);
                validateAsPerCorporateRateBasis();
                break;
            case ZOOM_FRANCHISE:
                validateAsPerFranchiseRateBasis();
                break;
            default:
                throw new CMSException("Business type " + businessIdentifier + " is not supported for lanes.");
        }
    }

    public void validateAsPerRetailRateBasis() {
        // Retail accepts STANDARD, MANUAL and NEGOTIATED. Only MANUAL and NEGOTIATED also check
        // cities, rate and duplicates.
        switch (this.laneRateBasis) {
            case STANDARD:
                // The regex runs on Double.toString, which always prints a fraction. For example,
                // 5.0 gives "5.0" and passes as an integer, while 5.5 fails. A negative CFT also
                // fails because '-' is not allowed.
                if (!this.cft.toString().matches("^[0-9]*(\\.[0]+)?$")) {
                    throw new CMSException("CFT has to be integer");
                }
                break;
            case MANUAL:
                if (StringUtils.isEmpty(originCity) || StringUtils.isEmpty(destinationCity) || this.rate == null) {
                    throw new CMSException(ResponseStatus.BAD_REQUEST.getErrorCode(),
                        "cft, origin city, destination city, lane rate basis, rate are required fields");
                }
                if (this.duplicateOf != null) {
                    throw new CMSException("Cannot create duplicate of retail lanes");
                }
                // Retail manual lanes are capped by RETAIL_LANE_MAXIMUM_RATE; the other
                // rate-checked branches use LANE_MAXIMUM_RATE.
                validateRate(ValidationConstants.RETAIL_LANE_MAXIMUM_RATE);
                // This allows at most two fraction digits. For example, 12.25 passes and 12.255
                // fails.
                if (!this.cft.toString().matches("^[0-9]*(\\.[0-9]{1,2})?$")) {
                    throw new CMSException("CFT can have only upto 2 decimal places");
                }
                break;
            case NEGOTIATED:
                if (!this.cft.toString().matches("^[0-9]*(\\.[0]+)?$")) {
                    throw new CMSException("CFT has to be integer");
                }
                if (StringUtils.isEmpty(originCity) || StringUtils.isEmpty(destinationCity) || this.rate == null) {
                    throw new CMSException(ResponseStatus.BAD_REQUEST.getErrorCode(),
                        "origin city, destination city are required fields");
                }
                // A negotiated lane must name the code of a standard lane. Only presence is
                // checked here, not whether that lane exists.
                if (StringUtils.isEmpty(this.parentStandardLaneCode)) {
                    throw new CMSException("A Negotiated lane must be associated to an existing standard rate lane.");
                }
                if (this.duplicateOf != null) {
                    throw new CMSException("Cannot create duplicate of retail negotiated lanes");
                }
                // The rate check comes last, after the structural rules, so a lane with a missing
                // parent is reported before a rate that is out of range.
                validateRate(ValidationConstants.LANE_MAXIMUM_RATE);

                break;
            default:
                throw new CMSException("Lane Rate Basis " + this.laneRateBasis + " is not supported for Zoom Retail.");
        }
    }

    public void validateAsPerFranchiseRateBasis() {
        // Franchise accepts STANDARD and NEGOTIATED only. STANDARD checks just the CFT format,
        // with no city, rate or duplicate check.
        switch (this.laneRateBasis) {
            case STANDARD:
                if (!this.cft.toString().matches("^[0-9]*(\\.[0-9]{1,2})?$")) {
                    throw new CMSException("CFT can have only upto 2 decimal places");
                }
                break;
            case NEGOTIATED:
                if (!this.cft.toString().matches("^[0-9]*(\\.[0-9]{1,2})?$")) {
                    throw new CMSException("CFT can have only upto 2 decimal places");
                }
                // The rate is checked for null here because validateRate below calls compareTo on
                // it.
                if (StringUtils.isEmpty(originCity) || StringUtils.isEmpty(destinationCity) || this.rate == null) {
                    throw new CMSException(ResponseStatus.BAD_REQUEST.getErrorCode(),
                        "origin city, destination city are required fields");
                }
                if (StringUtils.isEmpty(this.parentStandardLaneCode)) {
                    throw new CMSException("A Negotiated lane must be associated to an existing standard rate lane.");
                }
                if (this.duplicateOf != null) {
                    throw new CMSException("Cannot create duplicate of franchise negotiated lanes");
                }
                validateRate(ValidationConstants.LANE_MAXIMUM_RATE);
                break;
            default:
                throw new CMSException("Lane Rate Basis " + this.laneRateBasis + " is not supported for Zoom Franchise.");
        }
    }

    public void validateAsPerCorporateRateBasis() {
        // This runs only after validateAsPerBusiness has checked cities, rate and duplicates for
        // these service types. STANDARD needs an integer CFT, and MANUAL allows two decimals.
        switch (this.laneRateBasis) {
            case STANDARD:
                if (!this.cft.toString().matches("^[0-9]*(\\.[0]+)?$")) {
                    throw new CMSException("CFT has to be integer");
                }
                break;
            case MANUAL:
                if (!this.cft.toString().matches("^[0-9]*(\\.[0-9]{1,2})?$")) {
                    throw new CMSException("CFT can have only upto 2 decimal places");
                }
                break;
            default:
                throw new CMSException("Lane Rate Basis " + this.laneRateBasis + " is not supported for Zoom Corporate.");
        }
    }

    /**
     * The caller must ensure rate is non-null. The rate must be strictly above LANE_MINIMUM_RATE
     * and no higher than maximumLaneRate, so a rate equal to the minimum is rejected while a rate
     * equal to the maximum passes.
     */
    private void validateRate(BigDecimal maximumLaneRate) {
        // BigDecimal.compareTo returns -1, 0 or 1, so "== -1" means the maximum is below the rate.
        // The comparison ignores scale, so 100 and 100.00 are treated as equal.
        if (ValidationConstants.LANE_MINIMUM_RATE.compareTo(this.rate) >= 0 || maximumLaneRate.compareTo(this.rate) == -1) {
            throw new CMSException(ResponseStatus.BAD_REQUEST.getErrorCode(),
                ValidationConstants.LANE_RATE_RANGE_ERROR + maximumLaneRate);
        }
        // The scale check uses BigDecimal.toString. For example, 10.50 passes and 10.505 fails
        // even if its value is within range.
        if (!this.rate.toString().matches("^[0-9]*(\\.[0-9]{1,2})?$")) {
            throw new CMSException("Rate can only have upto 2 decimal places");
        }
    }

    @Override
    public String toString() {
        // Only part of the lane is printed, including the deprecated isExpress. id, contract and
        // parent codes, remark ids, attachment paths and audit data are left out.
        return "ZoomLaneDTO{" +
                "code='" + code + '\'' +
                ", originCity='" + originCity + '\'' +
                ", destinationCity='" + destinationCity + '\'' +
                ", effectiveDate=" + effectiveDate +
                ", expiryDate=" + expiryDate +
                ", rate=" + rate +
                ", isExpress=" + isExpress +
                ", laneRateBasis=" + laneRateBasis +
                ", status=" + status +
                ", cft=" + cft +
                '}';
    }
}
