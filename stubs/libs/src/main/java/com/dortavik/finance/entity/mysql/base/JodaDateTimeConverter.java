// Stand-in for the maker's finance library: stores every Joda DateTime attribute as BIGINT epoch milliseconds.
package com.dortavik.finance.entity.mysql.base;

import javax.persistence.AttributeConverter;
import javax.persistence.Converter;

import org.joda.time.DateTime;

@Converter(autoApply = true)
public class JodaDateTimeConverter implements AttributeConverter<DateTime, Long> {

  @Override
  public Long convertToDatabaseColumn(DateTime attribute) {
    return attribute == null ? null : attribute.getMillis();
  }

  @Override
  public DateTime convertToEntityAttribute(Long dbData) {
    return dbData == null ? null : new DateTime(dbData);
  }
}
