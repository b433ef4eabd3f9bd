/*
 * Holds one process-wide instance that pairs a key manager with a duplicate-key checker built on
 * that same manager. The first getInstance call creates both. Later calls return that instance and
 * ignore their arguments.
 */
package com.garletia.b2b.sync;

import com.garletia.b2b.sync.provider.LockWithObjectStoreForCloudHub;
import com.garletia.b2b.sync.provider.ObjectStoreWithLockManager;

import java.util.concurrent.TimeUnit;

import org.mule.runtime.api.lock.LockFactory;
import org.mule.runtime.api.scheduler.Scheduler;
import org.mule.runtime.api.scheduler.SchedulerConfig;
import org.mule.runtime.api.scheduler.SchedulerService;
import org.mule.runtime.api.store.ObjectStoreManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Allows different connectors to share a common mechanism to store information.
 *
 */
public class SyncSingleton {

  private static final Logger logger = LoggerFactory.getLogger(SyncSingleton.class);

  private static SyncSingleton instance;

  private final ObjectStoreWithLockManager keyManager;
  private final DuplicatedKeyCheck duplicatedKeyCheck;

  private SyncSingleton(SchedulerService service, SchedulerConfig config, LockFactory lockFactory,
      ObjectStoreManager objectStoreManager, String idObjectStore, Integer daysToStore) {
    logger.debug("Creating new instance of SyncSingleton");
    // A custom scheduler limited to three concurrent tasks that may wait, and given 10 seconds to
    // shut down, is handed to the lock provider.
    Scheduler scheduler = service.customScheduler(config.withMaxConcurrentTasks(3)
        .withName("vm-listener-flow-edifact").withWaitAllowed(true).withShutdownTimeout(10, TimeUnit.SECONDS));
    this.keyManager = new LockWithObjectStoreForCloudHub(scheduler, lockFactory, objectStoreManager).getKeyManagement(
        idObjectStore, daysToStore);
    // Duplicate checks use the same manager as the counters, so keys recorded through it are
    // visible to both.
    this.duplicatedKeyCheck = new DuplicatedKeyCheck(this.keyManager);
  }

  public DuplicatedKeyCheck getDuplicatedKeyCheck() {
    return this.duplicatedKeyCheck;
  }

  public ObjectStoreWithLockManager getKeyManager() {
    return this.keyManager;
  }

  /**
   * Synchronized so that concurrent first calls build only one instance.
   */
  public static synchronized SyncSingleton getInstance(SchedulerService service, SchedulerConfig config,
      LockFactory lockFactory,
      ObjectStoreManager objectStoreManager, String idObjectStore, Integer daysToStore) {
    if (instance == null) {
      instance = new SyncSingleton(service, config, lockFactory, objectStoreManager, idObjectStore, daysToStore);
    }
    return instance;
  }
}
