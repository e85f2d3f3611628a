// Stand-in for the zoom util library: cluster-wide named locks on the service's Hazelcast instance.
package com.dortavik.zoom.util.lock;

import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.ILock;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Hazelcast ILock by name: held by the calling thread, reentrant, seen by every cluster member.
 * Lock names are prefixed with "lock:" to keep them apart from the cache's maps and lists.
 */
@Service
public class DistributedLockService {

  private final HazelcastInstance hazelcastInstance;

  public DistributedLockService(@Qualifier("hazelcastInstance") HazelcastInstance hazelcastInstance) {
    this.hazelcastInstance = hazelcastInstance;
  }

  public void lock(String name) {
    lockOf(name).lock();
  }

  public void unlock(String name) {
    lockOf(name).unlock();
  }

  private ILock lockOf(String name) {
    return hazelcastInstance.getLock("lock:" + name);
  }
}
