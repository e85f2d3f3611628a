/*
 * Lombok-generated mutable holder tying a cnote to a contract code, together with source, actor
 * and time fields.
 */
package com.dortavik.cms.dtos.autotag;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Data
@Builder
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class ContractChangeDTO {

    private String cnote;
    private String contractCode;
    private String source;
    private String actionTakenBy;
    private Long actionTakenAt;

}
