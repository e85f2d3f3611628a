/*
 * Lombok-built mutable holder for one contract route of a client: its nodes, validity window,
 * freight charge, trip type, vehicle type and hours value.
 */
package com.dortavik.cms.dtos;

import com.dortavik.cms.constants.PrimeBillingTripType;

import java.math.BigDecimal;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Builder
@ToString
@Setter
@Getter
@AllArgsConstructor
@NoArgsConstructor
public class RouteInfoDto{

    private String contractRouteCode;

    /**
     * Node names and codes sit in two separate lists, and nothing here checks that their sizes
     * match.
     */
    private List<String> nodeNames;
    private List<String> nodeCodes;

    private Long routeEffectiveDate;
    private Long routeExpiryDate;

    private BigDecimal freightCharges;
    private PrimeBillingTripType tripType;

    private String vehicleType;
    private String clientCode;

    private Long tatInHours;

}
