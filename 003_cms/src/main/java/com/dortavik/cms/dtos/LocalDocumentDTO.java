/*
 * Carries uploaded files and the entity type they belong to, checked by Bean Validation when the
 * object is validated.
 */
package com.dortavik.cms.dtos;

import com.dortavik.cms.enums.CMSEntityType;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import javax.validation.constraints.NotNull;
import org.hibernate.validator.constraints.NotEmpty;
import org.springframework.web.multipart.MultipartFile;

@Getter
@Setter
@Builder
@AllArgsConstructor
@NoArgsConstructor
@ToString
public class LocalDocumentDTO {

  /**
   * Validation fails on a null list or a list with no files.
   */
  @NotEmpty(message = "Cannot be empty")
  private List<MultipartFile> documentList;

  /**
   * Validation fails when this is null.
   */
  @NotNull(message = "Cannot be empty")
  private CMSEntityType entityType;
}
