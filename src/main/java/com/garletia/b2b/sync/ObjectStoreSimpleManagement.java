package com.garletia.b2b.sync;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;

import org.mule.runtime.api.lock.LockFactory;
import org.mule.runtime.api.scheduler.Scheduler;
import org.mule.runtime.api.store.ObjectStoreManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Allows management of the numeration and possibility to store new information
 * across a persistent object store, synchronized with locks from
 * the LockFactory.
 *
 */
public class ObjectStoreSimpleManagement extends ObjectStoreSyncKeyManagement {

  private static final Logger logger = LoggerFactory.getLogger(ObjectStoreSimpleManagement.class);

  /**
   * One Lock per key is kept so that releaseLockFor unlocks the same object getLockFor locked.
   */
  private final Map<String, Lock> keyLocks;

  private static final long LOCK_WAIT_SECONDS = 15;

  public ObjectStoreSimpleManagement(LockFactory lockFactory, Scheduler scheduler, ObjectStoreManager osManager,
      String idObjectStore, Integer daysToStore) {
    super(lockFactory, scheduler, osManager, idObjectStore, daysToStore);
    this.keyLocks = new ConcurrentHashMap<String, Lock>();
  }

  /**
   * Allows getting a key to work without interferences of other processes.
   *
   * @param key the key to get a lock
   *
   */
  @Override
  public void getLockFor(String key) {
    // The lookup and insert are one atomic step, so concurrent first calls for the same key share
    // one lock.
    Lock lockToUse = keyLocks.computeIfAbsent(key, lockFactory::createLock);
    try {
      // Waits up to 15 s. A timeout is raised as a RuntimeException, so the caller never proceeds
      // without the lock.
      if (!lockToUse.tryLock(LOCK_WAIT_SECONDS, TimeUnit.SECONDS)) {
        logger.error("Could not acquire lock to increment number " + key);
        throw new RuntimeException("Could not acquire lock to increment number " + key);
      }
    } catch (InterruptedException ie) {
      String excMessage = "Failed acquiring lock to increment number " + key;
      logger.error(excMessage, ie);
      throw new RuntimeException(excMessage, ie);
    }
  }

  @Override
  protected void releaseLockFor(String key) {
    Lock lockToUse = keyLocks.get(key);
    // Releasing a key that was never passed to getLockFor fails instead of silently doing nothing.
    if (lockToUse == null) {
      throw new RuntimeException("Lock never obtained");
    }
    lockToUse.unlock();
  }

  @Override
  public String getInfo() {
    return "LockFactory sync for " + super.getInfo();
  }
}
