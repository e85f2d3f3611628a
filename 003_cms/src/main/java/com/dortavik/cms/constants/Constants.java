/*
 * Holds shared string formats and literals for building rate and lane codes, an SQL column list
 * and two numeric error codes. Every member is public static final, and the class has no behaviour
 * of its own.
 */
package com.dortavik.cms.constants;

public class Constants {

    public static final String CORPORATE_OLD_STANDARD_RATE_CODE_FORMAT = "R-%1$s%2$s%3$d%2$s%4$s%2$s%5$d%2$s%6$s%2$s%7$s";

    public static final String ZOOM_CORPORATE_STANDARD_RATE_CODE_SUBSTRING = "ZT";

    public static final String AIR_OLD_STANDARD_RATE_CODE_FORMAT = "R-%1$s%2$s%3$d%2$s%4$s%2$s%5$d%2$s%6$s%2$s%7$s";

    public static final String DORTAVIK_AIR_STANDARD_RATE_CODE_SUBSTRING = "AT";

    public static final String LANE_CODE_DELIMITER = "@@";

    public static final String RETAIL_OLD_STANDARD_RATE_CODE_FORMAT = "R-%1$s%2$s%3$d%2$s%4$s%2$s%5$d%2$s%6$s%2$s%7$s";

    public static final String ZOOM_RETAIL_STANDARD_RATE_CODE_SUBSTRING = "RT";

    public static final String STANDARD_LANE_CODE_FORMAT = "R-%1$s%3$s%2$s%3$s%4$s%3$s%5$s";

    public static final String ZOOM_FRANCHISE_STANDARD_LANE_CODE_SUBSTRING = "ZS";

    /**
     * Parenthesised list of twenty column names, shaped like the column list of an SQL INSERT,
     * with embedded newlines and indentation.
     */
    public static final String ZOOM_LANE_TABLE_HEADER ="(code, client_contract_code, parent_standard_lane_code,\n"
             + "     rate, standard_rate_snapshot_id, status,\n"+
             "     lane_rate_basis, origin_city, destination_city,\n" +
             "     effective_date, expiry_date, cft, is_express, is_active,\n" +
             "     created_by, created_timestamp, updated_timestamp, record_version_number, lane_reference, overlap_hash)";

    /**
     * These are boxed Integers above the small-value cache range, so compare them with equals
     * rather than ==.
     */
    public static final Integer LANE_NOT_FOUND_ERROR_CODE = 451;
    public static final Integer CONTRACT_NOT_FOUND_ERROR_CODE = 452;
}
