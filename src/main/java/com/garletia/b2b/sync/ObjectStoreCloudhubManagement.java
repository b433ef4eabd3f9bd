/*
 * Gives the base class its per-key lock by writing a marker entry, the key plus "-LOCK" and
 * holding the current time in milliseconds, into the shared persistent object store, and deleting
 * it again on release. Every store access goes through osWithRetrys, which retries failed
 * operations until a deadline. A held marker is reported as ObjectAlreadyExistsException, a
 * subtype of ObjectStoreException, so waiting for a busy lock is just more retries. When acquiring
 * times out, a marker older than a minute is cleared and acquisition is tried once more.
 */
package com.garletia.b2b.sync;

import com.garletia.b2b.sync.operation.ObjectStoreOperation;

import org.mule.runtime.api.lock.LockFactory;
import org.mule.runtime.api.scheduler.Scheduler;
import org.mule.runtime.api.store.ObjectAlreadyExistsException;
import org.mule.runtime.api.store.ObjectStoreException;
import org.mule.runtime.api.store.ObjectStoreManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Allows synchronization between workers across the cloudhub support
 * object store. The lock for each key is kept as an entry in the
 * persistent object store, storing the time it was taken.
 *
 */
public class ObjectStoreCloudhubManagement extends ObjectStoreSyncKeyManagement {

  /**
   * Default time budget for osWithRetrys; acquiring a busy lock gives up after about 10 seconds.
   */
  private static final long LOCK_WAIT_SECONDS = 10;
  private static final long BASE_RETRY_DELAY_MS = 400;
  private static final long MIN_RETRY_DELAY_MS = 100;

  private static final Logger logger = LoggerFactory.getLogger(ObjectStoreCloudhubManagement.class);

  public ObjectStoreCloudhubManagement(LockFactory lockFactory, Scheduler scheduler, ObjectStoreManager osManager,
      String idObjectStore, Integer daysToStore) {
    super(lockFactory, scheduler, osManager, idObjectStore, daysToStore);
  }

  @Override
  protected void getLockFor(String key) {
    String lockKey = lockKeyFor(key);
    try {
      tryGetLockFor(lockKey);
    } catch (Exception e) {
      logger.warn("Lock " + lockKey + " can't be get, check it");
      // Deletes the marker only if it is older than 60000 ms or not a Long, so a lock left behind
      // by a stopped worker does not block the key.
      checkLockToBeRemoved(lockKey, 60 * 1000);
      logger.warn("Lock " + lockKey + " try again");
      // A second failure is not caught and reaches the caller as a RuntimeException.
      tryGetLockFor(lockKey);
    }
  }

  private void tryGetLockFor(String lockKey) {
    osWithRetrys(BASE_RETRY_DELAY_MS, MIN_RETRY_DELAY_MS, "acquire ObjectStore lock " + lockKey, (os) -> {
      // The contains check and the store are separate calls on the store.
      if (os.contains(lockKey)) {
        logger.debug("Lock key " + lockKey + " still exists on object store");
        throw new ObjectAlreadyExistsException();
      }
      // The timestamp is what checkLockToBeRemoved compares against to judge a marker's age.
      os.store(lockKey, new Long(System.currentTimeMillis()));
      return true;
    });
  }

  private String lockKeyFor(String key) {
    return key + "-LOCK";
  }

  @Override
  protected void releaseLockFor(String key) {
    String lockKey = lockKeyFor(key);
    osWithRetrys(BASE_RETRY_DELAY_MS, MIN_RETRY_DELAY_MS, "release ObjectStore lock " + lockKey, (os) -> {
      os.remove(lockKey);
      return true;
    });
    logger.debug("Give other workers ability to get lock for key " + lockKey);
    // Waits the base delay after removing the marker so workers retrying elsewhere can take the
    // lock first.
    sleepThread(BASE_RETRY_DELAY_MS);
    logger.debug("Ready to work again for key " + lockKey);
  }

  private <R> R osWithRetrys(long baseDelay, long minDelay, String task, ObjectStoreOperation<R> body) {
    return osWithRetrys(baseDelay, minDelay, LOCK_WAIT_SECONDS, task, body);
  }

  private <R> R osWithRetrys(long baseDelay, long minDelay, long lockWait, String task, ObjectStoreOperation<R> body) {
    int attempt = 1;
    // The deadline is checked before each attempt, so a zero budget makes no attempt and fails at
    // once.
    long maxTime = System.currentTimeMillis() + lockWait * 1000;
    long delay = baseDelay;
    while (System.currentTimeMillis() < maxTime) {
      try {
        R ret = body.apply(getCounterObjectStore());
        logger.debug("SUCCESS operation " + task);
        return ret;
      } catch (ObjectStoreException e) {
        logger.warn("Can't get lock to " + task + " attempp " + attempt + "[" + e.getMessage() + "]");
        sleepThread(delay);
        attempt++;
        // halve the delay every 5 attempts, down to the minimum
        if (attempt % 5 == 0) {
          delay = Math.max(delay / 2, minDelay);
        }
      }
    }
    logger.error("Failed trying to " + task + " after " + attempt + " attemps. Waiting " + lockWait + " seconds");
    throw new RuntimeException("Failed trying to " + task);
  }

  @Override
  public void checkLockFor(String key) {
    String lockKey = lockKeyFor(key);
    /// max delay to work is 4 seconds
    checkLockToBeRemoved(lockKey, 4000);
  }

  private void checkLockToBeRemoved(String lockKey, long maxDelay) {
    try {
      // A one-second budget; any failure is logged and swallowed, so cleaning up never stops the
      // caller.
      osWithRetrys(BASE_RETRY_DELAY_MS, MIN_RETRY_DELAY_MS, 1, "Check Object store lock  " + lockKey, (os) -> {
        if (os.contains(lockKey)) {
          Object osValue = os.retrieve(lockKey);
          if (!(osValue instanceof Long)) {
            os.remove(lockKey);
            logger.debug("Lock key " + lockKey + " removed (not long)");
          } else {
            // Example: a marker stored 5000 ms ago with a limit of 4000 gives a difference of 5000
            // and is removed.
            long difference = System.currentTimeMillis() - ((Long) osValue).longValue();
            if (difference > maxDelay) {
              os.remove(lockKey);
              logger.debug("Lock key " + lockKey + " removed (not longer used) - difference (ms): " + difference);
            }
          }
        }
        return true;
      });
    } catch (Exception e) {
      logger.warn("Error checking lock key. The process can continue working.", e);
    }
  }

  /**
   * An interrupt is only logged, and the caller carries on with its next step.
   */
  private void sleepThread(long delay) {
    try {
      Thread.sleep(delay);
    } catch (InterruptedException ie) {
      logger.error("Interrupted exception", ie);
    }
  }

  @Override
  public String getInfo() {
    return "CloudObjectStore sync for " + super.getInfo();
  }
}
