// Stand-in for the meta-store library: zoom location (written from the callers).
package com.dortavik.meta.dtos;

import java.io.Serializable;

import lombok.Data;

@Data
public class LocationDTO implements Serializable {
  private String code;
  private String name;
  private Integer order;
}
