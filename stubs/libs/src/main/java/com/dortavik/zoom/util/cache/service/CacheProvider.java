// Stand-in for the zoom util library: distributed maps and lists kept in the service's Hazelcast instance.
package com.dortavik.zoom.util.cache.service;

import com.hazelcast.core.DistributedObject;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.IList;
import com.hazelcast.core.IMap;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Maps and lists live in the Hazelcast bean "hazelcastInstance", so every member of the cluster
 * sees the same entries; values must be Serializable.
 */
@Service
public class CacheProvider {

  private final HazelcastInstance hazelcastInstance;

  public CacheProvider(@Qualifier("hazelcastInstance") HazelcastInstance hazelcastInstance) {
    this.hazelcastInstance = hazelcastInstance;
  }

  public <K, V> Map<K, V> getDistributedMap(String name) {
    return hazelcastInstance.getMap(name);
  }

  public <T> List<T> getDistributedList(String name) {
    return hazelcastInstance.getList(name);
  }

  /** Empties every distributed map and list. */
  public void clearCache() {
    for (DistributedObject each : hazelcastInstance.getDistributedObjects()) {
      if (each instanceof IMap) {
        ((IMap<?, ?>) each).clear();
      } else if (each instanceof IList) {
        ((IList<?>) each).clear();
      }
    }
  }
}
