/*
 * Reports a client's credit verification state: status, medium, an editable flag, and the latest
 * remark and latest document, both held as RemarkDTO; it implements Serializable.
 */
package com.dortavik.cms.dtos;

import com.dortavik.cms.enums.CreditVerificationMedium;
import com.dortavik.cms.enums.CreditVerificationStatus;

import java.io.Serializable;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Builder
@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
public class CreditVerificationDetailsDTO implements Serializable {
  /**
   * A fixed serialVersionUID keeps serialized forms readable after recompiling, as long as the
   * fields stay compatible.
   */
  private static final long serialVersionUID = 3691978564972997371L;

  private String clientCode;
  private CreditVerificationStatus status;
  private CreditVerificationMedium medium;
  /**
   * Primitive boolean, so it is false whenever the builder or no-arg constructor leaves it unset.
   */
  private boolean editable;
  private RemarkDTO latestRemark;
  private RemarkDTO latestDocument;
}
