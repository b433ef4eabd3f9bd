/*
 * Checks how the configuration derives its SyncMode from three system properties, and how it gets
 * its object store and scheduler from the factories it is given. Reset clears the properties after
 * each test.
 */
package com.garletia.b2b.sync.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.mule.runtime.api.scheduler.Scheduler;
import org.mule.runtime.api.scheduler.SchedulerConfig;

import runtime.StubObjectStoreManager;
import runtime.StubSchedulerService;

public class SyncConfigurationProvidedTest {

  @After
  public void reset() {
    System.clearProperty("worker.publicIP");
    System.clearProperty("forceUsingLockFactory");
    System.clearProperty("forceUsingLockTest");
  }

  /**
   * Each property set overrides the one before: none gives USING_LOCK, and worker.publicIP gives
   * USING_ClOUDHUB. Adding forceUsingLockFactory brings back USING_LOCK, and forceUsingLockTest
   * gives TEST_MODE over both.
   */
  @Test
  public void modeFollowsProperties() {
    assertEquals(SyncMode.USING_LOCK, new SyncConfigurationProvided("c").getMode());
    System.setProperty("worker.publicIP", "127.0.0.1");
    assertEquals(SyncMode.USING_ClOUDHUB, new SyncConfigurationProvided("c").getMode());
    System.setProperty("forceUsingLockFactory", "true");
    assertEquals(SyncMode.USING_LOCK, new SyncConfigurationProvided("c").getMode());
    System.setProperty("forceUsingLockTest", "true");
    assertEquals(SyncMode.TEST_MODE, new SyncConfigurationProvided("c").getMode());
  }

  /**
   * Before any factory is set, each getter must throw. After that, the store is the stub's store
   * named "c", the scheduler is built once and then reused, and dispose must leave it shut down.
   * No lock factory is ever given.
   */
  @Test
  public void servicesComeFromFactoriesOnceAndAreRequired() {
    SyncConfigurationProvided config = new SyncConfigurationProvided("c");
    assertThrows(RuntimeException.class, config::getObjectStore);
    assertThrows(RuntimeException.class, config::getScheduler);
    assertThrows(RuntimeException.class, config::getLockFactory);

    StubObjectStoreManager osManager = new StubObjectStoreManager();
    config.withObjectStoreFactory(new ObjectStoreFactoryFromManager(osManager, "c", 1))
        .withSchedulerFactory(new SchedulerFactoryFromService("c", new StubSchedulerService(), SchedulerConfig.config()));
    assertSame(osManager.getOrCreateObjectStore("c", null), config.getObjectStore());
    Scheduler scheduler = config.getScheduler();
    assertSame(scheduler, config.getScheduler());
    config.dispose();
    assertTrue(scheduler.isShutdown());
  }
}
