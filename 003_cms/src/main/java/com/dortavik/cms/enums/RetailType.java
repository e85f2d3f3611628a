/*
 * Enumerates four retail types, with no attached data or behaviour.
 */
package com.dortavik.cms.enums;

public enum RetailType {
	NORMAL,
	HOUSEHOLD,
	BOX,
	BIKE;
}
