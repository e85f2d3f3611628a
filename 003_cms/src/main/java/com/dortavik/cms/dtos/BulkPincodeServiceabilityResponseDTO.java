/*
 * Carries the result of a serviceability check on many pincodes at once: the client, service and
 * movement context shared by all of them, and a map from each pincode entry to its own result,
 * with Lombok-built accessors, equals, hashCode and builder.
 */
package com.dortavik.cms.dtos;

import com.dortavik.cms.constants.ServiceCategory;
import com.dortavik.cms.constants.ServiceType;
import com.dortavik.finance.zoom.enums.CNMovementType;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.Map;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class BulkPincodeServiceabilityResponseDTO {

    private String clientCode;

    private ServiceType serviceType;

    private ServiceCategory serviceCategory;

    private Long timeStamp;

    private String retailType;

    private String zoomMMCode;
    private String zoomConsignorCode;
    private String zoomRpCode;

    private CNMovementType cnMovementType;

    /**
     * Lookups in this map rely on the equals and hashCode of OdaOpaPincodeDTO, so changing those
     * changes which entries match.
     */
    private Map<OdaOpaPincodeDTO, PincodeServiceabilityResponseDTO> pincodeServiceabilityMap;
}
