/*
 * Lists GST exemption categories and resolves one from free text by its constant name, ignoring
 * case.
 */
package com.dortavik.cms.enums;

public enum GSTExemptionType {
	
	AGRICULTURAL_PRODUCE,
	MILK,
	SALT,
	FOOD,
	FLOUR,
	PULSES,
	RICE,
	ORGANIC_MANURE,
	NEWSPAPER,
	MAGAZINES,
	RELIEF_MATERIALS,
	DEFENCE_OR_MILITARY_EQUIPMENT,
	GTA,
	SEZ;
	
	public static GSTExemptionType getGSTExemptionType(String exemptionType) {
		// Null or empty input returns null, as does a name that matches no constant.
		if(exemptionType == null || exemptionType.isEmpty())
			return null;
		for (final GSTExemptionType gstType : values()) {
			if (gstType.name().toLowerCase().equals(exemptionType.toLowerCase())) {
				return gstType;
			}
		}
		return null;
	}

}
