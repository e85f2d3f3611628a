/*
 * Maps a parent client's name, legal entity name and code between DTO and entity, returning null
 * for null input. Inbound codes are upper-cased, so a DTO must carry a code; outbound codes are
 * returned as stored.
 */
package com.dortavik.cms.converter.impl;

import com.dortavik.cms.dtos.ParentClientDTO;
import com.dortavik.cms.entity.mysql.ParentClient;

import org.springframework.stereotype.Component;

@Component
public class ParentClientConverter
  extends AbstractListConverter<ParentClientDTO, ParentClient> {

  @Override
  public ParentClient convertTo(ParentClientDTO source) {
    if (source == null) {
      return null;
    }

    ParentClient parentClient = new ParentClient();
    parentClient.setName(source.getName());
    parentClient.setLegalEntityName(source.getLegalEntityName());
    parentClient.setCode(source.getCode().toUpperCase());

    return parentClient;
  }

  @Override
  public ParentClientDTO convertFrom(ParentClient source) {
    if (source == null) {
      return null;
    }

    ParentClientDTO parentClientDTO = new ParentClientDTO();
    parentClientDTO.setName(source.getName());
    parentClientDTO.setCode(source.getCode());
    parentClientDTO.setLegalEntityName(source.getLegalEntityName());

    return parentClientDTO;
  }
}
