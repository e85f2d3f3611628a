// Stand-in for the meta-store library: request to add an OU to the rate snapshots (written from the callers).
package com.dortavik.meta.dtos;

import java.io.Serializable;

import lombok.Data;

@Data
public class SnapshotRateRequestDTO implements Serializable {
  private String businessType;
  private String ouCode;
}
