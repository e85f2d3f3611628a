// Stand-in for the meta-store library: rates from and to one OU in a snapshot version (written from the callers).
package com.dortavik.meta.dtos;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;

import lombok.Data;

@Data
public class SnapshotVersionDTO implements Serializable {
  private List<BigDecimal> fromOu;
  private List<BigDecimal> toOu;
  private Integer ouOrder;
}
