/*
 * Contract for merging two values of one type into a single result.
 */
package com.dortavik.cms.event.compose;

public interface Composer<T, V> {
    V compose(T t1, T t2);
}
