/*
 * Carries an old and a new contract expiry timestamp, with Lombok generating accessors, and checks
 * them against a contract's current expiry, signalling any failure with CMSException.
 */
package com.dortavik.cms.dtos;

import com.dortavik.cms.exceptions.CMSException;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class RouteExtensionParamDTO  {

  private Long oldContractExpiryTimestamp;
  private Long newContractExpiryTimestamp;


  public void validate(Long contractCurrentExpiryTimestamp) {
    if (oldContractExpiryTimestamp == null || newContractExpiryTimestamp == null) {
      throw new CMSException("Invalid contract expiry Time");
    }
    // Uses equals on the new timestamp, so a null current expiry always fails here.
    if (!newContractExpiryTimestamp.equals(contractCurrentExpiryTimestamp)) {
      throw new CMSException("Invalid Current Contract Expiry");
    }
    // Equal values also throw, e.g. old 100 and new 100.
    if (newContractExpiryTimestamp <= oldContractExpiryTimestamp) {
      throw new CMSException("New Contract Expiry before Old Expiry. Routes have already been shrunk.");
    }
  }
}
