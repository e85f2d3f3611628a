/*
 * Converts remarks between a DTO and the Mongo document. New documents get the current user's name
 * and are never archived. The outbound direction also exposes id, creation time and original file
 * name, which inbound conversion never sets.
 */
package com.dortavik.cms.converter.impl;

import com.dortavik.cms.dtos.RemarkDTO;
import com.dortavik.cms.entity.mongo.Remark;
import com.dortavik.finance.context.UserContext;

import org.springframework.stereotype.Component;

@Component
public class RemarkConverter extends AbstractListConverter<RemarkDTO, Remark> {

    @Override
    public Remark convertTo(RemarkDTO source) {
        if (source != null) {
            // The username is read from UserContext at conversion time, so this must run on a
            // thread that has a current user; any username in the DTO is ignored.
            return Remark.builder()
                    .entityName(source.getEntityName())
                    .entityIdentifier(source.getEntityIdentifier())
                    .entityStatus(source.getEntityStatus())
                    .remarks(source.getRemark())
                    .username(UserContext.current().getUsername())
                    .isArchived(false)
                    .build();
        }
        return null;
    }

    @Override
    public RemarkDTO convertFrom(Remark source) {
        if (source != null) {
            RemarkDTO remarkDTO = new RemarkDTO();
            remarkDTO.setId(source.getId());
            remarkDTO.setEntityName(source.getEntityName());
            remarkDTO.setEntityIdentifier(source.getEntityIdentifier());
            remarkDTO.setEntityStatus(source.getEntityStatus());
            // The document field is remarks while the DTO field is remark, so the value is mapped
            // explicitly in both directions.
            remarkDTO.setRemark(source.getRemarks());
            remarkDTO.setUsername(source.getUsername());
            remarkDTO.setOriginalFileName(source.getOriginalFileName());
            remarkDTO.setCreatedAt(source.getCreatedAt());

            return remarkDTO;
        }
        return null;
    }
}
