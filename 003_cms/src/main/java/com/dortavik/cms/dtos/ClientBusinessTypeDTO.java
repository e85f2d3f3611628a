/*
 * Links a client code to a parent code and a service type in a mutable Lombok bean; because Lombok
 * generates no equals or hashCode here, two instances compare by identity.
 */
package com.dortavik.cms.dtos;

import com.dortavik.cms.constants.ServiceType;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Builder
@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class ClientBusinessTypeDTO {

    private String clientCode;

    private String parentCode;

    private ServiceType serviceType;
}
