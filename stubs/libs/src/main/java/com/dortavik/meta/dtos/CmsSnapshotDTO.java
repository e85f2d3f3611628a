// Stand-in for the meta-store library: OU rate changes for the rate snapshots (written from the callers).
package com.dortavik.meta.dtos;

import java.io.Serializable;

import lombok.Data;

@Data
public class CmsSnapshotDTO implements Serializable {
  private SnapshotUpdateDTO[] snapshotUpdateDTO;

  @Data
  public static class SnapshotUpdateDTO implements Serializable {
    private Double cft;
    private String serviceType;
    private String from;
    private String to;
    private Integer ouOrder;
    private String ou;
  }
}
