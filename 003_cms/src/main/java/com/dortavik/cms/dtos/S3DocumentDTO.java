/*
 * Links a string map of documents to one CMS entity, given by identifier and type; Bean Validation
 * marks all three fields required.
 */
package com.dortavik.cms.dtos;

import com.dortavik.cms.enums.CMSEntityType;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import javax.validation.constraints.NotNull;
import org.hibernate.validator.constraints.NotEmpty;

@Getter
@Setter
@ToString
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class S3DocumentDTO {

    @NotEmpty(message = "Cannot be empty")
    private Map<String, String> fileNamePathMap;

    /**
     * Only null is rejected; zero or negative identifiers pass.
     */
    @NotNull(message = "Cannot be empty")
    private Long entityIdentifier;

    @NotNull(message = "Cannot be empty")
    private CMSEntityType entityType;

}
