// Stand-in for the ERP integration library: one client's master record for the ERP (written from the callers).
package com.dortavik.erp.integration.dto;

import com.dortavik.erp.integration.utils.XMLUtils;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Data;
import org.joda.time.DateTime;

@Data
public class ClientMasterErpDto {
  private String businessUnitIdentifier;
  private String clientParentCode;
  private String clientParentDisplayName;
  private String clientCode;
  private String clientDisplayName;
  private String accountAddressSet;
  private String addressLine1;
  private String addressLine2;
  private String landmark;
  private String city;
  private String state;
  private String pinCode;
  private String locationId;
  private String country;
  private String gstInNumber;
  private String emailId;
  private String panNumber;
  private String tanNumber;
  private String identifyingAddress;
  private String purpose;
  private String sitePurposePrimaryIndicator;
  private String lineOfBusiness;
  private DateTime approvalDate;
  private Integer paymentTerm;

  /** &lt;ClientMasterRequest url=".." batchSize=".."&gt;&lt;ClientMaster&gt;one element per field.. */
  public XMLDto toXML(Long batchSize, String url) {
    Map<String, Object> attributes = new LinkedHashMap<>();
    attributes.put("url", url);
    attributes.put("batchSize", batchSize);
    Map<String, Object> fields = new LinkedHashMap<>();
    fields.put("businessUnitIdentifier", businessUnitIdentifier);
    fields.put("clientParentCode", clientParentCode);
    fields.put("clientParentDisplayName", clientParentDisplayName);
    fields.put("clientCode", clientCode);
    fields.put("clientDisplayName", clientDisplayName);
    fields.put("accountAddressSet", accountAddressSet);
    fields.put("addressLine1", addressLine1);
    fields.put("addressLine2", addressLine2);
    fields.put("landmark", landmark);
    fields.put("city", city);
    fields.put("state", state);
    fields.put("pinCode", pinCode);
    fields.put("locationId", locationId);
    fields.put("country", country);
    fields.put("gstInNumber", gstInNumber);
    fields.put("emailId", emailId);
    fields.put("panNumber", panNumber);
    fields.put("tanNumber", tanNumber);
    fields.put("identifyingAddress", identifyingAddress);
    fields.put("purpose", purpose);
    fields.put("sitePurposePrimaryIndicator", sitePurposePrimaryIndicator);
    fields.put("lineOfBusiness", lineOfBusiness);
    fields.put("approvalDate", approvalDate == null ? null : approvalDate.toString());
    fields.put("paymentTerm", paymentTerm);
    return new XMLDto(XMLUtils.toXml("ClientMasterRequest", attributes, "ClientMaster", fields));
  }
}
