/*
 * Records a client code, service type and timestamp, and builds string keys by concatenating them.
 */
package com.dortavik.cms.dtos;

import com.dortavik.cms.constants.ServiceType;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Builder
@AllArgsConstructor
@NoArgsConstructor
@Data
@ToString
public class ClientServiceTimestampDTO {

  String clientCode;

  ServiceType serviceType;

  Long timestamp;

  /**
   * Joins all three fields with no separator; a null field appears as the text null.
   */
  public String getHashCode() {
    return clientCode + serviceType + timestamp;
  }

  /**
   * Leaves out the timestamp, so entries that differ only in time share this key.
   */
  public String getCCBTHashCode() {
    return clientCode + serviceType;
  }
}
