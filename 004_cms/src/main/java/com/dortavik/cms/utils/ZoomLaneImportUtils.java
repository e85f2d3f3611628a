/*
 * Validates one spreadsheet row of a lane-rate import against a client contract and returns the
 * row's origin-destination key. Both public entry points first call commonValidate. It picks the
 * column keys for the import type, checks that each key column is non-blank, checks both cities
 * against the given location codes and builds a ZoomLaneDTO. A path-specific check then runs, and
 * both paths end in commonValidation for the rate and contract-window rules. The successor path
 * takes its effective date from the caller and reads no dates from the row, while the other path
 * parses effective and expiry dates from the row.
 */
package com.dortavik.cms.utils;

import com.dortavik.cms.constants.LaneRateBasis;
import com.dortavik.cms.constants.ResponseStatus;
import com.dortavik.cms.dtos.ZoomLaneDTO;
import com.dortavik.cms.entity.mysql.ClientContract;
import com.dortavik.cms.exceptions.CMSException;
import com.dortavik.finance.enums.ImportType;
import com.dortavik.finance.service.document.impl.Row;
import com.dortavik.finance.utils.StringUtils;

import java.math.BigDecimal;
import java.util.List;

import org.joda.time.DateTime;

public final class ZoomLaneImportUtils {

    /**
     * Each key array is positional: index 0 is origin and 1 is destination. Arrays used by the
     * non-successor path hold the effective date at 2, the expiry date at 3 and the rate at 4,
     * while the successor path reads the rate at 2.
     */
    private static final String[] corporateImportKeysSuccessor;
    private static final String[] corporateImportKeys;
    private static final String[] retailImportKeys;
    private static final String[] retailConsignorImportKeys;
    private static final String[] franchiseImportKeys;
    private static final String[] airImportKeys;
    /**
     * Joda pattern used to parse both row dates in commonValidate.
     */
    private static final String dateFormatter;

    static {
        corporateImportKeysSuccessor = new String[] {"origincity", "destinationcity", "lanerate(inrs/kg)",
                "zoom/express"};
        corporateImportKeys = new String[] {"origincity", "destinationcity", "effectivedate(dd-mm-yyyy)",
                "expirydate(dd-mm-yyyy)", "lanerate(inrs/kg)", "zoom/express"};
        retailImportKeys = new String[] {"origincity", "destinationcity", "effectivedate(dd-mm-yyyy)",
                "expirydate(dd-mm-yyyy)", "lanerate(inrs)", "zoom/express"};
        retailConsignorImportKeys = new String[] {"origincity", "destinationcity", "effectivedate(dd-mm-yyyy)",
                "expirydate(dd-mm-yyyy)", "lanerate(inrskg)", "zoom/express"};
        franchiseImportKeys = new String[] {"origincity", "destinationcity", "effectivedate(dd-mm-yyyy)",
                "expirydate(dd-mm-yyyy)", "negotiatedlanes(rs/kg)"};
        airImportKeys = new String[] {"origincity", "destinationcity", "lanerate(inrs/kg)", "zoom/express"};
        dateFormatter = "dd-MM-yyyy";
    }
    /**
     * The row carries no dates, so the effective date is built from the epoch-millisecond argument
     * and no expiry date is set. The result joins the cities with a hyphen, so origin A1 and
     * destination B2 give "A1-B2".
     */
    public static String validateRowImportSuccessor(Row row, ImportType importType, ClientContract clientContract,
            Integer rowNumber, Long effectiveDate, List<String> locationCodes) {
        ZoomLaneDTO laneDTO = commonValidate(importType, row, rowNumber, clientContract, true, locationCodes);
        laneDTO.setEffectiveDate(new DateTime(effectiveDate));
        validateLaneDTOSuccessor(laneDTO, clientContract, rowNumber);
        return laneDTO.getOriginCity().concat("-").concat(laneDTO.getDestinationCity());
    }

    /**
     * Row dates are parsed on this path, so validateLaneDTO also checks the expiry date against
     * now, against the contract expiry and against the effective date.
     */
    public static String validateRowImport(Row row, ImportType importType, ClientContract clientContract,
            Integer rowNumber, List<String> locationCodes) {
        ZoomLaneDTO laneDTO = commonValidate(importType, row, rowNumber, clientContract, false, locationCodes);
        validateLaneDTO(laneDTO, clientContract, rowNumber);
        return laneDTO.getOriginCity().concat("-").concat(laneDTO.getDestinationCity());
    }

    /**
     * Takes the text before the first comma and returns its second hyphen-separated piece, so
     * "X-CODE-Y,other" gives "CODE". A first piece with no hyphen throws
     * ArrayIndexOutOfBoundsException.
     */
    public static String getClientCodeFromAdditionalParam(String additionalParam) {
        String contractCode = additionalParam.split(",")[0];
        return contractCode.split("-")[1];
    }

    /**
     * Leaves out the date-presence and expiry checks of validateLaneDTO, because successor rows
     * carry no expiry date.
     */
    private static void validateLaneDTOSuccessor(ZoomLaneDTO laneDTO, ClientContract clientContract,
            Integer rowNumber) {
        if (StringUtils.isEmpty(laneDTO.getOriginCity()) || StringUtils.isEmpty(laneDTO.getDestinationCity())) {
            throw new CMSException(String.format("Missing origin and/or destination at row %d", rowNumber));
        }
        commonValidation(laneDTO, clientContract, rowNumber);
    }

    /**
     * Stops at the first blank column in key order, so the message names only that column. It runs
     * before any parsing, so BigDecimal and the date parser never see a blank value.
     */
    private static void validateRequiredColumns(Row row, String[] importKeys, Integer rowNumber) {
        for (String columnName : importKeys) {
            if (StringUtils.isBlank(row.getColumnValue(columnName))) {
                throw new CMSException(ResponseStatus.BAD_REQUEST.getErrorCode(),
                        "Missing required field [" + columnName + "] at row " + rowNumber);
            }
        }
    }

    private static void validateLaneDTO(ZoomLaneDTO laneDTO, ClientContract clientContract, Integer rowNumber) {
        if (StringUtils.isEmpty(laneDTO.getOriginCity()) || StringUtils.isEmpty(laneDTO.getDestinationCity())) {
            throw new CMSException(String.format("Missing origin and/or destination at row %d", rowNumber));
        }
        // Must come before commonValidation, which calls methods on the effective date without
        // checking it for null.
        if (laneDTO.getEffectiveDate() == null || laneDTO.getExpiryDate() == null) {
            throw new CMSException(String.format("Missing effective date and/or expiry date at row %d", rowNumber));
        }
        commonValidation(laneDTO, clientContract, rowNumber);
        // The expiry date must be in the future, no later than the contract expiry, and strictly
        // after the effective date. An expiry equal to the effective date fails the last check.
        if (laneDTO.getExpiryDate().isBeforeNow()) {
            throw new CMSException(String.format("Lane effective date in the past at row %d", rowNumber));
        }
        if (laneDTO.getExpiryDate().isAfter(clientContract.getExpiryTimestamp())) {
            throw new CMSException(String.format("Lane effective date after contract expiration date at row %d",
                    rowNumber));
        }
        if (!laneDTO.getExpiryDate().isAfter(laneDTO.getEffectiveDate())) {
            throw new CMSException(String.format("Lane expiration date not after lane effective date at row %d",
                    rowNumber));
        }
    }

    private static void commonValidation(ZoomLaneDTO laneDTO, ClientContract clientContract, Integer rowNumber) {
        // The null check comes first because compareTo would throw on a null rate.
        if (laneDTO.getRate() == null) {
            throw new CMSException(String.format("Missing lane rate at row %d", rowNumber));
        } else if (BigDecimal.ZERO.compareTo(laneDTO.getRate()) >= 0) {
            throw new CMSException(String.format("Lane Rate must be non-zero at row %d", rowNumber));
        } else if (laneDTO.getEffectiveDate().isBefore(clientContract.getActivationTimestamp())) {
            throw new CMSException(String.format("Lane effective date before contract activation date at row %d",
                    rowNumber));
        } else if (laneDTO.getEffectiveDate().isAfter(clientContract.getExpiryTimestamp())) {
            throw new CMSException(String.format("Lane effective date after contract expiration date at row %d",
                    rowNumber));
        }
    }

    private static ZoomLaneDTO commonValidate(ImportType importType, Row row, int rowNumber,
            ClientContract clientContract, Boolean isSuccessor, List<String> locationCodes) {
        String[] importKeys;
        // Any import type not listed here is rejected before the row is read.
        switch (importType) {
            case ZOOM_CORPORATE_LANE_RATE:
                importKeys = corporateImportKeys;
                break;
            case ZOOM_CORPORATE_LANE_RATE_SUCCESSOR:
                importKeys = corporateImportKeysSuccessor;
                break;
            case ZOOM_RETAIL_LANE_RATE:
                importKeys = retailImportKeys;
                break;
            case ZOOM_RETAIL_CONSIGNOR_LANE_RATE:
                importKeys = retailConsignorImportKeys;
                break;
            case ZOOM_FRANCHISE_LANE_RATE:
                importKeys = franchiseImportKeys;
                break;
            case DORTAVIK_AIR_LANE_RATE:
                importKeys = airImportKeys;
                break;
            default:
                throw new CMSException(String.format("Invalid import type %s for import.", importType));
        }
        validateRequiredColumns(row, importKeys, rowNumber);
        ZoomLaneDTO laneDTO = new ZoomLaneDTO();
        laneDTO.setClientContractCode(clientContract.getCode());
        laneDTO.setOriginCity(row.getColumnValue(importKeys[0]));
        laneDTO.setDestinationCity(row.getColumnValue(importKeys[1]));
        // List.contains matches exactly, so a code that differs only in letter case is rejected.
        if (!locationCodes.contains(laneDTO.getOriginCity())) {
            throw new CMSException(String.format("Invalid origin city - %s", laneDTO.getOriginCity()));
        }
        if (!locationCodes.contains(laneDTO.getDestinationCity())) {
            throw new CMSException(String.format("Invalid destination city - %s", laneDTO.getDestinationCity()));
        }
        // new BigDecimal throws NumberFormatException for text that is not a plain number, such as
        // "12 Rs".
        laneDTO.setRate(new BigDecimal(isSuccessor ? row.getColumnValue(importKeys[2])
                : row.getColumnValue(importKeys[4])));
        // Every lane built here is marked with the MANUAL rate basis.
        laneDTO.setLaneRateBasis(LaneRateBasis.MANUAL);
        if (!isSuccessor) {
            // Both dates use the dd-MM-yyyy pattern and a two-digit, two-digit, four-digit regex.
            // The two calls differ only in their two boolean flags.
            laneDTO.setEffectiveDate(CommonUtils.convertDateTime(row.getColumnValue(importKeys[2]), dateFormatter,
                    "([0-9]{2})-([0-9]{2})-([0-9]{4})", true, false));
            laneDTO.setExpiryDate(CommonUtils.convertDateTime(row.getColumnValue(importKeys[3]), dateFormatter,
                    "([0-9]{2})-([0-9]{2})-([0-9]{4})", false, true));
        }
        return laneDTO;
    }

    /**
     * Throws so that even reflective construction fails, because every member is static.
     */
    private ZoomLaneImportUtils() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

}
