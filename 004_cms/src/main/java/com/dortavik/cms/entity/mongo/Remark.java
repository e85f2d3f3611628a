/*
 * Maps one document of the remarks collection: a comment tied to an entity by name, identifier and
 * status, with an optional attachment, its file name, the author's username and a creation time.
 * Lombok supplies accessors, a builder and toString. The update method applies edits from a
 * RemarkDTO.
 */
package com.dortavik.cms.entity.mongo;

import com.dortavik.cms.dtos.RemarkDTO;

import java.util.Objects;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.joda.time.DateTime;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;
import org.springframework.data.mongodb.core.mapping.Field;

@Getter
@Setter
@Builder
@ToString
@Document(collection = "remarks")
public class Remark {

    @Id
    public String id;

    @Field
    private String entityName;

    @Field
    private String entityIdentifier;

    @Field
    private String entityStatus;

    @Field
    private String remarks;

    @Field
    private String attachmentUrl;

    @Field
    private String originalFileName;

    @Field
    private String username;

    /**
     * Stored under the key created_at rather than the Java field name.
     */
    @Field(value = "created_at")
    private DateTime createdAt;

    /**
     * Builder.Default keeps this FALSE for built objects; without it the builder would leave the
     * field null.
     */
    @Field
    @Builder.Default
    private Boolean isArchived = Boolean.FALSE;

    /**
     * Only the remark text can change here; a null remark in the DTO leaves it untouched. The
     * method returns true only when the text actually changed, for example "a" to "b", and false
     * for "a" to "a", so the caller can skip a save.
     */
    public Boolean update(RemarkDTO remarkDTO) {
        boolean updated = false;
        if (Objects.nonNull(remarkDTO.getRemark()) && !remarkDTO.getRemark().equals(this.remarks)) {
            this.remarks = remarkDTO.getRemark();
            updated = true;
        }
        return updated;
    }

}
