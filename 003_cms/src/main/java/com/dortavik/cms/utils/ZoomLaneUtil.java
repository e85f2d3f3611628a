/*
 * Static helpers that build lane code strings from rate fields, turn a RateDTO into a ZoomLaneDTO,
 * and parse hyphenated dates in India time. createStandardLaneCode chooses the code prefix by
 * service type. convert uses the corporate layout whatever the rate's service type is.
 * convertDateTime checks the digit pattern before parsing and can move the result to the start or
 * end of the day.
 */
package com.dortavik.cms.utils;

import com.dortavik.cms.constants.ServiceType;
import com.dortavik.cms.dtos.ZoomLaneDTO;
import com.dortavik.cms.exceptions.CMSException;
import com.dortavik.meta.dtos.RateDTO;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.springframework.util.StringUtils;

public class ZoomLaneUtil {
    /**
     * ("lane", 5) formats to "lane_5".
     */
    public static String laneEventKeyFormat = "%s_%d";
    public static final DateTimeZone IST = DateTimeZone.forID("Asia/Kolkata");
    public static final Double RETAIL_SPOT_DEFAULT_CFT = 8d;
    public static final String DATE_IMPORT_VALIDATION_REGEX_WITH_HYPHEN = "([0-9]{2})-([0-9]{2})-([0-9]{4})";

    public static final String ZOOM_RETAIL_NORMAL_STANDARD_LANE_CODE_PREFIX = "R-ZRS";

    public static String createCorporateStandardLaneCode(Integer cft,
            ServiceType serviceType,
            Long rateVersion,
            String fromCode,
            String toCode) {
        // For cft 8, ZOOM_CORPORATE, version 3, DEL, BOM this yields
        // R-ZT@@8@@ZOOM_CORPORATE@@3@@DEL@@BOM.
        return String.format("R-%1$s%2$s%3$d%2$s%4$s%2$s%5$d%2$s%6$s%2$s%7$s",
                "ZT", "@@", cft, serviceType.toString(), rateVersion, fromCode, toCode);

    }

    public static String createAirStandardLaneCode(Integer cft,
            ServiceType serviceType,
            Long rateVersion,
            String fromCode,
            String toCode) {
        // Same layout as the corporate code, with prefix AT.
        return String.format("R-%1$s%2$s%3$d%2$s%4$s%2$s%5$d%2$s%6$s%2$s%7$s",
                "AT", "@@", cft, serviceType.toString(), rateVersion, fromCode, toCode);

    }

    public static String createStandardLaneCode(Integer cft,
            ServiceType serviceType,
            Long rateVersion,
            String fromCode,
            String toCode) {


        // A null serviceType throws NullPointerException here. A constant without a case falls
        // through to the CMSException.
        switch (serviceType) {
            case ZOOM_CORPORATE:
                return createCorporateStandardLaneCode (cft, serviceType, rateVersion, fromCode, toCode);
            case DORTAVIK_AIR:
                return createAirStandardLaneCode (cft, serviceType, rateVersion, fromCode, toCode);
            case ZOOM_RETAIL:
                return createRetailLaneCode (cft, serviceType, rateVersion, fromCode, toCode);
        }

        throw new CMSException("Invalid service type sent");

    }

    private static String createRetailLaneCode(Integer cft, ServiceType serviceType,
            Long rateVersion, String fromCode, String toCode) {

        // Same layout with prefix RT. It is private, so it is reached only through
        // createStandardLaneCode.
        return String.format("R-%1$s%2$s%3$d%2$s%4$s%2$s%5$d%2$s%6$s%2$s%7$s",
                "RT", "@@", cft, serviceType.toString(), rateVersion, fromCode, toCode);

    }

    public static String createFranchiseStandardLaneCode(String standardLaneCode, String fromCode, String toCode) {

        String laneCodeSubString = "ZS";
        // Argument 3 is the separator, so standard code X with DEL and BOM gives
        // R-ZS@@X@@DEL@@BOM.
        return String.format("R-%1$s%3$s%2$s%3$s%4$s%3$s%5$s",
                laneCodeSubString, standardLaneCode, "@@", fromCode, toCode);

    }

    public static ZoomLaneDTO convert(RateDTO rateDTO){
        // valueOf throws IllegalArgumentException when the rate's service type string matches no
        // constant. getCft must be non-null because of doubleValue below.
        String laneCode=createCorporateStandardLaneCode(rateDTO.getCft(),ServiceType.valueOf(rateDTO.getServiceType()),
        rateDTO.getRateVersion(),rateDTO.getFromCode(),rateDTO.getToCode());
        return ZoomLaneDTO.builder()
                                       .code(laneCode)
                                       .rate(rateDTO.getRate())
                                       .cft(rateDTO.getCft().doubleValue())
                                       .isExpress(Boolean.TRUE)
                                       .destinationCity(rateDTO.getToCode())
                                       .originCity(rateDTO.getFromCode())
                                       .build();
    }

    public static DateTime convertDateTime(String dateString, String format, boolean dayStart, boolean dayEnd) {

        // Null or empty input returns null instead of failing.
        if (!StringUtils.isEmpty(dateString)) {

            // matches needs the whole string to fit, so "1-02-2024" or a trailing time is
            // rejected. The regex fixes only digit counts, so the format argument must agree with
            // it.
            if (!dateString.matches(DATE_IMPORT_VALIDATION_REGEX_WITH_HYPHEN)) {

                throw new CMSException("Date Format Incorrect for " + dateString + ". Use Format: " + format);
            }

            // Values such as month 13 pass the regex but throw from parseDateTime. dayStart wins
            // when both flags are true.
            DateTimeFormatter formatter = DateTimeFormat.forPattern(format).withZone(IST);
            DateTime timestamp = formatter.parseDateTime(dateString);
            if (dayStart) {
                return timestamp.withHourOfDay(0)
                        .withMinuteOfHour(0)
                        .withSecondOfMinute(0)
                        .withMillisOfSecond(0);
            } else if (dayEnd) {
                // 05-03-2024 becomes 23:59:59.999 on that day in IST.
                return timestamp.withHourOfDay(23)
                        .withMinuteOfHour(59)
                        .withSecondOfMinute(59)
                        .withMillisOfSecond(999);
            }
            return timestamp;
        }
        return null;
    }
}
