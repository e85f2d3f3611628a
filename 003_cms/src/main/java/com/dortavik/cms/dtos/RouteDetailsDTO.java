/*
 * Carries a route's code and its details text, with Lombok-generated builder and accessors.
 */
package com.dortavik.cms.dtos;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

@Builder
@Getter
@Setter
public class RouteDetailsDTO {

    private String routeDetails;

    private String routeCode;
}
