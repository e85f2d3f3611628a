/*
 * Pairs a client code with a spoc email; Lombok generates accessors, equality and builder.
 */
package com.dortavik.cms.dtos;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Builder
@AllArgsConstructor
@NoArgsConstructor
@Data
public class ClientSpocLiteDTO {

    String clientCode;

    String spocEmail;

}
