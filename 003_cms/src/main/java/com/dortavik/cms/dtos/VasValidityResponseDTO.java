/*
 * Carries yes/no answers for a set of delivery and handling services, each a nullable Boolean that
 * may be left unset, plus two serviceability results. Lombok generates the builder, both
 * constructors, accessors and toString, so the class has no logic of its own.
 */
package com.dortavik.cms.dtos;

import com.dortavik.zoom.datastore.client.dto.response.ServiceabilityResponseDto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Builder
@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
@ToString
public class VasValidityResponseDTO {

    private Boolean codDodAllowed;
    private Boolean appointmentDeliveryAllowed;
    private Boolean dateTimeAppointmentDeliveryAllowed;
    private Boolean odaAppointmentDeliveryAllowed;
    private Boolean plantDeliveryAllowed;
    private Boolean mallDeliveryAllowed;
    private Boolean canteenDeliveryAllowed;
    private Boolean sezDeliveryAllowed;
    private Boolean governmentCompoundDeliveryAllowed;
    private Boolean higherFloorDeliveryAllowed;
    private Boolean sundayDeliveryAllowed;
    private Boolean odaAllowed;
    private Boolean opaAllowed;
    /**
     * Because this is a wrapper Boolean whose name already starts with "is", Lombok names its
     * accessors getIsDefaultFragile and setIsDefaultFragile.
     */
    private Boolean isDefaultFragile;
    private ServiceabilityResponseDto odaServiceability;
    private ServiceabilityResponseDto opaServiceability;

}
