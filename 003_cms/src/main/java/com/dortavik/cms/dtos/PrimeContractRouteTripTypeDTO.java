/*
 * Carries one contract route's trip and freight type, validity dates and diesel-pricing inputs,
 * wrapping a required one-way route and an optional round-trip route; Lombok generates accessors,
 * constructors and a builder.
 */
package com.dortavik.cms.dtos;

import com.dortavik.cms.constants.DieselRateDerivation;
import com.dortavik.cms.constants.FreightType;
import com.dortavik.cms.constants.PrimeContractRouteStatus;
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

@Getter
@Setter
@ToString
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class PrimeContractRouteTripTypeDTO {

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

	private List<String> dieselCitiesCode;

	private DateTime dieselRateDate;

	private Double manualDieselPrice;

	private Double routeDistance;

	private String dieselSource;

	private PrimeContractRouteStatus status;

	@Valid @NotNull
	private PrimeContractRouteDTO primeContractRouteDTOOneWay;

	private PrimeContractRouteDTO primeContractRouteDTORoundTrip;

	private List<String> remarksIds;

	private Map<String,String> attachmentFileNamePathMaps;

	/**
	 * Splits a comma-separated string into a mutable list, e.g. "A,B" gives ["A","B"]; null leaves
	 * the current list as it is, and spaces around commas stay in the codes.
	 */
	public void setDieselCitiesCodeToString(String dieselCitiesCodeString){
		if(dieselCitiesCodeString != null){
			this.dieselCitiesCode = new ArrayList<>(Arrays.asList(dieselCitiesCodeString.split(",")));
		}
	}


}
