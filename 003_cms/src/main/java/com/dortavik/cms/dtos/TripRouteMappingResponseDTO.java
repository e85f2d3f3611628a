/*
 * Holds two string-keyed maps, one from request hash strings to code strings and one from route
 * codes to full route detail DTOs, with Lombok generating the accessors, builder and constructors.
 */
package com.dortavik.cms.dtos;

import java.util.Map;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class TripRouteMappingResponseDTO {

  private Map<String, String> tripRouteMappingRequestHashVsCodes;

  private Map<String, PrimeContractRouteFullDetailDTO> routeCodeVsDTO;

}
