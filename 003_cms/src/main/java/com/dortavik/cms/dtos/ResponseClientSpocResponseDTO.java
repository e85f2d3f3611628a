/*
 * Wraps a list of client SPOC entries as a response payload; Lombok generates builder, accessors
 * and constructors.
 */
package com.dortavik.cms.dtos;

import java.util.List;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Builder
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class ResponseClientSpocResponseDTO {
    /**
     * Stays null when built without this field or made through the no-argument constructor.
     */
    List<ClientDTO.ClientSpocDTO> clientSpocDTOList;
}
