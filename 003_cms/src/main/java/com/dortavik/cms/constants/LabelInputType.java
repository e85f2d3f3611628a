/*
 * Eighteen input types for labels, mostly mirroring form-field kinds, with no extra data.
 */
package com.dortavik.cms.constants;

public enum LabelInputType {
    TEXT,
    HIDDEN,
    CHECKBOX,
    SELECT,
    DATE,
    DECIMAL,
    INTEGER,
    RADIO,
    COLOR,
    FILE,
    IMAGE,
    MONTH,
    NUMBER,
    PASSWORD,
    RANGE,
    URL,
    WEEK,
    DROPDOWN
}
