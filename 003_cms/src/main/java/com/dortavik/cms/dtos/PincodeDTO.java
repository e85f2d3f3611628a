package com.dortavik.cms.dtos;

import lombok.Builder;
import lombok.Getter;

/**
 * Post office details of a pincode, as stored in the pincode collection.
 */
@Getter
@Builder
public class PincodeDTO {
  private String officeName;
  private String pincode;
  private String officeType;
  private String deliveryStatus;
  private String divisionName;
  private String regionName;
  private String circleName;
  private String taluk;
  private String districtName;
  private String stateName;
}
