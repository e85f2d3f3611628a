/*
 * Holds the fields of one lane request, with Lombok adding getters, setters, equality, toString,
 * both constructors and a builder.
 */
package com.dortavik.cms.dtos;

import com.dortavik.cms.constants.ServiceType;
import com.dortavik.cms.enums.RetailType;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@Builder
@NoArgsConstructor
public class LaneRequestDTO {
    private String clientCode;
    private ServiceType serviceType;
    private RetailType retailType;
    private String contractCode;
    private String zoomConsignorCode;
    private String fromBranchCode;
    private String toBranchCode;
    private String fromPcCode;
    private String toPcCode;
    /**
     * Boxed types let cft and bookingTimestamp stay null when a caller leaves them unset.
     */
    private Double cft;
    private Long bookingTimestamp;
}
