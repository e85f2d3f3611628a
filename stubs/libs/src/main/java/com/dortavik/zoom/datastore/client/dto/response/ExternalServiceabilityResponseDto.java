// Stand-in for the zoom datastore library: serviceability of one pincode for a client (written from the callers).
package com.dortavik.zoom.datastore.client.dto.response;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = false)
public class ExternalServiceabilityResponseDto extends ServiceabilityResponseDto {
  /** 0 = serviceable without extra charge. */
  private Integer chargeBucket;
  private Integer additionalTat;
}
