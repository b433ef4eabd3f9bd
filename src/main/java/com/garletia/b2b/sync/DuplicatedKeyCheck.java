package com.garletia.b2b.sync;

import com.garletia.b2b.sync.provider.ObjectStoreWithLockManager;

import org.mule.runtime.api.store.ObjectAlreadyExistsException;
import org.mule.runtime.api.store.ObjectStoreException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The management of duplicate keys (or duplicate requests), taking into account
 * parallelism.
 *
 */
public class DuplicatedKeyCheck {

  private static final Logger logger = LoggerFactory.getLogger(DuplicatedKeyCheck.class);

  private final ObjectStoreWithLockManager osManager;

  public DuplicatedKeyCheck(ObjectStoreWithLockManager osManager) {
    this.osManager = osManager;
  }

  /**
   * Stores the key in the object store and reports whether it was not stored
   * before.
   *
   * @param keyGroup the group the key belongs to
   * @param key      the key to check
   * @return true if the key was not used yet, false if it already exists
   */
  public synchronized boolean keyNotDuplicated(String keyGroup, String key) {
    // The synchronized method only serializes callers that share this instance; across workers,
    // duplicate detection relies on store() rejecting a key that already exists.
    return osManager.executeWithoutLock((counterObjectStore) -> {
      try {
        String keyToUse = keyGroup + "-" + key;
        // The value is empty because only the key's presence matters; it expires with the store's
        // TTL.
        counterObjectStore.store(keyToUse, "");
        logger.debug("Key used " + keyToUse);
        return true;
      } catch (ObjectAlreadyExistsException e) {
        logger.warn("Key " + key + " already exists for " + keyGroup);
        return false;
      } catch (ObjectStoreException e) {
        String excMessage = "Error trying to validate duplicate for " + key + " for " + keyGroup;
        logger.error(excMessage, e);
        // Other store errors are not treated as duplicates and reach the caller unchecked.
        throw new RuntimeException(excMessage, e);
      }
    });
  }
}
