package com.dortavik.cms.event.compose;

import java.util.Map;

/**
 * Builds a V from the new and old T, with extra values by name.
 */
public interface ContractUpdateComposer<T, V> {
  V compose(T newDTO, T oldDTO, Map<String, Long> attributes);
}
