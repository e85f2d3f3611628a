/*
 * Pairs a ClientDTO.ClientAddressDTO with a clientAddressHash string; Lombok builds getters,
 * setters, toString, a builder and both constructors, but no equals or hashCode.
 */
package com.dortavik.cms.dtos;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@AllArgsConstructor
@NoArgsConstructor
@Builder
@Getter
@Setter
@ToString
public class ClientAddressHashDTO {
    private String clientAddressHash;
    private ClientDTO.ClientAddressDTO clientAddressDTO;
}
