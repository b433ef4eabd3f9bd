package com.garletia.b2b.sync;

import com.garletia.b2b.sync.key.KeyOperationResult;
import com.garletia.b2b.sync.key.LocalObjectStore;
import com.garletia.b2b.sync.key.ObjectStoreKeyManagerWithLock;
import com.garletia.b2b.sync.operation.ObjectStoreOperation;
import com.garletia.b2b.sync.provider.ObjectStoreWithLockManager;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;

import org.apache.commons.collections4.map.LRUMap;
import org.mule.runtime.api.lock.LockFactory;
import org.mule.runtime.api.scheduler.Scheduler;
import org.mule.runtime.api.store.ObjectStore;
import org.mule.runtime.api.store.ObjectStoreException;
import org.mule.runtime.api.store.ObjectStoreManager;
import org.mule.runtime.api.store.ObjectStoreSettings;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Allows to execute tasks for the same group of operations one at a time,
 * through a key manager registered per key.
 *
 * The values are kept in a persistent object store whose entries expire after
 * the configured number of days.
 *
 */
public abstract class ObjectStoreSyncKeyManagement implements ObjectStoreWithLockManager, KeyManagement {

  private static final Logger logger = LoggerFactory.getLogger(ObjectStoreSyncKeyManagement.class);

  private final ObjectStore counterObjectStore;
  private final String id;

  private Map<String, ObjectStoreKeyManagerWithLock> keyManagers;
  private final Scheduler scheduler;

  protected final LockFactory lockFactory;

  private final DuplicatedKeyCheck duplicatedKeyCheck = new DuplicatedKeyCheck(this);

  /**
   * Creates a new sync instance.
   *
   * @param lockFactory the lockfactory to create locks (different to the object
   *                    store managed)
   * @param scheduler   scheduler to execute async the tries to get the new lock
   *                    value
   * @param osManager   the object store manager
   * @param idToUse     the identifier for the object store to storage info
   * @param daysToStore the number of days the entries are kept
   */
  protected ObjectStoreSyncKeyManagement(LockFactory lockFactory, Scheduler scheduler, ObjectStoreManager osManager,
      String idToUse, Integer daysToStore) {
    // Converts days to ms. For example, 7 days gives 604,800,000 ms, and expiry runs every quarter
    // of that, 151,200,000 ms. A null daysToStore fails on unboxing.
    long ttl = daysToStore.longValue() * 24L * 60L * 60L * 1000L;
    this.counterObjectStore = osManager.getOrCreateObjectStore(idToUse,
        ObjectStoreSettings.builder().persistent(true).entryTtl(ttl).expirationInterval(ttl / 4).build());
    // The hashCode suffix tells apart instances that use the same store name.
    this.id = idToUse + "[" + hashCode() + "]";
    // At most 200 managers are kept, with an initial size of 10. Beyond that the least recently
    // used is evicted, and an evicted manager then fails checkValidKeyManager.
    this.keyManagers = new LRUMap<>(200, 10);
    this.scheduler = scheduler;
    this.lockFactory = lockFactory;
  }

  protected ObjectStore getCounterObjectStore() {
    return this.counterObjectStore;
  }

  @Override
  public <T extends Serializable> T executeWithoutLock(ObjectStoreOperation<T> operation) {
    // Runs without any lock; checked store errors are wrapped unchecked.
    try {
      return operation.apply(this.counterObjectStore);
    } catch (ObjectStoreException e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public boolean keyNotDuplicated(String keyType, String keyValue) {
    return duplicatedKeyCheck.keyNotDuplicated(keyType, keyValue);
  }

  @Override
  public Integer nextKeyValue(String objectStoreKey, Integer startValue) {
    return applyWithLock(objectStoreKey,
        new GetIntegerFromObjectStore(counterObjectStore, objectStoreKey, startValue));
  }

  @Override
  public String nextStringKeyValue(String objectStoreKey, String startValue, IncrementStringOp incrementStringOp) {
    return applyWithLock(objectStoreKey,
        new GetStringFromObjectStore(counterObjectStore, objectStoreKey, startValue, incrementStringOp));
  }

  private <T> T applyWithLock(String key, com.garletia.b2b.sync.ObjectStoreOperation<T> operation) {
    getLockFor(key);
    try {
      return operation.apply();
    } catch (ObjectStoreException e) {
      throw new RuntimeException(e);
    } finally {
      releaseLockFor(key);
    }
  }

  /**
   * By the moment there are no real interest in executeWithLock operations in an
   * interval of time.
   */
  @Override
  public void registerForSync(String key) {
  }

  @Override
  public <T extends Serializable> T executeWithLock(String key, ObjectStoreOperation<T> operation) {
    ObjectStoreKeyManagerWithLock keyManager = getKeyManagerFor(key);
    if (keyManager == null) {
      throw new RuntimeException("There is no manager registered for key: " + key);
    }
    return keyManager.accept(operation);
  }

  private ObjectStoreKeyManagerWithLock getKeyManagerFor(String key) {
    ObjectStoreKeyManagerWithLock keyManager;
    // Check-and-create happens under this object's monitor so concurrent callers for one key share
    // a single manager.
    synchronized (this) {
      keyManager = keyManagers.get(key);
      if (keyManager == null) {
        logger.debug("Registering key manager for key: " + key + "-LOCK");
        keyManager = new ObjectStoreKeyManagerWithLock(this, scheduler, key);
        keyManagers.put(key, keyManager);
      }
    }
    return keyManager;
  }

  public void getLockFor(ObjectStoreKeyManagerWithLock keyManager) {
    checkValidKeyManager(keyManager);
    logger.debug(keyManager.getKeyLockInfo() + ": Try to get lock for " + keyManager.getKey());
    getLockFor(keyManager.getKey());
    logger.debug(keyManager.getKeyLockInfo() + ": Lock obtained for " + keyManager.getKey());
  }

  public void releaseLockFor(ObjectStoreKeyManagerWithLock keyManager) {
    // The lock this pass holds is released even when the manager was evicted meanwhile.
    try {
      checkValidKeyManager(keyManager);
    } finally {
      logger.debug(keyManager.getKeyLockInfo() + ": Task finished. Releasing lock for " + keyManager.getKey());
      releaseLockFor(keyManager.getKey());
    }
    logger.debug(keyManager.getKeyLockInfo() + ": Lock released for " + keyManager.getKey());
  }

  public Serializable getObjectStoreValueFor(ObjectStoreKeyManagerWithLock keyManager) throws ObjectStoreException {
    checkValidKeyManager(keyManager);
    if (this.counterObjectStore.contains(keyManager.getKey())) {
      return this.counterObjectStore.retrieve(keyManager.getKey());
    } else {
      return null;
    }
  }

  public void setObjectStoreValueFor(ObjectStoreKeyManagerWithLock keyManager, Serializable value)
      throws ObjectStoreException {
    checkValidKeyManager(keyManager);
    // The existing entry is removed first because store() rejects an existing key. A null value
    // leaves the key absent, which getObjectStoreValueFor reports as null.
    if (this.counterObjectStore.contains(keyManager.getKey())) {
      this.counterObjectStore.remove(keyManager.getKey());
    }
    if (value != null) {
      this.counterObjectStore.store(keyManager.getKey(), value);
    }
  }

  private synchronized void checkValidKeyManager(ObjectStoreKeyManagerWithLock keyManager) {
    // check it is the same manager, to avoid errors with the keys. Synchronized like
    // getKeyManagerFor, as get() reorders the LRU map.
    if (!keyManager.equals(keyManagers.get(keyManager.getKey()))) {
      throw new RuntimeException("It is no tne manager registered for key: " + keyManager.getKey());
    }
  }

  /**
   * Allows getting a key to work without interferences of other processes.
   *
   * @param key the key to get a lock
   *
   */
  protected abstract void getLockFor(String key);

  /**
   * Does nothing by default; subclasses override it to clear stale locks.
   */
  public void checkLockFor(String key) {

  }

  /**
   * Releases the lock obtained for the key.
   *
   * @param key the key to release the lock
   */
  protected abstract void releaseLockFor(String key);

  @Override
  public String getInfo() {
    return this.id;
  }

  public LocalObjectStore createLocalObjectStoreFor(Collection<KeyOperationResult> resultsToProcess, String key,
      ObjectStoreKeyManagerWithLock keyManager) throws ObjectStoreException {
    // The local store is seeded with the value currently stored under the manager's key.
    return new LocalObjectStore(counterObjectStore, getObjectStoreValueFor(keyManager), key);
  }
}
