/*
 * Lists three service categories, NORMAL, AIR and PREMIUM, carrying no extra data.
 */
package com.dortavik.cms.constants;

public enum ServiceCategory  {
    NORMAL,
    AIR,
    PREMIUM
}
