/*
 * Holds four string descriptors of a retail contract, with @Data supplying accessors, equals and
 * hashCode over all of them.
 */
package com.dortavik.cms.dtos;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

@AllArgsConstructor
@NoArgsConstructor
@Data
@Builder
@ToString
public class RetailContractDescriptorsDTO {
  String retailType;
  String zoomMMCode;
  String zoomConsignorCode;
  String zoomRpCode;
}
