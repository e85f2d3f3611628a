// Stand-in for the meta-store library: state (written from the callers).
package com.dortavik.meta.dtos;

import java.io.Serializable;

import lombok.Data;

@Data
public class StateDTO implements Serializable {
  private String displayName;
  private String numberCode;
}
