/*
 * Holds the shared constant values of the CMS module: file paths and extensions, MIME types and
 * header names, notification and attribute key strings, lane and rate code formats with matching
 * regex patterns, CSV headers, message templates, numeric limits and a few collections. No logic
 * runs here except class initialization, which builds the concatenated prefixes, the Joda time
 * zone, the Guava set and the status list. Many values are String.format templates, so the number,
 * order and type of arguments each expects is part of its contract. Several formats come paired
 * with a regex that parses what they produce, and each pair must change together.
 */
package com.dortavik.cms.utils;

import com.google.common.collect.Sets;
import com.dortavik.cms.constants.ServiceType;
import com.dortavik.cms.constants.ZoomLaneStatus;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.joda.time.DateTimeZone;

/**
 * Every member is public static final. String, char and int constants are compile-time constants
 * that javac copies into calling classes, so changing one requires those callers to be recompiled.
 * The boxed Integer, Double and Boolean fields and the object fields are read at run time instead.
 */
public class Constants {

  /**
   * Ends with a slash so plain concatenation works: LOG_FILE_PREFIX + "import1" + LOG_FILE_EXT
   * gives "/tmp/import1.csv". LOG_FILE_EXT, CSV_FILE_EXT and CSV_FILE_EXTENSION all hold the same
   * ".csv".
   */
  public static final String LOG_FILE_PREFIX = "/tmp/";
  public static final String LOG_FILE_EXT = ".csv";
  public static final String CSV_FILE_EXT = ".csv";
  public static final String CMS_DOCUMENTS_UPLOAD_TEMP_FOLDER = "/tmp/";
  public static final String TMP_FILE_DIR = "/tmp/";
  public static final String STATIC_IMPORT_LOG_FILES_CONTEXT_PATH = "/static/importlog/";
  public static final String CMS_FOLDER = "cms";
  public static final String REMARKS_ATTACHMENT_DIRECTORY = "remarks";
  /**
   * Three-slot folder template with a trailing slash; for example, formatting "cms", "remarks" and
   * "42" yields "cms/remarks/42/". Passing fewer than three arguments makes String.format throw
   * MissingFormatArgumentException.
   */
  public static final String CMS_S3_FOLDER_PATH = "%s/%s/%s/";
  public static final String CONTENT_TYPE_CSV = "application/csv";
  /**
   * This is the standard MIME type of Office Open XML (.xlsx) spreadsheets, while CONTENT_TYPE_CSV
   * above is a plain string used exactly as written.
   */
  public static final String CONTENT_TYPE_EXCEL = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
  public static final String ATTACHMENT_FILE_HEADER = "Attachment-File-Name";
  public static final String CONTENT_DISPOSITON_HEADER = "Content-Disposition";
  /**
   * TAT2 is twice TAT1 (48 = 2 × 24); the pairing with the *_ESCALATION_TAT1 and *_ESCALATION_TAT2
   * codes below is by name only, and the unit is fixed by whatever code reads them.
   */
  public static final Integer TAT1 = 24;
  public static final Integer TAT2 = 48;
  /**
   * These are fixed day counts rather than calendar arithmetic: MONTH is 30 whatever the calendar
   * month, so spans built from it do not follow real month lengths.
   */
  public static final Integer MONTH = 30;
  public static final Integer TWO_WEEKS = 14;
  public static final Integer ONE_WEEK = 7;
  public static final Integer THREE_DAYS = 3;
  public static final Integer ONE_DAY = 1;
  public static final Integer ONE = 1;
  public static final Integer TWELVE = 12;

  /**
   * These are paired lower and upper bounds; whether they are inclusive is decided where they are
   * compared. As boxed Doubles they should be compared by value after unboxing or with compareTo,
   * since == on Double objects compares references.
   */
  public static final Double DIESEL_PRICE_LOWER_LIMIT = 1d;
  public static final Double DIESEL_PRICE_UPPER_LIMIT = 200d;
  public static final Double ROUTE_DISTANCE_LOWER_LIMIT = 1d;
  public static final Double ROUTE_DISTANCE_UPPER_LIMIT = 999999d;


  public static final String CLIENT_STATUS_UPDATE_PENDING_VP = "CLIENT_STATUS_UPDATE_PENDING_VP";
  public static final String CLIENT_STATUS_UPDATE_PENDING_CFO = "CLIENT_STATUS_UPDATE_PENDING_CFO";

  public static final String DEFAULT_CLIENT_TYPE = "DRY";
  public static final String DEFAULT_COMMODITY_TYPE = "TIME_SENSITIVE";

  /**
   * Upper-case flag strings; String.equals is case sensitive, so "yes" does not equal YES.
   */
  public static final String YES = "YES";
  public static final String NO = "NO";

  // notification Details code
  public static final String CONTRACT_ACTIVATED = "CONTRACT_ACTIVATED";
  public static final String CONTRACT_APPROVED = "CONTRACT_APPROVED";
  public static final String CONTRACT_FINANCE_REJECTED = "CONTRACT_FINANCE_REJECTED";
  public static final String CONTRACT_ESCALATION_TAT1 = "CONTRACT_ESCALATION_TAT1";
  public static final String CONTRACT_ESCALATION_TAT2 = "CONTRACT_ESCALATION_TAT2";
  public static final String CONTRACT_EXPIRY_APPROACHING = "CONTRACT_EXPIRY_APPROACHING";
  public static final String CONTRACT_PENDING_BD = "CONTRACT_PENDING_BD";
  public static final String CONTRACT_PENDING_FINANCE = "CONTRACT_PENDING_FINANCE";
  public static final String CONTRACT_RCS_APPROVED = "CONTRACT_RCS_APPROVED";

  // notification Details code
  public static final String CONTRACT_ROUTE_ACTIVATED = "CONTRACT_ROUTE_ACTIVATED";
  public static final String CONTRACT_ROUTE_APPROVED = "CONTRACT_ROUTE_APPROVED";
  public static final String CONTRACT_ROUTE_FINANCE_REJECTED = "CONTRACT_ROUTE_FINANCE_REJECTED";
  public static final String CONTRACT_ROUTE_ESCALATION_TAT1 = "CONTRACT_ROUTE_ESCALATION_TAT1";
  public static final String CONTRACT_ROUTE_ESCALATION_TAT2 = "CONTRACT_ROUTE_ESCALATION_TAT2";
  public static final String CONTRACT_ROUTE_EXPIRY_APPROACHING = "CONTRACT_ROUTE_EXPIRY_APPROACHING";
  public static final String CONTRACT_ROUTE_PENDING_BD = "CONTRACT_ROUTE_PENDING_BD";
  public static final String CONTRACT_ROUTE_PENDING_FINANCE = "CONTRACT_ROUTE_PENDING_FINANCE";

  //RCS COMMODITY KEYS
  public static final String RCS_COMMODITY_DETAILS = "COMMODITY_DETAILS";
  public static final String RCS_IS_GOODS_PERISHABLE = "IS_GOODS_PERISHABLE";
  public static final String RCS_IS_CLIENT_TYPE_PROHIBITED = "IS_CLIENT_TYPE_PROHIBITED";
  public static final String RCS_DEFAULT_FRAGILITY = "DEFAULT_FRAGILITY";
  public static final String RCS_AVG_INVOICE_VALUE_PER_CN = "AVG_INVOICE_VALUE_PER_CN";
  public static final String RCS_MONTHLY_INVOICE_VALUE = "MONTHLY_INVOICE_VALUE";
  public static final String RCS_CLAIM_RATIO = "CLAIM_RATIO";
  public static final String RCS_DAMAGES_PILFERAGES_SPLIT = "DAMAGES_PILFERAGES_SPLIT";
  public static final String RCS_PACKAGING_TYPE = "PACKAGING_TYPE";
  public static final String RCS_OTHER_DEPS_PRECAUTIONS = "OTHER_DEPS_PRECAUTIONS";
  public static final String RCS_PERCENTAGE_FRAGILE = "RCS_PERCENTAGE_FRAGILE";
  public static final String RCS_PERCENTAGE_NON_FRAGILE = "RCS_PERCENTAGE_NON_FRAGILE";

  // Micro Market Notification Keys
  public static final String MICRO_MARKET_APPROVED = "MICRO_MARKET_APPROVED";
  public static final String MICRO_MARKET_ACTIVATED = "MICRO_MARKET_ACTIVATED";
  public static final String MICRO_MARKET_FINANCE_REJECTED = "MICRO_MARKET_FINANCE_REJECTED";
  public static final String MICRO_MARKET_EXPIRY_APPROACHING = "MICRO_MARKET_EXPIRY_APPROACHING";
  /**
   * The value is spelled MICROMARKET without the underscore used by the other micro market codes,
   * and this group has no TAT2 entry; lookups must use the value exactly as written.
   */
  public static final String MICROMARKET_ESCALATION_TAT1 = "MICROMARKET_ESCALATION_TAT1";
  public static final String MICRO_MARKET_PENDING_FINANCE = "MICRO_MARKET_PENDING_FINANCE";
  public static final String MICRO_MARKET_EXPIRED = "MICRO_MARKET_EXPIRED";

  //Notification for Zoom Lane
  public static final String ZOOM_LANE_ACTIVATED = "ZOOM_LANE_ACTIVATED";
  public static final String ZOOM_LANE_APPROVED = "ZOOM_LANE_APPROVED";
  public static final String ZOOM_LANE_FINANCE_REJECTED = "ZOOM_LANE_FINANCE_REJECTED";
  public static final String ZOOM_LANE_ESCALATION_TAT1 = "ZOOM_LANE_ESCALATION_TAT1";
  public static final String ZOOM_LANE_ESCALATION_TAT2 = "ZOOM_LANE_ESCALATION_TAT2";
  public static final String ZOOM_LANE_EXPIRY_APPROACHING = "ZOOM_LANE_EXPIRY_APPROACHING";
  public static final String ZOOM_LANE_PENDING_BD = "ZOOM_LANE_PENDING_BD";
  public static final String ZOOM_LANE_PENDING_FINANCE = "ZOOM_LANE_PENDING_FINANCE";

  //notification details code for client
  public static final String CLIENT_CREATED = "CLIENT_CREATED";
  public static final String CLIENT_APPROVED = "CLIENT_APPROVED";
  public static final String CLIENT_REJECTED = "CLIENT_REJECTED";
  public static final String CLIENT_INACTIVATED = "CLIENT_INACTIVATED";

  public static final String AUDIT_APP_ID = "CMS";
  /**
   * DEFAULT_PAGE_SIZE (20) sits below MAX_PAGE_SIZE (500); both are int compile-time constants.
   */
  public static final int MAX_PAGE_SIZE = 500;
  public static final int DEFAULT_PAGE_SIZE = 20;

  //Prime
  public static final String PrimeContractRouteCodeFormat = "R-%s-%s-%s%s%05d";

  public static final String CMS_SYSTEM_USERNAME = "SYSTEM";

  /**
   * This holds the same zone ID as DATETIME_ZONE_ASIA_KOLKATA, and IST below is built from it at
   * class initialization.
   */
  public static final String JODA_IST_ID = "Asia/Kolkata";
  public static final String HYPHEN_STRING = "-";
  /**
   * Query template with three %s slots in the order route code, start timestamp, end timestamp.
   * String.format inserts the values as given, so any URL encoding must be applied to the
   * arguments before formatting.
   */
  public static final String GET_INDENTS = "/api/v1/linehaultrips/find_indents?contractRouteCode=%s&startTimestamp=%s&endTimestamp=%s";


  public static final String BUSINESS_CONTEXT_PARAMETER = "Business";

  /**
   * RETAIL_PARENT_CLIENT_CODE is RETAIL_CLIENT_CODE with a "P-" prefix. E_RETAIL_CLIENT_CODE
   * further down is a separate literal, not built from either.
   */
  public static final String RETAIL_CLIENT_CODE = "ZRETL";
  public static final String RETAIL_PARENT_CLIENT_CODE = "P-ZRETL";

  /**
   * This holds the same "RETAIL_TYPE" string as CONTRACT_ATTRIBUTE_RETAIL_TYPE, so both name the
   * same map key.
   */
  public static final String RETAIL_TYPE = "RETAIL_TYPE";
  public static final String CN_MOVEMENT_TYPE = "CN_MOVEMENT_TYPE";
  public static final String FALLBACK_TO_STD_RATE = "FALLBACK_TO_STD_RATE";
  public static final String RETURN_LANE_RATE_PERCENTAGE = "RETURN_LANE_RATE_PERCENTAGE";
  public static final String ZOOM_MM_CODE = "ZOOM_MM_CODE";
  public static final String ZOOM_CONSIGNOR_CODE = "ZOOM_CONSIGNOR_CODE";

  /**
   * Equals 5 × 1024 × 1024 = 5,242,880. The l suffixes make the multiplication long arithmetic
   * from the first operand.
   */
  public static final Long EMAIL_ATTACHMENT_MAX_SIZE = 1024l * 1024l * 5l;

  /**
   * HTML fragment whose single %s becomes the href inside single quotes. The value is inserted
   * verbatim, so the link passed in must not contain a single quote, which would end the attribute
   * early.
   */
  public static final String REPORT_WITH_PRESIGNED_LINK_BODY = "Please click <a href='%s'>here</a> to download the report <br>";

  public static final String SPACE_STRING = " ";
  public static final String HASH_CODE_SEPARATOR = "_";
  public static final String PERCENTILE_SYMBOL = "%";
  public static final String EMPTY_STRING = "";

  public static final String COMMA = ",";

  public static final String SEMI_COLLON = ";";

  public static final String NEW_LINE_SEPARATOR = "\n";
  public static final String TEMP_CSV_FILE_NAME = "temp.csv";
  public static final String MICROMARKET_EXPORT_FILE_NAME_PREFIX = "MICROMARKET-";
  /**
   * Checks only the shape two digits, slash, two digits, slash, four digits: "99/99/0000" matches,
   * so whether the date is real must be checked by parsing. It has no ^ or $ anchors, so
   * String.matches tests the whole string, while Matcher.find also accepts it inside longer text.
   */
  public static final String DATE_IMPORT_VALIDATION_REGEX = "([0-9]{2})/([0-9]{2})/([0-9]{4})";

  //LANE CODE
  public static final String LANE_CODE_PREFIX = "R-";

  /**
   * Formatting "X" and 7 gives "R-ZC-X-LM00007"; %05d pads to five digits, and a number above
   * 99999 prints more digits, so code length is not fixed. The result starts with
   * ZOOM_CORPORATE_LANE_CODE_PREFIX ("R-ZC"), so a startsWith test on that prefix matches manual
   * codes too.
   */
  public static final String ZOOM_CORPORATE_MANUAL_LANE_FORMAT = "R-ZC-%s-LM%05d";
  public static final String DORTAVIK_AIR_MANUAL_LANE_FORMAT = "R-AC-%s-LM%05d";
  public static final String ZOOM_CORPORATE_LANE_CODE_SUBSTRING = "ZC";
  public static final String DORTAVIK_AIR_LANE_CODE_SUBSTRING = "AC";

  public static final String ZOOM_CORPORATE_STANDARD_RATE_CODE_SUBSTRING = "ZT";
  public static final String ZOOM_CORPORATE_RETURN_FALLBACK_CODE_SUBSTRING = "ZX";
  public static final String DORTAVIK_AIR_STANDARD_RATE_CODE_SUBSTRING = "AT";

  public static final String ZOOM_FRANCHISE_LANE_CODE_SUBSTRING = "ZF";
  /**
   * Both starts-with values begin with the matching two-letter prefix built below ("R-ZC" and
   * "R-ZF"), so a check on the shorter prefix accepts these codes as well.
   */
  public static final String ZOOM_CORPORATE_LANE_CODE_STARTS_WITH = "R-ZC-CON-";
  public static final String ZOOM_FRANCHISE_LANE_CODE_STARTS_WITH = "R-ZF-CON-";
  /**
   * This holds the same "ZF" as ZOOM_FRANCHISE_LANE_CODE_SUBSTRING, so the two names compare equal
   * wherever either is used.
   */
  public static final String ZOOM_FRANCHISE_NEGOTIATED_LANE_CODE_SUBSTRING = "ZF";
  public static final String ZOOM_FRANCHISE_STANDARD_LANE_CODE_SUBSTRING = "ZS";

  public static final String ZOOM_RETAIL_STANDARD_LANE_CODE_SUBSTRING = "RS";
  public static final String ZOOM_RETAIL_NEGOTIATED_LANE_CODE_SUBSTRING = "RN";
  public static final String ZOOM_RETAIL_STANDARD_RATE_CODE_SUBSTRING = "RT";

  /**
   * Each prefix is LANE_CODE_PREFIX plus a two-letter substring, e.g. "R-" + "ZX" = "R-ZX". All
   * parts are compile-time constants, so the compiler folds the concatenation, and editing a
   * substring changes its prefix too.
   */
  public static final String ZOOM_CORPORATE_RETURN_FALLBACK_CODE_PREFIX =
      LANE_CODE_PREFIX + ZOOM_CORPORATE_RETURN_FALLBACK_CODE_SUBSTRING;
  public static final String ZOOM_CORPORATE_LANE_CODE_PREFIX =
      LANE_CODE_PREFIX + ZOOM_CORPORATE_LANE_CODE_SUBSTRING;
  public static final String ZOOM_CORPORATE_STANDARD_RATE_CODE_PREFIX =
      LANE_CODE_PREFIX + ZOOM_CORPORATE_STANDARD_RATE_CODE_SUBSTRING;
  public static final String ZOOM_FRANCHISE_STANDARD_LANE_CODE_PREFIX =
      LANE_CODE_PREFIX + ZOOM_FRANCHISE_STANDARD_LANE_CODE_SUBSTRING;
  public static final String ZOOM_FRANCHISE_NEGOTIATED_LANE_CODE_PREFIX =
      LANE_CODE_PREFIX + ZOOM_FRANCHISE_NEGOTIATED_LANE_CODE_SUBSTRING;

  public static final String ZOOM_RETAIL_STANDARD_LANE_CODE_PREFIX =
      LANE_CODE_PREFIX + ZOOM_RETAIL_STANDARD_LANE_CODE_SUBSTRING;
  public static final String ZOOM_RETAIL_NEGOTIATED_LANE_CODE_PREFIX =
      LANE_CODE_PREFIX + ZOOM_RETAIL_NEGOTIATED_LANE_CODE_SUBSTRING;
  public static final String ZOOM_RETAIL_STANDARD_RATE_CODE_PREFIX =
      LANE_CODE_PREFIX + ZOOM_RETAIL_STANDARD_RATE_CODE_SUBSTRING;

  /**
   * This is the same pattern string as DATE_IMPORT_VALIDATION_REGEX. The hyphen variant below
   * matches the shape produced by IMPORT_DATE_FORMAT (dd-MM-yyyy).
   */
  public static final String DATE_IMPORT_VALIDATION_REGEX_WITH_SLASH =
      "([0-9]{2})/([0-9]{2})/([0-9]{4})";
  public static final String DATE_IMPORT_VALIDATION_REGEX_WITH_HYPHEN =
      "([0-9]{2})-([0-9]{2})-([0-9]{4})";

  /**
   * This is the char counterpart of COMMA, for APIs that take the delimiter as a character.
   */
  public static final char DEFAULT_DELIMITER = ',';
  public static final String RATE_CARD_ROOT = "From/To";
  public static final String RATE_PLACEHOLDER = "-";
  public static final String RATE_MISSING = "Lane Rate Missing";
  /**
   * There is no separator before the third slot: ("rates", "abc", ".csv") gives "rates_abc.csv",
   * so the extension must carry its own dot.
   */
  public static final String RATES_DOWNLOAD_FILE_NAME_FORMAT = "%s_%s%s";
  public static final String CSV_FILE_EXTENSION = ".csv";

  public static final String STANDARD_LANE_CODE_FORMAT = "R-%1$s%3$s%2$s%3$s%4$s%3$s%5$s";
  public static final String STANDARD_LANE_CODE_PATTERN = "R-%1$s%2$s([A-Za-z0-9-]+)%2$s(.+)%2$s(.+)";

  public static final String RETAIL_OLD_STANDARD_RATE_CODE_FORMAT = "R-%1$s%2$s%3$d%2$s%4$s%2$s%5$d%2$s%6$s%2$s%7$s";
  public static final String CORPORATE_OLD_STANDARD_RATE_CODE_FORMAT = "R-%1$s%2$s%3$d%2$s%4$s%2$s%5$d%2$s%6$s%2$s%7$s";

  /**
   * Parses codes of the format above once the prefix and separator are substituted. (\d+) takes
   * digits, (\w+) takes letters, digits or underscore, and the last two (.+) groups split at the
   * last separator, as in STANDARD_LANE_CODE_PATTERN. The corporate and air patterns are the
   * identical string.
   */
  public static final String RETAIL_OLD_STANDARD_RATE_CODE_PATTERN = "R-%1$s%2$s(\\d+)%2$s(\\w+)%2$s(\\d+)%2$s(.+)%2$s(.+)";
  public static final String CORPORATE_OLD_STANDARD_RATE_CODE_PATTERN = "R-%1$s%2$s(\\d+)%2$s(\\w+)%2$s(\\d+)%2$s(.+)%2$s(.+)";
  public static final String AIR_OLD_STANDARD_RATE_CODE_PATTERN = "R-%1$s%2$s(\\d+)%2$s(\\w+)%2$s(\\d+)%2$s(.+)%2$s(.+)";

  /**
   * These two characters have no regex meaning, so the delimiter can be placed in the patterns
   * above without escaping.
   */
  public static final String LANE_CODE_DELIMITER = "@@";
  /**
   * Each message template takes one %s, except STANDARD_LANE_NOT_FOUND, which takes both ends of
   * the route: ("A", "B") gives "No Standard Lane exists for the route: A -> B".
   */
  public static final String INVALID_LANE_CODE_FORMAT_MSG = "Invalid lane code format: %s";
  public static final String LANE_NOT_FOUND = "Rate Lane not found with code %s";
  public static final String STANDARD_LANE_NOT_FOUND = "No Standard Lane exists for the route: %s -> %s";
  public static final String SNAPSHOT_NOT_FOUND = "Snapshot not found for lane: %s";
  public static final String DATETIME_ZONE_ASIA_KOLKATA = "Asia/Kolkata";
  public static final String LANE_RATE_TOPS_STANDARD_RATE = "Rate is higher than standard lane rate";
  public static final String AUTO_APPROVAL = "Lane is auto approved by system";
  public static final String SYSTEM_ACTION = "System action";
  public static final String PERIODIC_SYSTEM_ACTION = "Periodic System action";
  public static final String USER_ACTION = "User action";
  public static final String SYSTEM_ACTION_FORCE_EXPIRE = "System action - Force Expired";

  public static final int STANDARD_RATE_NO_MODIFICATION = 402;
  public static final int OVERLAPPING_LANES_EXCEPTION = 413;
  public static final int LANE_STATUS_CHANGE_ON_CONTRACT_EXPIRED_EXCEPTION = 410;
  /**
   * Prefix and suffix wrap a list of lane codes: "Overlapping Lanes exist: " + "L1, L2" + suffix
   * reads "...L1, L2. Use 'Overlap Existing Lanes' = true to override this." The suffix starts
   * with the period, so the list must not end with one.
   */
  public static final String OVERLAPPING_LANE_ERROR_MESSAGE_PREFIX = "Overlapping Lanes exist: ";
  public static final String OVERLAPPING_LANE_ERROR_MESSAGE_SUFFIX = ". Use 'Overlap Existing"
      + " Lanes' = true to override this.";

  public static final int SERVICEABLE_CHARGE_BUCKET = 0;

  public static final String CONTRACT_ATTRIBUTE_CHARGE_WEIGHT = "CHARGE_WEIGHT";
  public static final String CONTRACT_ATTRIBUTE_CFT = "CFT";
  public static final String CONTRACT_ATTRIBUTE_LIGHT_CFT = "LIGHT_CFT";
  public static final String CONTRACT_ATTRIBUTE_DENSE_CFT = "DENSE_CFT";

  public static final String CONTRACT_ATTRIBUTE_RETAIL_TYPE = "RETAIL_TYPE";
  public static final String HOUSEHOLD = "HOUSEHOLD";
  /**
   * The CFT defaults differ in type: the light and dense defaults are strings that must be parsed,
   * while DEFAULT_CFT_VALUE is a Double of 7, which lies between 6 and 10.
   */
  public static final String LIGHT_CFT_DEFAULT_VALUE = "6";
  public static final String DENSE_CFT_DEFAULT_VALUE = "10";
  public static final Double DEFAULT_CFT_VALUE = 7d;

  public static final String LANE_CODE_ATTRIBUTE_KEY = "LANE_CODE_LIST";
  public static final String TO_STATUS_ATTRIBUTE_KEY = "TO_STATUS";

  public static final int MAX_REQUEST_ROUTE_CODE = 200;

  public static final String PER_TRIP_CHARGE_BASIS = "Per Trip";

  public static final String E_RETAIL_CLIENT_CODE = "ERETL";

  /**
   * Unlike UPDATE_PRIME_CLIENT_MAPPING, this path has no leading slash, so the base it is joined
   * to decides whether a slash is needed. The mapping path takes the client code first, then the
   * CMS client code.
   */
  public static final String ALL_PRIME_CLIENTS =
      "clients/get_all";
  public static final String UPDATE_PRIME_CLIENT_MAPPING = "/clients/cms_client_code_update?clientCode=%s&cmsClientCode=%s";
  /**
   * For example, splitting 2,500 rows by this size gives batches of 1000, 1000 and 500.
   */
  public static final int CSV_BATCH_SIZE = 1000;

  public static final String S3_OU_FOLDER = "ou-addition";
  /**
   * The trailing spaces in the pieces matter: joined, it reads "...Expected Volume (in tons)". It
   * has 12 comma-separated columns with dates in IMPORT_DATE_FORMAT. The franchise header below
   * has 10 columns and adds Parent Standard Lane Code.
   */
  public static final String OU_CORPORATE_LANES_HEADER = "Contract Code,CFT,From,To,Rate Basis,"
                                                         + "Zoom/Express,Rate,Effective Date "
                                                         + "(dd-MM-yyyy),Expiry Date (dd-MM-yyyy),"
                                                         + "TAT (in days),Discount Code,Expected "
                                                         + "Volume "
                                                         + "(in tons)";
  public static final String OU_FRANCHISE_LANES_HEADER = "Contract Code,CFT,From,To,Parent Standard Lane Code,Rate,Effective Date (dd-MM-yyyy),Expiry Date (dd-MM-yyyy),Expected Volume (in tons),Discount Code";
  /**
   * In both Joda and java.text patterns, MM means month, whereas lowercase mm would mean minutes.
   */
  public static final String IMPORT_DATE_FORMAT = "dd-MM-yyyy";

  // Common Attributes
  public static final String CONTRACT_ATTRIBUTE_APPOINTMENT_DELIVERY = "APPOINTMENT_DELIVERY";
  public static final String CONTRACT_ATTRIBUTE_MALL_DELIVERY = "MALL_DELIVERY";
  public static final String CONTRACT_ATTRIBUTE_CANTEEN_DELIVERY = "CANTEEN_DELIVERY";
  public static final String CONTRACT_ATTRIBUTE_SUNDAY_DELIVERY = "SUNDAY_DELIVERY";
  public static final String CONTRACT_ATTRIBUTE_HIGHER_FLOOR_DELIVERY = "HIGHER_FLOOR_DELIVERY";
  public static final String CONTRACT_ATTRIBUTE_SEZ_DELIVERY = "SEZ_DELIVERY";
  public static final String CONTRACT_ATTRIBUTE_GOVERNMENT_COMPOUND_DELIVERY = "GOVERNMENT_COMPOUND_DELIVERY";

  public static final String CONTRACT_ATTRIBUTE_COD_DOD = "COD_DOD";
  public static final String CONTRACT_ATTRIBUTE_ODA = "ODA";
  public static final String CONTRACT_ATTRIBUTE_NOT_APPLICABLE = "NOT_APPLICABLE";
  public static final String CONTRACT_ATTRIBUTE_ODA_EXEMPTED_PINCODES = "ODA_EXEMPTED_PINCODES";

  public static final String CONTRACT_ATTRIBUTE_BASE_DIESEL_RATE_TYPE = "BASE_DIESEL_RATE_TYPE";

  /**
   * This holds the same "DEFAULT_FRAGILITY" as RCS_DEFAULT_FRAGILITY, so a map keyed with both
   * kinds of key treats them as one entry.
   */
  public static final String CONTRACT_ATTRIBUTE_DEFAULT_FRAGILITY = "DEFAULT_FRAGILITY";
  public static final String CONTRACT_ATTRIBUTE_FRAGILITY_FRAGILE = "FRAGILE";
  public static final String CONTRACT_ATTRIBUTE_FRAGILITY_NON_FRAGILE = "NON_FRAGILE";

  public static final String CONTRACT_ATTRIBUTE_ODA_TYPE = "ODA_TYPE";
  public static final String CONTRACT_ATTRIBUTE_ODA_TYPE_DEFAULT = "ODA_OLD";

  // Route Attributes - FSC
  public static final String ROUTE_ATTRIBUTE_FUEL_SURCHARGE = "FUEL_SURCHARGE";
  public static final String ROUTE_ATTRIBUTE_FUEL_SURCHARGE_APPLICABILITY = "FUEL_SURCHARGE_APPLICABILITY";
  public static final String ROUTE_ATTRIBUTE_CLAUSE_TYPE = "CLAUSE_TYPE";
  public static final String ROUTE_ATTRIBUTE_FUEL_COMPONENT_IN_PERCENTAGE = "FUEL_COMPONENT_IN_PERCENTAGE";
  public static final String ROUTE_ATTRIBUTE_VEHICLE_TYPE_FOR_MILEAGE = "VEHICLE_TYPE_FOR_MILEAGE";
  public static final String ROUTE_ATTRIBUTE_MILEAGE_PER_VEHICLE_TYPE = "MILEAGE_PER_VEHICLE_TYPE";
  public static final String ROUTE_ATTRIBUTE_BILLING_DIESEL_RATE = "BILLING_DIESEL_RATE";
  public static final String ROUTE_ATTRIBUTE_DIESEL_BILLING_PERIOD = "DIESEL_BILLING_PERIOD";
  public static final String ROUTE_ATTRIBUTE_DAY_OF_DIESEL_BILLING_PERIOD = "DAY_OF_DIESEL_BILLING_PERIOD";
  public static final String ROUTE_ATTRIBUTE_TOLERANCE_BAND = "TOLERANCE_BAND";
  public static final String ROUTE_ATTRIBUTE_TOLERANCE_TYPE = "TOLERANCE_TYPE";
  public static final String ROUTE_ATTRIBUTE_TOLERANCE_AMOUNT = "TOLERANCE_AMOUNT";
  /**
   * Here the constant name and value differ: it holds "CITIES_FOR_DIESEL_RATE". Likewise,
   * ROUTE_ATTRIBUTE_DIESEL_RATE_ON_DATE and ROUTE_ATTRIBUTE_DIESEL_SOURCE hold names containing
   * _AS_ and _RATE_. Trace stored keys by value, not by constant name.
   */
  public static final String ROUTE_ATTRIBUTE_CITIES_APPLICABLE = "CITIES_FOR_DIESEL_RATE";
  public static final String ROUTE_ATTRIBUTE_DIESEL_RATE_DERIVATION = "DIESEL_RATE_DERIVATION";
  public static final String ROUTE_ATTRIBUTE_CUSTOM_CLAUSE = "CUSTOM_CLAUSE";
  public static final String ROUTE_ATTRIBUTE_DIESEL_PRICE = "DIESEL_PRICE";
  public static final String ROUTE_ATTRIBUTE_DIESEL_RATE_ON_DATE = "DIESEL_RATE_AS_ON_DATE";
  public static final String ROUTE_ATTRIBUTE_DIESEL_SOURCE = "DIESEL_RATE_SOURCE";
  public static final String ROUTE_ATTRIBUTE_EXCLUDE_TOLERANCE_RANGE = "EXCLUDE_TOLERANCE_RANGE";

  // Route Attributes - GVW
  public static final String ROUTE_ATTRIBUTE_GVW_APPLICABILITY = "GVW_APPLICABILITY";
  public static final String ROUTE_ATTRIBUTE_GVW_SURCHARGE_RATE = "GVW_SURCHARGE_RATE";

  // Contract Attribute - ODA Slabs
  public static final String CONTRACT_ATTRIBUTE_ODA_SLAB_KEY_CHARSEQUENCE = "SLAB|RATE_PER_KG_SLAB";
  public static final String CONTRACT_ATTRIBUTE_ODA_SLAB_RATE_FORMAT = "SLAB|RATE_PER_KG_SLAB_ODA_%s|RATE";
  /**
   * Formatting "A" gives "FLAT_RATE_PER_CN_ODA_A", which contains this sequence; the OPA flat key
   * "FLAT_RATE_PER_CN_OPA" does not.
   */
  public static final String CONTRACT_ATTRIBUTE_ODA_FLAT_RATE_KEY_CHARSEQUENCE = "FLAT_RATE_PER_CN_ODA";
  public static final String CONTRACT_ATTRIBUTE_ODA_FLAT_RATE_FORMAT = "FLAT_RATE_PER_CN_ODA_%s";
  public static final String CONTRACT_ATTRIBUTE_SLAB_BOX_WEIGHT_FROM = "SLAB|BOX_WEIGHT|FROM";
  public static final String CONTRACT_ATTRIBUTE_SLAB_BOX_WEIGHT_TO = "SLAB|BOX_WEIGHT|TO";
  public static final String CONTRACT_ATTRIBUTE_SLAB_CC_FROM = "SLAB|CC|FROM";
  public static final String CONTRACT_ATTRIBUTE_SLAB_CC_TO = "SLAB|CC|TO";

  /**
   * RETAIL_TYPE_HOUSEHOLD holds the same "HOUSEHOLD" as the HOUSEHOLD constant above, so the two
   * compare equal.
   */
  public static final String RETAIL_TYPE_NORMAL = "NORMAL";
  public static final String RETAIL_TYPE_HOUSEHOLD = "HOUSEHOLD";
  public static final String RETAIL_TYPE_BOX = "BOX";
  public static final String RETAIL_TYPE_BIKE = "BIKE";

  /**
   * Autoboxing goes through Boolean.valueOf, so these are the shared Boolean.FALSE and
   * Boolean.TRUE instances. Unboxing them never throws, since neither is null.
   */
  public static final Boolean IN_ACTIVE = false;
  public static final Boolean ACTIVE = true;

  public static final String CFT_PARAM = "cft";
  public static final String CONTRACT_CODE_PARAM = "contractCode";

  public static final int MAX_DORTAVIK_SPOC_LEVEL = 15;

  // Custom Fields Constants
  public static final String CLIENT_CUSTOM_FIELD_NAME_ATTRIBUTE = "ARRAY_FIELD|CLIENT_CUSTOM_FIELDS|FIELD_NAME";
  public static final String CLIENT_CUSTOM_FIELD_INPUT_TYPE_ATTRIBUTE = "ARRAY_FIELD|CLIENT_CUSTOM_FIELDS|FIELD_TYPE";
  public static final String CLIENT_CUSTOM_FIELD_VALUES_ATTRIBUTE = "ARRAY_FIELD|CLIENT_CUSTOM_FIELDS|FIELD_VALUE";
  public static final String CLIENT_CUSTOM_FIELD_DROPDOWN_VALUES_ATTRIBUTE = "ARRAY_FIELD|CLIENT_CUSTOM_FIELDS|USER_CREATED_OPTIONS";

  public static final String ZOOM_CLIENT_CUSTOM_FIELD_NAME_ATTRIBUTE = "ARRAY_FIELD|ZOOM_CLIENT_CUSTOM_FIELDS|FIELD_NAME";
  public static final String ZOOM_CLIENT_CUSTOM_FIELD_INPUT_TYPE_ATTRIBUTE = "ARRAY_FIELD|ZOOM_CLIENT_CUSTOM_FIELDS|FIELD_TYPE";
  public static final String ZOOM_CLIENT_CUSTOM_FIELD_VALUES_ATTRIBUTE = "ARRAY_FIELD|ZOOM_CLIENT_CUSTOM_FIELDS|FIELD_VALUE";
  public static final String ZOOM_CLIENT_CUSTOM_FIELD_DROPDOWN_VALUES_ATTRIBUTE = "ARRAY_FIELD|ZOOM_CLIENT_CUSTOM_FIELDS|USER_CREATED_OPTIONS";

  public static final String POD_CUSTOM_FIELD_NAME_ATTRIBUTE = "ARRAY_FIELD|CLIENT_CUSTOM_POD_FIELDS|FIELD_NAME";
  public static final String POD_CUSTOM_FIELD_INPUT_TYPE_ATTRIBUTE = "ARRAY_FIELD|CLIENT_CUSTOM_POD_FIELDS|FIELD_TYPE";
  public static final String POD_CUSTOM_FIELD_VALUES_ATTRIBUTE = "ARRAY_FIELD|CLIENT_CUSTOM_POD_FIELDS|FIELD_VALUE";
  public static final String POD_CUSTOM_FIELD_DROPDOWN_VALUES_ATTRIBUTE = "ARRAY_FIELD|CLIENT_CUSTOM_POD_FIELDS|USER_CREATED_OPTIONS";

  /**
   * The documents group uses its own field set instead: NAME, FILE_HASH, FILE_NAME and
   * DOCUMENT_SOURCE.
   */
  public static final String REQUIRED_DOCUMENT_NAME = "ARRAY_FIELD|DOCUMENTS_REQUIRED|NAME";

  public static final String REQUIRED_DOCUMENT_FILE_HASH = "ARRAY_FIELD|DOCUMENTS_REQUIRED|FILE_HASH";
  public static final String REQUIRED_DOCUMENT_FILE_NAME = "ARRAY_FIELD|DOCUMENTS_REQUIRED|FILE_NAME";
  public static final String REQUIRED_DOCUMENT_SOURCE = "ARRAY_FIELD|DOCUMENTS_REQUIRED|DOCUMENT_SOURCE";
  public static final String CONTRACT_SAMPLE_DOCUMENT_ACCUMULATION_HANDLER = "contractSampleDocumentAccumulator";

  public static final String DOCUMENT_SOURCE_LOADING = "LOADING_POINT";
  public static final String DOCUMENT_SOURCE_UNLOADING = "UNLOADING_POINT";

  /**
   * These are display labels with spaces and parentheses. They are distinct from the upper-case
   * attribute keys, and this class defines no mapping between the two.
   */
  public static final String FSC_APPLICABILITY_FIELD_NAME = "Fuel Surcharge Applicability";
  public static final String BASE_DIESEL_RATE_TYPE_FIELD_NAME = "Diesel Rate Type(Same / Different for all Routes)";
  public static final String DIESEL_RATE_DERIVATION_FIELD_NAME = "Diesel Rate Derivation";
  public static final String CITIES_FOR_DIESEL_RATE_FIELD_NAME = "Cities for Diesel Rate";
  public static final String FSC_BENEFIT_FIELD_NAME = "Fuel Surcharge Benefit";
  public static final String DIESEL_RATE_SOURCE_FIELD_NAME = "Diesel Rate Source";
  public static final String MANUAL_DIESEL_PRICE_FIELD_NAME = "Manual Diesel Price";
  public static final String DIESEL_RATE_AS_ON_DATE_FIELD_NAME = "Diesel Rate as on Date";
  public static final String CUSTOM_CLAUSE_FIELD_NAME = "Custom Clause";
  public static final String FSC_CLAUSE_TYPE_FIELD_NAME = "Fuel Surcharge Clause Type";
  public static final String FUEL_COMPONENT_FIELD_NAME = "Fuel Component Percentage";
  public static final String COMPONENT_CLAUSE_FIELD_NAME = "Component Clause";
  public static final String TOLERANCE_BAND_FIELD_NAME = "Tolerance Applicability";
  public static final String TOLERANCE_TYPE_FIELD_NAME = "Tolerance Type";
  public static final String TOLERANCE_AMOUNT_FIELD_NAME = "Tolerance Amount";
  public static final String EXCLUDE_TOLERANCE_FIELD_NAME = "Exclude Tolerance Range";
  public static final String BILLING_DIESEL_RATE_FIELD_NAME = "Billing Diesel Rate";
  public static final String SPECIFIC_DAYS_FIELD_NAME = "Specific Days for Diesel Billing Rate";
  public static final String BILLING_PERIOD_FIELD_NAME = "Billing Period Type";
  //DP EXPRESS
  public static final String DP_EXPRESS_ENABLED_TRUE = "true";
  public static final String DP_EXPRESS_ENABLED_FALSE = "false";
  public static final String DP_EXPRESS_ENABLED_LANE_BASIS = "lane_basis";

  public static final String OU_UPDATE_TASK_HANDLER = "ouSnapshotUpdateHandler";
  public static final String OU_ADDITION_TASK_HANDLER = "ouSnapshotAdditionHandler";
  public static final String LANE_DUPLICATION_TASK_HANDLER = "laneDuplicationHandler";
  public static final String LANE_IMPORT_TASK_HANDLER = "laneImportHandler";

  public static final String LOADING_UNLOADING_PAID_BY_CLIENT = "PAID_BY_CLIENT";

  /**
   * Joda's DateTimeZone.forID builds this once at class initialization. An unknown ID throws
   * IllegalArgumentException there and makes the whole class fail to load, so JODA_IST_ID must
   * stay a valid zone ID.
   */
  public static final DateTimeZone IST = DateTimeZone.forID(JODA_IST_ID);

  /**
   * Joined, this header has 47 comma-separated columns; semicolons inside names such as "If
   * Specific Days in Period; select Period Type" do not split columns. Its dates are dd/mm/yyyy,
   * the shape DATE_IMPORT_VALIDATION_REGEX_WITH_SLASH checks. The "%)" in "Fuel Component (in %)"
   * means it must not be used as a String.format pattern, or UnknownFormatConversionException is
   * thrown.
   */
  public static final String CONTRACT_ONE_WAY_ROUTE_EXPORT_HEADER =
      "Trip Type,Freight Type,TAT (in hours),Vehicle Type,Charge Basis,Standard UOM Quantity," +
          "Freight Amount Per Charge Basis (in Rs),Green Tax Applicability,Entry Type in Delhi," +
          "Route Effective Date (only in dd/mm/yyyy format),Route Expiry Date (only in " +
          "dd/mm/yyyy " +
          "format),Origin,TouchPoint 1,TouchPoint 2,TouchPoint 3,TouchPoint 4,TouchPoint " +
          "5,TouchPoint 6," +"Destination,FSC Applicability,Clause Type,Fuel Component (in %)," +
          "Diesel Rate Derivation,If Manual Input enter Diesel Price,Enter Diesel Rate " +
          "Source,If System Calculated input Date for Base Diesel Rate (only in dd/mm/yyyy " +
          "format),Input City 1,Input City 2,Input City 3,Input City 4,Input City 5,Input City" +
          " 6,Input City 7,Input City 8,Billing Diesel Rate,If Specific Days in Period; select" +
          " Period Type,If Specific Days in Period; input semi-colon(;) separated Days of Period" +
          ",If Avg. of days within billing period; select Period Type,If Manual Input Fsc; Enter" +
          " Custom Clause,Tolerance Band,If Tolerance Band Applicable; select type,If Tolerance" +
          " Band Applicable; input Amount for select type,If Tolerance Band Applicable; Exclude" +
          " Tolerance Range when FSC triggered,If Mileage Clause; input Mileage for Vehicle Type" +
          ",If Mileage Clause; input Route Distance (in KM),GVW Applicability,GVW Rate";


  public static final String LEDGER_REMARK_ROUTE_CLONING =
      "Route Cloned leading to Pending Contract Activation";


  // OPA Attributes
  public static final String CONTRACT_ATTRIBUTE_OPA = "OPA_CHARGE_BASIS";
  public static final String CONTRACT_ATTRIBUTE_OPA_TYPE = "OPA_TYPE";
  public static final String CONTRACT_ATTRIBUTE_OPA_TYPE_DEFAULT = "OPA_NEW";
  public static final String CONTRACT_ATTRIBUTE_OPA_EXCEPTIONAL_PINCODE = "OPA_EXCEPTIONAL_PINCODE";

  /**
   * Formatting OPA_SERVICEABLE gives "OPA_SERVICEABLE".
   */
  public static final String OPA_CATEGORY_FORMAT = "OPA_%s";
  public static final String OPA_SERVICEABLE = "SERVICEABLE";

  public static final String CONTRACT_ATTRIBUTE_OPA_FLAT_RATE_FORMAT = "FLAT_RATE_PER_CN_OPA";
  public static final String CONTRACT_ATTRIBUTE_OPA_SLAB_RATE_FORMAT = "SLAB|RATE_PER_KG_SLAB_OPA|RATE";
  public static final Integer OPA_SLAB_BITS = 8;
  public static final Integer OPA_SEQUENCE_TO_CHARGE_BUCKET = 1;
  public static final String LANE_IMPORT_PAYLOAD_TYPE = "LANE_IMPORT";

  public static final String CSV_ERROR_HEADER = "Error";
  /**
   * The subject and body are plain text with no format slots.
   */
  public static final String LANE_IMPORT_FAILURE_MAIL_SUBJECT = "Lane Import Failures";
  public static final String LANE_IMPORT_FAILURE_MAIL_BODY = "Find attached the list of lanes for which the import failed.";
  public static final String LANE_IMPORT_FAILURE_MAIL_SENDER = "alerts@company.example";
  public static final String LANE_IMPORT_FAILURE_MAIL_BCC = "import.reviewer@company.example";
  public static final String LANE_IMPORT_FAILURE_MAIL_CLIENT = "CMS";

  /**
   * Guava's Sets.newHashSet returns an ordinary mutable HashSet, so final fixes only the
   * reference. An add or remove anywhere changes the set for every reader, and iteration order is
   * not defined.
   */
  public static final Set<ServiceType> STANDARD_RATE_FALLBACK_SERVICES = Sets.newHashSet
      (ServiceType.ZOOM_CORPORATE, ServiceType.DORTAVIK_AIR);

  /**
   * Formatting ("A", "B") gives "A:B".
   */
  public static final String ZOOM_RETAIL_REFERENCE_FORMAT = "%s:%s";
  /**
   * ("A", "B", "C") gives "R-ZRS-A-B-C", which does not start with
   * ZOOM_RETAIL_STANDARD_LANE_CODE_PREFIX ("R-RS").
   */
  public static final String ZOOM_RETAIL_STANDARD_LANE_CODE_FORMAT = "R-ZRS-%s-%s-%s";

  public static final String LIST_STRING = "LIST";
  public static final String SET_STRING = "SET";
  public static final String MAP_STRING = "MAP";
  public static final String MULTIMAP_STRING = "MULTIMAP";
  public static final String QUEUE_STRING = "QUEUE";

  /**
   * The array is built from the contract attribute keys above, so editing one of those values
   * changes its entry here. Its order follows the initializer, and final does not stop its
   * elements from being reassigned.
   */
  public static final String[] VAS_VALIDITY_RELEVANT_CONTRACT_ATTRIBUTES =
      {
          CONTRACT_ATTRIBUTE_APPOINTMENT_DELIVERY,
          CONTRACT_ATTRIBUTE_COD_DOD,
          CONTRACT_ATTRIBUTE_ODA,
          CONTRACT_ATTRIBUTE_ODA_TYPE,
          CONTRACT_ATTRIBUTE_OPA_TYPE,
          CONTRACT_ATTRIBUTE_ODA_EXEMPTED_PINCODES,
          CONTRACT_ATTRIBUTE_DEFAULT_FRAGILITY,
          CONTRACT_ATTRIBUTE_OPA,
          CONTRACT_ATTRIBUTE_OPA_EXCEPTIONAL_PINCODE,
          CONTRACT_ATTRIBUTE_MALL_DELIVERY,
          CONTRACT_ATTRIBUTE_CANTEEN_DELIVERY,
          CONTRACT_ATTRIBUTE_GOVERNMENT_COMPOUND_DELIVERY,
          CONTRACT_ATTRIBUTE_HIGHER_FLOOR_DELIVERY,
          CONTRACT_ATTRIBUTE_SEZ_DELIVERY,
          CONTRACT_ATTRIBUTE_SUNDAY_DELIVERY,
          CONTRACT_ATTRIBUTE_COD_DOD,
          CONTRACT_ATTRIBUTE_ODA,
          CONTRACT_ATTRIBUTE_ODA_TYPE,
          CONTRACT_ATTRIBUTE_ODA_EXEMPTED_PINCODES,
          CONTRACT_ATTRIBUTE_DEFAULT_FRAGILITY,
          CONTRACT_ATTRIBUTE_OPA};

  /**
   * Arrays.asList gives a fixed-size list backed by an array: set works, but add and remove throw
   * UnsupportedOperationException. contains is a linear scan over the two enum values.
   */
  public static final List<ZoomLaneStatus> NULL_EXPIRY_ZOOM_LANE_STATUSES = Arrays.asList(ZoomLaneStatus.ACTIVE, ZoomLaneStatus.APPROVED);
}
