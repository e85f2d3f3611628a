/*
 * Lombok-built request naming a client, trip type, freight type, client route id and a list of
 * node codes.
 */
package com.dortavik.cms.dtos;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Setter
@Getter
@Builder
@ToString
@AllArgsConstructor
@NoArgsConstructor
public class RouteRecommendationRequestDTO {
    private String clientCode;
    private String tripType;
    private String freightType;
    private String clientRouteId;

    List<String> nodeCodes;
}
