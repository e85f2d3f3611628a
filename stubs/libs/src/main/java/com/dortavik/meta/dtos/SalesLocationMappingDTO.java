// Stand-in for the meta-store library: sales location to circle mapping (written from the callers).
package com.dortavik.meta.dtos;

import java.io.Serializable;

import lombok.Data;

@Data
public class SalesLocationMappingDTO implements Serializable {
  private String locationCode;
  private String circleCode;
}
