/*
 * Converts retail standard lanes in one direction only: an entity becomes a DTO with code, origin
 * and destination city, rate and effective date. Building an entity from a DTO is rejected.
 */
package com.dortavik.cms.converter.impl;

import com.dortavik.cms.dtos.RetailStandardLaneDTO;
import com.dortavik.cms.entity.mysql.RetailStandardLane;

import org.springframework.stereotype.Component;

@Component
public class RetailStandardLaneConverter
        extends AbstractListConverter<RetailStandardLaneDTO, RetailStandardLane> {

    @Override
    public RetailStandardLane convertTo(RetailStandardLaneDTO source) {
        // Inbound conversion always throws UnsupportedOperationException, even for null input, so
        // callers must never use convertTo or convertListTo on this converter.
        throw new UnsupportedOperationException();
    }

    @Override
    public RetailStandardLaneDTO convertFrom(RetailStandardLane source) {
        if (source != null) {
            RetailStandardLaneDTO retailStandardLaneDTO = new RetailStandardLaneDTO();
            retailStandardLaneDTO.setCode(source.getCode());
            retailStandardLaneDTO.setDestinationCity(source.getDestinationCity());
            retailStandardLaneDTO.setOriginCity(source.getOriginCity());
            retailStandardLaneDTO.setRate(source.getRate());
            retailStandardLaneDTO.setEffectiveDate(source.getEffectiveDate());

            return retailStandardLaneDTO;
        }
        return null;
    }
}
