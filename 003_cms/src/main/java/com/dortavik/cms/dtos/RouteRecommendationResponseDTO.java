/*
 * Lombok-built reply pairing a client and client route id with a vehicle type and its charge.
 */
package com.dortavik.cms.dtos;

import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@Builder
@ToString
@AllArgsConstructor
@NoArgsConstructor
public class RouteRecommendationResponseDTO {
    private String clientCode;
    private String clientRouteId;
    private String vehicleType;
    /**
     * As a BigDecimal, equal amounts with different scales are unequal under equals.
     */
    private BigDecimal charge;
}
