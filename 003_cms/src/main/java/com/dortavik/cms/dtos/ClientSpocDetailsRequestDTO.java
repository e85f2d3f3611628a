/*
 * Request filter of client codes and ClientSpocType values with page and size; no validation or
 * defaults are applied here.
 */
package com.dortavik.cms.dtos;

import com.dortavik.cms.constants.ClientSpocType;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Builder
@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
public class ClientSpocDetailsRequestDTO {

  List<String> clientCodes;

  List<ClientSpocType> spocTypeList;

  Integer page;

  Integer size;
}
