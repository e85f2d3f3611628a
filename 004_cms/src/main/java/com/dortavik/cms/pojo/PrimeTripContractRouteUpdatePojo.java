/*
 * Carries a Joda DateTime window with an old and a new route code. Nothing checks that start
 * precedes end, and the fields are package-private with Lombok accessors.
 */
package com.dortavik.cms.pojo;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.joda.time.DateTime;

@Getter
@Setter
@Builder
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class PrimeTripContractRouteUpdatePojo {
  DateTime startTime;

  DateTime endTime;

  String oldPrimeContractRouteCode;

  String newPrimeContractRouteCode;

}
