/*
 * Drives the lock-guarded managers directly: the simple manager built on a LockFactory and a
 * scheduler, the variant that keeps its lock as a timestamp entry under the key plus "-LOCK" in
 * the store, the providers that choose between them from system properties, and the shared
 * singleton. Every test writes to its own store name on the stub manager. Reset clears both
 * properties and the provider cache and stops the scheduler, so nothing carries into the next
 * test.
 */
package com.garletia.b2b.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.garletia.b2b.sync.operation.GetIntegerFromObjectStore;
import com.garletia.b2b.sync.operation.GetStringFromObjectStore;
import com.garletia.b2b.sync.provider.AbstractObjectStoreWithlockManagerProvider;
import com.garletia.b2b.sync.provider.LockWithObjectStoreForCloudHub;
import com.garletia.b2b.sync.provider.ObjectStoreUsingLockFactory;
import com.garletia.b2b.sync.provider.ObjectStoreWithLockManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.LockSupport;
import java.util.concurrent.locks.ReentrantLock;

import org.junit.After;
import org.junit.Test;
import org.mule.runtime.api.scheduler.Scheduler;
import org.mule.runtime.api.scheduler.SchedulerConfig;
import org.mule.runtime.api.store.ObjectAlreadyExistsException;
import org.mule.runtime.api.store.ObjectStore;
import org.mule.runtime.api.store.ObjectStoreException;
import org.mule.runtime.api.store.ObjectStoreSettings;
import org.mule.runtime.api.store.SimpleMemoryObjectStore;

import runtime.StubLockFactory;
import runtime.StubObjectStoreManager;
import runtime.StubSchedulerService;

public class ManagersTest {

  private final StubObjectStoreManager osManager = new StubObjectStoreManager();
  private final StubLockFactory locks = new StubLockFactory();
  private final Scheduler scheduler = new StubSchedulerService()
      .customScheduler(SchedulerConfig.config().withMaxConcurrentTasks(3).withName("test"));

  @After
  public void reset() {
    System.clearProperty("worker.publicIP");
    System.clearProperty("forceUsingLockFactory");
    AbstractObjectStoreWithlockManagerProvider.initKeyManagementMap();
    scheduler.stop();
  }

  /**
   * The stub keeps one memory store per name, so this is the very store that the manager with that
   * name writes to.
   */
  private ObjectStore store(String id) {
    return osManager.getOrCreateObjectStore(id, null);
  }

  /**
   * The second getInstance gets nulls and another name, yet it must return the first instance, so
   * only the first call's arguments count. Without worker.publicIP, its key manager is the simple
   * one.
   */
  @Test
  public void singletonIsSharedByConnectors() {
    SyncSingleton sync = SyncSingleton.getInstance(new StubSchedulerService(), SchedulerConfig.config(), locks,
        osManager, "single", 1);
    assertSame(sync, SyncSingleton.getInstance(null, null, null, null, "other", 2));
    assertTrue(sync.getKeyManager() instanceof ObjectStoreSimpleManagement);
    assertTrue(sync.getDuplicatedKeyCheck().keyNotDuplicated("g", "k"));
    assertEquals(Integer.valueOf(1), sync.getKeyManager().executeWithLock("n", new GetIntegerFromObjectStore("n", 1)));
  }

  /**
   * Entries are kept under the group and the key joined by a hyphen, "g-k" here.
   */
  @Test
  public void duplicateCheckStoresGroupAndKey() throws Exception {
    DuplicatedKeyCheck check = new DuplicatedKeyCheck(new ObjectStoreSimpleManagement(locks, scheduler, osManager, "dup", 1));
    assertTrue(check.keyNotDuplicated("g", "k"));
    assertFalse(check.keyNotDuplicated("g", "k"));
    assertTrue(store("dup").contains("g-k"));
  }

  /**
   * Six threads race on "n" with initial 1. Sorted, their results must be exactly 1 to 6, with no
   * repeats or gaps, and the store must end holding the Integer 6.
   */
  @Test
  public void concurrentCallersGetSuccessiveValues() throws Exception {
    ObjectStoreWithLockManager manager = new ObjectStoreSimpleManagement(locks, scheduler, osManager, "seq", 1);
    List<Callable<Integer>> callers = new ArrayList<>();
    for (int i = 0; i < 6; i++) {
      callers.add(() -> manager.executeWithLock("n", new GetIntegerFromObjectStore("n", 1)));
    }
    List<Integer> values = new ArrayList<>();
    for (Future<Integer> value : Executors.newFixedThreadPool(6).invokeAll(callers)) {
      values.add(value.get());
    }
    Collections.sort(values);
    assertEquals(Arrays.asList(1, 2, 3, 4, 5, 6), values);
    assertEquals(6, store("seq").retrieve("n"));

    assertEquals("a", manager.executeWithLock("s", new GetStringFromObjectStore("s", "a", p -> p + "b")));
    assertEquals("ab", manager.executeWithLock("s", new GetStringFromObjectStore("s", "a", p -> p + "b")));
  }

  /**
   * The test holds the stub's lock for "n", the same ReentrantLock the manager gets for that id,
   * so both requests are pending when it is released 500 ms later. The counter must still get 1,
   * and only the throwing operation's caller may see an ExecutionException.
   */
  @Test
  public void failingOperationFailsOnlyItsCaller() throws Exception {
    ObjectStoreWithLockManager manager = new ObjectStoreSimpleManagement(locks, scheduler, osManager, "pass", 1);
    Lock lock = locks.createLock("n");
    lock.lock();
    ExecutorService callers = Executors.newFixedThreadPool(2);
    Future<Integer> failing = callers.submit(() -> manager.executeWithLock("n", os -> {
      throw new IllegalStateException("bad");
    }));
    Future<Integer> counting = callers.submit(() -> manager.executeWithLock("n", new GetIntegerFromObjectStore("n", 1)));
    Thread.sleep(500);
    lock.unlock();
    assertEquals(Integer.valueOf(1), counting.get(10, TimeUnit.SECONDS));
    assertThrows(ExecutionException.class, () -> failing.get(10, TimeUnit.SECONDS));
  }

  @Test
  public void failedSaveFailsThePass() {
    // Every save in these stores waits 2 s and then throws, so the pass cannot save and the caller
    // must get a RuntimeException.
    StubObjectStoreManager failingStores = new StubObjectStoreManager() {
      @Override
      @SuppressWarnings("unchecked")
      public <T extends ObjectStore<? extends Serializable>> T getOrCreateObjectStore(String name,
          ObjectStoreSettings settings) {
        return (T) new SimpleMemoryObjectStore<Serializable>() {
          @Override
          protected void doStore(String key, Serializable value) throws ObjectStoreException {
            // Both saves together outlast the caller's 3 s wait.
            LockSupport.parkNanos(TimeUnit.SECONDS.toNanos(2));
            throw new ObjectAlreadyExistsException();
          }
        };
      }
    };
    ObjectStoreWithLockManager manager = new ObjectStoreSimpleManagement(locks, scheduler, failingStores, "save", 1);
    assertThrows(RuntimeException.class, () -> manager.executeWithLock("n", new GetIntegerFromObjectStore("n", 1)));
  }

  /**
   * Without the lock, the operation runs on the store named "free": the first value, 4, is
   * returned and stored. A checked ObjectStoreException thrown inside must come back as a
   * RuntimeException with that exception as its cause.
   */
  @Test
  public void operationWithoutLockRunsOnTheStore() throws Exception {
    ObjectStoreWithLockManager manager = new ObjectStoreSimpleManagement(locks, scheduler, osManager, "free", 1);
    assertEquals(Integer.valueOf(4), manager.executeWithoutLock(new GetIntegerFromObjectStore("n", 4)));
    assertEquals(4, store("free").retrieve("n"));
    RuntimeException e = assertThrows(RuntimeException.class, () -> manager.executeWithoutLock(os -> {
      throw new ObjectAlreadyExistsException();
    }));
    assertTrue(e.getCause() instanceof ObjectStoreException);
  }

  /**
   * Precedence traced: no property gives the simple manager, and worker.publicIP gives the
   * CloudHub one. That one is cached per name, so a new provider for "b" returns it again.
   * ObjectStoreUsingLockFactory stays simple regardless, and forceUsingLockFactory wins over
   * worker.publicIP for the new name "d". Clearing the cache makes "b" a new instance.
   */
  @Test
  public void providerChoosesManagerFromProperties() {
    assertTrue(new LockWithObjectStoreForCloudHub(scheduler, locks, osManager).getKeyManagement("a", 1)
        instanceof ObjectStoreSimpleManagement);
    System.setProperty("worker.publicIP", "127.0.0.1");
    ObjectStoreWithLockManager cloud = new LockWithObjectStoreForCloudHub(scheduler, locks, osManager)
        .getKeyManagement("b", 1);
    assertTrue(cloud instanceof ObjectStoreCloudhubManagement);
    assertSame(cloud, new LockWithObjectStoreForCloudHub(scheduler, locks, osManager).getKeyManagement("b", 1));
    assertTrue(new ObjectStoreUsingLockFactory(locks, scheduler, osManager).getKeyManagement("c", 1)
        instanceof ObjectStoreSimpleManagement);
    System.setProperty("forceUsingLockFactory", "true");
    assertTrue(new LockWithObjectStoreForCloudHub(scheduler, locks, osManager).getKeyManagement("d", 1)
        instanceof ObjectStoreSimpleManagement);
    AbstractObjectStoreWithlockManagerProvider.initKeyManagementMap();
    assertNotSame(cloud, new LockWithObjectStoreForCloudHub(scheduler, locks, osManager).getKeyManagement("b", 1));
  }

  /**
   * These locks fail every timed tryLock, so a pass must throw, and releasing a key that was never
   * locked must throw too.
   */
  @Test
  public void lockFactoryLockNotHadFailsThePass() {
    ObjectStoreSimpleManagement manager = new ObjectStoreSimpleManagement(id -> new ReentrantLock() {
      @Override
      public boolean tryLock(long time, TimeUnit unit) {
        return false;
      }
    }, scheduler, osManager, "busy", 1);
    assertThrows(RuntimeException.class, () -> manager.executeWithLock("n", new GetIntegerFromObjectStore("n", 1)));
    assertThrows(RuntimeException.class, () -> manager.releaseLockFor("never"));
  }

  /**
   * The factory counts its calls and stalls each one for 300 ms, which keeps two first requests
   * for "n" overlapping. Only one lock may be created.
   */
  @Test
  public void concurrentFirstRequestsForAKeyShareOneLock() throws Exception {
    AtomicInteger created = new AtomicInteger();
    ObjectStoreSimpleManagement manager = new ObjectStoreSimpleManagement(id -> {
      created.incrementAndGet();
      LockSupport.parkNanos(TimeUnit.MILLISECONDS.toNanos(300));
      return new ReentrantLock();
    }, scheduler, osManager, "race", 1);
    List<Callable<Integer>> callers = Collections.nCopies(2, () -> manager.nextKeyValue("n", 1));
    for (Future<Integer> value : Executors.newFixedThreadPool(2).invokeAll(callers)) {
      value.get();
    }
    assertEquals(1, created.get());
  }

  /**
   * While one pass holds "k" and blocks on the gate, 200 passes on other keys run. The held pass
   * must then end in an exception, yet "k" must still be released. A tryLock from this thread
   * shows this, because a ReentrantLock held by another thread would refuse it.
   */
  @Test
  public void managerEvictedDuringItsPassStillReleasesItsLock() throws Exception {
    ObjectStoreWithLockManager manager = new ObjectStoreSimpleManagement(locks, scheduler, osManager, "evict", 1);
    CountDownLatch running = new CountDownLatch(1);
    Lock gate = new ReentrantLock();
    gate.lock();
    Future<Integer> held = Executors.newSingleThreadExecutor().submit(() -> manager.executeWithLock("k", os -> {
      running.countDown();
      gate.lock();
      return 1;
    }));
    running.await();
    for (int i = 0; i < 200; i++) {
      manager.executeWithLock("other" + i, os -> 0);
    }
    gate.unlock();
    assertThrows(ExecutionException.class, () -> held.get(10, TimeUnit.SECONDS));
    assertTrue(locks.createLock("k").tryLock());
  }

  /**
   * A lock entry 5 s old is already present. The value the operation reads under "k-LOCK" during
   * the pass must be a fresh timestamp from this run, and after the pass the entry must be gone.
   */
  @Test
  public void objectStoreLockHoldsItsTimeAndStaleEntryIsClearedOnCreation() throws Exception {
    ObjectStoreWithLockManager manager = new ObjectStoreCloudhubManagement(null, scheduler, osManager, "cloud", 1);
    store("cloud").store("k-LOCK", System.currentTimeMillis() - 5000);
    long before = System.currentTimeMillis();
    Long taken = manager.executeWithLock("k", os -> (Long) os.retrieve("k-LOCK"));
    assertTrue(taken >= before && taken < before + 5000);
    assertFalse(store("cloud").contains("k-LOCK"));
  }

  /**
   * A lock entry 61 s old, past one minute, must not block the first nextKeyValue, which returns
   * the initial 1. The scheduler and the lock factory are both null here.
   */
  @Test
  public void objectStoreLockOlderThanAMinuteIsClearedAfterFailedAcquisition() throws Exception {
    ObjectStoreCloudhubManagement manager = new ObjectStoreCloudhubManagement(null, null, osManager, "old", 1);
    store("old").store("k-LOCK", System.currentTimeMillis() - 61000);
    assertEquals(Integer.valueOf(1), manager.nextKeyValue("k", 1));
  }
}
