/*
 * Hibernate user type that stores a Joda LocalTime as a BIGINT count of milliseconds since
 * midnight. It is read through nullSafeGet and bound through nullSafeSet, and SQL NULL maps to a
 * null LocalTime both ways. LocalTime is immutable and isMutable reports false, so deepCopy,
 * disassemble, assemble and replace all hand back the instance they are given. The stored number
 * holds no date or zone, only the time of day.
 */
package com.dortavik.cms.entity.hibernate.usertype;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Objects;

import org.hibernate.engine.spi.SharedSessionContractImplementor;
import org.hibernate.usertype.UserType;
import org.joda.time.LocalTime;

/**
 * Maps a Joda LocalTime to a BIGINT column holding millis of the day; SQL NULL is a null LocalTime.
 */
public class JodaLocalTimeAsMillis implements UserType {

  @Override
  public int[] sqlTypes() {
    return new int[] {Types.BIGINT};
  }

  @Override
  public Class returnedClass() {
    return LocalTime.class;
  }

  @Override
  public boolean equals(Object x, Object y) {
    return Objects.equals(x, y);
  }

  @Override
  public int hashCode(Object x) {
    return Objects.hashCode(x);
  }

  @Override
  public Object nullSafeGet(ResultSet rs, String[] names, SharedSessionContractImplementor session,
      Object owner) throws SQLException {
    long millis = rs.getLong(names[0]);
    // getLong yields 0 for SQL NULL, so wasNull is what separates midnight (stored as 0) from a
    // missing time.
    return rs.wasNull() ? null : LocalTime.fromMillisOfDay(millis);
  }

  @Override
  public void nullSafeSet(PreparedStatement st, Object value, int index,
      SharedSessionContractImplementor session) throws SQLException {
    if (value == null) {
      st.setNull(index, Types.BIGINT);
    } else {
      // The stored value runs from 0 to 86,399,999; for example, 01:30 is 1.5 × 3,600,000 =
      // 5,400,000.
      st.setLong(index, ((LocalTime) value).getMillisOfDay());
    }
  }

  @Override
  public Object deepCopy(Object value) {
    return value;
  }

  @Override
  public boolean isMutable() {
    return false;
  }

  @Override
  public Serializable disassemble(Object value) {
    return (Serializable) value;
  }

  @Override
  public Object assemble(Serializable cached, Object owner) {
    return cached;
  }

  @Override
  public Object replace(Object original, Object target, Object owner) {
    return original;
  }
}
