// Stand-in for the meta-store library: city of the meta store (written from the callers).
package com.dortavik.meta.dtos;

import java.io.Serializable;

import lombok.Data;

@Data
public class CityDTO implements Serializable {
  private String code;
  private String name;
}
