/*
 * Carries the fields for updating a credit verification: a status, a medium, a free-text remark
 * and the id of an uploaded document. Lombok generates the accessors, builder and constructors.
 */
package com.dortavik.cms.dtos;

import com.dortavik.cms.enums.CreditVerificationMedium;
import com.dortavik.cms.enums.CreditVerificationStatus;

import java.io.Serializable;

import javax.validation.constraints.Size;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.hibernate.validator.constraints.SafeHtml;

@Getter
@Setter
@ToString
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CreditVerificationUpdateDTO implements Serializable {

  private static final long serialVersionUID = -3649285369162252356L;

  private CreditVerificationStatus status;

  private CreditVerificationMedium medium;

  /**
   * The remark must pass the SafeHtml check and be at most 250 characters. Size accepts null, so
   * the remark may be left out; these constraints apply only when the object is run through bean
   * validation.
   */
  @SafeHtml
  @Size(max = 250)
  private String remark;

  @Size(max = 100)
  private String uploadedDocumentId;
}
