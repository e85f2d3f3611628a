/*
 * Holds one indent's details as plain data: client code and type, trip type, city codes, vehicle
 * type, length, axle, reefer flag, laden weight in tons and placement time, with Lombok-generated
 * accessors and builder.
 */
package com.dortavik.cms.dtos;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.joda.time.DateTime;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
@ToString
@Builder
public class PrimeIndentInfoDTO {
  private String clientCode;
  private String tripType;
  private List<String> cityCodeList;
  private String vehicleType;
  private Integer vehicleLength;
  private Boolean reefer;
  private String axle;
  private Double ladenWeightInTon;
  private DateTime placementTime;
  private String clientType;
}
