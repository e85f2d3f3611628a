package com.dortavik.cms.dtos;

import java.util.List;

import javax.validation.constraints.NotNull;

import lombok.Data;

/**
 * This class is used to take input for bulk expiry of box dimensions.
 */
@Data
public class BulkExpireBoxDimensionDTO {

  @NotNull String clientContractCode;

  @NotNull List<String> boxCodes;

  @NotNull Long expiryTimestamp;
}
