/*
 * Jackson deserializer for Joda DateTime using the joda module's default date-time parser, built
 * through a no-argument constructor.
 */
package com.dortavik.cms.utils;

import com.fasterxml.jackson.datatype.joda.cfg.FormatConfig;
import com.fasterxml.jackson.datatype.joda.deser.DateTimeDeserializer;

import org.joda.time.DateTime;

public class CMSDateTimeDeserializer extends DateTimeDeserializer {

    public CMSDateTimeDeserializer() {
        super(DateTime.class, FormatConfig.DEFAULT_DATETIME_PARSER);
    }
}
