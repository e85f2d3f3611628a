/*
 * Carries a client code with its service type and service category, plus a lane service type
 * string; Lombok generates the accessors, builder and constructors, and the @NotNull checks apply
 * only when a validator runs.
 */
package com.dortavik.cms.dtos;

import com.dortavik.cms.constants.ServiceCategory;
import com.dortavik.cms.constants.ServiceType;

import javax.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
@ToString
public class ClientLaneServiceTypeDTO {

    @NotNull(message = "Client Code cannot be null")
    private String           clientCode;

    @NotNull(message = "Service Type cannot be null")
    private ServiceType      serviceType;

    @NotNull(message = "Service Category cannot be null")
    private ServiceCategory  serviceCategory;

    /**
     * No constraint here, so a null value passes validation.
     */
    private String           laneServiceType;

}
