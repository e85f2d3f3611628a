/*
 * Holds one box dimension record for a client contract code: size, charge weight, status, an
 * effective and expiry window, and approval and creation audit fields. Lombok supplies the
 * builder, constructors and accessors. The dates are read through CMSDateTimeDeserializer and
 * written by Jackson's Joda DateTimeSerializer. validatePayload is the only check on the fields
 * and rejects bad input with a BAD_REQUEST CMSException.
 */
package com.dortavik.cms.dtos;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.datatype.joda.ser.DateTimeSerializer;
import com.dortavik.cms.constants.ResponseStatus;
import com.dortavik.cms.constants.ZoomBoxDimensionStatus;
import com.dortavik.cms.exceptions.CMSException;
import com.dortavik.cms.utils.CMSDateTimeDeserializer;

import java.math.BigDecimal;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.joda.time.DateTime;

@Builder
@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
public class ZoomBoxDimensionDTO {

    private Long id;
    private String code;
    private String clientContractCode;
    private BigDecimal length;
    private BigDecimal breadth;
    private BigDecimal height;
    private BigDecimal chargeWeight;
    private ZoomBoxDimensionStatus status;
    private String unit;
    @JsonDeserialize(using = CMSDateTimeDeserializer.class)
    @JsonSerialize(using = DateTimeSerializer.class)
    private DateTime effectiveDate;
    @JsonDeserialize(using = CMSDateTimeDeserializer.class)
    @JsonSerialize(using = DateTimeSerializer.class)
    private DateTime expiryDate;
    private List<String> remarksIds;
    private String approvedBy;
    private Long approvedAt;
    private String createdBy;
    private Long createdAt;

    public void validatePayload() {

        // Only these six fields are mandatory, and a single null among them throws. Status, unit,
        // expiryDate, code and remarksIds may still be null at this point.
        if (this.length == null || this.breadth == null || this.height == null
                || this.chargeWeight == null || this.effectiveDate == null
                || this.clientContractCode == null) {
            throw new CMSException(ResponseStatus.BAD_REQUEST.getErrorCode(),
                    "Mandatory Box Dimension Fields cannot be null.");
        }

        // The comparison starts from the literal, so a null code passes. Only the exact empty
        // string fails; a code made of a single space is accepted.
        if ("".equals(this.code)) {
            throw new CMSException(ResponseStatus.BAD_REQUEST.getErrorCode(),
                    "Box Code cannot be empty.");
        }
    }
}
