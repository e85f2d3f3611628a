/*
 * Pairs loading and unloading details, each with a chargeable flag and a contract document list.
 */
package com.dortavik.cms.dtos;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
public class PilotAppInfoResponseDTO {

  private PilotAppInfoDTO loadingInfo;
  private PilotAppInfoDTO unloadingInfo;

  @Data
  public static class PilotAppInfoDTO {

    private boolean loadingUnloadingChargeable;
    /**
     * Defaults to an empty list rather than null.
     */
    private List<ContractDocumentDTO> contractDocumentDTO = new ArrayList<>(0);

  }

}
