// Stand-in for the integration runtime's LockFactory, for the tests and the example only:
// the same ReentrantLock for the same id.
package runtime;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.mule.runtime.api.lock.LockFactory;

public class StubLockFactory implements LockFactory {

  private final Map<String, Lock> locks = new ConcurrentHashMap<>();

  @Override
  public Lock createLock(String lockId) {
    return locks.computeIfAbsent(lockId, id -> new ReentrantLock());
  }
}
