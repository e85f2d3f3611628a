/*
 * Stores a snapshot of standard lane rates in Mongo as a grid of decimal rows, keyed by cft,
 * service type, service category and a creation timestamp. getRates gives callers a separate copy
 * of that grid, so changing the copy does not change the stored lists.
 */
package com.dortavik.cms.entity.mongo;

import com.dortavik.cms.constants.ServiceCategory;
import com.dortavik.cms.constants.ServiceType;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;
import org.springframework.data.mongodb.core.mapping.Field;

@Getter
@Setter
@Document(collection = "standard_lane_rate_snapshot")
@Builder
@ToString
public class StandardLaneRateSnapshot {
  @Id
  public String id;

  /**
   * Builder-made snapshots start with an empty grid instead of null, so getRates can iterate it
   * directly.
   */
  @Field("snapshot_rates")
  @Builder.Default
  private List<List<BigDecimal>> snapshotRates = new ArrayList<>();

  @Field("cft")
  private Integer cft;

  @Field("service_type")
  private ServiceType serviceType;

  @Field("service_category")
  private ServiceCategory serviceCategory;

  @Field("created_timestamp")
  private Long createdTimestamp;

  /**
   * Builds new row lists and new BigDecimal values by round-tripping each value through its string
   * form, which keeps both value and scale. For example, [[1.50, null]] comes back as an equal but
   * separate [[1.50, null]].
   */
  public List<List<BigDecimal>> getRates() {
    List<List<BigDecimal>> rates = new ArrayList<>();
    for (Integer i = 0; i < this.snapshotRates.size(); i++) {
      List<BigDecimal> row = new ArrayList<>();
      for (Integer j = 0; j < this.snapshotRates.get(i).size(); j++) {
        // Null cells are kept in place so that column positions in each row stay aligned.
        if (this.snapshotRates.get(i).get(j) == null) {
          row.add(null);
        } else {
          row.add(new BigDecimal(String.valueOf(this.snapshotRates.get(i).get(j))));
        }
      }
      rates.add(row);
    }
    return rates;
  }
}
