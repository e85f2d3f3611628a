package com.dortavik.cms.enums;

/**
 * Status of a retail bulk lane update request; no code sets one yet.
 */
public enum RetailLaneRequestStatus {
}
