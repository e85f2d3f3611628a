/*
 * Lombok-generated holder for one export row that ties a client code and service type to a lobCode
 * and a credit period.
 */
package com.dortavik.cms.dtos;

import com.dortavik.cms.constants.ServiceType;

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
public class ClientErpExportDto {
    private String clientCode;
    private ServiceType serviceType;
    private String lobCode;
    private Integer creditPeriod;
}
