// Stand-in for the meta-store library: one lane of a multiple-lane rate request (written from the callers).
package com.dortavik.meta.dtos;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class RateRequestDto implements Serializable {
  private Integer cft;
  private String origin;
  private String destination;
}
