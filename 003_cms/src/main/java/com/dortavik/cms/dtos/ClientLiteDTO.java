/*
 * Carries a client's entity name, industry, codes and addresses; Lombok generates accessors,
 * equality, both constructors and a builder.
 */
package com.dortavik.cms.dtos;

import java.util.List;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class ClientLiteDTO {

    private String legalEntityName;
    private String industryType;
    private String clientCode;
    private String parentCode;
    /**
     * Uses the address type nested in ClientDTO, so changes to that type change this one's shape.
     */
    private List<ClientDTO.ClientAddressDTO> clientAddresses;
}
