/*
 * Lombok-generated data holder that pairs a client code with its contact entries grouped by
 * contact type.
 */
package com.dortavik.cms.dtos;

import com.dortavik.cms.constants.ClientSpocType;
import com.dortavik.cms.constants.ServiceType;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class ClientCreateUpdateSpocDTO {

    String clientCode;
    
    /**
     * Three levels of keys: contact type, then service type, then an Integer key that maps to a
     * String value.
     */
    Map<ClientSpocType,Map<ServiceType,Map<Integer,String>>> clientSpocTypeMap;
}
