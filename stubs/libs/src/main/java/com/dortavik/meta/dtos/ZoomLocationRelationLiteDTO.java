// Stand-in for the meta-store library: parent/child zoom location relation (written from the callers).
package com.dortavik.meta.dtos;

import java.io.Serializable;

import lombok.Data;

@Data
public class ZoomLocationRelationLiteDTO implements Serializable {
  private String parentCode;
  private String childCode;
}
