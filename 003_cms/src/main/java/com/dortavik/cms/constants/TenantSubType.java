/*
 * Six tenant sub-types with no attached data or behaviour.
 */
package com.dortavik.cms.constants;

public enum TenantSubType {
    BUSINESS_FRANCHISE,
    BUSINESS_PARTNER,
    CAPTAIN,
    FAUJI,
    DELIVERY_FRANCHISE,
    SECURITY_GUARD
}
