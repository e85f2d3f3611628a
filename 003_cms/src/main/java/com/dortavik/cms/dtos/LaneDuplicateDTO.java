/*
 * Holds a from and to contract pair; equals and hashCode use both fields, so identical pairs match
 * in hash-based collections.
 */
package com.dortavik.cms.dtos;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@EqualsAndHashCode
@ToString
@AllArgsConstructor
@NoArgsConstructor
public class LaneDuplicateDTO {
  private String fromContract;
  private String toContract;
}
