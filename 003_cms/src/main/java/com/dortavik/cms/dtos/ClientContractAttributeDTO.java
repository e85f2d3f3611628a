/*
 * Holds one client contract attribute as a serializable Lombok bean: its name, display name,
 * string value, sequence number and client contract id.
 */
package com.dortavik.cms.dtos;

import java.io.Serializable;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ClientContractAttributeDTO implements Serializable {

  private String name;
  private String displayName;
  private String value;
  private Integer sequence;
  private Long clientContractId;
  /**
   * Lombok names the accessors for this primitive boolean isActive() and setActive(); it is false
   * unless set, including when the builder leaves it out.
   */
  private boolean isActive;
}
