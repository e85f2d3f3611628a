/*
 * Holds the inputs of a validity request: client and service identifiers, origin and destination
 * pincodes, per-service request flags, retail type, zoom codes, movement type and booking time.
 * Lombok generates the builder, both constructors, the accessors and toString.
 */
package com.dortavik.cms.dtos;

import com.dortavik.cms.constants.ServiceCategory;
import com.dortavik.finance.zoom.enums.CNMovementType;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Any field not passed to the builder stays null, and the all-args constructor takes the fields in
 * declaration order.
 */
@Builder
@ToString
@AllArgsConstructor
@NoArgsConstructor
public class VasValidityRequestDTO {

    @Getter
    @Setter
    private String clientCode;
    @Getter
    @Setter
    private String serviceType;
    @Getter
    @Setter
    private ServiceCategory serviceCategory;
    @Getter
    @Setter
    private String fromPincode;
    @Getter
    @Setter
    private String toPincode;
    /**
     * These flags are boxed Booleans, so each can be true, false or null when unset; unboxing a
     * null one throws NullPointerException.
     */
    @Getter
    @Setter
    private Boolean codDodRequested;
    @Getter
    @Setter
    private Boolean appointmentDeliveryRequested;
    @Getter
    @Setter
    private Boolean dateTimeAppointmentDeliveryRequested;
    @Getter
    @Setter
    private Boolean odaAppointmentDeliveryRequested;
    @Getter
    @Setter
    private Boolean plantDeliveryRequested;
    @Getter
    @Setter
    private Boolean mallDeliveryRequested;
    @Getter
    @Setter
    private Boolean canteenDeliveryRequested;
    @Getter
    @Setter
    private Boolean sezDeliveryRequested;
    @Getter
    @Setter
    private Boolean governmentCompoundDeliveryRequested;
    @Getter
    @Setter
    private Boolean higherFloorDeliveryRequested;
    @Getter
    @Setter
    private Boolean sundayDeliveryRequested;
    @Getter
    @Setter
    private String retailType;
    @Getter
    @Setter
    private String zoomMMCode;
    @Getter
    @Setter
    private String zoomConsignorCode;
    @Getter
    @Setter
    private String zoomRpCode;
    @Getter
    @Setter
    private CNMovementType cnMovementType;
    /**
     * Boxed as well, so it is null when no booking time is supplied.
     */
    @Getter
    @Setter
    private Long bookingTimestamp;

}
