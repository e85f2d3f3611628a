/*
 * Carries one micro market's minimum charges, maximum discount, validity window, status, remark
 * ids and attachment map. getDataForExport flattens these into a single string row for export,
 * using getValue for each charge.
 */
package com.dortavik.cms.dtos;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;

@Getter
@Setter
@ToString
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class MicroMarketDTO {

  private String code;

  private String zoomMMCode;

  private String name;

  private BigDecimal minimumFsc;

  private BigDecimal minimumFovClient;

  private BigDecimal minimumFovDortavik;

  private BigDecimal minimumProcessingCharge;

  private BigDecimal minimumCft;

  private BigDecimal maximumDiscount;

  /**
   * Epoch milliseconds: the export wraps this in a Joda DateTime and prints it in Asia/Kolkata
   * time.
   */
  private Long effectiveDate;

  private Long expiryDate;

  private String status;

  private List<String> remarksIds;

  private Map<String,String> attachmentFileNamePathMaps;

  private List<Object> actionLedger = new ArrayList<>();

  /**
   * Row for export, in column order: zoomMMCode, name, fsc, fov client, fov dortavik, cft,
   * processing charge, max discount, effective, expiry, status. Cft comes before processing charge
   * here, unlike field order.
   */
  public List<String> getDataForExport() {
    // A null date exports as "-".
    return Lists.newArrayList(zoomMMCode,
        name,
        getValue(minimumFsc),
        getValue(minimumFovClient),
        getValue(minimumFovDortavik),
        getValue(minimumCft),
        getValue(minimumProcessingCharge),
        getValue(maximumDiscount),
        effectiveDate == null ? "-" : String.valueOf(DateTimeFormat.forPattern("dd-MM-yyyy HH:mm:ss")
        .withZone(DateTimeZone.forID("Asia/Kolkata")).print(new DateTime(effectiveDate))),
        expiryDate == null ? "-" : String.valueOf(DateTimeFormat.forPattern("dd-MM-yyyy HH:mm:ss")
            .withZone(DateTimeZone.forID("Asia/Kolkata")).print(new DateTime(expiryDate))),
        status);
  }

  // Missing charges are exported as "-"
  private String getValue(BigDecimal charge){
    // BigDecimal.toString can use exponent form, for example new BigDecimal("1E+3") exports as
    // "1E+3", not "1000".
    return charge != null ? charge.toString() : "-";
  }
}
