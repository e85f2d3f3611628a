/*
 * Holds delivery and pickup category strings; neither field carries validation constraints.
 */
package com.dortavik.cms.dtos;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
@ToString
public class ClientServiceabilityCategoryDTO {

  private String deliveryCategory;

  private String pickupCategory;
}
