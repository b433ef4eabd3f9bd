/*
 * Runs one KeyManagement contract in both modes of the provider: without worker.publicIP it must
 * report LockFactory sync, and with it CloudObjectStore sync. The provider caches instances
 * statically, so reset clears the property and that cache after each test.
 */
package com.garletia.b2b.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import runtime.StubLockFactory;
import runtime.StubObjectStoreManager;

public class KeyManagementProviderTest {

  private final StubObjectStoreManager osManager = new StubObjectStoreManager();
  private final StubLockFactory locks = new StubLockFactory();

  @After
  public void reset() {
    System.clearProperty("worker.publicIP");
    ObjectStoreKeyManagementProvider.initKeyManagementMap();
  }

  /**
   * Counters start at their initial value and then step, 3 then 4 and "a" then "ab", and a
   * repeated group and key is reported as a duplicate. A provider built with the same name and
   * another number must return the same instance.
   */
  private KeyManagement checkKeyManagement(String info) {
    KeyManagement km = new ObjectStoreKeyManagementProvider(locks, osManager, "old", 1).getKeyManagement();
    assertTrue(km.getInfo().startsWith(info));
    assertEquals(Integer.valueOf(3), km.nextKeyValue("n", 3));
    assertEquals(Integer.valueOf(4), km.nextKeyValue("n", 3));
    assertEquals("a", km.nextStringKeyValue("s", "a", p -> p + "b"));
    assertEquals("ab", km.nextStringKeyValue("s", "a", p -> p + "b"));
    assertTrue(km.keyNotDuplicated("g", "k"));
    assertFalse(km.keyNotDuplicated("g", "k"));
    assertSame(km, new ObjectStoreKeyManagementProvider(locks, osManager, "old", 2).getKeyManagement());
    return km;
  }

  @Test
  public void lockFactoryMode() {
    KeyManagement km = checkKeyManagement("LockFactory sync for");
    ObjectStoreKeyManagementProvider.initKeyManagementMap();
    assertNotSame(km, new ObjectStoreKeyManagementProvider(locks, osManager, "old", 1).getKeyManagement());
  }

  @Test
  public void objectStoreLockMode() {
    System.setProperty("worker.publicIP", "127.0.0.1");
    checkKeyManagement("CloudObjectStore sync for");
  }
}
