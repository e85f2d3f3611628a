package com.dortavik.cms.converter;

/**
 * This interface provide generic constraints for data entity conversion. This conversion may be
 * from DTO to data entity or other way round.
 */
public interface Converter<T, V> {

  /**
   * Converts a T into a V.
   */
  V convertTo(final T source);

  /**
   * Converts a V back into a T.
   */
  T convertFrom(final V source);
}
