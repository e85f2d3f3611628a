/*
 * Base class that supplies both list conversions of ListConverter on top of the per-item convertTo
 * and convertFrom that subclasses implement. Both directions run through convertAll.
 */
package com.dortavik.cms.converter.impl;

import com.dortavik.cms.converter.ListConverter;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

/**
 * Converts whole iterables into lists with the single-item conversions; items converted to null are
 * left out.
 */
public abstract class AbstractListConverter<T, V> implements ListConverter<T, V> {

  @Override
  public List<V> convertListTo(final Iterable<T> source) {
    return convertAll(source, this::convertTo);
  }

  @Override
  public List<T> convertListFrom(final Iterable<V> source) {
    return convertAll(source, this::convertFrom);
  }

  private static <S, D> List<D> convertAll(Iterable<S> source, Function<S, D> converter) {
    // A null source gives a new, empty, mutable list rather than null.
    if (source == null) {
      return new ArrayList<>();
    }
    // The stream is sequential, so source order is kept. For example, items [a, b, c] where b
    // converts to null come out as [A, C].
    return StreamSupport.stream(source.spliterator(), false).map(converter)
        .filter(Objects::nonNull).collect(Collectors.toList());
  }
}
