/*
 * Lombok holder for a route change keyed by tripBookId and journeyId, pairing full route detail
 * with the old route code.
 */
package com.dortavik.cms.dtos.autotag;

import com.dortavik.cms.dtos.PrimeContractRouteFullDetailDTO;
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
public class RouteChangeDTO {

    private Long tripBookId;
    private String journeyId;
    private PrimeContractRouteFullDetailDTO primeContractRouteFullDetailDTO;
    private String oldRouteCode;

}
