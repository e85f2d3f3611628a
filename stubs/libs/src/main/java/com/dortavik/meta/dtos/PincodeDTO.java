// Stand-in for the meta-store library: pincode details (written from the callers).
package com.dortavik.meta.dtos;

import java.io.Serializable;

import lombok.Data;

@Data
public class PincodeDTO implements Serializable {
  private String districtName;
  private String stateName;
}
