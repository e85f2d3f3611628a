/*
 * Shared bounds, regex patterns and error messages for lane volume, rate, TAT and CFT checks, all
 * held as static constants.
 */
package com.dortavik.cms.dtos;

import java.math.BigDecimal;

public class ValidationConstants {


  //volume
  public static final Integer LANE_MINIMUM_EXPECTED_VOLUME = 0;
  public static final Integer LANE_MAXIMUM_EXPECTED_VOLUME = 9999;
  /**
   * Built from the two bounds at class initialisation, so it reads "between 0 and 9999" and
   * follows any change to them.
   */
  public static final String LANE_VOLUME_RANGE_ERROR =
			  "Expected Volume can only be between "
			          + LANE_MINIMUM_EXPECTED_VOLUME + " and "
			          + LANE_MAXIMUM_EXPECTED_VOLUME;

  //Rates
  public static final BigDecimal LANE_MINIMUM_RATE = BigDecimal.ZERO;
  public static final BigDecimal LANE_MAXIMUM_RATE = new BigDecimal(20000);

  public static final BigDecimal RETAIL_LANE_MAXIMUM_RATE = new BigDecimal(20000);

  public static final String LANE_RATE_RANGE_ERROR =
      "Lane Rate can only be between " + LANE_MINIMUM_RATE + " and ";
  /**
   * Allows optional digits with at most two decimal places: "12.5" matches, "12.345" does not.
   */
  public static final String LANE_RATE_REGEX = "^[0-9]*(\\.[0-9]{1,2})?$";

  //TAT
  public static final Integer LANE_MINIMUM_TAT = 1;
  public static final Integer LANE_MAXIMUM_TAT = 99;
  public static final String LANE_TAT_RANGE_ERROR =
		  "Lane TAT can only be between " + LANE_MINIMUM_TAT + " and "
		          + LANE_MAXIMUM_TAT;

  //CFT
  public static final String DECIMAL_CFT_REGEX = "^[0-9]*(\\.[0-9]{1,2})?$";
  /**
   * A fraction is accepted only if it is all zeros, so "40.00" matches but "40.5" does not.
   */
  public static final String INTEGER_CFT_REGEX = "^[0-9]*(\\.[0]+)?$";

  /**
   * Needs one or more digits, so signs and decimal points fail.
   */
  public static final String INTEGER_REGEX = "^\\d+$";


}
