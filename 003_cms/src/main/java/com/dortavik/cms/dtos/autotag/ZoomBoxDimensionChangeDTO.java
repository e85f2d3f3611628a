/*
 * Lombok holder for a box dimension change on a cnote, with the old box as a code and the new one
 * as a nested DTO.
 */
package com.dortavik.cms.dtos.autotag;

import com.dortavik.cms.dtos.ZoomBoxDimensionDTO;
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
public class ZoomBoxDimensionChangeDTO {

    private Long cnBookId;
    private String cnote;
    private String oldBoxCode;
    private ZoomBoxDimensionDTO newZoomBoxDimensionDto;
    /**
     * The client contract is kept only as a code.
     */
    private String clientContractCode;
    private String source;
    private String actionTakenBy;
    private Long actionTakenAt;

}
