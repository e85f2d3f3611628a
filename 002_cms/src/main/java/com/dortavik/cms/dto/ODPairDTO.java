/*
 * Carries an origin and destination string pair whose equality and hash depend only on those two
 * values, so equal pairs act as the same map key.
 */
package com.dortavik.cms.dto;

import java.util.Objects;
import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class ODPairDTO {

  private String origin;

  private String destination;

  public ODPairDTO(String origin, String destination) {
    this.origin = origin;
    this.destination = destination;
  }

  public ODPairDTO() {

  }

  public String getOrigin() {
    return origin;
  }

  public void setOrigin(String origin) {
    this.origin = origin;
  }

  public String getDestination() {
    return destination;
  }

  public void setDestination(String destination) {
    this.destination = destination;
  }

  @Override
  public boolean equals(Object o) {
    // Equality requires the same runtime class, so a subclass instance never equals an ODPairDTO.
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    ODPairDTO odPairDTO = (ODPairDTO) o;
    return Objects.equals(origin, odPairDTO.origin) &&
        Objects.equals(destination, odPairDTO.destination);
  }

  @Override
  public int hashCode() {
    // Hash uses the same fields as equals; changing either field after use as a map key strands
    // its entry.
    return Objects.hash(origin, destination);
  }
}
