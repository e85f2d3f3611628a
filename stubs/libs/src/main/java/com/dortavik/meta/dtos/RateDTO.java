// Stand-in for the meta-store library: rate of one lane (written from the callers).
package com.dortavik.meta.dtos;

import java.io.Serializable;
import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class RateDTO implements Serializable {
  private Integer cft;
  private String serviceType;
  private BigDecimal rate;
  private String fromCode;
  private String toCode;
  private Long rateVersion;
  private Long startTimestamp;
  private Long endTimestamp;
}
