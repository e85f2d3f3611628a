// Stand-in for the meta-store library: vehicle type (written from the callers).
package com.dortavik.meta.dtos;

import java.io.Serializable;

import lombok.Data;

@Data
public class VehicleTypeDTO implements Serializable {
  private String code;
  private String vehicleId;
  private String name;
  private String axle;
  private Integer length;
  private Boolean reefer;
  private Double ladenWeightInTon;
}
