// Stand-in for the meta-store library: diesel price of a city (written from the callers).
package com.dortavik.meta.dtos;

import java.io.Serializable;

import lombok.Data;

@Data
public class DieselMasterDTO implements Serializable {
  private String city;
}
