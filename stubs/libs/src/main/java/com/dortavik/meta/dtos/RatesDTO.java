// Stand-in for the meta-store library: standard rate matrix of a cft and service type (written from the callers).
package com.dortavik.meta.dtos;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;

import lombok.Data;

@Data
public class RatesDTO implements Serializable {
  private Integer cft;
  private String serviceType;
  private List<List<BigDecimal>> rates;
}
