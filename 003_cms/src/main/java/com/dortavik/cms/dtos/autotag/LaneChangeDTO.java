/*
 * Lombok holder for a lane change on a cnote, carrying the lane and client contract as nested
 * DTOs.
 */
package com.dortavik.cms.dtos.autotag;

import com.dortavik.cms.dtos.ClientContractDTO;
import com.dortavik.cms.dtos.ZoomLaneDTO;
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
public class LaneChangeDTO {

    private Long cnBookId;
    private String cnote;
    private ZoomLaneDTO zoomLaneDTO;
    private ClientContractDTO clientContractDTO;
    /**
     * The previous lane is kept only as a code, not as a full ZoomLaneDTO.
     */
    private String oldLaneCode;
    private String source;
    private String actionTakenBy;
    private Long actionTakenAt;

}
