package com.dortavik.cms.converter;

/**
 * Converter that additionally converts whole iterables of elements in either direction.
 *
 * @see Converter
 */
public interface ListConverter<T, V> extends Converter<T, V> {

  /**
   * Converts every T element into a V.
   */
  Iterable<V> convertListTo(final Iterable<T> source);

  /**
   * Converts every V element back into a T.
   */
  Iterable<T> convertListFrom(final Iterable<V> source);
}
