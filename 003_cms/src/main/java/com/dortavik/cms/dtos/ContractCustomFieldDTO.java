/*
 * Carries two string lists of custom fields, one for client and one for pod.
 */
package com.dortavik.cms.dtos;

import java.util.List;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Builder
@Setter
@Getter
@NoArgsConstructor
@AllArgsConstructor
public class ContractCustomFieldDTO {

  /**
   * Package-private, yet Lombok's Getter and Setter still generate public accessors for both
   * lists.
   */
  List<String> customClientFields;
  List<String> customPodFields;

}
