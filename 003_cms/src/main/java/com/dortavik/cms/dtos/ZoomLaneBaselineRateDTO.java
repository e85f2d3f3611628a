/*
 * Holds a baseline rate for one lane given by origin, destination and cft. Lombok supplies the
 * accessors, the builder and both constructors, but it skips its own equals and hashCode because
 * both are written here, so entries that differ only in rate collapse into one as set elements or
 * map keys.
 */
package com.dortavik.cms.dtos;

import java.math.BigDecimal;
import java.util.Objects;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ZoomLaneBaselineRateDTO {
  private String origin;
  private String destination;
  private Double cft;
  private BigDecimal rate;

  // Equality and hashing consider only the lane (origin, destination, cft), not the rate.
  @Override
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    // Using getClass rather than instanceof means an instance of a subclass never equals an
    // instance of this class.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    final ZoomLaneBaselineRateDTO zoomLaneBaselineRateDTO = (ZoomLaneBaselineRateDTO) o;
    return Objects.equals(this.origin, zoomLaneBaselineRateDTO.origin) &&
        Objects.equals(this.destination, zoomLaneBaselineRateDTO.destination) &&
        Objects.equals(this.cft, zoomLaneBaselineRateDTO.cft);
  }

  @Override
  public int hashCode() {
    return Objects.hash(this.origin, this.destination, this.cft);
  }
}
