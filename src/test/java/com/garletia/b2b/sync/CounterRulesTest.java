/*
 * Applies one table of rules to four counters: the integer and string counters from the operation
 * package, used as ObjectStoreOperations, and the same-named classes of this package, which take
 * the store in their constructor and are adapted by lambdas. Each case starts from a fresh memory
 * store holding at most one value under "k", and requires the returned value to equal what was
 * stored.
 */
package com.garletia.b2b.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.garletia.b2b.sync.operation.ObjectStoreOperation;

import java.io.Serializable;

import org.junit.Test;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.api.store.ObjectStore;
import org.mule.runtime.api.store.SimpleMemoryObjectStore;

public class CounterRulesTest {

  private static <R> R next(ObjectStoreOperation<R> counter, Serializable stored) throws Exception {
    ObjectStore<Serializable> os = new SimpleMemoryObjectStore<>();
    if (stored != null) {
      os.store("k", stored);
    }
    R value = counter.apply(os);
    assertEquals(value, os.retrieve("k"));
    return value;
  }

  /**
   * With initial 5, a missing key gives 5, and 7, raw or in a TypedValue, gives 8. "12" in a
   * TypedValue is parsed to 13, while "-3" in a TypedValue and a bare "12" must throw.
   */
  private static void checkIntegerRules(ObjectStoreOperation<Integer> counter) throws Exception {
    assertEquals(Integer.valueOf(5), next(counter, null));
    assertEquals(Integer.valueOf(8), next(counter, 7));
    assertEquals(Integer.valueOf(8), next(counter, TypedValue.of(7)));
    assertEquals(Integer.valueOf(13), next(counter, TypedValue.of("12")));
    assertThrows(RuntimeException.class, () -> next(counter, TypedValue.of("-3")));
    assertThrows(RuntimeException.class, () -> next(counter, "12"));
  }

  /**
   * A missing key gives "a" without the suffix, and a TypedValue of 4 becomes "4b", but a bare 4
   * must throw.
   */
  private static void checkStringRules(ObjectStoreOperation<String> counter) throws Exception {
    assertEquals("a", next(counter, null));
    assertEquals("xb", next(counter, "x"));
    assertEquals("xb", next(counter, TypedValue.of("x")));
    assertEquals("4b", next(counter, TypedValue.of(4)));
    assertThrows(RuntimeException.class, () -> next(counter, 4));
  }

  @Test
  public void integerCounters() throws Exception {
    checkIntegerRules(new com.garletia.b2b.sync.operation.GetIntegerFromObjectStore("k", 5));
    checkIntegerRules(os -> new GetIntegerFromObjectStore(os, "k", 5).apply());
  }

  @Test
  public void stringCounters() throws Exception {
    checkStringRules(new com.garletia.b2b.sync.operation.GetStringFromObjectStore("k", "a", p -> p + "b"));
    checkStringRules(os -> new GetStringFromObjectStore(os, "k", "a", p -> p + "b").apply());
  }
}
