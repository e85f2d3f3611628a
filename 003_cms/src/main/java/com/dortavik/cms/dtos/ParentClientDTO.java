/*
 * Carries parent client fields checked by bean validation, with each constraint giving its own
 * failure message.
 */
package com.dortavik.cms.dtos;

import javax.validation.constraints.Pattern;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.hibernate.validator.constraints.NotBlank;
import org.hibernate.validator.constraints.SafeHtml;

@Getter
@Setter
@ToString
public class ParentClientDTO {

  /**
   * Matches P- plus exactly five letters or digits, e.g. P-AB12C; a null code passes.
   */
  @Pattern(regexp = "P-[a-zA-Z0-9]{5}", message = "Invalid format")
  private String code;

  @NotBlank(message = "Cannot be empty")
  @SafeHtml
  private String name;

  @NotBlank(message = "Cannot be empty")
  @SafeHtml
  private String legalEntityName;
}
