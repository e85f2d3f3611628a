// Stand-in for the zoom billing library: ODA categories of a pincode (written from the callers).
package com.dortavik.zoom.billing.enums;

public enum ODACategory {
  SERVICEABLE,
  ODA_0_1, ODA_0_2, ODA_0_3, ODA_0_4, ODA_0_5, ODA_0_6, ODA_0_7, ODA_0_8,
  ODA_0_9, ODA_0_10, ODA_0_11, ODA_0_12, ODA_0_13, ODA_0_14, ODA_0_15
}
