/*
 * Lists box dimension statuses with display labels and names, as a set, the statuses that are to
 * be expired.
 */
package com.dortavik.cms.constants;

import com.google.common.collect.Sets;

import java.util.Set;

public enum ZoomBoxDimensionStatus {

    REJECTED("Rejected"),
    NOT_SUBMITTED("Not Submitted"),
    PENDING_APPROVAL("Pending Approval"),
    APPROVED("Approved"),
    ACTIVE("Active"),
    DISCARDED("Discarded"),
    EXPIRED("Expired");

    private String str;

    ZoomBoxDimensionStatus(String str) {
        this.str = str;
    }

    /**
     * Holds four of the seven statuses; PENDING_APPROVAL, DISCARDED and EXPIRED are not members.
     */
    public static final Set<ZoomBoxDimensionStatus> TO_BE_EXPIRED_STATUSES = Sets
            .newHashSet(REJECTED, ACTIVE, APPROVED, NOT_SUBMITTED);

}
