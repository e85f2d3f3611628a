// Stand-in for the maker's finance library: a created/changed client as the zoom systems receive it.
package com.dortavik.finance.zoom.dto;

import java.util.List;
import java.util.Set;

import lombok.Data;

@Data
public class ClientCreateUpdateDTO {

  private String name;
  private String clientCode;
  private String displayName;
  private String billingName;
  private String industryType;
  private String serviceType;
  private List<String> billingEntities;
  private boolean active;
  private String serviceReference;
  private Boolean insuranceRequired;
  private Boolean fodApplicable;
  private Boolean isOODEnabled;
  private Boolean rtoApplicable;
  private Boolean financeActivated;
  private Boolean daccApplicable;
  private boolean holidayDeliveryPickupAllowed;
  private String state;
  private String district;
  private String plotNo;
  private String street;
  private String inFavorOf;
  private String pincode;
  private String mobileNumber;
  private String landmark;
  private String bdm;
  private String rbm;
  private String cbm;
  private String samLeadEmail;
  private String samUserEmail;
  private String clientEmail;
  private String clientPhoneNumber;
  private Set<String> notificationToList;
  private Set<String> notificationCcList;
}
