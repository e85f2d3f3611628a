/*
 * Static, stateless helpers shared across the CMS code, grouped by concern. Reflection-based
 * copiers move bean properties from one object to another, and small set and list operations build
 * new collections instead of changing their inputs. Criteria helpers add Hibernate restrictions
 * only when a filter value is present, and validators check GSTIN and phone formats. Converters
 * map between trip, freight, business-context and service enums, and parse or format times at
 * +05:30. The remaining methods turn a ClientContract's name/sequence attributes into slab DTOs or
 * single values, and render lists as CSV bytes. The logger and string constants are the only
 * shared state, and no call order is required.
 */
package com.dortavik.cms.utils;

import com.google.common.collect.Lists;
import com.dortavik.cms.constants.FreightType;
import com.dortavik.cms.constants.PrimeBillingTripType;
import com.dortavik.cms.constants.ResponseStatus;
import com.dortavik.cms.constants.RouteAttributeValue;
import com.dortavik.cms.constants.ServiceType;
import com.dortavik.cms.constants.TripType;
import com.dortavik.cms.dtos.SlabDTO;
import com.dortavik.cms.entity.mysql.ClientContract;
import com.dortavik.cms.entity.mysql.ClientContractAttribute;
import com.dortavik.cms.entity.mysql.PrimeContractRoute;
import com.dortavik.cms.entity.mysql.PrimeContractRouteDetail;
import com.dortavik.cms.entity.mysql.ZoomLaneSuccessor;
import com.dortavik.cms.exceptions.CMSException;
import com.dortavik.finance.enums.BusinessContext;
import com.dortavik.meta.dtos.StateDTO;
import com.dortavik.prime.billing.exceptions.PrimeBillingException;

import java.beans.PropertyDescriptor;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.hibernate.Criteria;
import org.hibernate.criterion.Restrictions;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.util.StringUtils;

public class CommonUtils {

  private static final Logger log = LoggerFactory.getLogger(CommonUtils.class);
  /**
   * Lower-case tokens used as switch labels in convertToBoolean, which trims and lower-cases its
   * input first, so these must stay lower case to be reachable.
   */
  private static final String TRUE_STRING = "true";
  private static final String YES_STRING = "yes";
  private static final String FALSE_STRING = "false";
  private static final String NO_STRING = "no";
  /**
   * Origin and destination joined by an underscore; both getODKey overloads use it, so keys built
   * from a lane and from plain strings compare equal.
   */
  private static final String OD_KEY_FORMAT = "%s_%s";

  /**
   * Copies each property declared directly on clazz (superclass fields are not visited) from
   * newObject to oldObject through its bean getter and setter, but only when the new value is
   * non-null.
   */
  public static <T> void deltaUpdate(T oldObject, T newObject, Class<T> clazz) {

    Field[] fields = clazz.getDeclaredFields();

    for (Field field : fields) {
      try {
        // serialVersionUID has no bean accessors, so building a PropertyDescriptor for it would
        // throw and log a warning on every call.
        if (!field.getName().equals("serialVersionUID")) {
          PropertyDescriptor propertyDescriptor = new PropertyDescriptor(field.getName(), clazz);

          Object value = propertyDescriptor.getReadMethod().invoke(newObject);
          // A null in newObject means "leave unchanged", so this method can never clear a field;
          // update copies nulls too.
          if (null != value) {
            // Set the property in oldObject through this PropertyDescriptor
            propertyDescriptor.getWriteMethod().invoke(oldObject, value);
          }

        }

      } catch (Throwable t) {
        // Any failure, such as a missing getter or setter or an exception from an accessor, only
        // logs and moves on, so oldObject may end up partly updated.
        log.warn("Field {} not updated", field.getName(), t);
      }
    }
  }

  /**
   * Unlike deltaUpdate, copies every declared property including nulls, so newObject fully
   * overwrites oldObject except for the names in skipFields.
   */
  public static <T> void update(T oldObject, T newObject, Class<T> clazz, List<String> skipFields) {

    Field[] fields = clazz.getDeclaredFields();

    for (Field field : fields) {
      try {
        // A null or empty skipFields copies every field; serialVersionUID is not skipped here, so
        // it fails PropertyDescriptor lookup and is only logged.
        if (CollectionUtils.isEmpty(skipFields) || !skipFields.contains(field.getName())) {
          PropertyDescriptor propertyDescriptor = new PropertyDescriptor(field.getName(), clazz);
          Object value = propertyDescriptor.getReadMethod().invoke(newObject);
          // Set the property in oldObject through this PropertyDescriptor
          propertyDescriptor.getWriteMethod().invoke(oldObject, value);
        }

      } catch (Throwable t) {
        log.warn("Field {} not updated", field.getName(), t);
      }
    }
  }

  /**
   * Returns a new list, leaving a unchanged; removeAll drops every occurrence, so a=[1,2,2,3],
   * b=[2] gives [1,3]. A null a gives null, and a null or empty b gives a plain copy of a.
   */
  public static <T> List<T> minus(List<T> a, List<T> b) {
    if (null != a) {
      List<T> c = new ArrayList<>(a);
      if (!CollectionUtils.isEmpty(b)) {
        c.removeAll(b);
      }
      return c;
    } else {
      return null;
    }
  }

  /**
   * Set version of minus: a new HashSet holding a minus b, null when a is null, and a copy of a
   * when b is null or empty.
   */
  public static <T> Set<T> minus(Set<T> a, Set<T> b) {
    if (null != a) {
      Set<T> c = new HashSet<>(a);
      if (!CollectionUtils.isEmpty(b)) {
        c.removeAll(b);
      }
      return c;
    } else {
      return null;
    }
  }


  /**
   * Returns a new set of the elements in both inputs; a null a gives null, while a null or empty b
   * gives an empty set.
   */
  public static <T> Set<T> intersection(Set<T> a, Set<T> b) {
    if (null != a) {
      Set<T> c = new HashSet<>(a);
      if (!CollectionUtils.isEmpty(b)) {
        c.retainAll(b);
      } else {
        return new HashSet<>();
      }

      return c;
    } else {
      return null;
    }
  }


  /**
   * Neither argument may be null: both are passed straight to the HashSet constructor and addAll.
   */
  public static <T> Set<T> union(Set<T> a, Set<T> b) {

    Set<T> c = new HashSet<>(a);
    c.addAll(b);
    return c;

  }

  /**
   * Builds a Quartz-style cron string (second, minute, hour, day, month, "?" for day of week,
   * year) that fires once at the given instant, read at +05:30. For example, 03:45 UTC becomes
   * 09:15, giving minute 15 and hour 9.
   */
  public static String cronExpressionFromJodaDateTime(DateTime dateTime) {
    DateTime istDateTime = dateTime.withZone(DateTimeZone.forOffsetHoursMinutes(5, 30));
    return String.format("0 %d %d %d %d ? %d", istDateTime.getMinuteOfHour(),
        istDateTime.getHourOfDay(), istDateTime.getDayOfMonth(), istDateTime.getMonthOfYear(),
        istDateTime.getYear());
  }

  /**
   * Returns normally when valid and throws a BAD_REQUEST CMSException otherwise; an empty or null
   * GSTIN fails the same way as a malformed one.
   */
  public static void isValidGstin(String gstin, StateDTO stateDTO, boolean byPassGstCheck) {

    if (StringUtils.isEmpty(gstin)) {
      throw new CMSException(ResponseStatus.BAD_REQUEST.getErrorCode(),
          "Invalid format of GSTIN");
    }
    // Expects 2 digits, 5 letters, 4 digits, 1 letter, then 3 or 4 letters or digits, matched
    // against the whole string; "22ABCDE1234F1Z5" passes.
    Pattern pattern = Pattern.compile("\\d{2}[a-zA-Z]{5}\\d{4}[a-zA-Z]{1}[a-zA-Z\\d]{3,4}$");
    Matcher matcher = pattern.matcher(gstin);

    if (!matcher.matches()) {
      throw new CMSException(ResponseStatus.BAD_REQUEST.getErrorCode(),
          "Invalid format of GSTIN");
    }

    // The bypass skips only the state check; the format check above still applies.
    if (byPassGstCheck) {
      return;
    }

    // The first two characters must equal the state's number code, so stateDTO must be non-null
    // whenever the bypass is off.
    if (!gstin.substring(0, 2).equals(stateDTO.getNumberCode())) {
      throw new CMSException(ResponseStatus.BAD_REQUEST.getErrorCode(),
          String.format("Invalid GSTIN for State: %s.", stateDTO.getDisplayName()));
    }

  }

  /**
   * Accepts only a run of 10 or more digits, so "+91..." or numbers with spaces or dashes return
   * false.
   */
  public static boolean isValidPhoneNumber(String phNumber) {

    if (StringUtils.isEmpty(phNumber)) {
      return false;
    }

    Pattern pattern = Pattern.compile("\\d{10,}");
    Matcher matcher = pattern.matcher(phNumber);
    return matcher.matches();
  }

  /**
   * Inclusive at both ends; all three arguments are unboxed, so none may be null.
   */
  public static boolean iswithinRange(Long value, Long min, Long max) {
    return min <= value && value <= max;
  }

  public static boolean iswithinRange(Double value, Double min, Double max) {
    return min <= value && value <= max;
  }

  /**
   * Maps a prime trip-type string to the journey shape only: the ADHOC and SPOT variants fall into
   * the same two TripType values. Unknown strings and null give null. Pair it with
   * convertPrimeFreightType to keep the full meaning.
   */
  public static TripType convertPrimeTripType(String primeTripType) {
    if (primeTripType == null) {
      return null;
    }
    TripType tripType = null;
    FreightType freightType = null;

    switch (primeTripType) {
      case "ONE_WAY":
        tripType = TripType.ONE_WAY_TRIP;
        break;
      case "ROUND_TRIP":
        tripType = TripType.ROUND_TRIP;
        break;
      case "ADHOC_ONE_WAY":
        tripType = TripType.ONE_WAY_TRIP;
        break;
      case "ADHOC_ROUND_TRIP":
        tripType = TripType.ROUND_TRIP;
        break;
      case "SPOT_ONE_WAY":
        tripType = TripType.ONE_WAY_TRIP;
        break;
      case "SPOT_ROUND_TRIP":
        tripType = TripType.ROUND_TRIP;
        break;
      default:
        break;
    }
    return tripType;
  }

  /**
   * Companion to convertPrimeTripType that keeps the freight category (REGULAR, AD_HOC or SPOT)
   * and drops the direction; unknown or null input gives null.
   */
  public static FreightType convertPrimeFreightType(String primeTripType) {

    if (primeTripType == null) {
      return null;
    }
    FreightType freightType = null;

    switch (primeTripType) {
      case "ONE_WAY":
        freightType = FreightType.REGULAR;
        break;
      case "ROUND_TRIP":
        freightType = FreightType.REGULAR;
        break;
      case "ADHOC_ONE_WAY":
        freightType = FreightType.AD_HOC;
        break;
      case "ADHOC_ROUND_TRIP":
        freightType = FreightType.AD_HOC;
        break;
      case "SPOT_ONE_WAY":
        freightType = FreightType.SPOT;
        break;
      case "SPOT_ROUND_TRIP":
        freightType = FreightType.SPOT;
        break;
      default:
        break;
    }
    return freightType;
  }

  /**
   * A null businessContext makes the switch throw; constants not listed return null, whereas
   * businessContextIntoServiceType throws for unmatched names.
   */
  public static ServiceType convertBusinessContextToServiceType(BusinessContext businessContext) {
    switch (businessContext) {
      case ZOOM_CORPORATE:
        return ServiceType.ZOOM_CORPORATE;
      case DORTAVIK_AIR:
        return ServiceType.DORTAVIK_AIR;
      case ZOOM_ECOMMERCE:
        return ServiceType.ZOOM_ECOMMERCE;
      case ZOOM_RETAIL:
        return ServiceType.ZOOM_RETAIL;
      case ZOOM_FRANCHISE:
        return ServiceType.ZOOM_FRANCHISE;
      case PRIME:
        return ServiceType.PRIME;
      case GREEN:
        return ServiceType.GREEN;
      default:
        return null;
    }
  }

  /**
   * Only "COLD" maps to GREEN; null, "DRY" and any other value default to PRIME.
   */
  public static ServiceType getServiceType(String clientType) {

    if (clientType == null) {
      return ServiceType.PRIME;
    }

    switch (clientType) {
      case "COLD":
        return ServiceType.GREEN;
      case "DRY":
        return ServiceType.PRIME;
      default:
        return ServiceType.PRIME;
    }
  }

  /**
   * A null or empty collection adds no restriction, so the query is left unfiltered rather than
   * matching nothing.
   */
  public static void addInRestrictionIfNotNull(Criteria criteria, String propertyName,
      Collection value) {
    if (org.apache.commons.collections.CollectionUtils.isNotEmpty(value)) {
      criteria.add(Restrictions.in(propertyName, value));
    }
  }

  public static void addRestrictionIfNotNull(Criteria criteria, String propertyName, Object value) {
    if (value != null) {
      criteria.add(Restrictions.eq(propertyName, value));
    }
  }

  /**
   * Bounds are epoch milliseconds wrapped in DateTime. When both are given the range is inclusive
   * (between); a single bound is strict (gt or lt).
   */
  public static void applyDateTimeFilter(Long fromDate, Long toDate, Criteria criteria,
      String propertyName) {

    if ((fromDate != null) && (toDate != null)) {
      criteria.add(
          Restrictions.between(propertyName, new DateTime(fromDate), new DateTime(toDate)));
    } else if (fromDate != null) {
      criteria.add(Restrictions.gt(propertyName, new DateTime(fromDate)));
    } else if (toDate != null) {
      criteria.add(Restrictions.lt(propertyName, new DateTime(toDate)));
    }
  }

  /**
   * Same bound rules as applyDateTimeFilter, but compares raw long values for properties stored as
   * epoch milliseconds.
   */
  public static void applyDateMillisFilter(Long fromDate, Long toDate, Criteria criteria,
      String propertyName) {

    if ((fromDate != null) && (toDate != null)) {
      criteria.add(Restrictions.between(propertyName, fromDate, toDate));
    } else if (fromDate != null) {
      criteria.add(Restrictions.gt(propertyName, fromDate));
    } else if (toDate != null) {
      criteria.add(Restrictions.lt(propertyName, toDate));
    }
  }

  /**
   * Records are written to a new temporary file, the file is read back into memory
   * and then deleted. A failure while printing is only logged, so the returned bytes hold whatever
   * was written before it.
   */
  public static <T> byte[] getCsv(List<List<String>> values, Object[] headers) throws IOException {

    FileWriter fileWriter = null;
    CSVPrinter csvFilePrinter = null;

    //Create the CSVFormat object with "\n" as a record delimiter
    CSVFormat csvFileFormat = CSVFormat.DEFAULT.withRecordSeparator("\n");
    final File outputFile = File.createTempFile("temp", ".csv");
    try {

      //initialize FileWriter object
      fileWriter = new FileWriter(outputFile);

      //initialize CSVPrinter object
      csvFilePrinter = new CSVPrinter(fileWriter, csvFileFormat);

      //Create CSV file header
      if (ArrayUtils.isNotEmpty(headers)) {
        csvFilePrinter.printRecord(headers);
      }

      // Each inner list becomes one CSV row, after the header row when headers is non-empty.
      for (final List<String> value : values) {
        csvFilePrinter.printRecord(value);
      }

      log.info("CSV Export file was created successfully.");

    } catch (Exception e) {
      log.warn("Error occured in generating CSV export, {}", ExceptionUtils.getFullStackTrace(e));
    } finally {
      try {
        fileWriter.flush();
        fileWriter.close();
        csvFilePrinter.close();
      } catch (IOException e) {
        log.warn("Error while flushing/closing , {}", ExceptionUtils.getFullStackTrace(e));
      }
    }
    final byte[] bytes;
    // Reading happens only after the writer has been flushed and closed above, so all printed rows
    // are on disk.
    try (InputStream targetStream = FileUtils.openInputStream(outputFile)) {
      bytes = IOUtils.toByteArray(targetStream);
    }
    outputFile.delete();
    return bytes;
  }

  /**
   * Time part uses hyphens instead of colons, so 14:07:09 prints as 14-07-09; both the value and
   * the formatter use the +05:30 India offset.
   */
  public static String getCurrentTime() {
    return DateTimeFormat.forPattern("dd-MM-yyyy HH-mm-ss").withZone(DateTimeZone.forID(
        "Asia/Kolkata")).print(DateTime.now().withZone(DateTimeZone.forOffsetHoursMinutes(5, 30)));
  }

  /**
   * Returns null for an empty string. Otherwise the string must fully match regex before it is
   * parsed with format in Asia/Kolkata. For example, with dayEnd a date parsed by "dd-MM-yyyy"
   * becomes 23:59:59.999 of that day.
   */
  public static DateTime convertDateTime(String dateString, String format, String regex,
      boolean dayStart, boolean dayEnd) {
    if (!com.dortavik.finance.utils.StringUtils.isEmpty(dateString)) {

      if (!dateString.matches(regex)) {
        throw new PrimeBillingException("Date Format Incorrect for " + dateString + ". Use Format: "
            + format);
      }
      DateTimeFormatter formatter = DateTimeFormat.forPattern(format).withZone(DateTimeZone
          .forID("Asia/Kolkata"));
      DateTime timestamp = formatter.parseDateTime(dateString);
      // dayStart takes precedence when both flags are set; with neither, the parsed time is
      // returned as is.
      if (dayStart) {
        return timestamp.withHourOfDay(0).withMinuteOfHour(0).withSecondOfMinute(0)
            .withMillisOfSecond(0);
      } else if (dayEnd) {
        return timestamp.withHourOfDay(23).withMinuteOfHour(59).withSecondOfMinute(59)
            .withMillisOfSecond(999);
      }
      return timestamp;
    }
    return null;
  }

  /**
   * Trims and ignores case, so " Yes " gives true and "NO" gives false; empty or unrecognised text
   * gives defaultReturnValue, which may itself be null.
   */
  public static
  Boolean convertToBoolean(String value, Boolean defaultReturnValue) {
    if (!StringUtils.isEmpty(value)) {
      switch (value.trim().toLowerCase()) {
        case CommonUtils.TRUE_STRING:
        case CommonUtils.YES_STRING:
          return true;
        case CommonUtils.FALSE_STRING:
        case CommonUtils.NO_STRING:
          return false;
      }
    }
    return defaultReturnValue;
  }

  /**
   * Lower-cases and removes only space characters, so "Total Amount" becomes "totalamount"; null
   * or empty input is returned unchanged.
   */
  public static String buildTemplateColumnKey(String value) {
    if (!StringUtils.isEmpty(value)) {
      return value.toLowerCase().replaceAll(" ", "");
    }
    return value;
  }

  /**
   * Uses subject.equals on each source, so a null subject is false even if sources contain null,
   * and a null source never matches.
   */
  public static boolean equalsAny(final Object subject, final Object... sources) {
    if (subject == null) {
      return false;
    }
    if (sources == null) {
      return false;
    }
    for (final Object source : sources) {
      if (subject.equals(source)) {
        return true;
      }
    }
    return false;
  }

  //freight_type, trip_type --> PrimeBillingTripType
  public static PrimeBillingTripType convertToPrimeBillingTripType(FreightType freightType,
      TripType tripType) {
    // Reverses the two convertPrime* methods: three freight types times two trip types give six
    // results, and any other pairing returns null.
    if (freightType == null || tripType == null) {
      return null;
    }

    if (FreightType.REGULAR.equals(freightType)) {
      if (TripType.ROUND_TRIP.equals(tripType)) {
        return PrimeBillingTripType.ROUND_TRIP;
      } else if (TripType.ONE_WAY_TRIP.equals(tripType)) {
        return PrimeBillingTripType.ONE_WAY;
      }
    } else if (FreightType.AD_HOC.equals(freightType)) {
      if (TripType.ROUND_TRIP.equals(tripType)) {
        return PrimeBillingTripType.ADHOC_ROUND_TRIP;
      } else if (TripType.ONE_WAY_TRIP.equals(tripType)) {
        return PrimeBillingTripType.ADHOC_ONE_WAY;
      }
    } else if (FreightType.SPOT.equals(freightType)) {
      if (TripType.ROUND_TRIP.equals(tripType)) {
        return PrimeBillingTripType.SPOT_ROUND_TRIP;
      } else if (TripType.ONE_WAY_TRIP.equals(tripType)) {
        return PrimeBillingTripType.SPOT_ONE_WAY;
      }
    }
    return null;
  }

  /**
   * Uses name(), not toString(); null or empty input gives a new empty list.
   */
  public static List<String> enumToString(List<? extends Enum> enums) {
    if (CollectionUtils.isEmpty(enums)) {
      return Lists.newArrayList();
    }
    List<String> values = new ArrayList<>();
    enums.forEach(e -> values.add(e.name()));
    return values;
  }

  /**
   * Relies on ServiceType having a constant with the same name as the business context. valueOf's
   * failure for an unmatched name, or a null context, is rethrown as CMSException.
   */
  public static ServiceType businessContextIntoServiceType(BusinessContext businessContext) {
    try {
      return ServiceType.valueOf(businessContext.name());
    } catch (Exception e) {
      log.warn("No ServiceType found for the current user's business context: {}",
          businessContext);
      throw new CMSException("No service type found for the current user's business context: "
          + businessContext);
    }
  }

  /**
   * Joins the names of active route nodes in sequence order with "-", so active nodes A, B, C give
   * "A-B-C".
   */
  public static String getRouteNodeNamesDelimitedBy(PrimeContractRoute primeContractRoute,
      String delimiter) {
    StringBuilder sb = new StringBuilder();
    // Sorts the route's own detail list in place, so the entity's list order changes as a side
    // effect.
    primeContractRoute.getPrimeContractRouteDetail().sort(Comparator.comparing(
        PrimeContractRouteDetail::getContractRouteSequence));
    for (PrimeContractRouteDetail primeContractRouteDetail : primeContractRoute
        .getPrimeContractRouteDetail()) {
      if (primeContractRouteDetail.getIsActive()) {
        sb.append(primeContractRouteDetail.getContractNodeName());
        sb.append("-");
      }
    }
    // Strips the trailing "-" left by the loop.
    sb = sb.replace(sb.lastIndexOf("-"), sb.length(), "");
    return sb.toString();

  }

  public static String getNonNull(BigDecimal input) {
    return input != null ? input.toString() : "";
  }

  /**
   * Renders epoch milliseconds in the Constants.IST zone with the given Joda pattern; null gives
   * "".
   */
  public static String getNonNull(Long timestamp, String format) {
    return timestamp != null ? new DateTime(timestamp).withZone(Constants.IST).toString(format) : "";
  }

  public static String isApplicableString(boolean isApplicable) {
    return isApplicable
        ? RouteAttributeValue.APPLICABLE.getDisplayString()
        : RouteAttributeValue.NOT_APPLICABLE.getDisplayString();
  }

  public static String getNonNull(RouteAttributeValue value) {
    return value != null ? value.getDisplayString() : "";
  }

  public static String getNonNull(Double value) {
    return value != null ? value.toString() : "";
  }

  /**
   * Three-way: null gives "", otherwise the YES or NO display string.
   */
  public static String yesOrNo(Boolean value) {
    return value == null ? ""
        : value ? RouteAttributeValue.YES.getDisplayString()
        : RouteAttributeValue.NO.getDisplayString();
  }

  /**
   * Returns the first slab whose sequence equals the given one, or null when none matches or the
   * list is empty.
   */
  public static SlabDTO findSlabBySequence(List<SlabDTO> slabDTOList, int sequence){
    if(CollectionUtils.isEmpty(slabDTOList)){
      return null;
    }
    for (SlabDTO slabDTO : slabDTOList) {
      if(slabDTO.getSequence() == sequence){
        return slabDTO;
      }
    }
    return null;
  }

  /**
   * Groups the contract's attributes by name, keeping their order, then builds one slab per
   * sequence number. "from" attributes create the slabs, and the other four keys fill fields of
   * the slab with the same sequence. So FROM seq 1 "0", TO seq 1 "100" and RATE seq 1 "5" give
   * {from 0, to 100, value 5, sequence 1}.
   */
  public static List<SlabDTO> getSlabs(ClientContract clientContract, String fromKey, String toKey, String valueKey,
      String minimumKey, String maximumKey){

    MultiValueMap<String, ClientContractAttribute> attributeNameToAttributeMap = new LinkedMultiValueMap<>();

    for (ClientContractAttribute clientContractAttribute : clientContract.getAttributes()) {
      attributeNameToAttributeMap.add(clientContractAttribute.getName(), clientContractAttribute);
    }

    List<ClientContractAttribute> fromAttributes = getAttributeList(attributeNameToAttributeMap, fromKey);
    List<ClientContractAttribute> toAttributes = getAttributeList(attributeNameToAttributeMap, toKey);
    List<ClientContractAttribute> valueAttributes = getAttributeList(attributeNameToAttributeMap, valueKey);
    List<ClientContractAttribute> minimumAttributes = getAttributeList(attributeNameToAttributeMap, minimumKey);
    List<ClientContractAttribute> maximumAttributes = getAttributeList(attributeNameToAttributeMap, maximumKey);

    Map<Integer, SlabDTO> sequenceToSlabMap = new HashMap<>();

    for (ClientContractAttribute clientContractAttribute : fromAttributes) {
      SlabDTO slabDTO = SlabDTO.builder().from(convertStringToBigDecimal(clientContractAttribute.getValue())).build();
      sequenceToSlabMap.put(clientContractAttribute.getSequence(), slabDTO);
    }

    // Every to, value, minimum and maximum attribute needs a from attribute with the same
    // sequence, because the looked-up slab is dereferenced directly. The sequence field is set
    // only here.
    for (ClientContractAttribute clientContractAttribute : toAttributes) {
      SlabDTO slabDTO = sequenceToSlabMap.get(clientContractAttribute.getSequence());
      slabDTO.setTo(convertStringToBigDecimal(clientContractAttribute.getValue()));
      slabDTO.setSequence(clientContractAttribute.getSequence());
    }

    for (ClientContractAttribute clientContractAttribute : valueAttributes) {
      SlabDTO slabDTO = sequenceToSlabMap.get(clientContractAttribute.getSequence());
      slabDTO.setValue(convertStringToBigDecimal(clientContractAttribute.getValue()));
    }

    for (ClientContractAttribute clientContractAttribute : minimumAttributes) {
      SlabDTO slabDTO = sequenceToSlabMap.get(clientContractAttribute.getSequence());
      slabDTO.setMinimum(convertStringToBigDecimal(clientContractAttribute.getValue()));
    }

    for (ClientContractAttribute clientContractAttribute : maximumAttributes) {
      SlabDTO slabDTO = sequenceToSlabMap.get(clientContractAttribute.getSequence());
      slabDTO.setMaximum(convertStringToBigDecimal(clientContractAttribute.getValue()));
    }
    // Order follows HashMap iteration, not sequence order, so callers needing ordered slabs must
    // sort them.
    return new ArrayList<>(sequenceToSlabMap.values());
  }

  /**
   * Turns a missing key into an empty list so getSlabs can loop without null checks.
   */
  public static List<ClientContractAttribute> getAttributeList(MultiValueMap<String, ClientContractAttribute> attributeNameToAttributeMap, String key) {
    List<ClientContractAttribute> clientContractAttributes = attributeNameToAttributeMap.get(key);
    if(clientContractAttributes == null){
      return new ArrayList<>();
    }
    return clientContractAttributes;
  }

  /**
   * Null or empty gives null; any other non-numeric text throws NumberFormatException from the
   * BigDecimal constructor.
   */
  public static BigDecimal convertStringToBigDecimal(String s) {
    if(s == null || StringUtils.isEmpty(s)){
      return null;
    }
    return new BigDecimal(s);
  }

  /**
   * Uses the first non-empty "CFT" attribute parsed as a Double, else defaultCftValue; non-numeric
   * text throws NumberFormatException.
   */
  public static Double getCft(ClientContract contract, Double defaultCftValue) {
    String value = getAttributeValue(contract.getAttributes(), "CFT");
    return value != null ? Double.valueOf(value) : defaultCftValue;
  }

  /**
   * Returns the first non-empty value of the named attribute, or the third argument when there is
   * none.
   */
  public static String getAttributeValue(ClientContract contract, String attributeName,
      String defaultMovementType) {
    String value = getAttributeValue(contract.getAttributes(), attributeName);
    return value != null ? value : defaultMovementType;
  }

  /**
   * Scans in list order and skips empty values, so a later non-empty attribute with the same name
   * can still be returned.
   */
  private static String getAttributeValue(List<ClientContractAttribute> attributes, String attributeName) {
    for (ClientContractAttribute attribute : attributes) {
      if (attributeName.equals(attribute.getName())
          && !StringUtils.isEmpty(attribute.getValue())) {
        return attribute.getValue();
      }
    }
    return null;
  }

  /**
   * Keys a lane by origin and destination city, e.g. "Pune" and "Delhi" give "Pune_Delhi"; a null
   * city prints as "null".
   */
  public static String getODKey(ZoomLaneSuccessor zoomLane) {
    return String.format(OD_KEY_FORMAT, zoomLane.getOriginCity(), zoomLane.getDestinationCity());
  }

  public static String getODKey(String origin, String destination) {
    return String.format(OD_KEY_FORMAT, origin, destination);
  }

  /**
   * True when any attribute with sequence equal to cftValue is named fromKey or toKey; cftValue
   * must be non-null.
   */
  public static Boolean slabExistsForSequence(ClientContract clientContract,
      String fromKey, String toKey, Integer cftValue) {
    return clientContract.getAttributes()
        .stream()
        .anyMatch(att -> cftValue.equals(att.getSequence())
            && (att.getName().equals(fromKey) || att.getName().equals(toKey)));
  }

  /**
   * Skips nulls and appends the separator after every value, including the last, so concat(",",
   * "a", null, 1) gives "a,1,".
   */
  public static String concat(String separator, Object... values){
    StringBuilder concatenatedString = new StringBuilder();
    Arrays.stream(values)
        .filter(Objects::nonNull)
        .forEach(value -> concatenatedString.append(value).append(separator));
    return concatenatedString.toString();
  }

  /**
   * Null becomes ""; any other string is returned as is.
   */
  public static String getNonNull(String string) {
    return Optional.ofNullable(string).orElse("");
  }
}
