package com.dortavik.cms.dtos;

import java.util.List;

import javax.validation.constraints.NotNull;

import lombok.Data;

/**
 * This class is used to take input for bulk expiry of the lanes between the given pincodes.
 */
@Data
public class BulkExpireLaneDTO {

  @NotNull String contractCode;

  List<String> fromPCs;

  List<String> toPCs;

  @NotNull Long expiryTimestamp;
}
