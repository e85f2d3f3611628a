/*
 * Carries a discount definition and checks it before use. validatePayload first rejects missing
 * required fields and bad date order, then checks the code format and the amounts. The second step
 * calls code.length() and value.compareTo directly, so it relies on the first step having already
 * rejected nulls. Each failed check throws CMSException with the BAD_REQUEST error code and a
 * message naming the rule.
 */
package com.dortavik.cms.dtos;

import com.dortavik.cms.constants.DiscountComponent;
import com.dortavik.cms.constants.DiscountCriteria;
import com.dortavik.cms.constants.DiscountStatus;
import com.dortavik.cms.constants.DiscountType;
import com.dortavik.cms.constants.ResponseStatus;
import com.dortavik.cms.exceptions.CMSException;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class DiscountDTO {

  private static final Logger log = LoggerFactory.getLogger(DiscountDTO.class);

  private Long id;
  private String code;
  private DiscountStatus status;
  private DiscountCriteria criteria;
  private DiscountType type;
  private BigDecimal value;
  private BigDecimal floorAmount;
  private DateTime effectiveDate;
  private DateTime expiryDate;
  private List<DiscountComponent> components;
  private Integer maximumUsageCount;
  private String internalCode;
  private String consignorCode;
  private List<String> remarksIds;
  private Map<String, String> attachmentFileNamePathMaps;

  /**
   * The order matters: swapping these calls would turn a missing code, value or floor amount into
   * a NullPointerException instead of a BAD_REQUEST error.
   */
  public void validatePayload() {
    validateDatesAndRequiredFields();
    validateDiscountMetaData();
  }

  /**
   * Throws if code, criteria, type, either date, value or floorAmount is null; components, status
   * and the other fields are optional here.
   */
  public void validateDatesAndRequiredFields() {
    if (code == null || criteria == null || type == null || effectiveDate == null || expiryDate == null ||
      value == null || floorAmount == null)
      throw new CMSException(ResponseStatus.BAD_REQUEST.getErrorCode(), "Invalid Request Parameters.");
    DateFormat df = new SimpleDateFormat("yyyy/MM/dd");
    Date date = new Date();
    DateTimeFormatter dtf =
      DateTimeFormat.forPattern("yyyy/MM/dd").withZone(DateTimeZone.forID("Asia/Kolkata"));
    DateTime today = dtf.parseDateTime(df.format(date));
    today.withHourOfDay(0)
         .withMinuteOfHour(0)
         .withSecondOfMinute(0)
         .withMillisOfSecond(0);

    // isBefore is strict, so a discount that expires on its effective instant is accepted.
    if (expiryDate.isBefore(effectiveDate)) {
      throw new CMSException(ResponseStatus.BAD_REQUEST.getErrorCode(),
        "Expiry date cannot be before effective date!");
    }
  }

  private void validateDiscountMetaData() {
    // The length check runs before the pattern check, so an empty code fails here even though the
    // pattern below would match it.
    if (code.length() < 3 || code.length() > 12) {
      throw new CMSException(ResponseStatus.BAD_REQUEST.getErrorCode(),
        "Discount code length should be in between 3 and 12!");
    }
    String discountRegex = "^[A-Z0-9]*$";
    if (!code.matches(discountRegex)) {
      throw new CMSException(ResponseStatus.BAD_REQUEST.getErrorCode(),
        "Discount code should be alphanumeric with only uppercase letters!");
    }
    // Both bounds are inclusive: 0 and 99999 pass, while -0.01 and 99999.01 fail.
    if (value.compareTo(BigDecimal.ZERO) < 0 || value.compareTo(BigDecimal.valueOf(99999)) > 0) {
      throw new CMSException(ResponseStatus.BAD_REQUEST.getErrorCode(),
        "Value can be between 0 and 99999 only!");
    }
    if (floorAmount.compareTo(BigDecimal.ZERO) < 0 || floorAmount.compareTo(BigDecimal.valueOf(99999)) > 0) {
      throw new CMSException(ResponseStatus.BAD_REQUEST.getErrorCode(),
        "Floor amount can be between 0 and 99999 only!");
    }
    if (getNumberOfDecimalPlaces(value) > 2) {
      throw new CMSException(ResponseStatus.BAD_REQUEST.getErrorCode(),
        "Value can be only upto 2 decimal places!");
    }
    if (getNumberOfDecimalPlaces(floorAmount) > 2) {
      throw new CMSException(ResponseStatus.BAD_REQUEST.getErrorCode(),
        "Floor amount can be only upto 2 decimal places!");
    }
    // Percentage discounts get a tighter cap: 150 passes the general range check above but fails
    // here.
    if (DiscountType.PERCENTAGE.equals(type) && value.compareTo(BigDecimal.valueOf(100)) > 0) {
      throw new CMSException(ResponseStatus.BAD_REQUEST.getErrorCode(),
        "Percentage value can be between 0 and 100 only!");
    }
  }

  /**
   * Counts significant fractional digits after trailing zeros are dropped. For example, 12.500
   * becomes "12.5", the dot is at index 2 and the length is 4, giving 1. For 100,
   * stripTrailingZeros yields 1E+2, but toPlainString prints "100", which has no dot and gives 0.
   */
  private int getNumberOfDecimalPlaces(BigDecimal bigDecimal) {
    String string = bigDecimal.stripTrailingZeros().toPlainString();
    int index = string.indexOf(".");
    return index < 0 ? 0 : string.length() - index - 1;
  }

  /**
   * Prints only code, status, criteria, type, the two amounts and the two dates; id, components,
   * usage limit, internal and consignor codes, remark ids and attachment maps are left out.
   */
  @Override
  public String toString() {
    return "DiscountDTO{" +
      "code='" + code + '\'' +
      ", status=" + status +
      ", criteria=" + criteria +
      ", type=" + type +
      ", value=" + value +
      ", floorAmount=" + floorAmount +
      ", effectiveDate=" + effectiveDate +
      ", expiryDate=" + expiryDate +
      '}';
  }
}
