/*
 * Carries a prime contract route request: trip and freight types, contract code, effective and
 * expiry dates, diesel pricing inputs, one-way and optional round-trip route details, remarks,
 * attachments and route attributes. Bean validation checks the required fields and cascades into
 * the one-way route. Lombok generates the accessors, constructors and builder, but the diesel city
 * getter is written by hand and derives its list from the attributes.
 */
package com.dortavik.cms.dtos;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.dortavik.cms.constants.DieselRateDerivation;
import com.dortavik.cms.constants.FreightType;
import com.dortavik.cms.constants.PrimeContractRouteStatus;
import com.dortavik.cms.constants.RouteAttributeKey;
import com.dortavik.cms.constants.TripType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.hibernate.validator.constraints.NotBlank;
import org.joda.time.DateTime;
import org.springframework.util.StringUtils;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
@ToString
@Builder
public class PrimeContractRouteRequestDTO {
  @NotNull(message = "Cannot be empty")
  private TripType tripType;

  @NotNull(message = "Cannot be empty")
  private FreightType freightType;

  @NotBlank(message = "Cannot be empty")
  private String contractCode;

  @NotNull(message = "Cannot be empty")
  private DateTime routeEffectiveDate;

  @NotNull(message = "Cannot be empty")
  private DateTime routeExpiryDate;

  private Boolean forceExpired;
  private DieselRateDerivation dieselRateDerivation;
  /**
   * Excluded from JSON binding; the getter below reads city codes from the attributes rather than
   * from this field.
   */
  @JsonIgnore
  private List<String> dieselCitiesCode;
  private DateTime dieselRateDate;
  private Double manualDieselPrice;
  private Double routeDistance;
  private String dieselSource;
  private PrimeContractRouteStatus status;
  @Valid
  @NotNull
  private PrimeContractRouteDTO primeContractRouteDTOOneWay;
  private PrimeContractRouteDTO primeContractRouteDTORoundTrip;
  private List<String> remarksIds;
  private Map<String, String> attachmentFileNamePathMaps;
  private List<ContractRouteAttributeDTO> attributes;

  /**
   * Returns a new list built from the first CITIES_FOR_DIESEL_RATE attribute with a non-empty
   * value, split on commas without trimming, so "A, B" gives ["A", " B"]; the list is empty when
   * attributes is null or no attribute matches.
   */
  public List<String> getDieselCitiesCode() {
    if (attributes == null) {
      return new ArrayList<>();
    }
    for (ContractRouteAttributeDTO attributeDTO : attributes) {
      if (RouteAttributeKey.CITIES_FOR_DIESEL_RATE.name().equals(attributeDTO.getName())
          && (!StringUtils.isEmpty(attributeDTO.getValue()))) {
        return new ArrayList<>(Arrays.asList(attributeDTO.getValue().split(",")));
      }
    }
    return new ArrayList<>();
  }

  public void setDieselCitiesCodeToString(String dieselCitiesCodeString) {
    // A null argument leaves the stored list unchanged; "A,B" stores ["A", "B"].
    if (dieselCitiesCodeString != null) {
      this.dieselCitiesCode = new ArrayList<>(Arrays.asList(dieselCitiesCodeString.split(",")));
    }
  }
}
