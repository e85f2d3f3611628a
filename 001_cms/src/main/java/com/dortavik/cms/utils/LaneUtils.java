/*
 * Builds an underscore-joined lane key from the origin city, the destination city and one more
 * identifying part.
 */
package com.dortavik.cms.utils;

public class LaneUtils {

    public static String getHash(String originCity, String destinationCity, String laneReference,
            String clientContractCode) {
        // A null lane reference falls back to the contract code, so A, B, null, C gives A_B_C.
        return (laneReference == null)
                ? String.format("%s_%s_%s", originCity, destinationCity, clientContractCode)
                : String.format("%s_%s_%s", originCity, destinationCity, laneReference);
    }
}
