/*
 * Pairs one client code with a list of node codes; Lombok supplies accessors, builder and
 * constructors.
 */
package com.dortavik.cms.dtos;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Builder
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class ClientRouteInfoDTO {

    private String     clientCode;
    private List<String> nodeCodes;
}
